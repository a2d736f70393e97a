/*
 * Prepares a survey launch on a background thread and reports the outcome on the main thread.
 * doInBackground checks that the SDK is initialized and the survey is READY, builds the response
 * key, loads or creates the stored response record, refreshes its answer metadata, saves it and
 * picks the first question. Each outcome, including thrown exceptions, becomes a ResponseHolder
 * with a launch state. onPostExecute hands successful data to SurveyContext before notifying
 * launchStatus, so the listener runs after the context is set.
 */
package com.zenlavo.pollingsdk.biz;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.reporting.ReportService;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

/**
 * Return an object of type {@link SDKLaunchContextData} once all the initial setup is done
 */
public class LaunchSurvey extends AsyncTask<LaunchContext, Integer, LaunchSurvey.ResponseHolder> {

    private static final String TAG = "CVT_Polling" + LaunchSurvey.class;
    private LaunchStatus launchStatus;
    AppStorageManager storageManager;

    public LaunchSurvey(LaunchStatus launchStatus, AppStorageManager storageManager){
        this.launchStatus = launchStatus;
        this.storageManager = storageManager;
    }

    /**
     * Pairs a launch state with its data; the data is non-null only for SUCCESS.
     */
    class ResponseHolder {
        private ResponseHolder(SDKLaunchContextData sdkLaunchContextData, LaunchStatus.LaunchStateEnum launchStateEnum){
            this.launchStateEnum = launchStateEnum;
            this.sdkLaunchContextData = sdkLaunchContextData;
        }
        LaunchStatus.LaunchStateEnum launchStateEnum;
        SDKLaunchContextData sdkLaunchContextData;
    }

    @Override
    protected ResponseHolder doInBackground(LaunchContext... params) {
        try {
            // Only the first LaunchContext is used; calling execute with none throws here, and the
            // generic catch turns that into FAILURE.
            LaunchContext launchContext = params[0];

            if (!PollingSDKContext.INSTANCE.initialized()) {
                //Error, SDK Not initialized properly
                return new ResponseHolder(null, LaunchStatus.LaunchStateEnum.SDK_NOT_INITIALIZED);
            }

            Context context = PollingSDKContext.INSTANCE.getContext();

            // Initializes the logic engine on demand when it is not yet set up, before the survey
            // is parsed or any question is chosen.
            if (!RhinoJSLogicEngine.isInitialized(context)) {
                RhinoJSLogicEngine.initBusinessLogicJS(context, PollingSDKContext.INSTANCE.getServer());
            }


            // Any state other than READY, including a null lookup result, stops the launch with
            // NOT_READY.
            SurveyStateUpdate.SurveyStateEnum surveyStateEnum = PollingSDKContext.INSTANCE.getSurveyStates().get(launchContext.getSurvey());

            if(surveyStateEnum != SurveyStateUpdate.SurveyStateEnum.READY){
                return new ResponseHolder(null, LaunchStatus.LaunchStateEnum.NOT_READY);
            }

            SDKLaunchContextData sdkLaunchContextData = new SDKLaunchContextData();

            final ResponseInstanceKey responseInstanceKey =
                    new ResponseInstanceKey(launchContext.getSurvey(),
                                            PollingSDKContext.INSTANCE.getRat(),
                                            launchContext.getContext());

            sdkLaunchContextData.setResponseInstanceKey(responseInstanceKey);

            // Storage for this key is ensured before the response record is read or written under
            // it.
            storageManager.addSyncStorageIfNeeded(responseInstanceKey);

            Survey survey = JSONHelper.parseSurvey(this.storageManager.getSurvey(launchContext.getSurvey()));

            RSurvey rSurvey;
            // A stored record marks a return visit, and only then can showResults choose to open
            // the poll on its results.
            String json = storageManager.getRSurvey(responseInstanceKey);
            if(json != null) {
                rSurvey = JSONHelper.parseRSurvey(json);
            }else{
                rSurvey = null;
            }

            boolean showingResults = false;
            if (rSurvey == null) {
                rSurvey = new RSurvey<RAnswerSet, RAnswer>(launchContext.getSurvey());
            }else{
                showingResults = SurveyResultsUtil.showResults(survey, rSurvey);
            }

            // A poll that opens on its results reports no open: its results screen reports the view.
            if (!showingResults) {
                ReportService.surveyOpened(survey.getId());
            }

            setAnswerSet(launchContext, rSurvey);
            // The record is saved before SurveyStarted is built; a FailedToSave here ends in the
            // FailedToSave catch with FAILURE.
            storageManager.storeRSurvey(responseInstanceKey, JSONHelper.serializeRSurvey(rSurvey));

            SurveyStarted surveyStarted = new SurveyStarted(survey, storageManager, rSurvey, sdkLaunchContextData.getResponseInstanceKey());
            sdkLaunchContextData.setSurveyStarted(surveyStarted);

            sdkLaunchContextData.setCurrentQuestion(surveyStarted.getFirstQuestion());

            // A survey with no usable first question fails even though its response record has
            // already been stored.
            if(sdkLaunchContextData.getCurrentQuestion() == null){
                return new ResponseHolder(null, LaunchStatus.LaunchStateEnum.NO_VALID_QUESTIONS);
            }

            return new ResponseHolder(sdkLaunchContextData, LaunchStatus.LaunchStateEnum.SUCCESS);

        }catch(FailedToSave failedToSave) {
            if(Logger.E) {
                Log.e(TAG, "Error launching survey - failed to save survey", failedToSave);
            }
            return new ResponseHolder(null, LaunchStatus.LaunchStateEnum.FAILURE);
        }catch(Exception e){
            if(Logger.E) {
                Log.e(TAG, "Error launching survey", e);
            }
            return new ResponseHolder(null, LaunchStatus.LaunchStateEnum.FAILURE);
        }
    }


    /**
     * Reuses the stored answer set when there is one but always replaces its metadata with the
     * current launch's, so a return visit carries fresh metadata.
     */
    private void setAnswerSet(LaunchContext launchContext, RSurvey<RAnswerSet, RAnswer> rSurvey) {
        RAnswerSet answerSet = rSurvey.getAnswerSet();
        if (answerSet == null) {
            answerSet = new RAnswerSet(launchContext.getContext(), launchContext.getMetadata());
        }
        answerSet.setMetadata(launchContext.getMetadata());

        rSurvey.setAnswerSet(answerSet);
    }

    @Override
    protected void onPostExecute(ResponseHolder response) {

        // Runs on the UI thread; SurveyContext receives the data only on SUCCESS, while
        // launchStatus is told the state in every case.
        if(response.launchStateEnum == LaunchStatus.LaunchStateEnum.SUCCESS){
            SurveyContext.INSTANCE.launchReady(response.sdkLaunchContextData, storageManager);
        }

        launchStatus.call(response.launchStateEnum);
    }

}
