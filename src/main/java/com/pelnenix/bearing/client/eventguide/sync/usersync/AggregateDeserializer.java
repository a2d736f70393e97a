/*
 * Converts models to and from the hub's JSON. toJSON walks the model's declared properties and
 * writes only those it holds, wrapping them under rootKey. fromJSON unwraps a single-key wrapper,
 * renames JSON keys through an AggregateMappable's pairs and converts each value by its declared
 * type in value. AggregateMappable models then get the body to add extra values.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps models to and from the hub's JSON: one key per property, values typed by
 * propertyNamesAndTypes, renamed by an AggregateMappable's pairs when read.
 */
public final class AggregateDeserializer {
    private static final String TAG = AggregateDeserializer.class.getSimpleName();

    private AggregateDeserializer() {
    }

    /**
     * {rootKey: {property: value, ...}} with the properties the object holds; null on failure.
     */
    public static JSONObject toJSON(SyncObject object, String rootKey) {
        try {
            JSONObject body = new JSONObject();
            for (Map.Entry<String, Class<?>> property : object.propertyNamesAndTypes().entrySet()) {
                String key = property.getKey();
                // Unset properties are left out, while set-but-null ones are written as JSON null,
                // so "cleared" and "absent" stay distinct.
                if (!object.has(key)) {
                    continue;
                }
                Object value = object.get(key);
                if (value == null) {
                    value = JSONObject.NULL;
                } else if (property.getValue() == Boolean.class) {
                    // Booleans are normalized through getAsBoolean, and lists are written as JSON
                    // arrays.
                    value = object.getAsBoolean(key);
                } else if (property.getValue() == List.class) {
                    value = new JSONArray(object.getAsList(key));
                }
                body.put(key, value);
            }
            return new JSONObject().put(rootKey, body);
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", e.getMessage(), e);
            return null;
        }
    }

    /**
     * A model read from its JSON, either the object itself or {key: object}; null on failure.
     */
    public static <T extends SyncObject> T fromJSON(Class<T> cls, JSONObject json) {
        try {
            JSONObject body = json;
            // The table name is the default key passed to getMappingFrom, unless a wrapper key
            // replaces it.
            String jsonKey = SyncObject.tableNameOf(cls);
            Iterator<String> keys = json.keys();
            // Unwrapping happens only for exactly one key with an object value: {"activity":
            // {...}} gives the inner object as body and "activity" as jsonKey. A bare row whose
            // only field holds an object is unwrapped the same way.
            if (json.length() == 1) {
                String only = keys.next();
                if (json.optJSONObject(only) != null) {
                    body = json.getJSONObject(only);
                    jsonKey = only;
                }
            }
            T object = SyncObject.newInstance(cls);
            String[][] mapping = object instanceof AggregateMappable
                    ? ((AggregateMappable) object).getMappingFrom(jsonKey) : new String[0][];
            for (Map.Entry<String, Class<?>> property : object.propertyNamesAndTypes().entrySet()) {
                String column = property.getKey();
                String key = column;
                // Each pair maps a JSON key (pair[0]) to a column (pair[1]); when several pairs
                // for one column are present, the last one found in the body wins. With no match,
                // the column name itself is used.
                for (String[] pair : mapping) {
                    if (pair[1].equals(column) && body.has(pair[0])) {
                        key = pair[0];
                    }
                }
                // Keys missing from the body leave the property unset, so a later toJSON omits it.
                if (body.has(key)) {
                    object.put(column, value(body.get(key), property.getValue()));
                }
            }
            if (object instanceof AggregateMappable) {
                ((AggregateMappable) object).appendExtraDeserializedValues(body, jsonKey);
            }
            return object;
        } catch (JSONException | RuntimeException e) {
            CCLogger.error(TAG, "fromJSON", cls.getSimpleName() + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * JSON null gives null. Booleans accept true, "1" or "true" in any case; for example 0 or
     * "yes" gives false. A List takes each array element as a string. A Date is parsed in the
     * selected event's time zone, and unparseable text stays a string. Numbers are kept, and
     * everything else, including nested objects and non-array lists, becomes its string form.
     */
    private static Object value(Object json, Class<?> type) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (type == Boolean.class) {
            return json instanceof Boolean ? json : "1".equals(json.toString()) || Boolean.parseBoolean(json.toString());
        }
        if (type == List.class && json instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(((JSONArray) json).getString(i));
            }
            return list;
        }
        if (type == Date.class) {
            Date date = DateUtility.parse(json.toString(), Event.getSelectedEventTimeZone());
            return date != null ? date : json.toString();
        }
        return json instanceof Number ? json : json.toString();
    }
}
