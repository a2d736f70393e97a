/*
 * Posts a notification at once when its builder has no large-icon URL; otherwise Glide fetches the
 * bitmap in an AsyncTask's background step and the notification is posted from onPostExecute on
 * the main thread. The builder subclass only adds that URL to the usual NotificationCompat
 * settings.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.pelnenix.util.CCLogger;

/**
 * Posts notifications; a notification with a large icon URL is posted once the icon was fetched
 * (or failed to be).
 */
public class NotificationManagerWrapper {
    private static final String TAG = NotificationManagerWrapper.class.getSimpleName();

    public static void showNotification(int id, Context context, ExtendedNotificationBuilder builder) {
        // A null or empty URL leaves nothing to fetch, so the notification is posted right away.
        if (TextUtils.isEmpty(builder.largeIconUrl)) {
            NotificationManagerCompat.from(context).notify(id, builder.build());
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // submit().get() blocks until the bitmap arrives, which is why it runs in
                    // doInBackground; any failure ends up as a null icon.
                    return Glide.with(context).asBitmap().load(builder.largeIconUrl).submit().get();
                } catch (Exception e) {
                    CCLogger.warn(TAG, "showNotification", "no large icon from " + builder.largeIconUrl + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap icon) {
                // A null icon here means the fetch failed, and the notification is still posted,
                // just without a large icon.
                builder.setLargeIcon(icon);
                NotificationManagerCompat.from(context).notify(id, builder.build());
            }
        }.execute();
    }

    public static class ExtendedNotificationBuilder extends NotificationCompat.Builder {
        /**
         * Read directly by showNotification; null or empty means post without waiting for a
         * download.
         */
        private String largeIconUrl;

        public ExtendedNotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }

        public ExtendedNotificationBuilder setLargeIconUrl(String url) {
            largeIconUrl = url;
            return this;
        }
    }
}
