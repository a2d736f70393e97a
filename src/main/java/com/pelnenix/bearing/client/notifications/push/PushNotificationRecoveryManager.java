package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * After an upgrade the device registers for notifications again: for the app and for the selected
 * event.
 */
public class PushNotificationRecoveryManager {

    public void resetPushRegistration(Context context) {
        NotificationSyncHelper.registerForEventNotifications();
        String eventOid = Event.getSelectedEventOid();
        if (!TextUtils.isEmpty(eventOid)) {
            NotificationSyncHelper.registerForEventNotifications(eventOid);
        }
    }
}
