package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * Sends the user's photo posts to the hub (events/{event}/photos), new ones and edits of their text.
 */
public class PhotoSharingHubHandler {

    public void add(CompassItem photo, HttpClientResultCallback callback, String actionContext) {
        CheckinHubHandler.send(Request.Method.POST, "photos", "photo", photo, callback);
    }

    public void update(CompassItem photo, HttpClientResultCallback callback) {
        CheckinHubHandler.send(Request.Method.PUT, "photos", "photo", photo, callback);
    }
}
