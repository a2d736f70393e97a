package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * Sends the user's shares of an entity to the event's feed (events/{event}/shares).
 */
public class SharesHubHandlerKt {

    public static void add(CompassItem share, HttpClientResultCallback callback) {
        CheckinHubHandler.send(Request.Method.POST, "shares", "share", share, callback);
    }
}
