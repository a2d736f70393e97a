package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * A person of the event's content (e.g. a speaker's profile).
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

    public String displayName() {
        String first = getAsString("first_name");
        String last = getAsString("last_name");
        return ((TextUtils.isEmpty(first) ? "" : first) + " " + (TextUtils.isEmpty(last) ? "" : last)).trim();
    }
}
