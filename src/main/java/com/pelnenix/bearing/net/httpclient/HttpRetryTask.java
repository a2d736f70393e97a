/*
 * A static schedule on the main looper starts one HttpRetryTask per tick for a single event;
 * startRetryTask replaces any earlier schedule and stopRetryTask ends it. On a pool thread, each
 * task checks the network and rebuilds each kept request's callback by reflection. It then sends
 * the request through the shared CompassHttpClient and drops settled requests from
 * CachedHttpRetry. The callback calls are collected as runnables and run on the main thread in
 * onPostExecute.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the requests kept by CachedHttpRetry for the selected event again, at once and then every
 * RETRY_INTERVAL_MS while started. A request that succeeds, or fails in a way its callback won't retry, is
 * dropped and its callback told (retried = true); the others stay kept.
 */
public class HttpRetryTask extends AsyncTask<Void, Void, List<Runnable>> {

    private static final String TAG = HttpRetryTask.class.getSimpleName();
    static final long RETRY_INTERVAL_MS = 60_000L;

    private static Handler handler;
    private static Runnable schedule;

    private final String eventOid;

    private HttpRetryTask(String eventOid) {
        this.eventOid = eventOid;
    }

    public static synchronized void startRetryTask(final String eventOid) {
        // Only one schedule exists at a time, so starting one for a new event stops retries for
        // the previous event.
        stopRetryTask();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        schedule = new Runnable() {
            @Override
            public void run() {
                new HttpRetryTask(eventOid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Reposts itself after starting the task, so ticks stay 60 seconds apart whether
                // or not the previous task has finished.
                mainHandler.postDelayed(this, RETRY_INTERVAL_MS);
            }
        };
        handler = mainHandler;
        handler.post(schedule);
    }

    public static synchronized void stopRetryTask() {
        if (schedule != null) {
            handler.removeCallbacks(schedule);
            schedule = null;
        }
    }

    @Override
    protected List<Runnable> doInBackground(Void... voids) {
        List<Runnable> deliveries = new ArrayList<>();
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // While offline nothing is sent, and the kept requests wait for a later tick.
            return deliveries;
        }
        Context context = ApplicationDelegate.getContext();
        for (CachedHttpRetry.KeptRequest request : CachedHttpRetry.keptRequests(context, eventOid)) {
            Callback callback;
            try {
                // Needs an accessible no-arg constructor; a class that is gone, cannot be
                // instantiated or is not a Callback has its request dropped rather than retried on
                // every tick.
                callback = (Callback) Class.forName(request.callbackClass).newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                CCLogger.error(TAG, "doInBackground", "callback unusable, request dropped", e);
                CachedHttpRetry.remove(context, eventOid, request);
                continue;
            }
            HttpResult result = CompassHttpClient.getInstance().execute(request.httpMethod(), request.url(), null, request.body());
            if (result instanceof JsonHttpResult) {
                CachedHttpRetry.remove(context, eventOid, request);
                deliveries.add(() -> callback.onComplete(request, (JsonHttpResult) result, true));
            } else if (!callback.shouldRetry(request, (ErrorHttpResult) result)) {
                CachedHttpRetry.remove(context, eventOid, request);
                deliveries.add(() -> callback.onError(request, (ErrorHttpResult) result, true));
            }
        }
        return deliveries;
    }

    @Override
    protected void onPostExecute(List<Runnable> deliveries) {
        for (Runnable delivery : deliveries) {
            delivery.run();
        }
    }
}
