package com.pelnenix.bearing.analytics.facts;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.client.ApplicationDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How long an event was open: the time it came to the front is kept per event, and the fact with the
 * duration is tracked when the app leaves it.
 */
public class CCSessionEndFact {

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences("com.pelnenix.bearing.sessionFacts", Context.MODE_PRIVATE);
    }

    public static void setEventOpenedTimestamp(String eventOid, long timestamp) {
        prefs().edit().putLong(eventOid, timestamp).apply();
    }

    public static void logEventSessionEndDuration(String eventOid) {
        long opened = prefs().getLong(eventOid, 0L);
        if (opened == 0L) {
            return;
        }
        prefs().edit().remove(eventOid).apply();
        try {
            CCAnalyticsExtentions.track("session_end", new JSONObject().put("event_oid", eventOid)
                    .put("duration_ms", System.currentTimeMillis() - opened));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
