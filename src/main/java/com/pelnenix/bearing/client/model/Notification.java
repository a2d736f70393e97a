package com.pelnenix.bearing.client.model;

/**
 * A notification the event sent to the user, read or not.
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
}
