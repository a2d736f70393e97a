/*
 * Polls the hub for schedule items left pending by reservations, using one shared instance. A
 * main-looper Handler posts the poll Runnable, which starts a PollTask on the thread pool. The
 * task copies the event oid when it is created, asks each pending item's status URL, saves
 * registered items, deletes unregistered ones and reports whether any still wait. On the main
 * thread it schedules the next pass only if something waits and the manager still follows that
 * same event, so switching events or passing null ends the chain.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.List;

/**
 * Follows the session reservations of the selected event that wait for the hub: each pending schedule
 * item's registration_status_url is asked every POLL_INTERVAL_MS until it is registered (kept) or
 * unregistered (removed). Polling ends when nothing waits.
 */
public class SessionSchedulingPollingManager {

    /**
     * The delay counts from the end of one pass, because the next poll is posted only after the
     * previous pass finishes.
     */
    static final long POLL_INTERVAL_MS = 30_000L;
    private static final SessionSchedulingPollingManager INSTANCE = new SessionSchedulingPollingManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posting on the main looper and then executing on the thread pool keeps the network calls off
     * the main thread.
     */
    private final Runnable poll = () -> new PollTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    private String eventOid;

    public static SessionSchedulingPollingManager getInstance() {
        return INSTANCE;
    }

    /** Starts following the event's pending reservations (none for null) unless it already does. */
    public synchronized void initializePollingPendingScheduledActivitiesForEvent(String eventOid) {
        // TextUtils.equals treats two nulls as equal, so repeating the same oid, or null after
        // null, does not restart polling.
        if (!TextUtils.equals(eventOid, this.eventOid)) {
            forceInitializingSchedulingPollingManager(eventOid);
        }
    }

    public synchronized void forceInitializingSchedulingPollingManager(String eventOid) {
        // Dropping any queued poll first leaves at most the new chain pending; a pass already
        // running stops itself in onPostExecute because the oid no longer matches.
        handler.removeCallbacks(poll);
        this.eventOid = eventOid;
        if (eventOid != null) {
            handler.post(poll);
        }
    }

    private static class PollTask extends AsyncTask<Void, Void, Boolean> {

        private final SessionSchedulingPollingManager manager;
        private final String eventOid;

        PollTask(SessionSchedulingPollingManager manager) {
            this.manager = manager;
            // The snapshot lets the task notice later that the manager moved to another event.
            this.eventOid = manager.eventOid;
        }

        /** True while reservations still wait. */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // If the user selected another event, the pass reports nothing waiting, which ends
            // polling.
            if (eventOid == null || !eventOid.equals(Event.getSelectedEventOid())) {
                return false;
            }
            List<ScheduleItem> pending = SyncObject.findByCriteria(ScheduleItem.class, "registration_status IN (?, ?)",
                    new String[]{ScheduleItem.RegistrationStatus.pending_registration.name(),
                            ScheduleItem.RegistrationStatus.pending_unregistration.name()});
            boolean waiting = false;
            for (ScheduleItem item : pending) {
                // Items without a status URL are skipped and do not count as waiting, so if every
                // pending item lacks a URL, polling stops.
                if (TextUtils.isEmpty(item.getRegistrationStatusUrl())) {
                    continue;
                }
                HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET,
                        item.getRegistrationStatusUrl(), AuthenticationHelper.authorization(eventOid), null);
                // A non-JSON result such as an error gives "", which counts as still waiting, so
                // the item is asked again on the next pass.
                String status = result instanceof JsonHttpResult
                        ? ((JsonHttpResult) result).json.optString("registration_status") : "";
                if (ScheduleItem.RegistrationStatus.registered.name().equals(status)) {
                    item.setRegistrationStatus(status);
                    item.save();
                } else if ("unregistered".equals(status)) {
                    item.delete();
                } else {
                    waiting = true;
                }
            }
            return waiting;
        }

        @Override
        protected void onPostExecute(Boolean waiting) {
            synchronized (manager) {
                // A null event oid always reached here with waiting false, so the short-circuit
                // keeps eventOid.equals from being called on null.
                if (waiting && eventOid.equals(manager.eventOid)) {
                    manager.handler.postDelayed(manager.poll, POLL_INTERVAL_MS);
                }
            }
        }
    }
}
