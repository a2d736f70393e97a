package com.zenlavo.pollingsdk.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavo.pollingsdk.init.InitStatus;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.sync.DownloadSurveys;
import com.zenlavo.pollingsdk.sync.InitSurveys;
import com.zenlavo.pollingsdk.sync.Storage;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import org.mozilla.javascript.Scriptable;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's state and its entry for the host: initialise for a survey group of a survey server, hear the
 * surveys' states, launch a survey, hear of synced responses.
 */
public enum PollingSDKContext {
    INSTANCE;

    /** Told which responses the survey server now holds in full. */
    public interface OnSyncCompleteListener {
        void onSyncComplete(Set<ResponseInstanceKey> keys);
    }

    private static final String PREFERENCES = "com.zenlavo.pollingsdk";
    private static final String SERVER_SETTING = "server_url";
    private static final List<OnSyncCompleteListener> SYNC_COMPLETE_LISTENERS = new CopyOnWriteArrayList<OnSyncCompleteListener>();

    public volatile AppStorageManager storageManager;
    public final Map<Long, SurveyState> surveyContextMap = new ConcurrentHashMap<Long, SurveyState>();
    public volatile Scriptable businessLogic;

    private final Map<Long, SurveyStateUpdate.SurveyStateEnum> surveyStates = new ConcurrentHashMap<Long, SurveyStateUpdate.SurveyStateEnum>();
    private final List<InitStatus.Listener> initStatusListeners = new CopyOnWriteArrayList<InitStatus.Listener>();
    private final List<SurveyStateUpdate> surveyStateListeners = new CopyOnWriteArrayList<SurveyStateUpdate>();
    private final ThreadPoolExecutor imageLoadExecutor =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private volatile boolean initialized;
    private volatile Context context;
    private volatile URL server;
    private volatile String rat;

    PollingSDKContext() {
        imageLoadExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Starts the SDK for the surveys of a group on a survey server, for the respondent with this access token.
     * The server becomes the SDK's server setting. Surveys kept on the device are ready at once; the group and
     * its surveys are then refreshed from the server. Listeners hear COMPLETE or ERROR, then each survey's state.
     */
    public void initialize(Context context, URL server, String rat, String surveyGroupId) {
        this.context = context.getApplicationContext();
        this.server = server;
        this.rat = rat;
        initialized = false;
        surveyContextMap.clear();
        surveyStates.clear();
        preferences(context).edit().putString(SERVER_SETTING, server.toString()).apply();
        UploadSyncProcess.dirtyInstance();
        new InitSurveys(this.context, server).execute(AppStorageManager.loadSurveyGroup(new Storage(context), surveyGroupId));
    }

    /** Launches a survey answered in this context (e.g. a session); the status tells how it went. */
    public void launchSurvey(Long surveyId, String context, Map<String, String> metadata, LaunchStatus status) {
        new LaunchSurvey(status, storageManager).execute(new LaunchContext(surveyId, context, metadata));
    }

    /** The SDK counts as not initialised until the next initialisation. */
    public void stop() {
        initialized = false;
        surveyContextMap.clear();
        surveyStates.clear();
    }

    /** The survey server the host set last, or null. */
    public static String getServerSetting(Context context) {
        return preferences(context).getString(SERVER_SETTING, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean initialized() {
        return initialized;
    }

    public void initializeFinished() {
        initialized = true;
    }

    public Context getContext() {
        return context;
    }

    public URL getServer() {
        return server;
    }

    public String getRat() {
        return rat;
    }

    public Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return surveyStates;
    }

    public Executor getImageLoadExecutor() {
        return imageLoadExecutor;
    }

    public void addSdkInitStatusChangeListener(InitStatus.Listener listener) {
        initStatusListeners.add(listener);
    }

    public void removeSdkInitStatusChangeListener(InitStatus.Listener listener) {
        initStatusListeners.remove(listener);
    }

    public void addSurveyStateUpdateListener(SurveyStateUpdate listener) {
        surveyStateListeners.add(listener);
    }

    public void removeSurveyStateUpdateListener(SurveyStateUpdate listener) {
        surveyStateListeners.remove(listener);
    }

    public static void addOnSyncCompleteListener(OnSyncCompleteListener listener) {
        SYNC_COMPLETE_LISTENERS.add(listener);
    }

    public static void removeOnSyncCompleteListener(OnSyncCompleteListener listener) {
        SYNC_COMPLETE_LISTENERS.remove(listener);
    }

    public void callSdkInitStatusChangeListeners(InitStatus status) {
        for (InitStatus.Listener listener : initStatusListeners) {
            listener.onInitStatusChange(status);
        }
    }

    /** Turns the survey's state into what the host sees (READY only for an active survey) and tells it. */
    public void updateHost(Long surveyId) {
        SurveyState state = surveyContextMap.get(surveyId);
        SurveyStateUpdate.SurveyStateEnum hostState = SurveyStateUpdate.SurveyStateEnum.NOT_AVAILABLE;
        if (state != null && state.getState() == SurveyState.State.ACTIVE) {
            hostState = SurveyStateUpdate.SurveyStateEnum.READY;
        } else if (state != null && state.getState() == SurveyState.State.NOT_ACTIVE) {
            hostState = SurveyStateUpdate.SurveyStateEnum.NOT_ACTIVE;
        }
        surveyStates.put(surveyId, hostState);
        for (SurveyStateUpdate listener : surveyStateListeners) {
            listener.onSurveyStateUpdate(surveyId, hostState);
        }
    }

    public void triggerDownload() {
        new DownloadSurveys(storageManager).execute();
    }

    public static void callOnSyncCompleteListeners(Set<ResponseInstanceKey> keys) {
        for (OnSyncCompleteListener listener : SYNC_COMPLETE_LISTENERS) {
            listener.onSyncComplete(keys);
        }
    }
}
