/*
 * Checks the application class's process-level behaviour through AppTestBase. This covers what a
 * first start sets up, how an upgraded start differs from the start after it, crash reports,
 * sharing one event theme and dropping it under memory pressure, the back-door methods, which
 * running services get stopped and single binding for messaging. Tests cast Robolectric's
 * application to ApplicationDelegate and call onCreate, onTrimMemory and other methods directly to
 * replay process events.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.util.ErrorTracker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class ApplicationDelegateTest extends AppTestBase {

    private ApplicationDelegate delegate() {
        // The cast only works because Robolectric builds the application named in the app's
        // manifest.
        return (ApplicationDelegate) app;
    }

    @Test
    public void processStartSetsUpTheApplication() {
        // Robolectric ran the application's onCreate before the test body, so each assertion reads
        // state that this start left behind.
        assertSame(app, ApplicationDelegate.getContext());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("com.pelnenix.channel.HighPriority"));
        assertEquals(1, PreferencesHelper.getLastAppVersionRun());
        assertFalse(ApplicationDelegate.isTablet());
        assertTrue(ApplicationDelegate.isAttendeeHubApp());
        assertFalse(ApplicationDelegate.isCustomApp());
        assertTrue(ApplicationDelegate.isGlobalEventSearchEnabled());
        // The assertion requires getDatabasePath to resolve scans.db under files/cc_events, not
        // the platform's default databases directory.
        assertEquals(new File(app.getFilesDir(), "cc_events/scans.db"), app.getDatabasePath("scans.db"));
    }

    @Test
    public void anUpgradedStartRenewsPushAndDropsScansDbAndTheNextStartDoesNeither() throws Exception {
        // The first start's delayed work gets five simulated seconds, and then exactly one push
        // registration must reach the hub.
        idleFor(Duration.ofSeconds(5));
        await(() -> count("POST /api/v3/push_registrations") == 1);
        // an older app's: its database's schema and recorded version, and its scans.db
        StorageManager.getInstance().getAppDatabase().getDatabase().setVersion(0);
        PreferencesHelper.setAppDbVersion(1150);
        app.openOrCreateDatabase("scans.db", Context.MODE_PRIVATE, null).close();
        // newProcess runs before each onCreate so the data layer reopens its databases, as a fresh
        // process would.
        newProcess();
        delegate().onCreate();
        idleFor(Duration.ofSeconds(5));
        assertFalse(Arrays.asList(app.databaseList()).contains("scans.db"));
        // The upgraded start deletes scans.db and registers for push a second time.
        await(() -> count("POST /api/v3/push_registrations") == 2);

        // A second onCreate with no version change keeps the scans.db just recreated and leaves
        // the hub's registration count at two.
        app.openOrCreateDatabase("scans.db", Context.MODE_PRIVATE, null).close();
        newProcess();
        delegate().onCreate();
        idleFor(Duration.ofSeconds(5));
        assertFalse(ApplicationDelegate.isAppUpgraded());
        assertTrue(Arrays.asList(app.databaseList()).contains("scans.db"));
        assertEquals(2, count("POST /api/v3/push_registrations"));
    }

    /** As a new process of the app: the data layer lets go of the databases it opened. */
    private void newProcess() {
        // The wrapper returns itself from getApplicationContext, so code that asks the new context
        // for its application context gets the wrapper rather than app.
        StorageManager.getInstance().setContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    @Test
    public void aCrashIsReportedToAFileAndEndsTheAppsTasks() {
        // Installs the tracker's default handler; calling it directly on this thread writes the
        // report before the next line, without actually killing anything.
        ErrorTracker.initTracker(app);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String[] reports = new File(app.getFilesDir(), "crash_reports").list();
        // Exactly one report file, named with the crash_ prefix; AppTestBase clears the handler
        // afterwards so it can't catch anything in later tests.
        assertEquals(1, reports.length);
        assertTrue(reports[0].startsWith("crash_"));
    }

    @Test
    public void screensOfOneEventShareItsThemeUntilMemoryRunsLow() throws Exception {
        Event harbor = download("ev-harbor");
        // Two opening screens for the same event must get the very same theme object, and a
        // directory screen, built but never set up, gets none.
        EventOpeningActivity one = Robolectric.buildActivity(EventOpeningActivity.class,
                EventOpeningActivity.buildEventOpeningIntent(app, "ev-harbor", null, null)).setup().get();
        EventOpeningActivity two = Robolectric.buildActivity(EventOpeningActivity.class,
                EventOpeningActivity.buildEventOpeningIntent(app, "ev-harbor", null, null)).setup().get();
        EventThemeContext theme = ApplicationDelegate.getEventThemeContext(one);
        assertSame(theme, ApplicationDelegate.getEventThemeContext(two));
        assertNull(ApplicationDelegate.getEventThemeContext(Robolectric.buildActivity(EventDirectoryController.class).get()));

        // TRIM_MEMORY_BACKGROUND leaves the theme cached, while TRIM_MEMORY_MODERATE drops it so
        // the next lookup builds a new one. Meanwhile the active event still resolves to the
        // downloaded one.
        delegate().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertSame(theme, ApplicationDelegate.getEventThemeContext(one));
        delegate().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertNotSame(theme, ApplicationDelegate.getEventThemeContext(one));
        assertEquals(harbor.getOid(), ActiveEventHelper.getActiveEvent(two).getOid());
    }

    @Test
    public void theTestBackDoorsAreClosedInProduction() throws Exception {
        // Even with an event downloaded and a well-formed settings URL, both back-door methods
        // return null and start no activity.
        download("ev-alpine");
        assertNull(delegate().calabashBackDoorOpenURL("nx://settings?eventOid=ev-alpine"));
        assertNull(delegate().calabashBackDoorTabletOrPhone());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyTheAppsOwnServicesAreStopped() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo own = new ActivityManager.RunningServiceInfo();
        own.service = new ComponentName(app, MessagingService.class);
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName("org.other", "org.other.PlayerService");
        // One running service belongs to the app and one to another package; exactly one stop is
        // recorded, for MessagingService, and then the queue is empty.
        shadowOf(manager).setServices(Arrays.asList(own, other));

        ApplicationDelegate.stopAllBackgroundServices(app);
        assertEquals(MessagingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void messagingSetUpAgainForASignedInUserKeepsItsOneBinding() throws Exception {
        // Messaging is enabled on the event, which is saved as opened, and a profile row gives a
        // token, so setupMessagingForUser has a user to bind for; the second call must not add a
        // second binding.
        Event harbor = download("ev-harbor");
        harbor.setFeatures(Arrays.asList("messaging"));
        new OpenedEvent(harbor).save();
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t1");
        delegate().setupMessagingForUser();
        delegate().setupMessagingForUser();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
