/*
 * Organization record of the organizations table, adding a single name column to the shared sync
 * properties; getOrganizationName reads that column back.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An organization of the event (e.g. an exhibitor).
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        return map;
    }

    public String getOrganizationName() {
        return getAsString("name");
    }
}
