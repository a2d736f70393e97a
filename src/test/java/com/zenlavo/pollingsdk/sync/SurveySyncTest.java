/*
 * Covers the polling SDK's two sync paths against the survey server. Init downloads the group's
 * surveys into storage and reports a status and per-survey states; upload sends stored responses
 * and records which ones were acknowledged. listen() is called before the step being observed, and
 * several tests call initialize() before listen() so the first init's events are left out. Cancel
 * tests check the effect of InitSurveys.cancelAnySychronousJob through the thread's interrupt flag
 * and the absence of status events.
 */
package com.zenlavo.pollingsdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.zenlavo.pollingsdk.PollingTestBase;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.init.InitStatus;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate.SurveyStateEnum;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SurveySyncTest extends PollingTestBase {
    /**
     * The key under which storeAnswer stores responses: survey SIMPLE, token rat-1, context
     * session-7.
     */
    private final ResponseInstanceKey key = new ResponseInstanceKey(SIMPLE, "rat-1", "session-7");
    private final List<InitStatus> statuses = new ArrayList<>();
    /**
     * Keeps the latest state per survey id, since each update overwrites the earlier one.
     */
    private final Map<Long, SurveyStateEnum> states = new HashMap<>();
    /**
     * Holds the key set from the most recent sync completion; an empty set means a sync ran but
     * nothing was acknowledged.
     */
    private final AtomicReference<Set<ResponseInstanceKey>> synced = new AtomicReference<>();

    private void listen() {
        PollingSDKContext.INSTANCE.addSdkInitStatusChangeListener(statuses::add);
        PollingSDKContext.INSTANCE.addSurveyStateUpdateListener(states::put);
        PollingSDKContext.addOnSyncCompleteListener(synced::set);
    }

    /** Stores a response to question 11 ("Yes") of the simple survey, as the survey screens do. */
    private AppStorageManager storeAnswer(long version) throws Exception {
        // Builds a response with metadata room=A whose only answer selects choice a of question
        // 11, tagged with the given version.
        RSurvey<RAnswerSet, RAnswer> response = new RSurvey<>(SIMPLE);
        response.setAnswerSet(new RAnswerSet("session-7", Collections.singletonMap("room", "A")));
        RAnswer answer = new RAnswer(id(11, "0"));
        answer.setVersion(version);
        RAnswerChoice yes = new RAnswerChoice(Choice.choiceTypeEnum.TEXT);
        yes.setState(RAnswerChoice.ANSWER_STATE.SELECTED);
        answer.getChoices().put(id(11, "a"), yes);
        response.putAnswer(answer);
        AppStorageManager storage = PollingSDKContext.INSTANCE.storageManager;
        Thread.sleep(20); // a later edit must have a later file time than the last network state
        // Storing replaces the earlier response under key, which puts an acknowledged answer back
        // into the pending set.
        storage.storeRSurvey(key, JSONHelper.serializeRSurvey(response));
        return storage;
    }

    @Test
    public void initDownloadsTheGroupsSurveysIntoStorageThenStartsFromStorage() throws Exception {
        listen();
        initialize();
        // One COMPLETE status is reported; the active surveys are READY, the closed one is
        // NOT_ACTIVE, and the simple survey's JSON is in storage.
        assertEquals(Arrays.asList(InitStatus.COMPLETE), statuses);
        assertTrue(PollingSDKContext.INSTANCE.initialized());
        assertEquals(SurveyStateEnum.READY, states.get(SIMPLE));
        assertEquals(SurveyStateEnum.READY, states.get(POLL));
        assertEquals(SurveyStateEnum.NOT_ACTIVE, states.get(CLOSED));
        assertTrue(PollingSDKContext.INSTANCE.storageManager.getSurvey(SIMPLE).contains("Session feedback"));

        // With the hub closed, a second init still completes and reports the same states, so they
        // are read from storage.
        hub.close();
        states.clear();
        initialize();
        assertEquals(Arrays.asList(InitStatus.COMPLETE, InitStatus.COMPLETE), statuses);
        assertEquals(SurveyStateEnum.READY, states.get(SIMPLE));
        assertEquals(SurveyStateEnum.NOT_ACTIVE, states.get(CLOSED));
    }

    @Test
    public void synchronousInitRunsOnAWorkerAndACancelStopsIt() throws Exception {
        initialize();
        listen();
        // Loads the group saved by the first init. The blocking init runs on its own thread and is
        // joined, and idling afterwards lets its events reach the listeners.
        SurveyGroup stored = AppStorageManager.loadSurveyGroup(new Storage(app), "evt-1");
        Thread worker = new Thread(() -> {
            try {
                InitSurveys.initSurveySynchronous(app, server(), stored);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        worker.join();
        idle();
        assertEquals(Arrays.asList(InitStatus.COMPLETE), statuses);
        assertEquals(SurveyStateEnum.READY, states.get(SIMPLE));

        PollingSDKContext.INSTANCE.stop();
        // getSurveyIds cancels the job from inside the init while the group is being read, so the
        // cancel lands mid-init.
        SurveyGroup cancelledWhileRead = new SurveyGroup("evt-1") {
            @Override
            public Iterable<Long> getSurveyIds() {
                InitSurveys.cancelAnySychronousJob();
                return Arrays.asList(SIMPLE, POLL);
            }
        };
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        worker = new Thread(() -> {
            try {
                InitSurveys.initSurveySynchronous(app, server(), cancelledWhileRead);
            } catch (Exception e) {
                thrown.set(e);
            }
        });
        worker.start();
        worker.join();
        idle();
        // The cancelled init ends in InterruptedException and fires no new status, leaving the
        // single COMPLETE from before, and the SDK stays uninitialized after stop().
        assertTrue(thrown.get() instanceof InterruptedException);
        assertEquals(1, statuses.size());
        assertFalse(PollingSDKContext.INSTANCE.initialized());
    }

    @Test
    public void uploadSendsStoredAnswersAndTheServerAcknowledgesThem() throws Exception {
        initialize();
        listen();
        AppStorageManager storage = storeAnswer(1);
        // The stored answer, not yet sent, is the only key pending sync.
        assertEquals(Collections.singleton(key), UploadSyncProcess.getKeysPendingSync(storage));

        // sync() runs the upload in place. The completion listener gets the acknowledged key, and
        // the server holds the answer set's metadata and one answer with its context, token and
        // chosen choice id.
        UploadSyncProcess.getInstance(app).sync();
        assertEquals(Collections.singleton(key), synced.get());
        JSONObject set = hub.store().collection("polling_answersets").getJSONObject(0);
        assertEquals("A", set.getJSONObject("metaData").getString("room"));
        JSONArray kept = hub.store().collection("polling_answers");
        assertEquals(1, kept.length());
        assertEquals("session-7", kept.getJSONObject(0).getString("context"));
        assertEquals("rat-1", kept.getJSONObject(0).getString("token"));
        assertEquals(id(11, "a").toString(), kept.getJSONObject(0).getJSONArray("answerChoices").getJSONObject(0).getString("choiceId"));
        // Once acknowledged, the key counts as synced up, and storing version 2 makes it not
        // synced up again.
        assertTrue(UploadSyncProcess.isSyncedUp(storage, key));

        // an acknowledged answer changed again must go again
        storeAnswer(2);
        assertFalse(UploadSyncProcess.isSyncedUp(storage, key));
    }

    @Test
    public void answersTheServerRefusesStayPendingAndWaitBeforeTheNextTry() throws Exception {
        initialize();
        listen();
        // Closing survey 101 on the server makes it refuse the upload.
        hub.store().find("polling_surveys", "surveyId", "101").put("status", "CLOSED");
        AppStorageManager storage = storeAnswer(1);

        UploadSyncProcess upload = UploadSyncProcess.getInstance(app);
        upload.sync();
        // A refused upload completes with an empty key set and stores nothing on the server. The
        // key stays pending, but getDataNeedingSync is empty because the key is waiting for its
        // retry time.
        assertEquals(Collections.emptySet(), synced.get());
        assertEquals(0, hub.store().collection("polling_answers").length());
        assertEquals(Collections.singleton(key), UploadSyncProcess.getKeysPendingSync(storage));
        assertTrue(upload.getDataNeedingSync().isEmpty());

        // a new edit goes at once, without waiting for the retry time
        hub.store().find("polling_surveys", "surveyId", "101").put("status", "ACTIVATED");
        // After the survey is reopened, storing version 2 makes the answer go out on the next
        // sync, where it is acknowledged.
        storeAnswer(2);
        upload.sync();
        assertEquals(Collections.singleton(key), synced.get());
        assertEquals(1, hub.store().collection("polling_answers").length());
        assertTrue(UploadSyncProcess.getKeysPendingSync(storage).isEmpty());
    }

    @Test
    public void aCancelStopsOnlyABackgroundInitStillSettingUpAndThatInitReportsNothing() throws Exception {
        initialize();
        // Cancelling after the init has finished does not set the test thread's interrupt flag.
        InitSurveys.cancelAnySychronousJob();
        assertFalse(Thread.interrupted()); // the init is over: the thread it ran on is left alone

        listen();
        PollingSDKContext.INSTANCE.stop();
        // Since the base class runs AsyncTasks in place, the cancel inside getSurveyIds happens on
        // this test thread and sets its interrupt flag; Thread.interrupted reads the flag and also
        // clears it.
        new InitSurveys(app, server()).execute(new SurveyGroup("evt-1") {
            @Override
            public Iterable<Long> getSurveyIds() {
                InitSurveys.cancelAnySychronousJob();
                return Arrays.asList(SIMPLE, POLL);
            }
        });
        assertTrue(Thread.interrupted());
        idle();
        // The cancelled background init reports no status and leaves the SDK uninitialized.
        assertEquals(Collections.emptyList(), statuses);
        assertFalse(PollingSDKContext.INSTANCE.initialized());
    }

    @Test
    public void twoBackgroundSyncsAtOnceSendTheAnswerOnce() throws Exception {
        initialize();
        storeAnswer(1);
        // Waits for two completions, one for each backgroundSync call.
        CountDownLatch done = new CountDownLatch(2);
        PollingSDKContext.addOnSyncCompleteListener(keys -> done.countDown());
        // Replaces the in-place executor with a real thread pool so the two syncs can overlap.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        UploadSyncProcess upload = UploadSyncProcess.getInstance(app);
        upload.backgroundSync();
        upload.backgroundSync();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The hub's request log shows a single PUT to an answers path, so the overlapping syncs
        // send the answer only once.
        assertEquals(1, hub.requests().stream().filter(r -> r.startsWith("PUT") && r.contains("/answers/")).count());
    }
}
