/*
 * Lists the text columns of a speaker row: full name, first and last name, and an asset URL,
 * appended after the base columns; keys missing here are not saved.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A speaker of the event's sessions.
 */
@DatabaseTable(tableName = "speakers")
public class Speaker extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("asset_url", String.class);
        return map;
    }
}
