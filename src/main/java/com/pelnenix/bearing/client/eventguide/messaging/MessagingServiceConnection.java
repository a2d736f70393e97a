/*
 * Holds the bound service once connected and clears it on disconnect. The three listening calls do
 * nothing while no service is held; they do not wait for it. A single pending Runnable is kept,
 * each set replaces the last, and it runs once on the next connection.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;

/**
 * The application's binding to MessagingService. Work asked for before the service is connected
 * waits in setDoAfterConnect.
 */
public class MessagingServiceConnection implements ServiceConnection {

    private MessagingService service;
    private Runnable doAfterConnect;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder of any other type is ignored, which leaves the connection unconnected and the
        // pending work in place.
        if (!(binder instanceof MessagingService.LocalBinder)) {
            return;
        }
        service = ((MessagingService.LocalBinder) binder).getService();
        Runnable pending = doAfterConnect;
        // The field is cleared before the work runs, so the work runs only once, even if it sets
        // new pending work.
        doAfterConnect = null;
        if (pending != null) {
            pending.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    public void setDoAfterConnect(Runnable doAfterConnect) {
        this.doAfterConnect = doAfterConnect;
    }

    public void startPubnub() {
        if (service != null) {
            service.startListening();
        }
    }

    public void suspendPubnub() {
        if (service != null) {
            service.suspendListening();
        }
    }

    public void stopPubnub() {
        if (service != null) {
            service.stopListening();
        }
    }
}
