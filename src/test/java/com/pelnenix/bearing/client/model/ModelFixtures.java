/*
 * Static helpers that write and save model rows for the model tests, and wait on the main looper
 * for async results.
 */
package com.pelnenix.bearing.client.model;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** Rows the model tests share: a selected event in New York time, a signed-in user. */
public final class ModelFixtures {
    /**
     * Private so the helpers are only used statically.
     */
    private ModelFixtures() {
    }

    /**
     * The event is saved before it is selected by oid. The returned object is what
     * getSelectedEvent gives back, not the one built here.
     */
    public static Event selectEvent(String oid) {
        Event event = new Event();
        event.setOid(oid);
        event.put("name", "Expo " + oid);
        event.put("time_zone", "America/New_York");
        event.save();
        Event.setSelectedEvent(oid);
        return Event.getSelectedEvent();
    }

    /**
     * Saves a user whose oid is "u-" plus the ident, for example "u-me" for "me".
     */
    public static void signIn(String ident) {
        User user = new User();
        user.setOid("u-" + ident);
        user.put("ident", ident);
        user.save();
    }

    /**
     * keysAndValues alternates key and value. An odd length throws at keysAndValues[i + 1], and a
     * non-String key throws a ClassCastException.
     */
    public static <T extends SyncObject> T row(T object, String oid, Object... keysAndValues) {
        object.setOid(oid);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        object.save();
        return object;
    }

    /** Runs the main looper until an AsyncTask's callback has set the value. */
    public static <T> T await(AtomicReference<T> value) throws InterruptedException {
        // Unlike MapMarkersTest.await, a timeout does not fail: null is returned after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        return value.get();
    }
}
