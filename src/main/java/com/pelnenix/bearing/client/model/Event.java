/*
 * Event model plus the event selected in the app, kept in one static volatile field. The static
 * helpers read that field once into a local, so a setSelectedEvent call on another thread cannot
 * swap it between their null check and its use. setSelectedEvent also broadcasts the change
 * locally when StorageManager has a context. Boolean columns go through flag, which treats a
 * missing or null value as false.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of the event directory (app database), and the event selected in the app.
 */
@DatabaseTable(tableName = "events")
@DBContext(DBContext.DBContextType.APP)
public class Event extends SyncObject {

    /** Features an event turns on; stored in "features" by their keys (lower-case names). */
    public enum Feature {
        MESSAGING,
        EXTERNAL_SHARING,
        INTERNAL_SHARING,
        ACTIVITY_FEED_REQUIRE_LOGIN,
        GAME;

        public String getKey() {
            // Locale.US keeps keys the same on every device; with a Turkish default locale,
            // lower-casing an "I" would not give "i". EXTERNAL_SHARING gives "external_sharing".
            return name().toLowerCase(Locale.US);
        }
    }

    private static volatile Event selectedEvent;

    public static Event getSelectedEvent() {
        return selectedEvent;
    }

    public static String getSelectedEventOid() {
        // Reads the volatile field once, so the null check and getOid see the same event.
        Event event = selectedEvent;
        return event != null ? event.getOid() : null;
    }

    /**
     * Selects the event (null for none) and broadcasts com.pelnenix.eventDidChange with the old
     * and new oid.
     */
    public static void setSelectedEvent(Event event) {
        // The old oid is read before the field changes, so the broadcast carries both, e.g. {"A",
        // "B"}; either may be null when nothing was or is selected.
        String oldOid = getSelectedEventOid();
        selectedEvent = event;
        // Without a context the selection still changes, but no broadcast is sent.
        if (StorageManager.getInstance().getContext() != null) {
            Intent intent = new Intent("com.pelnenix.eventDidChange")
                    .putExtra("oid", new CharSequence[]{oldOid, getSelectedEventOid()});
            LocalBroadcastManager.getInstance(StorageManager.getInstance().getContext()).sendBroadcast(intent);
        }
    }

    /** Selects the stored event with this oid (none when it is not stored). */
    public static void setSelectedEvent(String oid) {
        // An oid that is not stored gives null, which clears the selection and still broadcasts
        // the change.
        setSelectedEvent(findFirstByOid(Event.class, oid));
    }

    public static boolean isNAXEventSelected() {
        Event event = selectedEvent;
        return event != null && event.isNax();
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event event = selectedEvent;
        return event != null && event.featureEnabled(feature);
    }

    /** The selected event's time zone, or null. */
    public static TimeZone getSelectedEventTimeZone() {
        Event event = selectedEvent;
        String id = event != null ? event.getTimeZone() : null;
        // TextUtils.isEmpty covers both null and empty; a non-empty id that TimeZone does not know
        // still goes to TimeZone.getTimeZone, which then gives GMT.
        return TextUtils.isEmpty(id) ? null : TimeZone.getTimeZone(id);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("event_thumb_url", String.class);
        map.put("time_zone", String.class);
        // Holds Feature keys, which featureEnabled checks with exact, case-sensitive matching.
        map.put("features", List.class);
        map.put("feeds", String.class);
        map.put("appointment_mode", String.class);
        map.put("is_downloaded", Boolean.class);
        map.put("is_login_required", Boolean.class);
        map.put("is_login_enabled", Boolean.class);
        map.put("is_my_stuff_enabled", Boolean.class);
        map.put("is_lite", Boolean.class);
        map.put("is_preview", Boolean.class);
        map.put("is_nax", Boolean.class);
        map.put("is_rating_enabled", Boolean.class);
        map.put("cc_branding", Boolean.class);
        map.put("location", String.class);
        map.put("start_date", String.class);
        map.put("end_date", String.class);
        map.put("data_center", String.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getEventThumbUrl() {
        return getAsString("event_thumb_url");
    }

    public String getTimeZone() {
        return getAsString("time_zone");
    }

    public List<String> getFeatures() {
        return getAsList("features");
    }

    public void setFeatures(List<String> features) {
        put("features", features);
    }

    public boolean featureEnabled(Feature feature) {
        // List.contains is exact, so a stored "Game" does not turn on GAME, whose key is "game".
        return getFeatures().contains(feature.getKey());
    }

    /** The JSON of the event's social feeds. */
    public String getFeeds() {
        return getAsString("feeds");
    }

    public String getAppointmentMode() {
        return getAsString("appointment_mode");
    }

    public boolean isDownloaded() {
        return flag("is_downloaded");
    }

    public boolean isLoginRequired() {
        return flag("is_login_required");
    }

    public boolean isLoginEnabled() {
        return flag("is_login_enabled");
    }

    public boolean isMyStuffEnabled() {
        return flag("is_my_stuff_enabled");
    }

    public boolean isLite() {
        return flag("is_lite");
    }

    public boolean isPreview() {
        return flag("is_preview");
    }

    public boolean isNax() {
        return flag("is_nax");
    }

    public boolean isRatingEnabled() {
        return flag("is_rating_enabled");
    }

    /** Where the event takes place, as the directory shows it. */
    public String getLocation() {
        return getAsString("location");
    }

    /** First and last day of the event (yyyy-MM-dd). */
    public String getStartDate() {
        return getAsString("start_date");
    }

    public String getEndDate() {
        return getAsString("end_date");
    }

    public boolean getCcBranding() {
        return flag("cc_branding");
    }

    private boolean flag(String key) {
        // Boolean.TRUE.equals gives false for null, so a missing column reads as false.
        return Boolean.TRUE.equals(getAsBoolean(key));
    }

    public Event() {
    }

    public Event(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
