package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * A contact of the signed-in user in the event: an attendee shared with or received from, and its status.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject {

    /** requested: waiting for the private profile's answer (shared) or for the user's (received). */
    public enum Status {
        accepted,
        requested,
        ignored
    }

    public enum SharedOrReceived {
        shared,
        received
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("suffix", String.class);
        map.put("email", String.class);
        map.put("status", String.class);
        map.put("shared_or_received", String.class);
        return map;
    }

    public Status getStatus() {
        String status = getAsString("status");
        return status == null ? null : Status.valueOf(status);
    }

    public void saveWithStatus(Status status) {
        put("status", status.name());
        save();
    }

    public void setSharedOrReceived(SharedOrReceived sharedOrReceived) {
        put("shared_or_received", sharedOrReceived.name());
    }

    /** "First Last", then ", Suffix" when there is one. */
    public String fullNameWithSuffix() {
        String name = (TextUtils.isEmpty(getAsString("first_name")) ? "" : getAsString("first_name")) + " "
                + (TextUtils.isEmpty(getAsString("last_name")) ? "" : getAsString("last_name"));
        String suffix = getAsString("suffix");
        return TextUtils.isEmpty(suffix) ? name.trim() : name.trim() + ", " + suffix;
    }
}
