package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.testing.CalabashHelper;

import java.util.concurrent.TimeUnit;

/**
 * Counts what asks for the event content to be kept in sync (the app in front). While the count is
 * above 0 and a screen of an event is in front, that event's content is fetched again every
 * SYNC_INTERVAL_MS.
 */
class SyncCounter {

    private static final String TAG = SyncCounter.class.getSimpleName();
    static final long SYNC_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sync = new Runnable() {
        @Override
        public void run() {
            final String eventOid = syncedEventOid;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                if (NetworkAvailabilityCheck.isNetworkAvailable() && eventOid.equals(Event.getSelectedEventOid())) {
                    try {
                        EventAggregateSync.download(eventOid, EventAggregateSync.fetchUrl(eventOid),
                                CalabashHelper.SYNC_AGGREGATE_INCREMENTAL, percent -> { });
                    } catch (HubError e) {
                        CCLogger.warn(TAG, "sync of " + eventOid + " failed: " + e.getMessage());
                    }
                }
            });
            handler.postDelayed(this, SYNC_INTERVAL_MS);
        }
    };
    private int count;
    private String syncedEventOid;

    boolean syncShouldRun() {
        return count > 0;
    }

    void increment(Activity activity) {
        count++;
        ensure(activity);
    }

    /** Keeps the sync running for the event of the screen in front, if it is one. */
    void ensure(Activity activity) {
        Event event = ActiveEventHelper.getActiveEvent(activity);
        if (count == 0 || event == null || event.getOid().equals(syncedEventOid)) {
            return;
        }
        handler.removeCallbacks(sync);
        syncedEventOid = event.getOid();
        handler.postDelayed(sync, SYNC_INTERVAL_MS);
    }

    void decrement(Activity activity) {
        if (count > 0 && --count == 0) {
            handler.removeCallbacks(sync);
            syncedEventOid = null;
        }
    }
}
