package com.pelnenix.bearing.client.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * What the hub answers for a compass item it took: the item keeps the oid the hub gave it.
 */
public class CompassItemKt {

    public static void update(CompassItem item, JSONObject json) throws JSONException, ParseException {
        item.updateWithNewOid(json.getString("oid"));
    }
}
