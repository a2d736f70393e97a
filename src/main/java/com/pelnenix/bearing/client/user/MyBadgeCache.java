/*
 * Looks up a badge in private preferences under the key "<event oid>/<ident>". On a miss it
 * fetches the badge from the hub on the AsyncTask thread pool while the caller blocks for at most
 * ten seconds. Only a JSON answer is stored, so a failed fetch is tried again on the next call,
 * and every failure ends in an empty JSONObject.
 */
package com.pelnenix.bearing.client.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * A user's badge in the selected event, as the hub gives it ({"badge": {"details", "qrcode"}}), kept
 * per event and user once fetched.
 */
public class MyBadgeCache {
    private static final String TAG = MyBadgeCache.class.getSimpleName();
    private static final String PREFERENCES = "my_badge_cache";
    private static final long FETCH_WAIT_SECONDS = 10;

    /** The kept badge, else the one fetched now (waiting a bounded time); an empty object when there is none. */
    public JSONObject getBadgeInfo(String ident) {
        final String eventOid = Event.getSelectedEventOid();
        SharedPreferences preferences = StorageManager.getInstance().getContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A null event oid or ident still forms a key, e.g. "null/u1", but the fetch below is
        // skipped for it, so such a key never finds a badge that this class stored.
        String key = eventOid + "/" + ident;
        String badge = preferences.getString(key, null);
        try {
            if (badge == null && eventOid != null && ident != null) {
                final String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                        .appendPath(eventOid).appendPath("badges").appendPath(ident).toString();
                FutureTask<HttpResult> fetch = new FutureTask<>(() -> CompassHttpClient.getInstance().execute(
                        Request.Method.GET, url, AuthenticationHelper.authorization(eventOid), null));
                AsyncTask.THREAD_POOL_EXECUTOR.execute(fetch);
                // Blocks the calling thread; after ten seconds get throws TimeoutException, the
                // catch returns an empty object, and a later answer from the still-running task is
                // not stored.
                HttpResult result = fetch.get(FETCH_WAIT_SECONDS, TimeUnit.SECONDS);
                if (result instanceof JsonHttpResult) {
                    badge = ((JsonHttpResult) result).json.toString();
                    preferences.edit().putString(key, badge).apply();
                }
            }
            // A non-JSON result leaves badge null and gives an empty object; a stored badge is
            // parsed again on each call.
            return new JSONObject(badge == null ? "{}" : badge);
        } catch (Exception e) {
            CCLogger.warn(TAG, "getBadgeInfo", "no badge for " + ident + ": " + e);
            return new JSONObject();
        }
    }
}
