/*
 * Application class that sets up process-wide services in onCreate and then switches work on and
 * off as the app moves between foreground and background. CCActivityListener counts started
 * activities. The first start runs onEnteredForeground, which registers the local, network and
 * game receivers and starts messaging and retry work, and the last stop runs onEnteredBackground,
 * which undoes them. The shared state is the weak currentActivity reference, the opened event,
 * cached per-event theme contexts, a queue of game intents waiting for a game activity, and a map
 * of background tasks that attach and detach re-point at activities. Static helpers expose the
 * application context, device type, app flavour checks and version-check status, and several
 * back-door methods, most of which return null in the production environment, serve test
 * automation.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.URLUtil;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCSessionEndFact;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialogActivity;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionSchedulingPollingManager;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationChannelHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager;
import com.pelnenix.bearing.client.startup.AppVersionCheckerRequest;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.bearing.net.httpclient.HttpRetryTask;
import com.pelnenix.bearing.receiver.ConnectionChangeReceiver;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.security.AntiTamperingUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;
import com.zenlavo.oss.android.util.ThreadUtil;
import com.zenlavo.pollingsdk.sync.NetworkChangeReceiver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.squareup.leakcanary.RefWatcher;

import greendroid.app.GDApplication;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Implements the shared-preference listener so that openedEvent, which is given this object in
 * onEnteredForeground and released in onEnteredBackground, can report feature changes through
 * onSharedPreferenceChanged.
 */
public class ApplicationDelegate extends GDApplication implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Written by setIsTablet, which initDeviceConfiguration calls during onCreate; it reads false
     * until then.
     */
    protected static boolean isTablet;
    public static final Locale SERVER_LOCALE = Locale.US;

    /**
     * Set in the constructor, so it is non-null once the platform has built the application
     * object; volatile so other threads see the reference once it is written.
     */
    private static volatile Context instance;
    private static final String TAG = ApplicationDelegate.class.getSimpleName();
    /**
     * Changed only by CCProcessLifecycleObserver; true between the process lifecycle's start and
     * stop events.
     */
    private static boolean isForegrounded = false;
    /**
     * Theme contexts keyed by event oid, filled lazily by getEventThemeContext(String), removed
     * per oid by clearEventThemeContext and dropped wholesale under memory pressure in
     * onTrimMemory.
     */
    private final ArrayMap<String, EventThemeContext> eventThemes = new ArrayMap<>();

    /**
     * Holds whatever default handler was installed before onCreate replaced it; may be null if
     * none was set.
     */
    private Thread.UncaughtExceptionHandler androidDefaultUncaughtExceptionHandler;

    /**
     * Tasks are grouped by the canonical class name of the activity, not by instance, so a
     * recreated activity of the same class finds the tasks of the one it replaces.
     */
    private Map<String, List<CustomAsyncTask<?, ?, ?>>> mActivityTaskMap;
    /**
     * Installed as the default handler from onCreate onward; it writes a crash report and closes
     * every task of this app before handing the throwable on.
     */
    private Thread.UncaughtExceptionHandler customDefaultUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                CrashReporter.getInstance().saveCrashReportToFile(throwable);
                ActivityManager activityManager = (ActivityManager) ApplicationDelegate.this.getSystemService(ACTIVITY_SERVICE);
                if (activityManager != null) {
                    // Each task of the app is finished and removed from recents; any exception
                    // here is swallowed so the forwarding below still runs.
                    for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                        task.finishAndRemoveTask();
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            // The platform handler captured in onCreate, when there is one, is forwarded to last,
            // after the crash report is saved and the app tasks are removed, even when either of
            // those threw.
            if (androidDefaultUncaughtExceptionHandler != null) {
                androidDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        }
    };

    /**
     * Non-null from bindMessagingService until shutdownMessaging unbinds it; startupMessaging and
     * shutdownMessaging are synchronized around it.
     */
    MessagingServiceConnection messagingServiceConn;
    /**
     * Weak so a destroyed activity can still be collected; set on start and resume and cleared on
     * pause and destroy of that same activity, so every reader must handle null.
     */
    private WeakReference<Activity> currentActivity;
    private RefWatcher refWatcher;

    /**
     * Created once by getBroadcastReceiver and reused for every register and unregister.
     */
    private BroadcastReceiver broadcastReceiver;

    private BroadcastReceiver ccNetworkChangeReceiver;
    private BroadcastReceiver pollingNetworkChangeReceiver;
    private OpenedEvent openedEvent;
    /**
     * Registered only while the game feature is on and the app is in the foreground.
     */
    private BroadcastReceiver gameReceiver;
    /**
     * Game intents wait here until processNextGameAction finds a BaseGameActivity as the current
     * activity; the queue itself is handed to that activity.
     */
    private Queue<Intent> unprocessedGameActions;


    /**
     * Publishes this instance to getContext before onCreate runs and builds the collections the
     * other methods assume are non-null.
     */
    public ApplicationDelegate() {
        super();
        openedEvent = new OpenedEvent();
        instance = this;
        mActivityTaskMap = new HashMap<>();
        unprocessedGameActions = new ConcurrentLinkedQueue<>();
    }

    /**
     * Scans each activity's list and removes the first entry identical to task, by reference
     * rather than equals. When a list becomes empty its key is removed and the scan stops at once,
     * because iterating the entry set further after removing from the HashMap would throw
     * ConcurrentModificationException.
     */
    public void removeTask(CustomAsyncTask<?, ?, ?> task) {
        for (Map.Entry<String, List<CustomAsyncTask<?, ?, ?>>> entry : mActivityTaskMap.entrySet()) {
            List<CustomAsyncTask<?, ?, ?>> tasks = entry.getValue();
            for (int index = 0; index < tasks.size(); index++) {
                if (tasks.get(index) == task) {
                    tasks.remove(index);
                    break;
                }
            }

            if (tasks.size() == 0) {
                mActivityTaskMap.remove(entry.getKey());
                break;
            }
        }
    }

    /**
     * A list is created on first use per activity class; adding the same task twice stores it
     * twice, and each removeTask call takes out one copy per list.
     */
    public void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task) {
        String key = activity.getClass().getCanonicalName();
        List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(key);
        if (tasks == null) {
            tasks = new ArrayList<CustomAsyncTask<?, ?, ?>>();
            mActivityTaskMap.put(key, tasks);
        }
        tasks.add(task);
    }

    /**
     * Clears the activity held by every task registered under this activity's class so the tasks
     * no longer reference it; attach re-points them. For example, when a rotated screen is
     * recreated, detach(old) nulls the reference and attach(new), with the same class name, hands
     * the tasks the new instance.
     */
    public void detach(Activity activity) {
        List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());

        if (tasks != null) {
            for (CustomAsyncTask<?, ?, ?> task : tasks) {
                task.setActivity(null);
            }

        }
    }

    /**
     * No-op when no task was added for this activity class.
     */
    public void attach(Activity activity) {
        List<CustomAsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());

        if (tasks != null) {
            for (CustomAsyncTask<?, ?, ?> task : tasks) {
                task.setActivity(activity);
            }
        }
    }

    /**
     * Runs once per process before any activity; the activity listener and process observer
     * registered near the end drive all later foreground and background work.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before the custom handler is installed further down, so the custom handler
        // forwards to the previous one and not to itself.
        androidDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        JodaTimeAndroid.init(this);
        initHostProvider();

        initStrictMode();
        initDeviceId();

        initLeakCanary();

        initDeviceConfiguration();

        new NotificationChannelHelper().createNotificationChannel();
        Thread.setDefaultUncaughtExceptionHandler(customDefaultUncaughtExceptionHandler);

        disablePhysicalMenuButton();

        // doSync() is overridable, so a subclass can build the listener without sync counting; the
        // listener is registered further down.
        CCActivityListener callback = instantiateActivityListener(doSync());

        // Resets per-process state: the version notice may be shown again, and the custom-time
        // value stored for the opened event is set to 0.
        PreferencesHelper.setHasShownAppVersionCheckerNoticeDialog(false);
        PreferencesHelper.setUsingCustomTime(openedEvent.getOid(), 0L);
        // Runs before the listener is registered, because onActivityCreated consults
        // isAppUnsupported, which reads the response this call may clear.
        checkAppVersionUpdated(this);

        renewPushTokenWhenAppUpgraded();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new CCProcessLifecycleObserver());
        registerActivityLifecycleCallbacks(callback);
        CCAnalyticsExtentions.initialize(this);

        // On an upgraded install the scans database is deleted at every launch until the stored
        // database version is raised to at least 1163.
        if (isAppUpgraded()) {
            this.deleteDatabase("scans.db");
        }
    }

    /**
     * Runs only when the app counts as upgraded and push is enabled; the reset is posted on a
     * handler for the current thread's looper and runs 5 seconds later instead of inline during
     * startup.
     */
    public void renewPushTokenWhenAppUpgraded() {
        if (isAppUpgraded() && NotificationSyncHelper.isPushEnabled()) {
            CCLogger.log(TAG, "Renew push token when app upgraded");
            Handler pushNotificationHandler = new Handler();
            pushNotificationHandler.postDelayed(() -> new PushNotificationRecoveryManager().resetPushRegistration(getContext()), 5000L);
        }
    }

    /**
     * True while the stored database version is below 1163; e.g. a stored 1100 gives true, a
     * stored 1163 gives false.
     */
    public static boolean isAppUpgraded() {
        return 1163 > PreferencesHelper.getAppDbVersion();
    }

    /**
     * Does nothing unless the version_checker feature is on. When the installed versionCode
     * differs from the last one recorded, the stored unsupported response is cleared, so
     * isAppUnsupported turns false; e.g. last run 41 and now 42 clears it, and 42 is then stored.
     */
    public static void checkAppVersionUpdated(Context context) {
        if (!ApplicationSettings.isFeatureEnabled("version_checker"))
            return;
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (PreferencesHelper.getLastAppVersionRun() != versionCode) {
                PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson("");
            }
            PreferencesHelper.setLastAppVersionRun(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, "checkAppUpdated", "package name not found", e);
        }
    }

    /**
     * Any non-empty stored response, whatever its content, marks the app as unsupported.
     */
    public static boolean isAppUnsupported() {
        return !TextUtils.isEmpty(PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson());
    }

    /**
     * Only services whose class name starts with the fixed package prefix are stopped, each
     * through an explicit intent built from the loaded class; a class that cannot be loaded is
     * logged and the loop goes on.
     */
    public static void stopAllBackgroundServices(Context pContext) {
        ActivityManager manager = (ActivityManager) pContext.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().startsWith("com.pelnenix")) {
                CCLogger.warn("ApplicationDelegate: closing service - " + service.service.getClassName());

                try {
                    pContext.stopService(new Intent(pContext, Class.forName(service.service.getClassName())));
                } catch (ClassNotFoundException e) {
                    CCLogger.error("ApplicationDelegate: " + service.service.getClassName() + " not found.");
                }
            }
        }
    }

    /**
     * Subclasses override this to turn off the sync counting in CCActivityListener.
     */
    protected boolean doSync() {
        return true;
    }

    protected void initErrorTracker(Context pContext) {
        ErrorTracker.initTracker(pContext);
    }

    /**
     * Forces ViewConfiguration's private static menu-key flag to false through reflection, so the
     * platform reports no permanent menu key; as the field is static, the instance passed to
     * setBoolean is ignored. Any reflection failure is logged and startup continues.
     */
    public void disablePhysicalMenuButton() {
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfig, false);
            }
        } catch (Exception ex) {
            CCLogger.error(TAG, "ApplicationDelegate: disablePhysicalMenuButton", ex.getMessage());
        }
    }

    /**
     * The platform calls onTerminate only in emulated process environments; code 0 means no error
     * is logged and only analytics stop.
     */
    @Override
    public void onTerminate() {
        int exceptionCode = 0;

        emulatedApplicationWillTerminate(exceptionCode);
        super.onTerminate();
    }

    /**
     * Only the moderate and complete levels drop the theme cache; other levels keep it. A dropped
     * theme is rebuilt empty the next time getEventThemeContext asks for its oid.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
            eventThemes.clear();
        }
    }

    public static void setIsTablet(boolean isTablet) {
        ApplicationDelegate.isTablet = isTablet;
    }

    /**
     * Returns the instance set in the constructor; null only before the application object exists.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * A non-zero code is logged as an error first; analytics stop in either case.
     */
    protected static void emulatedApplicationWillTerminate(int exceptionCode) {
        if (exceptionCode != 0) {
            CCLogger.error(TAG, "emulatedApplicationWillTerminate", "exiting in error with code = " + exceptionCode);
        }

        AnalyticsEngine.stopAnalytics();
    }

    /**
     * Redirects every database this context opens into DatabaseHelper's storage directory. The
     * name is appended directly, so the storage path must already end with a separator.
     */
    @Override
    public File getDatabasePath(String name) {
        String storagePath = DatabaseHelper.getAbsoluteDatabaseStoragePath();
        return new File(storagePath + name);
    }

    /**
     * Requests fresh respondent tokens for downloaded events, re-sends the same intent over the
     * local broadcast manager for in-app listeners, then checks access-token expiry now that the
     * device may be online.
     */
    public void onNetworkChange(Intent intent) {
        SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        CheckAccessTokenExpiry.checkWhileOnline();
    }

    private enum LogLevel {
        DEBUG,
        ERROR
    }

    /**
     * Parses the log_level string resource with Enum.valueOf, which matches case exactly: "DEBUG"
     * gives DEBUG, while "debug" or any unknown value falls back to ERROR. Without a context it
     * logs a wtf message and also returns ERROR.
     */
    private static LogLevel getLogLevel() {
        if (getContext() != null) {
            String configLevel = getContext().getString(R.string.log_level);
            try {
                return LogLevel.valueOf(configLevel);
            } catch (IllegalArgumentException e) {
                CCLogger.error(ApplicationDelegate.TAG, "getLogLevel: failed to parse log level from config.  Defaulting to ERROR.  error=" + e.getMessage());
                return LogLevel.ERROR;
            }
        } else {
            Log.wtf(ApplicationDelegate.class.getPackage().toString(), "getLogLevel: no active context reference. Log level may report incorrectly.");
            return LogLevel.ERROR;
        }
    }

    public static boolean isLogLevelDebug() {
        return LogLevel.DEBUG.equals(getLogLevel());
    }

    /**
     * Precedence: a screen_type resource of "tablet" wins; otherwise a screen in the extra-large
     * size class counts as a tablet; anything else, including the large class, is a phone.
     */
    private void initDeviceConfiguration() {
        // determine device type
        String deviceType = getString(R.string.screen_type);
        if ("tablet".equals(deviceType)) {
            setIsTablet(true);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // extra-large screens are treated as tablets
            setIsTablet(true);
        } else {
            setIsTablet(false);
        }
    }

    /**
     * The advertising-id lookup blocks and may not run on the main thread, so it runs on a new
     * thread; a null or empty id leaves the stored device id and the metric id unchanged.
     */
    protected void initDeviceId() {
        new Thread(() -> {
            String advertisingId = getAdvertisingId(ApplicationDelegate.this);
            if (!TextUtils.isEmpty(advertisingId)) {
                PreferencesHelper.setDeviceId(advertisingId);
                AnalyticsEngine.resetMetricId();
            }
        }).start();
    }

    /**
     * Initialises the host provider only when its manager reports it is enabled.
     */
    public void initHostProvider() {
        if (HostProviderManager.isEnabled()) {
            HostProviderManager.init();
        }
    }

    /**
     * Anti-Tamper detection.  Started only in the production environment.
     *
     * @param activity A reference to the Activity that can respond to tampering (if tampering is detected)
     */
    public void initTamperingDetection(Activity activity) {
        Environment environment = Environment.fromString(getString(R.string.cc_environment));
        if (Environment.PRODUCTION == environment) {
            AntiTamperingUtility.startDetection(activity);
        }
    }

    /**
     * Returns null when Play services throw one of the caught exceptions, which are logged and not
     * rethrown, or return no info.
     */
    private static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        String advertisingId = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            CCLogger.error(TAG, "getAdvertisingId: ", "play services not available", e);
        }

        if (adInfo != null) {
            advertisingId = adInfo.getId();
        }

        return advertisingId;
    }

    public static boolean isTablet() {
        return isTablet;
    }

    public static boolean isForegrounded() {
        return isForegrounded;
    }

    /**
     * One receiver instance is created lazily and reused, because onEnteredBackground must
     * unregister the very object onEnteredForeground registered.
     */
    public BroadcastReceiver getBroadcastReceiver() {
        //Create broadcast receiver if it's never been used before
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every broadcast first registers notifications when an event oid is present
                    // and re-evaluates messaging for the current user, before the action-specific
                    // handling below.
                    boolean isRegUser = intent.getBooleanExtra("is_reg_user", false);
                    String eventOid = intent.getStringExtra("event_oid");

                    if (!TextUtils.isEmpty(eventOid)) {
                        new RegisterForEventNotifications(eventOid, isRegUser).execute();
                    }

                    setupMessagingForUser();

                    if ("com.pelnenix.userChanged".equals(intent.getAction())) {
                        if (!TextUtils.isEmpty(eventOid)) {
                            // Fetch the attendee attachments and start the scheduling polling for the event.
                            AttendeeAttachmentService.fetchAttendeeAttachments(getContext(), eventOid);
                            SessionSchedulingPollingManager.getInstance().forceInitializingSchedulingPollingManager(eventOid);
                        }
                        CCAnalyticsExtentions.updateUser();
                    } else if ("com.pelnenix.eventDidChange".equals(intent.getAction())) {
                        // The oid extra must hold exactly two entries, old then new; any other
                        // shape is ignored. For example ["A","B"] fetches attachments and restarts
                        // the retry task for B, ["A", null] logs the end of A's session and stops
                        // the retry task, and ["A","A"] takes neither branch. Polling and
                        // analytics get the new oid in all three cases, null included.
                        CharSequence[] oidSeq = intent.getCharSequenceArrayExtra("oid");
                        if (oidSeq != null && oidSeq.length == 2) {

                            String oldOid = oidSeq[0] != null ? oidSeq[0].toString() : null;
                            String newOid = oidSeq[1] != null ? oidSeq[1].toString() : null;

                            if (newOid != null && !TextUtils.equals(newOid, oidSeq[0])) {
                                // Kick off the event-attachment sync for the new event.
                                AttendeeAttachmentService.fetchAttendeeAttachments(getContext(), newOid);
                                HttpRetryTask.stopRetryTask();
                                HttpRetryTask.startRetryTask(newOid);
                            } else if (newOid == null) {
                                // no event is selected anymore
                                if (!TextUtils.isEmpty(oldOid)) {
                                    CCSessionEndFact.logEventSessionEndDuration(oldOid);
                                }
                                HttpRetryTask.stopRetryTask();
                            }

                            SessionSchedulingPollingManager.getInstance().initializePollingPendingScheduledActivitiesForEvent(newOid);

                            CCAnalyticsExtentions.updateEventOid(newOid);
                        }
                    }
                }
            };
        }
        return broadcastReceiver;
    }

    /**
     * Acts only when messaging is enabled for the opened event: an unauthenticated user has
     * messaging shut down, an authenticated one has it started.
     */
    void setupMessagingForUser() {
        // if the feature is enabled, go ahead and try to get and connection
        if (isMessagingEnabled()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                shutdownMessaging();
            } else {
                startupMessaging();
            }
        }
    }

    /**
     * The context must belong to this application class, because the application context is cast
     * without a check.
     */
    public static RefWatcher getRefWatcher(Context context) {
        ApplicationDelegate application = (ApplicationDelegate) context.getApplicationContext();
        return application.refWatcher;
    }

    public static EventThemeContext getEventThemeContext(Context context) {
        // If the invoker isn't within a specific event then there is no theme context
        Event event = ActiveEventHelper.getActiveEvent(context);
        if (event == null) {
            return null;
        } else {
            // Otherwise, every invoker for a certain event shares the same theme context
            // So theme cached once will be available from any activity of the same event.
            Context app = context.getApplicationContext();
            if (app instanceof ApplicationDelegate) {
                return ((ApplicationDelegate) app).getEventThemeContext(event.getOid());
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null in production; elsewhere it exposes the stored device id.
     */
    public String calabashBackDoorGetDeviceToken() {
        Environment environment = Environment.fromString(getString(R.string.cc_environment));
        if (Environment.PRODUCTION == environment) {
            return null;
        }

        return PreferencesHelper.getDeviceId();
    }

    /**
     * Returns null in production; elsewhere it gives the string form of the recorded sync
     * timestamps.
     */
    public String calabashBackDoorGetLastSyncTimes() {
        Environment environment = Environment.fromString(getString(R.string.cc_environment));
        if (Environment.PRODUCTION == environment) {
            return null;
        }

        return CalabashHelper.getInstance(CCSyncTimeStampStore.getInstance()).getSyncTimestamps().toString();
    }

    /**
     * Looks up the sync task for syncType and calls sync; an interruption is logged as a warning
     * and not rethrown.
     */
    public void calabashBackDoorTriggerSync(String syncType) {
        try {
            CalabashHelper.getSyncTask(syncType).sync();
        } catch (InterruptedException e) {
            CCLogger.warn("Failed to trigger Calabash Backdoor sync for type : " + syncType);
        }
    }

    /**
     * Returns null in production; elsewhere "tablet" or "phone" from the flag set at startup.
     */
    public String calabashBackDoorTabletOrPhone() {
        if (Environment.PRODUCTION == Environment.fromString(getString(R.string.cc_environment))) {
            return null;
        }

        if (isTablet()) {
            return "tablet";
        }

        return "phone";
    }

    /**
     * Each failed check returns a message string instead of throwing: production gives null, and
     * an empty url or any http or https url is rejected, so only app-internal urls are launched.
     * When no event is open, the url's eventOid query parameter must name an existing, downloaded
     * event, which is then selected and saved as the opened event. For example an internal url
     * with eventOid=E1 where E1 is not downloaded returns the invalid-event message.
     */
    public String calabashBackDoorOpenURL(String url) {
        if (Environment.PRODUCTION == Environment.fromString(getString(R.string.cc_environment))) {
            return null;
        }

        if (TextUtils.isEmpty(url)) {
            return getString(R.string.calabash_open_url_empty);
        }

        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            return getString(R.string.calabash_open_url_http);
        }

        // check that the event is set
        if (TextUtils.isEmpty(openedEvent.getOid())) {
            Map<?, ?> params = NavigatorUrl.parseQueryParameters(url);
            String eventOid = (String) params.get("eventOid");
            if (TextUtils.isEmpty(eventOid)) {
                return getString(R.string.calabash_open_url_no_event);
            }

            Event selectedEvent = SyncObject.findFirstByOid(Event.class, eventOid);
            if (selectedEvent == null || !selectedEvent.isDownloaded()) {
                return getString(R.string.calabash_open_url_invalid_event);
            }

            Event.setSelectedEvent(selectedEvent);
            new OpenedEvent(selectedEvent).save();
        }

        // build the intent for the url
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url);

        // add necessary info
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.pelnenix.activeEvent", Event.getSelectedEvent());
        bundle.putString("event_oid", openedEvent.getOid());
        intent.putExtras(bundle);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // launch
        try {
            // A url that no activity can handle is reported as a message rather than an exception.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return getString(R.string.calabash_open_url_no_matching);
        }

        return getString(R.string.calabash_open_url_launched) + url;
    }

    /**
     * Removes the cached theme so the next request for that oid builds a fresh one; no-op when the
     * context does not belong to this application class.
     */
    public static void clearEventThemeContext(String oid, Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof ApplicationDelegate) {
            ((ApplicationDelegate) app).eventThemes.remove(oid);
        }
    }

    /**
     * Creates and caches an empty theme context on the first request for an oid, so every activity
     * of the same event gets the same instance.
     */
    private EventThemeContext getEventThemeContext(String oid) {
        if (eventThemes.containsKey(oid)) {
            return eventThemes.get(oid);
        }
        EventThemeContext context = new EventThemeContext();
        eventThemes.put(oid, context);
        return context;
    }

    /**
     * Reacts only to the "features" key, making messaging follow the feature flag while this
     * listener is registered, that is between entering the foreground and entering the background.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("features".equals(key)) {
            // this will handle enabling/disabling messaging
            // when the features change.
            if (isMessagingEnabled()) {
                startupMessaging();
            } else {
                shutdownMessaging();
            }
        }
    }

    /**
     * Synchronized with shutdownMessaging so the connection field cannot be cleared between the
     * null check and the bind.
     */
    protected synchronized void startupMessaging() {
        // Bound once: a later startup reuses the connection until shutdownMessaging unbinds it.
        if (messagingServiceConn == null) {
            bindMessagingService();
        }
        setupPubnub();
    }

    /**
     * Pauses the messaging session only when the service is connected, then unbinds and drops the
     * connection; a second call is a no-op.
     */
    protected synchronized void shutdownMessaging() {
        if (messagingServiceConn != null) {
            if (messagingServiceConn.isConnected()) {
                messagingServiceConn.suspendPubnub();
            }
            unbindService(messagingServiceConn);
            messagingServiceConn = null;
        }
    }

    /**
     * Null when no activity is current or the referenced activity has been collected.
     */
    public Activity getCurrentActivity() {
        Activity activity = null;
        if (null != currentActivity) {
            activity = currentActivity.get();
        }
        return activity;
    }

    /**
     * Skips the dialog without notice when there is no current activity or it is not a
     * FragmentActivity.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Activity activity = getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
        }
    }

    /**
     * Messaging follows the feature flags of the opened event, not of the app.
     */
    boolean isMessagingEnabled() {
        return openedEvent.isFeatureEnabled(Event.Feature.MESSAGING);
    }

    /**
     * Each game broadcast is queued and then offered straight away to the current activity; the
     * null check keeps the receiver from being registered twice.
     */
    private void registerGameBroadcastReceiver() {
        if (!ApplicationSettings.isFeatureEnabled("game"))
            return;
        if (gameReceiver == null) {
            gameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        unprocessedGameActions.add(intent);
                        processNextGameAction();
                    }
                }
            };

            IntentFilter gameActionFilter = new IntentFilter();
            gameActionFilter.addAction("com.pelnenix.game.achievementAwarded");
            LocalBroadcastManager.getInstance(this).registerReceiver(gameReceiver, gameActionFilter);
        }
    }

    /**
     * Uses the same feature gate as registration, so a receiver registered while the feature was
     * on stays registered if the feature is later turned off.
     */
    private void unregisterGameBroadcastReceiver() {
        if (!ApplicationSettings.isFeatureEnabled("game"))
            return;
        if (gameReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gameReceiver);
            gameReceiver = null;
        }
    }

    /**
     * Both receivers listen for the same connectivity and wifi-state actions; each is created and
     * registered only when absent, so repeated foreground entries never register duplicates.
     */
    private void registerNetworkChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        if (ccNetworkChangeReceiver == null) {
            ccNetworkChangeReceiver = new ConnectionChangeReceiver();
            registerReceiver(ccNetworkChangeReceiver, intentFilter);
        }

        if (pollingNetworkChangeReceiver == null) {
            pollingNetworkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(pollingNetworkChangeReceiver, intentFilter);
        }
    }

    /**
     * Clearing the fields lets the next registerNetworkChangeReceiver create and register fresh
     * receivers.
     */
    private void unregisterNetworkChangeReceiver() {
        if (ccNetworkChangeReceiver != null) {
            unregisterReceiver(ccNetworkChangeReceiver);
            ccNetworkChangeReceiver = null;
        }

        if (pollingNetworkChangeReceiver != null) {
            unregisterReceiver(pollingNetworkChangeReceiver);
            pollingNetworkChangeReceiver = null;
        }
    }

    /**
     * Hands the whole queue, not a single intent, to the current activity when it is a
     * BaseGameActivity; otherwise the intents stay queued for the next call, which
     * onActivityResumed makes.
     */
    protected void processNextGameAction() {
        if (currentActivity != null && unprocessedGameActions.size() > 0) {
            Activity act = currentActivity.get();
            if (act instanceof BaseGameActivity) {
                ((BaseGameActivity) act).processGameAction(unprocessedGameActions);
            }
        }
    }

    /**
     * Event of the most recently started event-context activity; passed to the messaging service
     * when it is bound.
     */
    private Event lastActiveEvent;

    /**
     * BIND_AUTO_CREATE creates the service if needed; a refused bind is only logged.
     */
    private void bindMessagingService() {
        Intent messageIntent = new Intent(getContext(), MessagingService.class);
        messageIntent.putExtra("com.pelnenix.activeEvent", lastActiveEvent);
        messagingServiceConn = new MessagingServiceConnection();
        // bind to the service.  It will start.  Later we can kick off the pubnub connection.
        if (!bindService(messageIntent, messagingServiceConn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to messaging service.");
        }
    }

    /**
     * If the service is already connected the session starts now; otherwise the start waits until
     * the connection reports it is connected. The deferred action rechecks the field because
     * shutdownMessaging may have nulled it in between.
     */
    private void setupPubnub() {
        if (messagingServiceConn == null) {
            return;
        }
        if (messagingServiceConn.isConnected()) {
            messagingServiceConn.startPubnub();
        } else {
            messagingServiceConn.setDoAfterConnect(new Runnable() {
                @Override
                public void run() {
                    if (messagingServiceConn != null) {
                        messagingServiceConn.startPubnub();
                    }
                }
            });
        }
    }

    /**
     * Skipped for a null event, such as when the activity reports no active event.
     */
    protected void initializePollingSDK(Event activeEvent) {
        if (activeEvent == null) {
            return;
        }
        SurveyPollingInitializer.getInstance().initializePollingSDK(activeEvent.getOid());
    }

    protected CCActivityListener instantiateActivityListener(boolean doSync) {
        return new CCActivityListener(doSync);
    }

    /**
     * Counts started activities to find whole-app transitions. For example, A starts (count 1,
     * enters foreground), B starts (2), A stops (1), B stops (0, enters background); wasForeground
     * keeps each transition from firing twice.
     */
    protected class CCActivityListener implements Application.ActivityLifecycleCallbacks {

        int startedActivities = 0;
        boolean wasForeground;
        boolean doSync;
        /**
         * Incremented on foreground entry and decremented on background entry when doSync is set.
         */
        SyncCounter syncCounter = new SyncCounter();

        public CCActivityListener(boolean doSync) {
            this.doSync = doSync;
        }

        /**
         * Tamper detection starts for every created activity. With the version checker on and the
         * app marked unsupported, the unsupported dialog is shown and any activity other than the
         * checker's dialog activity is finished.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            initTamperingDetection(activity);
            if (!ApplicationSettings.isFeatureEnabled("version_checker"))
                return;
            if (isAppUnsupported()) {
                new AppVersionCheckerRequest().showUnsupportedDialog();
                if (!(activity instanceof AppVersionCheckerDialogActivity)) {
                    activity.finish();
                }
            }
        }

        /**
         * When syncing is on and the counter says no sync should run, an event-context activity
         * increments the counter; every other case calls ensure. The activity then becomes
         * current, and any queued game actions are offered to it.
         */
        @Override
        public void onActivityResumed(final Activity activity) {

            if (!syncCounter.syncShouldRun() && doSync) {
                if (activity instanceof ActiveEventHelper.IActiveEventContext) {
                    syncCounter.increment(activity);
                } else {
                    syncCounter.ensure(activity);
                }
            } else {
                syncCounter.ensure(activity);
            }

            currentActivity = new WeakReference<>(activity);

            processNextGameAction();

        }

        /**
         * Clears only when the paused activity is the current one, so a late pause of an older
         * activity cannot erase a newer current one.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            if (null != currentActivity && null != activity) {
                if (activity.equals(currentActivity.get())) {
                    currentActivity.clear();
                }
            }
        }

        /**
         * The count is raised before the foreground check so the first started activity triggers
         * onEnteredForeground. An activity without the active-event interface ends the analytics
         * event session, and starting the event directory stops polling, clears the opened event
         * and stops the messaging session.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            if (activity instanceof ActiveEventHelper.IActiveEventContext) {
                lastActiveEvent = ActiveEventHelper.getActiveEvent(activity);
                AnalyticsEngine.logEventSessionStarted(lastActiveEvent);
                initializePollingSDK(lastActiveEvent);
            } else {
                CCLogger.warn(TAG, "analytics engine think event session has ended, if it's not, make sure your " + activity + " implements IActiveEventContext interface");
                AnalyticsEngine.logEventSessionEnded();
            }

            if (isEnteringForeground()) {
                onEnteredForeground(activity);
                wasForeground = true;
            }

            if (activity instanceof EventDirectoryController) {
                SurveyPollingInitializer.getInstance().stopPollingSDK();
                openedEvent.clear();
                if (messagingServiceConn != null) {
                    messagingServiceConn.stopPubnub();
                }
            }

            currentActivity = new WeakReference<>(activity);
        }

        /**
         * True for the first start after launch or after the app went to the background.
         */
        private boolean isEnteringForeground() {
            return !wasForeground && startedActivities > 0;
        }

        private boolean isEnteringBackground() {
            return wasForeground && startedActivities == 0;
        }

        /**
         * The count is lowered before the check so the last stop reaches zero and triggers
         * onEnteredBackground.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            if (isEnteringBackground()) {
                onEnteredBackground(activity);
                wasForeground = false;
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        /**
         * Uses the same identity check as onActivityPaused.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (null != currentActivity && null != activity) {
                if (activity.equals(currentActivity.get())) {
                    currentActivity.clear();
                }
            }
        }

        /**
         * Runs once per foreground entry; its registrations and starts are undone in
         * onEnteredBackground. The receiver from getBroadcastReceiver is registered so that the
         * same instance can be unregistered later.
         */
        private void onEnteredForeground(final Activity activity) {
            new AppVersionCheckerRequest().checkAppVersion();
            String eventOid = Event.getSelectedEventOid();
            if (!TextUtils.isEmpty(eventOid)) {
                CCSessionEndFact.setEventOpenedTimestamp(eventOid, System.currentTimeMillis());
                AttendeeAttachmentService.fetchAttendeeAttachments(getContext(), eventOid);
                HttpRetryTask.startRetryTask(eventOid);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.userChanged");
            intentFilter.addAction("com.pelnenix.event.DownloadComplete");
            intentFilter.addAction("com.pelnenix.eventDidChange");

            LocalBroadcastManager.getInstance(ApplicationDelegate.this).registerReceiver(getBroadcastReceiver(), intentFilter);
            // verify the user's access
            AuthenticationHelper.checkUserAccess(activity);

            openedEvent.registerChangeListener(ApplicationDelegate.this);

            registerGameBroadcastReceiver();
            registerNetworkChangeReceiver();

            // Kick off application error tracker
            initErrorTracker(activity);
            ErrorTracker.openTracker(getContext());

            if (!TextUtils.isEmpty(eventOid)) {
                CheckAccessTokenExpiry.checkWhileOnline();
            }

            if (isMessagingEnabled()) {
                startupMessaging();
            }

            if (doSync) {
                syncCounter.increment(activity);
            }
        }

        /**
         * Logs the event session end before tearing down; it unregisters the same receiver
         * instance and stops messaging only when enabled, then stores the inactivity time and
         * stops the retry task.
         */
        private void onEnteredBackground(Activity activity) {
            String eventOid = Event.getSelectedEventOid();
            if (!TextUtils.isEmpty(eventOid)) {
                CCSessionEndFact.logEventSessionEndDuration(eventOid);
            }

            LocalBroadcastManager.getInstance(ApplicationDelegate.this).unregisterReceiver(getBroadcastReceiver());

            unregisterGameBroadcastReceiver();
            unregisterNetworkChangeReceiver();


            openedEvent.unregisterChangeListener(ApplicationDelegate.this);
            ErrorTracker.closeTracker(getContext());
            if (isMessagingEnabled()) {
                shutdownMessaging();
            }

            if (doSync) {
                syncCounter.decrement(activity);
            }

            PreferencesHelper.setInactivityTimestampForEvent(Event.getSelectedEventOid(), System.currentTimeMillis());

            HttpRetryTask.stopRetryTask();
        }
    }

    /**
     * Null before the application exists; the cast holds because instance is only ever set to this
     * class.
     */
    public static String getAppOid() {
        ApplicationDelegate delegate = (ApplicationDelegate) getContext();
        if (delegate != null) {
            return delegate.getAppOidInternal();
        } else {
            return null;
        }
    }

    protected String getAppOidInternal() {
        return getString(R.string.cc_application_oid);
    }

    private void initStrictMode() {
    }

    /**
     * Complement of isAttendeeHubApp: any other oid, null included, counts as custom.
     */
    public static boolean isCustomApp() {
        return !"4815162342".equals(getAppOid());
    }

    public static boolean isAttendeeHubApp() {
        return "4815162342".equals(getAppOid());
    }

    /**
     * Requires both the feature flag and the fixed application oid.
     */
    public static boolean isDataCenterSwitchEnabled() {
        return ApplicationSettings.isFeatureEnabled("data_center_switch")
                && isAttendeeHubApp();
    }

    /**
     * Offered only to unauthenticated users of the app with that oid.
     */
    public static boolean isGlobalEventSearchEnabled() {
        return isAttendeeHubApp() && !AuthenticationHelper.isAuthenticated();
    }

    protected void initLeakCanary() {
    }

    /**
     * Tracks the process as a whole, independently of CCActivityListener's own count.
     */
    protected class CCProcessLifecycleObserver implements LifecycleObserver {

        /**
         * Each start schedules a local broadcast 30 minutes later that carries the time of this
         * start; onAppEnterBackground does not cancel it, so listeners can compare the timestamp
         * to decide what to do.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppEnterForeground() {
            isForegrounded = true;
            AnalyticsEngine.startAnalytics();
            long backgroundTimestamp = new Date().getTime();
            CCLogger.warn(TAG, "lifecycleDidChange: isForeground=" + isForegrounded());
            Intent backgroundTimeoutReached = new Intent(
                    "com.pelnenix.backgroundTimeoutReached");
            backgroundTimeoutReached.putExtra("com.pelnenix.backgroundTimestamp",
                    backgroundTimestamp);

            ThreadUtil.runOnMainThreadDelayed(() -> {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        backgroundTimeoutReached);
            }, TimeUnit.MINUTES.toMillis(30L));
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onAppEnterBackground() {
            isForegrounded = false;
            AnalyticsEngine.stopAnalytics();
            CCLogger.warn(TAG, "lifecycleDidChange: isForeground=" + isForegrounded());
        }
    }

    /**
     * Runs notification registration off the main thread: the per-event form for a registered
     * user, the no-argument form otherwise. Being static, it holds no reference to the
     * application.
     */
    static class RegisterForEventNotifications extends AsyncTask<Void, Void, Void> {

        private final String eventOid;
        private final boolean regUser;

        RegisterForEventNotifications(String eventOid, boolean regUser) {
            this.eventOid = eventOid;
            this.regUser = regUser;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (regUser) {
                NotificationSyncHelper.registerForEventNotifications(eventOid);
            } else {
                NotificationSyncHelper.registerForEventNotifications();
            }
            return null;
        }
    }

}
