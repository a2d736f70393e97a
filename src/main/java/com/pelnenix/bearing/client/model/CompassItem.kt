@file:JvmName("CompassItemKt")

package com.pelnenix.bearing.client.model

import com.pelnenix.util.date.DateUtility
import org.json.JSONObject
import java.text.ParseException

/** Takes what the hub answered for a shared item: its oid and times; the item is saved. */
@Throws(ParseException::class)
fun update(item: CompassItem, json: JSONObject) {
    val created = json.optString("created_at", null)
    if (created != null && DateUtility.parse(created, Event.getSelectedEventTimeZone()) == null) {
        throw ParseException("created_at: $created", 0)
    }
    if (created != null) {
        item.put("created_at", created)
    }
    item.updateWithNewOid(json.optString("oid", item.oid))
}
