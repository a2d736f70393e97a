package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * Sends the user's check-in (to a session or another entity) to the hub.
 */
public class CheckinHubHandler {

    /** @param callback may be null */
    public void add(CompassItem compassItem, HttpClientResultCallback callback) {
        ShareHubRequest.send(Request.Method.POST, ShareHubRequest.eventUrl("checkins"), ShareHubRequest.body("checkin", compassItem), "checkin",
                compassItem, callback);
    }
}
