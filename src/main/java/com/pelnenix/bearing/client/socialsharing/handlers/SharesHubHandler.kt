package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback

/** Sends a share of an entity of the event to the hub. */
fun add(item: CompassItem, callback: HttpClientResultCallback?) {
    ShareHubRequest.post("entity", item, callback)
}
