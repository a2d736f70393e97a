package com.pelnenix.bearing.client.eventguide.detail;

/**
 * An action that writes the user's data to the hub, so it needs a signed-in user (or, where the
 * app setting of its sync key allows, can be done without signing in and synced later).
 */
public enum SyncableAction {
    BOOKMARK("bookmarks"), NOTE("notes"), SHARE_CONTACT("contact_shares"), EXPORT("exports"), PHOTO("photos"),
    CHECK_IN("check_ins"), SEND_MESSAGE("messages"), ACTIVITY_FEED("activity_feed"), FLAG("flags"), LIKE("likes"),
    SHARE_TO_COMPASS_ITEM("compass_items");

    private final String syncKey;

    SyncableAction(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getSyncKey() {
        return syncKey;
    }
}
