/*
 * Turns an incoming push payload into a visible notification for the Event it names.
 * doInBackground stores the bundle and its "message" text in fields and looks up the Event by the
 * bundle's "event_oid". onPostExecute then runs on the main thread: it logs and stops when no
 * event was found, otherwise it builds and shows the notification. buildNotification reads the
 * stored bundle, so it relies on doInBackground having run first on this same task.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationManagerWrapper;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;

public class ShowPushNotificationAsync extends AsyncTask<Bundle,Void,Event> {

    private static final String TAG = ShowPushNotificationAsync.class.getSimpleName();

    /**
     * Kept after the lookup so that buildNotification can attach the whole payload to the tap
     * intent.
     */
    private Bundle data;
    private String message;

    @Override
    protected Event doInBackground(Bundle... params) {
        data = params[0];
        if (data != null) {
            message = data.getString("message");
            return SyncObject.findFirstByOid(Event.class, data.getString("event_oid"));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Event event) {
        super.onPostExecute(event);

        if (event == null) {
            CCLogger.error(TAG, "Unable to retrieve event object.");
            return;
        }

        String icon = BucketUtil.parseBucketFlag(event.getEventThumbUrl());
        // The millisecond clock is cast to int, keeping only its low 32 bits. The result is both
        // the notification id and the PendingIntent request code, so pushes arriving at different
        // milliseconds get separate entries instead of replacing one another.
        int id = (int) System.currentTimeMillis();
        NotificationManagerWrapper.ExtendedNotificationBuilder builder = buildNotification(event, icon, message, id);
        NotificationManagerWrapper.showNotification(id, ApplicationDelegate.getContext(), builder);
    }

    protected NotificationManagerWrapper.ExtendedNotificationBuilder buildNotification(Event event, String thumbUrl, String message, int notificationId) {

        Intent notificationReceivedAction = new Intent(ApplicationDelegate.getContext(), PushNotificationSelectedReceiver.class);
        notificationReceivedAction.putExtra("extraPushNotification", data);

        // Reusing the notification id as the request code keeps each PendingIntent distinct.
        // FLAG_ONE_SHOT lets it fire only once, broadcasting the payload to
        // PushNotificationSelectedReceiver when the user taps the notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationDelegate.getContext(), notificationId,
                notificationReceivedAction, PendingIntent.FLAG_ONE_SHOT);

        NotificationManagerWrapper.ExtendedNotificationBuilder builder = new NotificationManagerWrapper.ExtendedNotificationBuilder(ApplicationDelegate.getContext(), "com.pelnenix.channel.HighPriority");
        builder.setLargeIconUrl(thumbUrl)
                .setContentTitle(event.getName())
                .setAutoCancel(true)
                .setTicker(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon_notification)
                .setColor(ApplicationDelegate.getContext().getResources().getColor(R.color.notification_bg))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        return builder;
    }
}
