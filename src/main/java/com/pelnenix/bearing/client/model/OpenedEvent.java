package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Collections;
import java.util.HashSet;

/**
 * The event the user has opened, kept in shared preferences so it outlives the process. Every
 * instance reads the preferences live; nothing touches a Context before a value is asked for, so
 * one can be made before the application has a Context.
 */
public class OpenedEvent {
    private static final String PREFERENCES = "opened_event";

    private final Event event;

    public OpenedEvent() {
        this(null);
    }

    /** An opened event to save from the given event. */
    public OpenedEvent(Event event) {
        this.event = event;
    }

    private static SharedPreferences preferences() {
        return StorageManager.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void save() {
        preferences().edit()
                .putString("oid", event.getOid())
                .putStringSet("features", new HashSet<>(event.getFeatures()))
                .putBoolean("login_enabled", event.isLoginEnabled())
                .putBoolean("my_stuff_enabled", event.isMyStuffEnabled())
                .apply();
    }

    public void clear() {
        preferences().edit().clear().apply();
    }

    public String getOid() {
        return preferences().getString("oid", null);
    }

    public boolean isFeatureEnabled(Event.Feature feature) {
        return preferences().getStringSet("features", Collections.<String>emptySet()).contains(feature.getKey());
    }

    public boolean isLoginEnabled() {
        return preferences().getBoolean("login_enabled", false);
    }

    public boolean isMyStuffEnabled() {
        return preferences().getBoolean("my_stuff_enabled", false);
    }

    /** The listener hears of each change, e.g. of the key "features". */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
