package com.pelnenix.bearing.client.model

import com.pelnenix.util.date.DateUtility
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

/**
 * Takes the hub's answer for a shared item into the local row: the hub's oid, its creation time
 * and message. An unreadable created_at throws ParseException.
 */
@Throws(JSONException::class, ParseException::class)
fun update(compassItem: CompassItem, json: JSONObject) {
    if (json.has("created_at")) {
        val text = json.getString("created_at")
        compassItem.setCreatedAt(DateUtility.parse(text, Event.getSelectedEventTimeZone()) ?: throw ParseException(text, 0))
    }
    if (json.has("message")) {
        compassItem.message = json.getString("message")
    }
    compassItem.setUpdatedBy("S")
    compassItem.updateWithNewOid(json.getString("oid"))
}
