package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.zenlavo.oss.android.util.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub requests of the sharing handlers: a shared item sent under its kind's key to the
 * selected event's API, signed with the user's token, off the main thread. The hub's answer under
 * that key is taken into the local row; the callback hears the result on the main thread.
 */
final class ShareHubRequest {
    private static final String TAG = ShareHubRequest.class.getSimpleName();

    private ShareHubRequest() {
    }

    /** The selected event's API URL with these path segments. */
    static String eventUrl(String... path) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                .appendPath(Event.getSelectedEventOid());
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.toString();
    }

    /** {key: {entity_table_name, entity_record_oid, message, social_networks, created_at}} */
    static JSONObject body(String key, CompassItem item) {
        try {
            return new JSONObject().put(key, new JSONObject().put("entity_table_name", item.getEntityTableName())
                    .put("entity_record_oid", item.getEntityRecordOid()).put("message", item.getMessage())
                    .put("social_networks", new JSONArray(item.getSocialNetworks()))
                    .put("created_at", item.getAsString("created_at")));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void send(int method, String url, JSONObject body, String answerKey, CompassItem item,
                     HttpClientResultCallback callback) {
        String eventOid = Event.getSelectedEventOid();
        if (callback != null) {
            ThreadUtil.runOnMainThread(callback::didStartRequest);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            HttpResult result = CompassHttpClient.getInstance().execute(method, url,
                    AuthenticationHelper.authorization(eventOid), body);
            if (result instanceof JsonHttpResult) {
                JSONObject json = ((JsonHttpResult) result).json;
                take(item, json.optJSONObject(answerKey == null ? "" : answerKey));
                if (callback != null) {
                    ThreadUtil.runOnMainThread(() -> callback.didFinishRequest(result.statusCode, new HttpHeaders(), json));
                }
            } else if (callback != null) {
                ThreadUtil.runOnMainThread(() -> callback.didFinishWithError(((ErrorHttpResult) result).error));
            }
        });
    }

    /** Takes the hub's answer (if any) into the local row. */
    static void take(CompassItem item, JSONObject answer) {
        if (answer != null) {
            try {
                CompassItemKt.update(item, answer);
            } catch (Exception e) {
                CCLogger.error(TAG, "take", "answer not taken: " + e.getMessage(), e);
            }
        }
    }
}
