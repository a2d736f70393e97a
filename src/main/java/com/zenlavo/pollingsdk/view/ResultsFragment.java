/*
 * In the background it uploads the stored answers and then fetches the vote counts for the
 * launched survey. On the main thread it lists each question's label, followed by a line for each
 * choice with its percent and vote count. Any failure along the way yields null and leaves the
 * list empty.
 */
package com.zenlavo.pollingsdk.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.styling.StyleUtil;

import org.json.JSONObject;

/**
 * A poll's results: the respondent's answers are sent first, then each choice's share of the votes the survey
 * server counted is listed under its question.
 */
public class ResultsFragment extends BaseSurveyFragment {
    private static final String TAG = "CVT_Polling" + ResultsFragment.class;

    public static ResultsFragment newInstance() {
        return new ResultsFragment();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_results;
    }

    @Override
    protected boolean hasExitMessage() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new LoadResultsTask().execute();
    }

    private void showResults(JSONObject results) {
        LinearLayout list = (LinearLayout) getView().findViewById(R.id.results_list);
        for (Question question : SurveyController.INSTANCE.getSurveyStarted().getSurvey().getQuestions()) {
            // The results object is keyed by question id, each entry holding vote counts keyed by
            // choice id; a question with no entry shows zero for every choice.
            JSONObject counts = results.optJSONObject(question.getId().toString());
            int total = 0;
            for (Choice choice : question.getChoices()) {
                // optInt gives 0 for a missing choice, so the total is the sum of the counted
                // votes.
                total += counts == null ? 0 : counts.optInt(choice.getId().toString());
            }
            addLine(list, question.getLabel());
            for (Choice choice : question.getChoices()) {
                int votes = counts == null ? 0 : counts.optInt(choice.getId().toString());
                // Integer percent rounds down, and a zero total gives 0 instead of dividing by
                // zero; e.g. 1 of 3 votes shows 33.
                addLine(list, getString(R.string.survey_result_line, choice.getLabel(), total == 0 ? 0 : votes * 100 / total, votes));
            }
        }
    }

    private void addLine(LinearLayout list, String text) {
        TextView line = new TextView(getActivity());
        line.setText(text);
        StyleUtil.applyTextViewStyle(getResources(), line);
        list.addView(line);
    }

    private class LoadResultsTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // The answers are synced before the counts are requested, on this same background
                // thread.
                UploadSyncProcess.getInstance(PollingSDKContext.INSTANCE.getContext()).sync();
                NetworkResponse response = Network.getResults(SurveyController.INSTANCE.getSurveyStarted().getKey());
                return response.isSuccess() ? new JSONObject(response.getBody()) : null;
            } catch (Exception e) {
                // Any failure, whether in the sync, the network call or JSON parsing, is logged
                // and returns null, which onPostExecute treats as nothing to show.
                if (Logger.E) Log.e(TAG, "cannot load results", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            // The fragment may have been detached while the task ran, so results are drawn only
            // while it still has a view.
            if (results != null && isAdded() && getView() != null) {
                showResults(results);
            }
        }
    }
}
