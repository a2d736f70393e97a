package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's user (the one row of "users" in the app database); what the user may do in an event
 * comes from the user's profile for that event.
 */
@DatabaseTable(tableName = "users")
@DBContext(DBContext.DBContextType.APP)
public class User extends SyncObject {
    private static volatile boolean updating;

    /** The stored user, or an empty one when nobody has signed in. */
    public static User getInstance() {
        User user = findFirstByCriteria(User.class, null);
        return user != null ? user : new User();
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("ident", String.class);
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("email", String.class);
        map.put("icon_url", String.class);
        return map;
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public Asset getUserIcon() {
        Asset icon = new Asset();
        icon.setAssetUrl(getAsString("icon_url"));
        return icon;
    }

    /** Shows the user's avatar in the view. */
    public void loadUserAvatar(android.widget.ImageView view) {
        com.pelnenix.bearing.client.util.ImageLoader.loadImage(view, getAsString("icon_url"));
    }

    public String displayName() {
        String first = getAsString("first_name");
        String last = getAsString("last_name");
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    public String getDisplayEmail() {
        return getAsString("email");
    }

    public boolean hasProfileForEvent(String eventOid) {
        return UserProfile.getEventProfile(eventOid) != null;
    }

    public boolean isAuthenticatedInEvent(String eventOid) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        return profile != null && !TextUtils.isEmpty(profile.getAccessToken());
    }

    public boolean isBlockedFromEvent(String eventOid) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        return profile != null && profile.isBlocked();
    }

    /** Visible unless the user's profile for the event says otherwise. */
    public boolean isVisibleOnAttendeeList(String eventOid) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        return profile == null || profile.isVisibleOnAttendeeList();
    }

    /** The user's groups in the selected event. */
    public List<String> getUserGroupOids() {
        UserProfile profile = UserProfile.getEventProfile(Event.getSelectedEventOid());
        return profile != null ? profile.getUserGroupOids() : Collections.<String>emptyList();
    }

    /** Whether the user is being refreshed from the hub. */
    public boolean isUpdating() {
        return updating;
    }

    public static void setUpdating(boolean isUpdating) {
        updating = isUpdating;
    }
}
