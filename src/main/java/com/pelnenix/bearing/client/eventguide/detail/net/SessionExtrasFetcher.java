/*
 * Fetches extras for one session of the selected event and reports them through the delegate. The
 * URL is built from the selected event oid at call time, and the reply is reduced to a list of its
 * JSON objects. Success always comes with a list, which may be empty, and failure with null.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the hub for the live extras of a session of the selected event (its average rating and check-in
 * count) and hands them to the delegate on the main thread.
 */
public class SessionExtrasFetcher {
    private static final String TAG = SessionExtrasFetcher.class.getSimpleName();

    /**
     * Told exactly once per fetch, whether it succeeds or fails.
     */
    private final IUpdatesSessionExtras delegate;

    public SessionExtrasFetcher(IUpdatesSessionExtras delegate) {
        this.delegate = delegate;
    }

    public void fetchExtrasForOid(String oid) {
        // For session oid "s1" the path ends in <selected event oid>/session_extras with query
        // oids=s1; only one oid is asked for per call.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(Event.getSelectedEventOid())
                .appendPath("session_extras").appendQueryParameter("oids", oid).toString();
        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                ArrayList<JSONObject> extras = new ArrayList<>();
                // Any reply that is not a JSON array gives an empty list, still reported as a
                // success.
                if (result instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) result).length(); i++) {
                        // optJSONObject yields null for entries that are not objects, and those
                        // are dropped.
                        JSONObject extra = ((JSONArray) result).optJSONObject(i);
                        if (extra != null) {
                            extras.add(extra);
                        }
                    }
                }
                // Reported as successful even when the list is empty.
                delegate.finishedFetchingExtras(true, extras);
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "fetchExtrasForOid", "no extras for " + oid + ": " + error.getMessage());
                // The list is null on failure, so a delegate must check the flag before reading
                // it.
                delegate.finishedFetchingExtras(false, null);
            }
        });
    }
}
