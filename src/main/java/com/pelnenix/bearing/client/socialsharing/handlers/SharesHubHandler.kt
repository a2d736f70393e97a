package com.pelnenix.bearing.client.socialsharing.handlers

import com.android.volley.Request
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback

/** Shares an entity of the event (a post about it) through the hub; the callback, if any, hears the answer. */
fun add(compassItem: CompassItem, callback: HttpClientResultCallback?) {
    ShareHubRequest.send(Request.Method.POST, ShareHubRequest.eventUrl("shares"), ShareHubRequest.body("share", compassItem), null,
            compassItem, callback)
}
