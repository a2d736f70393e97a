package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A contact of the signed-in user in the event: an attendee shared with or received from, and its status.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("status", String.class);
        map.put("shared_or_received", String.class);
        return map;
    }

    public String fullNameWithSuffix() {
        return ((getAsString("first_name") == null ? "" : getAsString("first_name")) + " "
                + (getAsString("last_name") == null ? "" : getAsString("last_name"))).trim();
    }
}
