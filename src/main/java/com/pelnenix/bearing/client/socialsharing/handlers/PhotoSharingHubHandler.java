package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * Sends shared photos (their records) to the hub.
 */
public class PhotoSharingHubHandler {

    public void add(CompassItem item, HttpClientResultCallback callback, String actionContext) {
        ShareHubRequest.post("photo", item, callback);
    }

    public void update(CompassItem item, HttpClientResultCallback callback) {
        ShareHubRequest.post("photo", item, callback);
    }
}
