package com.pelnenix.bearing.client;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the app's screens that a session's place in the user's schedule changed: the local broadcast
 * com.pelnenix.schedule.scheduleItemsChanged with extras changeType (sessionsAdded, sessionsPending,
 * sessionsRemoved or sessionsFull) and changedOid (the session's oid).
 */
public class SessionRegistrationState {
    public static final String ACTION_SCHEDULE_ITEMS_CHANGED = "com.pelnenix.schedule.scheduleItemsChanged";

    public static void sendAddRemoveBroadcast(boolean added, String sessionOid) {
        sendBroadcast(added ? "sessionsAdded" : "sessionsRemoved", sessionOid);
    }

    public static void sendBroadcast(String changeType, String oid) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                new Intent(ACTION_SCHEDULE_ITEMS_CHANGED).putExtra("changeType", changeType).putExtra("changedOid", oid));
    }
}
