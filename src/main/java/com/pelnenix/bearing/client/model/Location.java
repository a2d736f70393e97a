package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A location of the event.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }
}
