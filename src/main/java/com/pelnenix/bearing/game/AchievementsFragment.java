/*
 * Shows the points total and one row for each achievement of the current player in the opened
 * event. load runs on every page start: the player and their achievements are read on a pool
 * thread, and the total and rows go to showRows on the main thread.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Game page: the achievements the player has earned in the opened event, and their points.
 */
public class AchievementsFragment extends BaseGameFragment {

    @Override
    public int getTitleId() {
        return R.string.game_achievements_title;
    }

    @Override
    protected void load() {
        // The event oid is read before the task starts; with none, no player is loaded and the
        // page shows zero points and the empty view.
        final String eventOid = new OpenedEvent().getOid();
        new AsyncTask<Void, Void, List<Achievement>>() {
            @Override
            protected List<Achievement> doInBackground(Void... voids) {
                ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                // loadCurrentPlayer registers the player with the game when none is stored, so
                // this step can make a network request.
                Player player = eventOid == null ? null : Player.loadCurrentPlayer(contentResolver, eventOid);
                return player == null ? new ArrayList<Achievement>() : Achievement.loadAll(contentResolver, player);
            }

            @Override
            protected void onPostExecute(List<Achievement> achievements) {
                // The page may be detached by the time the work ends, and getString needs an
                // attached fragment.
                if (!isAdded()) {
                    return;
                }
                int points = 0;
                List<String> rows = new ArrayList<>();
                for (Achievement achievement : achievements) {
                    points += achievement.getPoints();
                    // An achievement worth 10 titled "Early bird" gives the row "+10  Early bird",
                    // with two spaces between.
                    rows.add(achievement.getDisplayPoints() + "  " + achievement.getTitle());
                }
                showRows(getString(R.string.game_points, points), rows);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
