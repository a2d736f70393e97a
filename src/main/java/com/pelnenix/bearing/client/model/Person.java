/*
 * Person record of the people table, with first and last name columns.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * A person of the event (e.g. a speaker).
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
        // Missing parts become empty and the join is trimmed: first name "Ada" with no last name
        // gives "Ada", and neither name gives an empty string.
        return TextUtils.join(" ", new String[]{TextUtils.isEmpty(getAsString("first_name")) ? "" : getAsString("first_name"),
                TextUtils.isEmpty(getAsString("last_name")) ? "" : getAsString("last_name")}).trim();
    }
}
