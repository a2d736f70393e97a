/*
 * Declares the one extra column of a session tag row, its name as text, beside the shared base
 * columns.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A tag of the event's sessions.
 */
@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        return map;
    }
}
