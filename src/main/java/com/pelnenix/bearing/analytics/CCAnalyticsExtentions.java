package com.pelnenix.bearing.analytics;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.json.JSONObject;

/**
 * Facts: metrics about the user's doings, each with the signed-in user and the event it happened in.
 */
public class CCAnalyticsExtentions {

    private static String userOid;
    private static String eventOid;

    public static void initialize(Application application) {
        eventOid = Event.getSelectedEventOid();
        // After the start: reading the user opens the app database, which records its version, and
        // the start asks until its end whether the app was upgraded.
        new Handler(Looper.getMainLooper()).post(CCAnalyticsExtentions::updateUser);
    }

    public static void updateUser() {
        userOid = AuthenticationHelper.isAuthenticated() ? User.getInstance().getOid() : null;
    }

    public static void updateEventOid(String oid) {
        eventOid = oid;
    }

    /** Records a fact; a fact that names its event keeps it. */
    public static void track(String fact, JSONObject attributes) {
        AnalyticsEngine.put(attributes, "fact", fact);
        if (userOid != null) {
            AnalyticsEngine.put(attributes, "user_oid", userOid);
        }
        if (!attributes.has("event_oid") && eventOid != null) {
            AnalyticsEngine.put(attributes, "event_oid", eventOid);
        }
        AnalyticsEngine.record("fact", attributes);
    }

    /** A fact: its name and attributes. */
    public interface Fact {
        String name();

        JSONObject attributes();
    }

    /** Records the fact the supplier makes. */
    public static void trackFact(java.util.function.Supplier<? extends Fact> fact) {
        Fact f = fact.get();
        track(f.name(), f.attributes());
    }
}
