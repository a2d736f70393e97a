package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A track of the event's schedule, with its icon and colour.
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("icon", String.class);
        map.put("color", String.class);
        return map;
    }
}
