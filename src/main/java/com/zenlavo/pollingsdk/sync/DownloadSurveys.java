/*
 * Runs in two phases. doInBackground runs on an AsyncTask worker: it fetches the group, then each
 * survey the group lists, stores each reply that parses and fetches any image not yet on disk.
 * onPostExecute runs on the main thread: it turns each survey downloaded in this run into a
 * SurveyState and calls updateHost for it. A survey that failed to download gets no new state
 * here.
 */
package com.zenlavo.pollingsdk.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.biz.SurveyState;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Refreshes the group's survey list and its surveys (with their images) from the survey server into storage,
 * then updates each downloaded survey's state and tells the host. What can't be had keeps its stored copy.
 */
public class DownloadSurveys extends AsyncTask<Void, Void, Map<Long, Survey>> {
    private static final String TAG = "CVT_Polling" + DownloadSurveys.class;

    private final AppStorageManager storageManager;

    public DownloadSurveys(AppStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    protected Map<Long, Survey> doInBackground(Void... params) {
        Map<Long, Survey> downloaded = new LinkedHashMap<Long, Survey>();
        SurveyGroup group = storageManager.getSurveyGroup();
        try {
            NetworkResponse response = Network.getSurveyGroup(storageManager.getServer(), group.getId());
            // The group body is stored only if it also parsed into the group; otherwise the group
            // keeps the survey ids it already had for the loop below.
            if (response.isSuccess() && group.setFromJSON(response.getBody())) {
                storageManager.storeSurveyGroup(response.getBody());
            }
            for (Long id : group.getSurveyIds()) {
                response = Network.getSurvey(storageManager.getServer(), id);
                Survey survey = response.isSuccess() ? JSONHelper.parseSurvey(response.getBody()) : null;
                if (survey != null) {
                    storageManager.storeSurvey(id, response.getBody());
                    for (String path : survey.getImagePaths()) {
                        File file = storageManager.getImageFile(path);
                        // An image already on disk is not fetched again, and a failed download is
                        // not retried until the next run.
                        if (!file.exists()) {
                            Network.download(storageManager.getServer(), path, file);
                        }
                    }
                    downloaded.put(id, survey);
                }
            }
        } catch (FailedToSave e) {
            if (Logger.E) Log.e(TAG, "cannot store surveys", e);
        }
        return downloaded;
    }

    @Override
    protected void onPostExecute(Map<Long, Survey> downloaded) {
        for (Map.Entry<Long, Survey> entry : downloaded.entrySet()) {
            // Only ACTIVATED makes a survey active; DRAFT, CLOSED or a status that maps to no
            // constant gives NOT_ACTIVE.
            SurveyState.State state = entry.getValue().getStatusEnum() == SurveyInfo.statusEnum.ACTIVATED
                    ? SurveyState.State.ACTIVE : SurveyState.State.NOT_ACTIVE;
            // Each put replaces any earlier state for that survey id before the host is told.
            PollingSDKContext.INSTANCE.surveyContextMap.put(entry.getKey(), new SurveyState(entry.getKey(), state));
            PollingSDKContext.INSTANCE.updateHost(entry.getKey());
        }
    }
}
