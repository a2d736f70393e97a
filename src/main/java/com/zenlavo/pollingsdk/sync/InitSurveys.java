package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.biz.SurveyState;
import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.InitStatus;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Initializes surveys in a background thread.
 * <p/>
 * This background thread is locked so no more than a single thread can run it at any one time
 */
public class InitSurveys extends AsyncTask<SurveyGroup, Integer, List<Long>> {
    private static final String TAG = "CVT_Polling" + InitSurveys.class;

    private boolean mError = false;

    /**
     * Guards sCurrentWorkThread so a cancel and a synchronous run never race on it.
     */
    private static final ReentrantLock WORK_THREAD_LOCK = new ReentrantLock();
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    private static Thread sCurrentWorkThread;

    Context context;
    private final URL server;

    public InitSurveys(Context context, final URL server) {
        this.context = context;
        this.server = server;
    }

    @Override
    protected List<Long> doInBackground(SurveyGroup... params) {
        if (Logger.V) {
            Log.v(TAG, "LifeCycle doInBackground");
        }

        // Stays empty on a save failure or an interruption; only a save failure sets mError.
        List<Long> surveys = Collections.emptyList();

        try {
            surveys = initSurveysInternal(context, server, params[0]);
        } catch (FailedToSave failedToSave) {
            if (Logger.E) {
                Log.e(TAG, "Error in SDK initialization", failedToSave);
            }

            mError = true;
        } catch (InterruptedException e) {
            if (Logger.V) {
                Log.v(TAG, "LifeCycle doInBackground - isCancelled");
            }
            // Marked cancelled, so onPostExecute does not report COMPLETE for an aborted run.
            cancel(false);
        } finally {
            // This pool thread goes on to other tasks, so a later cancel must no longer find it.
            WORK_THREAD_LOCK.lock();
            if (sCurrentWorkThread == Thread.currentThread()) {
                sCurrentWorkThread = null;
            }
            WORK_THREAD_LOCK.unlock();
        }

        return surveys;
    }

    @Override
    protected void onPostExecute(List<Long> surveys) {
        // A cancelled task notifies no listeners at all.
        if (isCancelled()) {
            return;
        }

        getUIThreadPostExecuteRunnable(surveys, mError).run();
    }

    /**
     * Interrupt the current synchronous initialization process if there is one running
     */
    public static void cancelAnySychronousJob() {
        // Interrupts the running thread and clears it, so a second cancel does nothing.
        WORK_THREAD_LOCK.lock();

        if (sCurrentWorkThread != null) {
            sCurrentWorkThread.interrupt();
            sCurrentWorkThread = null;
        }

        WORK_THREAD_LOCK.unlock();
    }

    /**
     * Invoke a synchronous survey initialization process whose work thread is tracked under {@code WORK_THREAD_LOCK}.
     * Results are delivered to the SDK init status listeners of {@code PollingSDKContext}
     * <p/>
     * WARNING: THIS IS SYNCHRONOUS, NON-UI THREAD ACCESS ONLY
     * <p/>
     *
     * @throws InterruptedException If the current work thread is interrupted (killed)
     */
    public static synchronized void initSurveySynchronous(final Context context, final URL server,
                                                          SurveyGroup params) throws InterruptedException
    {
        // Registers this thread so it can be cancelled; if it is interrupted while waiting for the
        // lock, it throws before any work is done.
        setCurrentWorkThread(Thread.currentThread());
        boolean error = false;
        List<Long> surveys = Collections.emptyList();

        try {
            surveys = initSurveysInternal(context, server, params);
        } catch (FailedToSave failedToSave) {
            error = true;
        }

        //Callbacks are run on the UI thread
        sMainThreadHandler.post(getUIThreadPostExecuteRunnable(surveys, error));
        try {
            setCurrentWorkThread(null);
        } catch (InterruptedException e) {
        } //The thread may already have been interrupted after posting the runnable
    }

    private static void setCurrentWorkThread(Thread workThread) throws InterruptedException {
        WORK_THREAD_LOCK.lockInterruptibly();
        sCurrentWorkThread = workThread;
        WORK_THREAD_LOCK.unlock();
    }

    /**
     * Static synchronized, so it shares one monitor with initSurveySynchronous and only one
     * initialization runs at a time.
     */
    private static synchronized List<Long> initSurveysInternal(final Context context,
                                                               final URL server,
                                                               SurveyGroup params) throws FailedToSave, InterruptedException
    {
        setCurrentWorkThread(Thread.currentThread());

        List<Long> surveys = new ArrayList<Long>();

        // Each run replaces the storage manager with a new one for this group and server.
        PollingSDKContext.INSTANCE.storageManager = new AppStorageManager(new Storage(context), params, server);

        if (params != null) {
            for (Long id : params.getSurveyIds()) {
                String survey = PollingSDKContext.INSTANCE.storageManager.getSurvey(id);

                SurveyState surveyState = makeSurveyState(id, survey);

                PollingSDKContext.INSTANCE.surveyContextMap.put(id, surveyState);
                surveys.add(id);

                // The interrupt is checked after each survey is added to the map. Throwing here
                // leaves business logic uninitialized and initializeFinished uncalled.
                if(Thread.currentThread().isInterrupted()){
                    throw new InterruptedException();
                }
            }
        }

        PollingSDKContext.INSTANCE.businessLogic = RhinoJSLogicEngine.initBusinessLogicJS(context, server);
        PollingSDKContext.INSTANCE.initializeFinished();
        return surveys;
    }

    /**
     * Runnable to execute in the UI thread once the work thread is done
     */
    private static Runnable getUIThreadPostExecuteRunnable(final List<Long> surveys, final boolean error) {

        // On error only ERROR is reported. Otherwise COMPLETE is reported, each survey host is
        // updated in list order, and then the download is triggered.
        return new Runnable() {

            public void run() {

                if (error) {
                    PollingSDKContext.INSTANCE.callSdkInitStatusChangeListeners(InitStatus.ERROR);
                } else {
                    PollingSDKContext.INSTANCE.callSdkInitStatusChangeListeners(InitStatus.COMPLETE);
                    for (int i = 0; i < surveys.size(); i++) {
                        Long id = surveys.get(i);
                        if (Logger.V) {
                            Log.v(TAG, "Calling State Change:" + id);
                        }
                        PollingSDKContext.INSTANCE.updateHost(id);
                    }

                    PollingSDKContext.INSTANCE.triggerDownload();

                }
            }
        };
    }

    /**
     * No stored JSON, or JSON that does not parse, gives NOT_DOWNLOADED. ACTIVATED gives ACTIVE,
     * and every other status gives NOT_ACTIVE.
     */
    private static SurveyState makeSurveyState(Long surveyId, String survey) {
        SurveyState state = null;

        if (survey != null) {
            Survey parsedSurvey = JSONHelper.parseSurvey(survey);
            if (parsedSurvey != null) {
                if (parsedSurvey.getStatusEnum() == SurveyInfo.statusEnum.ACTIVATED) {
                    state = new SurveyState(surveyId, SurveyState.State.ACTIVE);
                } else {
                    state = new SurveyState(surveyId, SurveyState.State.NOT_ACTIVE);
                }
            }
        }
        if (state == null) {
            state = new SurveyState(surveyId, SurveyState.State.NOT_DOWNLOADED);
        }

        if (Logger.V) {
            Log.v(TAG, "makeSurveyState" + surveyId + " State: " + state.getState());
        }
        return state;
    }
}
