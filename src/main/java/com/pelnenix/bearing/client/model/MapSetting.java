package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A named setting of one map, such as the camera a GEO map opens with.
 */
@DatabaseTable(tableName = "map_settings")
public class MapSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("map_oid", String.class);
        map.put("name", String.class);
        map.put("value", String.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getValue() {
        return getAsString("value");
    }
}
