package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.zenlavo.oss.android.util.ThreadUtil;

import org.json.JSONObject;

/**
 * Sends the user's check-ins to the hub (POST events/{event}/check_ins); the check-in keeps the oid the
 * hub gives it.
 */
public class CheckinHubHandler {
    private static final String TAG = CheckinHubHandler.class.getSimpleName();

    public void add(CompassItem checkin, HttpClientResultCallback callback) {
        send(Request.Method.POST, "check_ins", "check_in", checkin, callback);
    }

    /**
     * Sends the item as {key: {...}} to events/{event}/{path} for the signed-in user, on the calling
     * thread; the answer's {key: {oid}} is kept and the callback hears on the main thread.
     */
    static void send(int method, String path, String key, CompassItem item, HttpClientResultCallback callback) {
        String eventOid = Event.getSelectedEventOid();
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath(path);
        if (method != Request.Method.POST) {
            url.appendPath(item.getOid());
        }
        try {
            JSONObject body = new JSONObject().put(key, new JSONObject().put("entity_table_name", item.getEntityTableName())
                    .put("entity_record_oid", item.getEntityRecordOid()).put("message", item.getMessage()));
            HttpResult result = CompassHttpClient.getInstance().execute(method, url.toString(),
                    AuthenticationHelper.authorization(eventOid), body);
            if (result instanceof JsonHttpResult) {
                JSONObject json = ((JsonHttpResult) result).json;
                // a caller's callback takes the answer itself
                if (callback == null && json.has(key)) {
                    CompassItemKt.update(item, json.getJSONObject(key));
                }
                ThreadUtil.runOnMainThread(() -> {
                    if (callback != null) {
                        callback.didFinishRequest(result.statusCode, null, json);
                    }
                });
            } else if (callback != null) {
                ThreadUtil.runOnMainThread(() -> callback.didFinishWithError(((ErrorHttpResult) result).error));
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "send", path + " not sent: " + e.getMessage());
        }
    }
}
