/*
 * Uploads locally stored survey responses to the server and tracks, per response key, the network
 * state of each answer, so that answers the server has already acknowledged are not sent again.
 * One shared instance keeps an in-memory map of network-state surveys, loaded lazily from storage.
 * getDataNeedingSync compares each stored raw survey against that state and builds the map of
 * answer sets and answers to send. sync submits each answer set, then each answer, records
 * ACKNOWLEDGED or FATAL_FAILED from the response code, saves the network state and notifies
 * listeners of keys with no failed answers. Static helpers check pending keys straight from
 * storage without using the instance.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlavo.pollingsdk.NotInitializedException;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswer.NETWORK_STATE;
import com.zenlavo.pollingsdk.rmodel.NAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.zenlavo.pollingsdk.rmodel.NAnswer.NETWORK_STATE.ACKNOWLEDGED;
import static com.zenlavo.pollingsdk.rmodel.NAnswer.NETWORK_STATE.ANSWERED;
import static com.zenlavo.pollingsdk.rmodel.NAnswer.NETWORK_STATE.FATAL_FAILED;
import static com.zenlavo.pollingsdk.utils.Logger.E;
import static com.zenlavo.pollingsdk.utils.Logger.V;

public class UploadSyncProcess extends SyncProcess {
    /**
     * Concatenating a Class calls its toString, so the tag reads "CVT_Pollingclass
     * com.zenlavo.pollingsdk.sync.UploadSyncProcess".
     */
    private static final String TAG = "CVT_Polling" + UploadSyncProcess.class;

    /**
     * Both formats use the default locale and time zone. TIME_FORMAT turns 14:05 local time into
     * "14:05". A SimpleDateFormat is not thread-safe, so each is used under its own lock.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Shared instance handed out by getInstance. It is replaced whenever its storage has been
     * flagged dirty.
     */
    private static UploadSyncProcess instance = null;

    /**
     * Per-key cache of network state (answer state and acknowledged version). It lives only as
     * long as this instance, so a rebuilt instance reloads it from storage on demand.
     */
    private Map<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>> networkStateSurvey;

    private UploadSyncProcess(Context context) throws MalformedURLException {
        super(context);
        networkStateSurvey = new HashMap<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>>();
    }

    /**
     * The instance is rebuilt when none exists or when dirtyInstance has flagged it, which also
     * drops the cached network state. The context is set on the storage manager on every call,
     * including when the existing instance is reused.
     */
    public synchronized static UploadSyncProcess getInstance(Context context) throws MalformedURLException {
        if (V)
            Log.v(TAG, "LifeCyle UploadSyncProcess Instance: " + System.identityHashCode(instance));
        if (instance == null || instance.isDirtyStorage()) {
            if (V)
                Log.v(TAG, "DirtyStorage");
            instance = new UploadSyncProcess(context);
        }
        instance.storageManager.setContext(context);
        return instance;
    }

    /**
     * Only sets the flag; the instance is actually replaced on the next getInstance call.
     */
    public static void dirtyInstance() {
        if (instance != null) {
            instance.setDirtyStorage(true);
        }
    }

    /**
     * Ensures the cache holds an entry for the key, trying stored JSON first and falling back to
     * an empty survey with the key's survey id. It never overwrites an entry that is already
     * cached.
     */
    private synchronized void addNetworkStorageIfNeeded(ResponseInstanceKey key) {
        RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
        if (nSurvey == null) {
            nSurvey = getNSurveyFromStorage(storageManager, key);
            if (nSurvey == null) {
                nSurvey = new RSurvey<NAnswerSet, NAnswer>(key.getSurveyId());
            }
            networkStateSurvey.put(key, nSurvey);
        }
    }

    /**
     * Returns null when nothing is stored for the key. The parsed survey is recast through the raw
     * RSurvey type into the network-state generic type, and that cast is unchecked.
     */
    public static RSurvey<NAnswerSet, NAnswer> getNSurveyFromStorage(StorageManager storageManager, ResponseInstanceKey key) {
        String nSurveyJSON = storageManager.getNSurvey(key);
        RSurvey<NAnswerSet, NAnswer> nSurvey = null;
        if (nSurveyJSON != null) {
            nSurvey = (RSurvey<NAnswerSet, NAnswer>) (RSurvey) JSONHelper.parseRSurvey(nSurveyJSON);
        }
        return nSurvey;
    }

    protected static RSurvey<RAnswerSet, RAnswer> getRSurveyFromStorage(StorageManager storageManager, ResponseInstanceKey key) {
        String rSurveyJSON = storageManager.getRSurvey(key);
        RSurvey<RAnswerSet, RAnswer> rSurvey = null;
        if (rSurveyJSON != null) {
            rSurvey = JSONHelper.parseRSurvey(rSurveyJSON);
        }
        return rSurvey;
    }

    /**
     * Works key by key: the network state is loaded if missing, the key is skipped if needUpload
     * says so or no raw survey is stored, and otherwise a fresh survey holding the answer set plus
     * only the unacknowledged answers is added to the result. Every key it returns also has a
     * cache entry, which syncAnswers relies on.
     */
    public Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync() {
        Collection<ResponseInstanceKey> rKeys = storageManager.getResponseKeys();
        Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> syncMap = new HashMap<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>>();
        for (ResponseInstanceKey rKey : rKeys) {
            if (V)
                Log.v(TAG, "getDataNeedingSync: Testing For Sync: survey id - " + rKey.getSurveyId());
            RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(rKey);
            if (nSurvey == null) {
                addNetworkStorageIfNeeded(rKey);
                nSurvey = networkStateSurvey.get(rKey);
            }

            RSurvey<RAnswerSet, RAnswer> rSurvey;
            // The time-out is honoured here, so answers that failed less than 20 seconds ago are
            // held back.
            if (!needUpload(rKey, nSurvey, false)) {
                if (V) {
                    Log.v(TAG, "getDataNeedingSync: NSurvey does not need upload: " + nSurvey.getId());
                }
                continue;
            }
            if ((rSurvey = getRSurveyFromStorage(storageManager, rKey)) == null) {
                continue;
            }
            RSurvey<RAnswerSet, RAnswer> toSendSurvey = new RSurvey<RAnswerSet, RAnswer>(nSurvey.getId());

            if(answersNeedUpload(nSurvey, rSurvey, toSendSurvey)){
                syncMap.put(rKey, toSendSurvey);
            }
        }
        return syncMap;
    }

    /**
     * Two modes. With toSendSurvey given, it copies the answer set and every unacknowledged answer
     * into it and reports whether any were copied. With null, it is a pure check that returns true
     * at the first unacknowledged answer.
     */
    public static boolean answersNeedUpload(RSurvey<NAnswerSet, NAnswer> nSurvey, RSurvey<RAnswerSet, RAnswer> rSurvey,
                                            RSurvey<RAnswerSet, RAnswer> toSendSurvey) {
        if(toSendSurvey != null) {
            toSendSurvey.setAnswerSet(rSurvey.getAnswerSet());
        }
        boolean needsUpload = false;
        for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
            NAnswer nAnswer = nSurvey.getAnswer(rAnswer.getId());
            // A null version marks an answer the user never gave, so it is never sent.
            if (rAnswer.getVersion() == null) {
                //this was not answered... nothing to do here.
                continue;
            }
            // An answer with no network-state record counts as unacknowledged and is sent.
            boolean serverAcknowledged = (nAnswer != null)
                    && hasServerAcknowledged(nAnswer, rAnswer);

            if (V)
                Log.v(TAG, String.format("getDataNeedingSync: serverAcknowledged = %s for answer = %s "
                        , serverAcknowledged, rAnswer));

            if (!serverAcknowledged) {
                if(toSendSurvey != null) {
                    toSendSurvey.putAnswer(rAnswer);
                    needsUpload = true;
                    if (V)
                        Log.v(TAG, "getDataNeedingSync: putting answer in for: " + rAnswer);
                } else{
                    return true;
                }
            } else {
                if (V)
                    Log.v(TAG, "getDataNeedingSync: not syncing answer in for: " + rAnswer);
            }
        }
        return needsUpload;


    }

    /**
     * Works on a copy of the stored keys and drops each one isSyncedUp accepts, leaving the keys
     * that still have something to send.
     */
    public static Set<ResponseInstanceKey> getKeysPendingSync(StorageManager storageManager){
        Set<ResponseInstanceKey> keys = new HashSet<ResponseInstanceKey>(storageManager.getResponseKeys());

        Iterator<ResponseInstanceKey> iterator = keys.iterator();
        while(iterator.hasNext()){
            ResponseInstanceKey key = iterator.next();
            if(isSyncedUp(storageManager, key)){
                iterator.remove();
            }
        }
        return keys;
    }

    /**
     * Reads only from storage and ignores the retry time-out, so an answer that failed a moment
     * ago still counts as pending. A key with no stored raw survey is reported as synced.
     */
    public static boolean isSyncedUp(StorageManager storageManager, ResponseInstanceKey key) {
        RSurvey<NAnswerSet, NAnswer> nSurvey = getNSurveyFromStorage(storageManager, key);
        if (nSurvey == null) {
            nSurvey = new RSurvey<NAnswerSet, NAnswer>(key.getSurveyId());
        }

        if(!needUpload(storageManager, key, nSurvey, true)){
            return true;
        } else{
            RSurvey<RAnswerSet, RAnswer> rSurvey;
            if((rSurvey = UploadSyncProcess.getRSurveyFromStorage(storageManager, key)) != null){
                return !UploadSyncProcess.answersNeedUpload(nSurvey, rSurvey, null);
            }
        }
        return true;
    }

    private boolean needUpload(ResponseInstanceKey key, RSurvey<NAnswerSet, NAnswer> nSurvey, boolean ignoreTimeOut) {
        return needUpload(storageManager, key, nSurvey, ignoreTimeOut);
    }

    /**
     * Decides from last-modified times and answer states. If the raw survey changed after the
     * network state, it returns true without looking at answers. Otherwise, with nLastModified 5
     * seconds ago and only FATAL_FAILED answers it returns false, and the same survey 25 seconds
     * later (or with ignoreTimeOut) returns true.
     */
    private static boolean needUpload(StorageManager storageManager, ResponseInstanceKey key,
                               RSurvey<NAnswerSet, NAnswer> nSurvey, boolean ignoreTimeOut) {
        boolean needUpload = false;
        long nLastModified = storageManager.getNSurveyLastModified(key);
        long rLastModified = storageManager.getRSurveyLastModified(key);

        if (rLastModified > nLastModified) {
            needUpload = true;
            if (V)
                Log.v(TAG, "needUpload: Has answers since last network file change. survey id = " + nSurvey.getId());
        } else {
            // failed answers are only retried 20 seconds after the last network state change
            boolean checkRetryTime = ignoreTimeOut || System.currentTimeMillis() - nLastModified > 20000L;
            if (checkRetryTime) {
                //May already be acknowledged by server... if so not saying needed resend
                needUpload = hasAnswersInState(nSurvey, FATAL_FAILED, ANSWERED);
            } else {
                needUpload = hasAnswersInState(nSurvey, ANSWERED);
            }
            // Logging only; it does not change the result.
            if (Logger.V && !ignoreTimeOut && needUpload && hasAnswersInState(nSurvey, FATAL_FAILED)) {
                if (checkRetryTime)
                    Log.v(TAG, "needUpload: Has failed answers and retry time exceeded. Going to retry: " + nSurvey.getId());
                else if(Logger.V){
                    Log.v(TAG, "needUpload: Has failed answers. Not retrying yet: " + nSurvey.getId());
                }
            }

        }
        return needUpload;
    }

    /**
     * True as soon as any answer's state is in the given list, stopping the loop there. A survey
     * with no answers yields false.
     */
    private static boolean hasAnswersInState(RSurvey<NAnswerSet, NAnswer> nSurvey, NETWORK_STATE... states) {
        boolean hasAnswerInAnyOfStates = false;
        List<NETWORK_STATE> stateList = Arrays.asList(states);
        for (NAnswer nAnswer : nSurvey.getAnswers().values()) {
            if (stateList.contains(nAnswer.getState())) {
                hasAnswerInAnyOfStates = true;
                if(V)
                    Log.v(TAG, String.format(Locale.US, "answer in state %s present for survey: %s", nAnswer.getState(), nSurvey.getId()));
                break;
            }
        }
        if (V && !hasAnswerInAnyOfStates)
            Log.v(TAG, String.format(Locale.US, "NSurvey (%s) is has no answers in states (%s): ", nSurvey.getId(), Arrays.asList(states)));

        return hasAnswerInAnyOfStates;
    }

    /**
     * Synchronized, so a second sync on this instance waits and then sends only what the first
     * left unsent.
     */
    @Override
    public synchronized void sync() throws IOException, InterruptedException, NotInitializedException {
        if(!PollingSDKContext.INSTANCE.initialized()){
            throw new NotInitializedException();
        }
        Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> syncMap = getDataNeedingSync();
        sync(syncMap);
    }

    /**
     * Answer sets go first so the server has them before their answers arrive. Keys that ended
     * with any FATAL_FAILED answer are left out of the set passed to the listeners.
     */
    void sync(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> syncMap) {
        syncAnswerSet(syncMap);
        syncAnswers(syncMap);

        Set<ResponseInstanceKey> completeSyncs = new HashSet<ResponseInstanceKey>(syncMap.keySet());

        Iterator<ResponseInstanceKey> iterator = completeSyncs.iterator();
        while(iterator.hasNext()) {
            ResponseInstanceKey key = iterator.next();
            // The cache entry exists because getDataNeedingSync created it for every key it
            // returned.
            RSurvey<NAnswerSet, NAnswer> networkSurvey = networkStateSurvey.get(key);
            if(hasAnswersInState(networkSurvey, FATAL_FAILED)){
                iterator.remove();
            }
        }

        PollingSDKContext.callOnSyncCompleteListeners(completeSyncs);
    }

    /**
     * Submits one answer set per key. When the raw survey has none, a new one is built from the
     * key's context so the key is still sent.
     */
    void syncAnswerSet(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> syncMap){
        for (ResponseInstanceKey key : syncMap.keySet()) {
            //need to sync answer set first
            RSurvey<RAnswerSet, RAnswer> rSurvey = syncMap.get(key);
            RAnswerSet rAnswerSet = rSurvey.getAnswerSet();
            if (rAnswerSet == null) {
                //there was no answer set for this, but we still want to sync this
                //TODO should we sync this or should we remove it?
                rAnswerSet = new RAnswerSet(key.getContext());
            }
            AnswerSet answerSet = new AnswerSet();
            answerSet.setContext(rAnswerSet.getId());
            answerSet.setMetaData(rAnswerSet.getMetadata());
            Network.submitAnswerSet(answerSet, key);
        }
    }

    /**
     * Each answer is submitted and its network state updated in memory. The whole network survey
     * for the key is then saved once. If saving fails, the error is logged and the updated state
     * stays only in the in-memory cache.
     */
    void syncAnswers(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> syncMap){
        for (ResponseInstanceKey key : syncMap.keySet()) {
            RSurvey<RAnswerSet, RAnswer> rSurvey = syncMap.get(key);
            Collection<RAnswer> rAnswers = rSurvey.getAnswers().values();
            for (RAnswer rAnswer : rAnswers) {
                Answer answer = convertToServerAnswer(rAnswer);
                NetworkResponse response = Network.submitAnswers(rAnswer.getId(), answer, key);
                // Needs a cache entry for the key, which callers set up through
                // getDataNeedingSync.
                RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
                updateNetworkSurveyState(nSurvey, rAnswer, response);
            }
            try {
                RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
                storageManager.storeNSurvey(key, JSONHelper.serializeRSurvey(nSurvey));
            } catch (FailedToSave e) {
                if (E)
                    Log.e(TAG, "failed to save network state." + e.getMessage(), e);
            }

        }
    }

    /**
     * Creates the network record on the first submission. Codes 299 to 499 are checked first, so
     * 299 and, for example, 404 become FATAL_FAILED; 200 to 298 become ACKNOWLEDGED with the raw
     * answer's version recorded. Every other code, such as 500, is FATAL_FAILED.
     */
    private void updateNetworkSurveyState(RSurvey<NAnswerSet, NAnswer> nSurvey, RAnswer rAnswer, NetworkResponse response) {
        NAnswer nAnswer = nSurvey.getAnswer(rAnswer.getId());
        if (nAnswer == null) {
            nAnswer = new NAnswer(rAnswer.getId());
            nSurvey.putAnswer(nAnswer);
        }
        int responseCode = response.getResponseCode();
        if (responseCode >= 299 && responseCode <= 499) {
            nAnswer.setState(FATAL_FAILED);
        } else if (responseCode >= 200 && responseCode <= 299) {
            nAnswer.setState(ACKNOWLEDGED);
            nAnswer.setVersion(rAnswer.getVersion());
        } else {
            nAnswer.setState(FATAL_FAILED);
        }
    }

    /**
     * Builds the server payload from SELECTED choices only. A selected choice with a null value is
     * still sent, with just its choice id.
     */
    private static Answer convertToServerAnswer(RAnswer answer) {
        Answer serverAnswer = new Answer();
        ArrayList<AnswerChoice> answerChoices = new ArrayList<AnswerChoice>();
        serverAnswer.setAnswerChoices(answerChoices);

        for (UUID choiceId : answer.getChoices().keySet()) {
            RAnswerChoice choice = answer.getAnswerForChoice(choiceId);
            if (choice.getState().equals(RAnswerChoice.ANSWER_STATE.SELECTED)) {
                AnswerChoice ans = new AnswerChoice();
                if (choice.getValue() != null) {
                    String value = null;
                    switch (choice.getChoiceType()) {
                        case DATE:
                            //TODO NEED TO TEST - format for date and time
                            synchronized (DATE_FORMAT) {
                                // Formats with the dd/MM/yyyy pattern of the shared formatter,
                                // under its lock.
                                value = DATE_FORMAT.format(choice.getValue());
                            }
                            break;
                        case TIME:
                            synchronized (TIME_FORMAT) {
                                value = TIME_FORMAT.format(choice.getValue());
                            }
                            break;
                        case IMAGE_UPLOAD:
                            // An ImageRef is sent as its URL; any other value falls back to
                            // toString.
                            if (choice.getValue() instanceof ImageRef) {
                                ImageRef ref = (ImageRef) choice.getValue();
                                value = ref.getUrl();
                            } else {
                                value = choice.getValue().toString();
                            }
                            break;
                        default:
                            value = choice.getValue().toString();
                            break;
                    }
                    ans.setValue(value);
                }
                ans.setChoiceId(choiceId);
                answerChoices.add(ans);
            }
        }

        return serverAnswer;
    }

    /**
     * Acknowledgement also requires the acknowledged version to equal the current one, so an
     * answer edited after a successful upload is sent again. rAnswer's version must be non-null,
     * which answersNeedUpload checks first.
     */
    private static boolean hasServerAcknowledged(NAnswer nAnswer, RAnswer rAnswer) {
        //TODO we want a local clock if possible... we will build this first from date headers... then from service calls...
        //TODO we want to support canceled status
        //TODO there are some instances (if the answer was modified on some other instance) that we might want to see the difference
        //and if so, allow the user to make a decision based on conflicts of local cached answer and the server cached answer
        return nAnswer.getState() == ACKNOWLEDGED && rAnswer.getVersion().equals(nAnswer.getVersion());
    }

    /**
     * Runs on the shared thread-pool executor, so several calls can overlap. The synchronized
     * sync() makes them run one after another.
     */
    public void backgroundSync() {
        new BackgroundSyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Static nested class holding an explicit reference to the process rather than an implicit
     * outer one.
     */
    private static class BackgroundSyncTask extends AsyncTask<Void, Void, Void> {
        private final UploadSyncProcess uploadSyncProcess;

        public BackgroundSyncTask(UploadSyncProcess uploadSyncProcess) {
            this.uploadSyncProcess = uploadSyncProcess;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                uploadSyncProcess.sync();
            } catch (IOException e) {
                // IOExceptions from sync are logged only when the WTF log level is on; the task
                // always returns null.
                if (Logger.WTF)
                    Log.wtf(UploadSyncProcess.TAG, "Error in transit.  No uploading can happen." + e.getMessage(), e);
            } catch (InterruptedException e) {
                // interrupted sync is silently dropped
            }
            return null;
        }
    }

}
