/*
 * Declares the columns of a session-to-tag link row: the activity's oid and the tag's oid, both
 * text, after the shared base columns.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * Links a session (activity) to one of its tags.
 */
@DatabaseTable(tableName = "activity_tags")
public class SessionTag extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("activity_oid", String.class);
        map.put("tag_oid", String.class);
        return map;
    }
}
