/*
 * Reads one event's profile from the app database by event oid and turns its stored columns into
 * typed answers about the user's access token, blocking, attendee-list visibility and groups.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The user's profile in one event (app database): access token, blocking, visibility and groups.
 */
@DatabaseTable(tableName = "user_profiles")
@DBContext(DBContext.DBContextType.APP)
public class UserProfile extends SyncObject {

    /** The profile for the event, or null. */
    public static UserProfile getEventProfile(String eventOid) {
        // Profiles are keyed by event_oid, not oid; a null event oid returns null without a query.
        return findFirstByField(UserProfile.class, "event_oid", eventOid);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("event_oid", String.class);
        map.put("access_token", String.class);
        // Groups are kept as JSON array text, the form put gives a List and getAsList parses.
        map.put("user_group_oids", List.class);
        map.put("is_blocked", Boolean.class);
        map.put("is_visible_on_attendee_list", Boolean.class);
        return map;
    }

    public String getAccessToken() {
        return getAsString("access_token");
    }

    public List<String> getUserGroupOids() {
        return getAsList("user_group_oids");
    }

    public boolean isBlocked() {
        // Only a stored true counts as blocked; null or a missing column means not blocked.
        return Boolean.TRUE.equals(getAsBoolean("is_blocked"));
    }

    public boolean isVisibleOnAttendeeList() {
        // Only an explicit false hides the user; a missing value means visible.
        return !Boolean.FALSE.equals(getAsBoolean("is_visible_on_attendee_list"));
    }
}
