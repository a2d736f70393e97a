/*
 * Stores a JSON array of failed requests for each event key in a private preferences file. Each
 * entry holds a random id, the method, the URL, an optional body and context, and the callback
 * class name. cacheRequest appends an entry, keptRequests reads entries back as KeptRequest views,
 * and remove rewrites the array without one id. All three are synchronized on the class, so their
 * read-modify-write of an array never interleaves.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps failed retryable requests, per event, with the class of their callback, until HttpRetryTask has sent
 * them again. Kept in the app's preferences, so they outlive the process.
 */
public final class CachedHttpRetry {

    private static final String TAG = CachedHttpRetry.class.getSimpleName();
    private static final String PREFERENCES = "http_retry";

    private CachedHttpRetry() {
    }

    public static synchronized void cacheRequest(Context context, String eventOid, HttpRequestDetails request,
                                                 Class<? extends Callback> callbackClass) {
        try {
            JSONArray kept = load(context, eventOid);
            // remove matches on the random id, so two identical requests stay separate entries;
            // putOpt leaves out a null body or context.
            kept.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("method", request.httpMethod())
                    .put("url", request.url()).putOpt("body", request.body()).putOpt("context", request.context())
                    .put("callback", callbackClass.getName()));
            // apply() writes to disk asynchronously, but later loads in this process see the new
            // value at once.
            preferences(context).edit().putString(eventOid, kept.toString()).apply();
        } catch (JSONException e) {
            CCLogger.error(TAG, "cacheRequest", "request not kept", e);
        }
    }

    /** The requests kept for this event, oldest first. */
    static synchronized List<KeptRequest> keptRequests(Context context, String eventOid) {
        JSONArray kept = load(context, eventOid);
        List<KeptRequest> requests = new ArrayList<>();
        for (int i = 0; i < kept.length(); i++) {
            requests.add(new KeptRequest(kept.optJSONObject(i)));
        }
        return requests;
    }

    static synchronized void remove(Context context, String eventOid, KeptRequest request) {
        JSONArray kept = load(context, eventOid);
        JSONArray left = new JSONArray();
        for (int i = 0; i < kept.length(); i++) {
            // Each entry whose id differs is copied over; an id that is no longer present leaves
            // the array unchanged.
            if (!request.id.equals(kept.optJSONObject(i).optString("id"))) {
                left.put(kept.optJSONObject(i));
            }
        }
        preferences(context).edit().putString(eventOid, left.toString()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static JSONArray load(Context context, String eventOid) {
        try {
            // An event with nothing kept reads as an empty array.
            return new JSONArray(preferences(context).getString(eventOid, "[]"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "load", "kept requests unreadable, dropped", e);
            // Unreadable stored text counts as empty, and the next cacheRequest or remove
            // overwrites it.
            return new JSONArray();
        }
    }

    static final class KeptRequest implements HttpRequestDetails {

        final String id;
        final String callbackClass;
        private final JSONObject kept;

        /**
         * Missing fields read as an empty string or 0; body and context read as null.
         */
        KeptRequest(JSONObject kept) {
            this.kept = kept;
            this.id = kept.optString("id");
            this.callbackClass = kept.optString("callback");
        }

        @Override
        public int httpMethod() {
            return kept.optInt("method");
        }

        @Override
        public String url() {
            return kept.optString("url");
        }

        @Override
        public JSONObject body() {
            return kept.optJSONObject("body");
        }

        @Override
        public JSONObject context() {
            return kept.optJSONObject("context");
        }
    }
}
