package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends a shared item to the hub: {"<kind>": {...}} to api/v3/events/{event}/<kinds>, signed for the event.
 */
final class ShareHubRequest {

    private ShareHubRequest() {
    }

    static void post(String kind, CompassItem item, HttpClientResultCallback callback) {
        String eventOid = Event.getSelectedEventOid();
        HttpHeaders headers = new HttpHeaders();
        Map<String, String> authorization = AuthenticationHelper.authorization(eventOid);
        if (authorization != null) {
            for (Map.Entry<String, String> header : authorization.entrySet()) {
                headers.add(header.getKey(), header.getValue());
            }
        }
        JSONObject attributes = new JSONObject();
        try {
            for (String key : item.propertyNames()) {
                attributes.putOpt(key, item.get(key));
            }
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                    .appendPath(kind + "s").toString();
            new CompassHttpClient(headers).post(url, new JSONObject().put(kind, attributes), callback);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
