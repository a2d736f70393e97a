/*
 * Shows the opened event's leaderboard, one formatted row per entry. refreshLeaderboard fetches
 * the list on a pool thread through GameService.send and hands the rows to showRows on the main
 * thread. It is public, so it can also run apart from the page start.
 */
package com.pelnenix.bearing.game;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.game.service.GameService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Game page: the opened event's leaderboard as the game ranks it.
 */
public class LeaderboardFragment extends BaseGameFragment {

    @Override
    public int getTitleId() {
        return R.string.game_leaderboard_title;
    }

    @Override
    protected void load() {
        refreshLeaderboard();
    }

    public void refreshLeaderboard() {
        // The event oid is read before the task starts; with none, no request is made and the page
        // shows the unavailable summary.
        final String eventOid = new OpenedEvent().getOid();
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... voids) {
                JSONObject answer = eventOid == null ? null
                        : GameService.send(Request.Method.GET, eventOid, null, null, "leaderboard");
                // Null when the request failed or the answer has no "leaderboard" array; both
                // cases show the unavailable summary.
                return answer == null ? null : answer.optJSONArray("leaderboard");
            }

            @Override
            protected void onPostExecute(JSONArray leaderboard) {
                if (!isAdded()) {
                    return;
                }
                List<String> rows = new ArrayList<>();
                for (int i = 0; leaderboard != null && i < leaderboard.length(); i++) {
                    JSONObject entry = leaderboard.optJSONObject(i);
                    // Missing fields read as 0 or "", so {"rank":2,"points":15} gives a row with
                    // rank 2, an empty name and 15 points.
                    rows.add(getString(R.string.game_leaderboard_row, entry.optInt("rank"), entry.optString("name"),
                            entry.optInt("points")));
                }
                // A loaded list gets an empty summary, so only the unavailable case shows text; an
                // empty array shows the empty view.
                showRows(leaderboard == null ? getString(R.string.game_leaderboard_unavailable) : "", rows);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
