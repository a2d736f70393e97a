package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * Sends check-ins to the hub.
 */
public class CheckinHubHandler {

    public void add(CompassItem item, HttpClientResultCallback callback) {
        ShareHubRequest.post("checkin", item, callback);
    }
}
