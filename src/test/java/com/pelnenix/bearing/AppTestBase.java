/*
 * Base for Robolectric tests that run the app against a local HubServer loaded from
 * stubs/server/sample-data.json. Before each test it builds a fresh hub, points the app's host at
 * it and resets the static singletons that would otherwise carry state from one test to the next
 * in the same JVM. After each test it stops HTTP retries, waits up to ten seconds for the
 * AsyncTask pool to finish, closes the hub and removes the default crash handler. Subclasses drive
 * the app with download, await, listen and idleFor, and use count to check which requests reached
 * the hub.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionSchedulingPollingManager;
import com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.HttpRetryTask;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import hub.HubServer;
import hub.HubStore;

import static org.robolectric.Shadows.shadowOf;

/** The app against the stand-in hub with the sample data, as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new hub each test, so count only sees this test's requests.
     */
    protected HubServer hub;
    protected Application app;

    @Before
    public void startHub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The file is read again for every test, so each hub starts from the same store contents
        // whatever earlier tests added.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), StandardCharsets.UTF_8);
        hub = HubServer.start(new HubStore(new JSONObject(data)));
        // This runs before any test body, so requests the app makes during the test go to this
        // test's hub and its port.
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
        // state that outlives a test in this JVM: each test is a new process to the app
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Setting the static instance to null makes the next getInstance build a new manager,
        // which drops every receiver earlier tests registered, including those from listen.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Event.setSelectedEvent((Event) null);
        AnalyticsEngine.logEventSessionEnded();
        SurveyPollingInitializer.getInstance().stopPollingSDK();
        SessionSchedulingPollingManager.getInstance().forceInitializingSchedulingPollingManager(null);
    }

    @After
    public void stopHub() throws InterruptedException {
        // Retries are stopped first so they can't keep the pool busy while it is being drained.
        HttpRetryTask.stopRetryTask();
        // background work still running ends against this test's hub, not late inside the next test
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 10 ms and stops once no pool thread is active or ten seconds have passed,
        // whichever comes first.
        for (long end = System.currentTimeMillis() + 10_000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        hub.close();
        // each test's application installs its crash handler over the one before it
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Downloads and selects an event of the sample data, as opening it does. */
    protected Event download(String eventOid) throws Exception {
        // The progress callback ignores the percentages.
        return EventAggregateSync.download(eventOid, EventAggregateSync.fetchUrl(eventOid), "test", percent -> { });
    }

    protected long count(String request) {
        // Counts exact string matches, so the argument must be the method and path exactly as the
        // hub logs them, for example "GET /api/v3/app_version".
        return hub.requests().stream().filter(request::equals).count();
    }

    /**
     * Polls for up to 30 seconds and idles the main looper before each 10 ms sleep, so work posted
     * by background threads gets to run. The assertion checks the last result, so a condition
     * first met on the final poll still passes.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", met);
    }

    /** The local broadcasts of the action sent from now on. */
    protected List<Intent> listen(String action) {
        // Receivers are never unregistered; the reset in startHub discards them before the next
        // test. The manager delivers on the main looper, so the list fills only as that looper is
        // idled.
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    protected static void idleFor(Duration duration) {
        // Advances the main looper's clock by the given duration and runs every task that falls
        // due in that time, as await's idling does for tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
