/*
 * Registers one high-importance channel with the system notification manager, using the
 * application context and a localized name; on releases before Android 8 it does nothing.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The notification channel that pushed messages are shown on (Android 8 and later).
 */
public class NotificationChannelHelper {

    /**
     * Notifications built with this ID are shown on the channel created below.
     */
    public static final String HIGH_PRIORITY_CHANNEL_ID = "com.pelnenix.channel.HighPriority";

    public void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so earlier releases return before touching
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = ApplicationDelegate.getContext();
        NotificationChannel channel = new NotificationChannel(HIGH_PRIORITY_CHANNEL_ID,
                context.getString(R.string.notification_channel_high_priority), NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose ID already exists does not add a second one, so calling this
        // again keeps a single channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
