/*
 * Logs each broadcast's action together with the current network state, then forwards the intent
 * to the application's onNetworkChange.
 */
package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

/** Hears connectivity and Wi-Fi state changes (registered by the application) and hands them to it. */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Availability is queried here only for the log line; the receiver passes on the raw
        // intent and keeps no state.
        CCLogger.debug(TAG, intent.getAction() + ", network available: " + NetworkAvailabilityCheck.isNetworkAvailable());
        // Forwarding is skipped silently when the application context is not an
        // ApplicationDelegate.
        if (context.getApplicationContext() instanceof ApplicationDelegate) {
            ((ApplicationDelegate) context.getApplicationContext()).onNetworkChange(intent);
        }
    }
}
