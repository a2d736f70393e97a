package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A location of the event, placed on one of its maps at a point of the picture ("x,y") or at a
 * latitude and longitude; a persisted location shows on the map whatever the filter.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("map_oid", String.class);
        map.put("coordinates", String.class);
        map.put("latitude", Double.class);
        map.put("longitude", Double.class);
        map.put("is_persisted", Boolean.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }
}
