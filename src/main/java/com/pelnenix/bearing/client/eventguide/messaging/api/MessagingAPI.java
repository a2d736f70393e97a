package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The hub's messaging of the selected event, for the signed-in user. Blocking: call it off the main thread.
 */
public class MessagingAPI {

    /** The channel of these users, found or opened by the hub (POST events/{event}/channels) and kept; null when it fails. */
    public MessagingChannel requestChannel(ArrayList<String> userOids) {
        String eventOid = Event.getSelectedEventOid();
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("channels").toString();
        try {
            JSONObject body = new JSONObject().put("channel", new JSONObject().put("users", new JSONArray(userOids)));
            HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.POST, url,
                    AuthenticationHelper.authorization(eventOid), body);
            JSONObject json = result instanceof JsonHttpResult ? ((JsonHttpResult) result).json.optJSONObject("channel") : null;
            if (json == null) {
                return null;
            }
            MessagingChannel channel = new MessagingChannel(json);
            new MessagingSubscriptions().saveChannel(channel);
            return channel;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Sends the text to the channel (POST events/{event}/channels/{name}/messages); whether the hub took it. */
    public boolean sendMessage(String channelName, String body) {
        String eventOid = Event.getSelectedEventOid();
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("channels").appendPath(channelName).appendPath("messages").toString();
        try {
            return CompassHttpClient.getInstance().execute(Request.Method.POST, url, AuthenticationHelper.authorization(eventOid),
                    new JSONObject().put("message", new JSONObject().put("body", body))) instanceof JsonHttpResult;
        } catch (JSONException e) {
            return false;
        }
    }
}
