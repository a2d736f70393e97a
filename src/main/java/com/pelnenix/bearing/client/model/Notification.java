package com.pelnenix.bearing.client.model;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.LinkedHashMap;

/**
 * A notification the event sent to the user (part of the event's content), read or not.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    public enum NotificationState {
        UNREAD("unread"), READ("read");

        private final String value;

        NotificationState(String value) {
            this.value = value;
        }

        /** How many notifications of the selected event are in this state. */
        public int getCount() {
            return (int) SyncObject.getCount(Notification.class, "state = ?", value);
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("title", String.class);
        map.put("body", String.class);
        map.put("url", String.class);
        map.put("state", String.class);
        return map;
    }

    public String getTitle() {
        return getAsString("title");
    }

    public String getBody() {
        return getAsString("body");
    }

    public String getUrl() {
        return getAsString("url");
    }

    public boolean isUnread() {
        return NotificationState.UNREAD.value.equals(getAsString("state"));
    }

    /** Saves the notification as read; the unread count (com.pelnenix.badgeCount) has changed. */
    public void markRead() {
        put("state", NotificationState.READ.value);
        save();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.badgeCount"));
    }
}
