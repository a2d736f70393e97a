package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A person of the event's content (e.g. a speaker or contact person of an organization).
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        return map;
    }

    /** "First Last", either part left out when missing. */
    public String displayName() {
        return ((getAsString("first_name") == null ? "" : getAsString("first_name")) + " "
                + (getAsString("last_name") == null ? "" : getAsString("last_name"))).trim();
    }
}
