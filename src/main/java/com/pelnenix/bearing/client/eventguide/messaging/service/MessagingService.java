/*
 * A bound service that polls the hub on its own HandlerThread. onBind takes the event from the
 * binding intent; startListening posts the poll runnable, and each poll re-posts itself after
 * POLL_INTERVAL_MS while listening is set. suspendListening clears the flag and removes the
 * pending run, and stopListening also resets lastHeard. The control methods and poll's re-post
 * check lock the same object, so a suspend never falls between the check and the post.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The user's messages of the active event (extra com.pelnenix.activeEvent), while listening: the hub
 * is asked every POLL_INTERVAL_MS for messages newer than the last one heard, and each is broadcast
 * locally as com.pelnenix.messaging.messageReceived (extra "message", its JSON). Suspending keeps the
 * place; stopping forgets it.
 */
public class MessagingService extends Service {

    /**
     * Measured from the end of one poll to the next, since the delay is posted only after the
     * request returns.
     */
    static final long POLL_INTERVAL_MS = 15_000L;

    public class LocalBinder extends Binder {
        public MessagingService getService() {
            return MessagingService.this;
        }
    }

    /**
     * getService returns the service object itself, so this binder serves clients in the same
     * process.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * One Runnable instance, so removeCallbacks can find and drop the pending post.
     */
    private final Runnable poll = this::poll;
    private HandlerThread thread;
    private Handler handler;
    private Event event;
    /**
     * Written by the control methods on the caller's thread and read by the poll thread.
     */
    private volatile boolean listening;
    /**
     * The largest "created_at" seen so far, sent as "since"; it starts at 0 and grows until
     * stopListening resets it.
     */
    private long lastHeard;

    @Override
    public void onCreate() {
        super.onCreate();
        // Polls run on this thread, so the blocking HTTP call stays off the main thread.
        thread = new HandlerThread("MessagingService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without an event, startListening does nothing.
        event = intent.getParcelableExtra(ActiveEventHelper.ACTIVE_EVENT);
        return binder;
    }

    @Override
    public void onDestroy() {
        // Listening stops first, so no poll is queued when the looper quits.
        stopListening();
        thread.quit();
        super.onDestroy();
    }

    public synchronized void startListening() {
        // A start while already listening posts nothing further.
        if (!listening && event != null) {
            listening = true;
            handler.post(poll);
        }
    }

    public synchronized void suspendListening() {
        listening = false;
        // A poll already running is not interrupted; it sees the cleared flag before it would
        // re-post.
        handler.removeCallbacks(poll);
    }

    public synchronized void stopListening() {
        suspendListening();
        // Forgetting the place makes the next start ask with since=0 again.
        lastHeard = 0;
    }

    private void poll() {
        Map<String, String> authorization = AuthenticationHelper.authorization(event.getOid());
        // Without authorization no request is made this round, but the loop still re-posts below.
        if (authorization != null) {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(event.getOid())
                    .appendPath("messages").appendQueryParameter("since", String.valueOf(lastHeard)).toString();
            HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, authorization, null);
            JSONArray messages = result instanceof JsonHttpResult ? ((JsonHttpResult) result).json.optJSONArray("messages") : null;
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                // Example: messages created at 100 and then 250, in either order, leave lastHeard
                // at 250, and the next request asks since=250.
                lastHeard = Math.max(lastHeard, message.optLong("created_at"));
                // Sent through LocalBroadcastManager, so only receivers registered in this app get
                // it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("com.pelnenix.messaging.messageReceived").putExtra("message", message.toString()));
            }
        }
        // If a suspend came before this check nothing is posted; if it comes after, its
        // removeCallbacks drops the post.
        synchronized (this) {
            if (listening) {
                handler.postDelayed(poll, POLL_INTERVAL_MS);
            }
        }
    }
}
