package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

/**
 * Receives the tap on a pushed notification (extra "extraPushNotification": the pushed bundle) and
 * opens what the message points to ("url", else the home of its event, "event_oid", which becomes
 * the selected one); the event directory when nothing opens it.
 */
public class PushNotificationSelectedReceiver extends BroadcastReceiver {
    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle push = intent.getBundleExtra("extraPushNotification");
        if (push == null) {
            return;
        }
        String eventOid = push.getString("event_oid");
        if (eventOid != null && !eventOid.equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent(eventOid);
        }
        String url = push.getString("url");
        IntentBuilder builder = new IntentBuilder();
        Intent open;
        try {
            open = builder.buildIntentFromUrl(context, TextUtils.isEmpty(url) ? "nx://home" : url);
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, "onReceive", e.getMessage());
            open = builder.buildEventDirectoryIntent(context);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
