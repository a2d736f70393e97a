/*
 * Sends usage events to the survey server without blocking the caller. Each public method names
 * one event and passes it to report, which starts a separate task on the shared AsyncTask thread
 * pool.
 */
package com.zenlavo.pollingsdk.reporting;

import android.os.AsyncTask;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.network.Network;

import java.util.UUID;

/**
 * Tells the survey server how surveys are used (opened, results viewed, abandoned), off the caller's thread.
 */
public final class ReportService {

    private ReportService() {
    }

    public static void surveyOpened(UUID surveyId) {
        report("survey_opened", surveyId);
    }

    public static void resultsOpened(UUID surveyId) {
        report("results_opened", surveyId);
    }

    public static void surveyAbandoned(UUID surveyId) {
        report("survey_abandoned", surveyId);
    }

    private static void report(final String event, final UUID surveyId) {
        // With no server set, the event is dropped; nothing is queued to send later.
        if (PollingSDKContext.INSTANCE.getServer() == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The response is ignored, so a failed report is lost, and tasks running in
                // parallel can reach the server in any order.
                Network.report(event, surveyId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
