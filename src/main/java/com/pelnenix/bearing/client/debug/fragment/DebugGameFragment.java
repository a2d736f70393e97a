/*
 * Debug screen for the game data of the active event. It starts a background load of the current
 * player, then lets a spinner switch between the player, game settings, leaderboard and player
 * actions sections. Most sections dump rows from a game content table into one shared results text
 * view. Each show method hides the other sections and clears the results view before revealing its
 * own. Background work runs on AsyncTask's thread pool, and the callbacks that touch views look
 * the view up again through getView(). The reset button opens a confirmation dialog, which calls
 * resetPlayer back through its target fragment.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.json.LeaderboardJSON;
import com.pelnenix.bearing.game.model.json.PlayerActionJSON;
import com.pelnenix.bearing.game.model.json.PlayerJSON;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DebugGameFragment extends Fragment {

    /**
     * Leaderboard for the current player's event. showLeaderboardSection assigns it, and the
     * background task in loadLeaderboardResults reads it, so it must be set before that task
     * starts.
     */
    private LeaderboardJSON leaderboard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_debug_game, container, false);
    }

    @Override
    public void onViewCreated(final View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        // Runs before the spinner is wired, so the player load is already in flight when the
        // spinner's initial selection calls one of the show methods.
        initializePlayer();

        setupSectionDropdown(contentView);
        setupButtons(contentView);
    }

    /**
     * Without an active event, or with an empty event oid, nothing is loaded. The loaded player is
     * used here only to toast a warning when it is null. The other methods read the player through
     * Player.getCurrentPlayer() rather than from this task.
     */
    private void initializePlayer() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if (activeEvent == null) {
            return;
        }

        String eventOid = activeEvent.getOid();
        if (!TextUtils.isEmpty(eventOid)) {
            new AsyncTask<String, Void, Player>() {
                @Override
                protected Player doInBackground(String... params) {
                    return Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(),
                            params[0]);
                }

                @Override
                protected void onPostExecute(Player player) {
                    super.onPostExecute(player);

                    if (player == null) {
                        Toast.makeText(ApplicationDelegate.getContext(), "Player not initialized",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Windows resize around the soft keyboard while this screen is started; onStop switches
        // the mode to ADJUST_NOTHING when it stops.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private void setupSectionDropdown(final View contentView) {
        // Populate the spinner
        Spinner sectionSpinner = contentView.findViewById(R.id.section_spinner);
        // These labels also serve as the dispatch keys in onItemSelected below, so renaming an
        // entry here needs the same change there.
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item);
        sectionAdapter.add("Player");
        sectionAdapter.add("Game Settings");
        sectionAdapter.add("Leaderboard");
        sectionAdapter.add("Player Actions");
        sectionSpinner.setAdapter(sectionAdapter);

        // This is fired when the spinner selection is changed
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch goes by label text, not by position; a label that matches none of the
                // branches does nothing.
                String itemSelected = (String) parent.getItemAtPosition(position);

                if ("Game Settings".equals(itemSelected)) {
                    showGameSettingsSection(contentView);
                } else if ("Leaderboard".equals(itemSelected)) {
                    showLeaderboardSection(contentView);
                } else if ("Player".equals(itemSelected)) {
                    showPlayerSection(contentView);
                } else if ("Player Actions".equals(itemSelected)) {
                    showPlayerActionsSection(contentView);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void hideGameSettingsSection(View contentView) {
        // Hide the section view
        View section = contentView.findViewById(R.id.game_settings_section);
        section.setVisibility(View.GONE);
    }

    private void showGameSettingsSection(View contentView) {

        // Hide the previously active section
        hideLeaderboardSection(contentView);
        hidePlayerSection(contentView);

        // Results are cleared on every section switch so that output from the previous section
        // does not stay on screen.
        hideResults(contentView);

        // Show the section view
        View section = contentView.findViewById(R.id.game_settings_section);
        section.setVisibility(View.VISIBLE);
    }

    private void hideLeaderboardSection(View contentView) {
        // Hide the section view
        View section = contentView.findViewById(R.id.leaderboard_section);
        section.setVisibility(View.GONE);
    }

    private void showLeaderboardSection(View contentView) {

        // Hide the previously active section
        hideGameSettingsSection(contentView);
        hidePlayerSection(contentView);

        hideResults(contentView);

        final Player player = Player.getCurrentPlayer();
        // Without a current player the leaderboard section stays hidden, because only
        // loadLeaderboardResults makes it visible.
        if (player == null) {
            return;
        }
        // The lookup goes by the player's event oid through the content resolver on the UI thread,
        // and its URL is shown right away.
        leaderboard = LeaderboardJSON.getLeaderboardJSON(ApplicationDelegate.getContext().getContentResolver(),
                player.getEventOid());

        TextView leaderboardUrlTextView = contentView.findViewById(R.id.leaderboard_url);
        leaderboardUrlTextView.setText(leaderboard.getUrl());
        leaderboardUrlTextView.setVisibility(View.VISIBLE);

        loadLeaderboardResults(contentView);
    }

    /**
     * Makes the section visible, fetches the leaderboard JSON off the UI thread with requestJson,
     * and shows its string form in the results view. A null response leaves the results hidden.
     */
    private void loadLeaderboardResults(final View contentView) {
        // Show the section view
        View section = contentView.findViewById(R.id.leaderboard_section);
        section.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return leaderboard.requestJson();
            }

            @Override
            protected void onPostExecute(JSONObject leaderboardJson) {
                super.onPostExecute(leaderboardJson);

                // The view can be destroyed while the request is running, and then nothing is
                // shown.
                if (getView() == null) {
                    return;
                }

                if (leaderboardJson != null) {
                    display(leaderboardJson.toString());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void hidePlayerSection(View contentView) {
        // Hide the section view
        View section = contentView.findViewById(R.id.player_section);
        section.setVisibility(View.GONE);
    }

    private void showPlayerSection(View contentView) {

        // Hide the previously active section
        hideGameSettingsSection(contentView);
        hideLeaderboardSection(contentView);

        hideResults(contentView);

        // Show the section view
        View section = contentView.findViewById(R.id.player_section);
        section.setVisibility(View.VISIBLE);

        // Show the player values
        final Player player = Player.getCurrentPlayer();

        // Each line falls back to an empty string when there is no current player. The settings
        // line gets the visible and opted-out flags as booleans, or "" when the player is absent.
        TextView playerUuidTextView = contentView.findViewById(R.id.player_uuid);
        playerUuidTextView.setText(getString(R.string.player_uuid, player != null ? player.getUUID() : ""));

        TextView playerAccessTokenTextView = contentView.findViewById(R.id.player_access_token);
        playerAccessTokenTextView.setText(getString(R.string.player_access_token,
                player != null ? player.getAccessToken() : ""));

        TextView playerSettingsTextView = contentView.findViewById(R.id.player_settings);
        playerSettingsTextView.setText(getString(R.string.player_settings, player != null ? player.isVisible() : "",
                player != null ? player.isOptedOut() : ""));

        // Below the player values, the results view lists the player_progress rows for the event.
        showResults("player_progress");
    }

    /**
     * Sends a DeletePlayerActionsJSON request with the player's access token. When that request
     * succeeds it saves the response as player data, reloads the current player and deletes the
     * locally stored player actions. The result is the outcome of the save. A missing player or a
     * failed request yields false, which leads to the toast.
     */
    private void resetPlayer() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Player player = Player.getCurrentPlayer();
                if (player == null) {
                    return false;
                }

                // The shared default headers are copied into a new map, so adding Access-Token
                // leaves PlayerActionJSON.HEADERS unchanged.
                Map<String, String> playerActionJSONHeaders = new HashMap<>(PlayerActionJSON.HEADERS);
                playerActionJSONHeaders.put("Access-Token", player.getAccessToken());

                PlayerActionJSON playerActionJSON = new DeletePlayerActionsJSON(playerActionJSONHeaders,
                        player.getEventOid(), player.getUUID());

                if (playerActionJSON.wasRequestSuccessful()) {
                    // Only the save result is returned. The player reload and the local delete run
                    // whatever the save returns.
                    boolean success = playerActionJSON.save(ApplicationDelegate.getContext().getContentResolver());

                    // Reload the player
                    Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(),
                            player.getEventOid());

                    // Remove saved player actions
                    ApplicationDelegate.getContext().getContentResolver().delete(
                            GameContentProvider.getUri("player_actions"),
                            "event_oid = ? AND player_uuid = ?",
                            new String[]{player.getEventOid(), player.getUUID()});

                    return success;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean wasSuccessful) {
                super.onPostExecute(wasSuccessful);

                if (getView() != null && wasSuccessful) {
                    // After a successful reset the player_progress rows are listed again, so the
                    // reset state can be checked.
                    showResults("player_progress");
                } else {
                    Toast.makeText(ApplicationDelegate.getContext(), "Unable to reset player", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Overrides save so that the response JSON, the inherited json field, is stored through
     * PlayerJSON as player data. It returns false when there is no response or no resolver.
     */
    private class DeletePlayerActionsJSON extends PlayerActionJSON {

        DeletePlayerActionsJSON(Map<String, String> headers, String eventOid, String playerUuid) {
            super(headers, eventOid, playerUuid);
        }

        @Override
        public boolean save(ContentResolver contentResolver) {
            if (json == null || contentResolver == null) {
                return false;
            }

            return new PlayerJSON(json).save(contentResolver);
        }
    }

    /**
     * Player Actions has no section view of its own. It hides the other three sections and fills
     * only the results view, with player_actions rows.
     */
    private void showPlayerActionsSection(View contentView) {
        // Hide the previously active section
        hidePlayerSection(contentView);
        hideLeaderboardSection(contentView);
        hideGameSettingsSection(contentView);

        hideResults(contentView);

        // Show results from player_actions
        showResults("player_actions");
    }

    private void setupButtons(View contentView) {
        // One listener serves all five buttons and dispatches on the view id. Each show button
        // lists the rows of the named content table for the current event.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.show_game_info_button:
                        showResults("game_info");
                        break;
                    case R.id.show_achievements_button:
                        showResults("achievements");
                        break;
                    case R.id.show_categories_button:
                        showResults("categories");
                        break;
                    case R.id.show_rule_actions_button:
                        showResults("rule_actions");
                        break;
                    case R.id.player_reset_button:
                        ResetPlayerConfirmationDialog dialog = new ResetPlayerConfirmationDialog();
                        // The dialog finds this fragment again through the target fragment and
                        // calls resetPlayer when the user confirms.
                        dialog.setTargetFragment(DebugGameFragment.this, 0);
                        dialog.show(getFragmentManager(), null);
                        break;
                }
            }
        };

        View button = contentView.findViewById(R.id.show_game_info_button);
        button.setOnClickListener(buttonListener);

        button = contentView.findViewById(R.id.show_achievements_button);
        button.setOnClickListener(buttonListener);

        button = contentView.findViewById(R.id.show_categories_button);
        button.setOnClickListener(buttonListener);

        button = contentView.findViewById(R.id.show_rule_actions_button);
        button.setOnClickListener(buttonListener);

        button = contentView.findViewById(R.id.player_reset_button);
        button.setOnClickListener(buttonListener);
    }

    private void hideResults(View contentView) {
        // Clear any previous values
        TextView resultsView = contentView.findViewById(R.id.results_view);
        resultsView.setText("");
        resultsView.setVisibility(View.GONE);
    }

    /**
     * Queries the content provider table named tableName for the rows whose event_oid matches the
     * current player's event. The rows are formatted with buildResults off the UI thread and the
     * text goes to display. Without a current player the text is null, which display reports as
     * "No results!".
     */
    private void showResults(final String tableName) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Player player = Player.getCurrentPlayer();
                if (player == null) {
                    return null;
                }

                // Query the content provider
                String playerSelection = "event_oid = ?";
                Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                        GameContentProvider.getUri(tableName), null, playerSelection,
                        new String[] { player.getEventOid() }, null);

                return buildResults(cursor);
            }

            @Override
            protected void onPostExecute(String results) {
                super.onPostExecute(results);
                display(results);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each row becomes "column = value" pairs joined by ", ", followed by a blank line. Integers
     * appear bare and strings in single quotes; other types such as null, float or blob show only
     * "column = ". For example, a row with id 3 and name x becomes "id = 3, name = 'x'" and two
     * newlines. A null or empty cursor gives "". The cursor is closed in finally.
     */
    private String buildResults(Cursor cursor) {
        StringBuilder resultsBuilder = new StringBuilder();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            int type = cursor.getType(i);
                            String columnName = cursor.getColumnName(i);

                            resultsBuilder.append(columnName).append(" = ");

                            if (type == Cursor.FIELD_TYPE_INTEGER) {
                                resultsBuilder.append(cursor.getInt(i));
                            } else if (type == Cursor.FIELD_TYPE_STRING) {
                                resultsBuilder.append("'").append(cursor.getString(i)).append("'");
                            }

                            // The check leaves out the separator after the last column.
                            if (i < cursor.getColumnCount() - 1) {
                                resultsBuilder.append(", ");
                            }
                        }
                        resultsBuilder.append("\n\n");
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return resultsBuilder.toString();
    }

    /**
     * Empty or null text shows a toast and leaves the view as it is. Otherwise the results view
     * fades out over 500 ms, takes the new text when the fade ends, and fades back in over 500 ms.
     */
    private void display(final String results) {
        if (TextUtils.isEmpty(results)) {
            Toast.makeText(ApplicationDelegate.getContext(), "No results!", Toast.LENGTH_SHORT).show();
            return;
        }

        final View contentView = getView();
        if (contentView == null) {
            return;
        }

        // The view is looked up inside the animation chain so the text lands in the current layout
        // rather than one held by a task.
        final TextView resultsText = contentView.findViewById(R.id.results_view);

        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(500);

        final Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(500);

        out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                resultsText.setText(results);
                resultsText.startAnimation(in);
            }

            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        resultsText.startAnimation(out);
        // hideResults leaves this view GONE, so it has to be made visible here for the fade and
        // the new text to show.
        resultsText.setVisibility(View.VISIBLE);
    }

    /**
     * Public and static so the framework can re-create the dialog, for example after rotation. Its
     * only link back is the target fragment set before show.
     */
    public static class ResetPlayerConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.universal_are_you_sure)
                    .setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Fragment targetFragment = getTargetFragment();
                            // The instanceof check also skips a null target.
                            if (targetFragment instanceof DebugGameFragment) {
                                ((DebugGameFragment) targetFragment).resetPlayer();
                            }
                        }
                    })
                    .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create();
        }
    }

}
