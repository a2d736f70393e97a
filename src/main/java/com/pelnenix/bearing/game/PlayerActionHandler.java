/*
 * Sends player actions for one event to GameService, but only while the game state reports the
 * game as enabled. Each action starts a task that loads the event's current player off the main
 * thread. When the stored player settings are flagged as updated, the task first writes the player
 * back. On the main thread it then builds an intent with the event id, player UUID, access token
 * and serialized action, enqueues it, and notifies the optional listener. If there is no player,
 * the player is opted out, or the action cannot be built, nothing is sent.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Handler class for processing player actions.
 *
 */

public class PlayerActionHandler {

    private GameState gameState;
    private String eventOid;


    public PlayerActionHandler(GameState gameState, String eventOid) {
        this.gameState = gameState;
        this.eventOid = eventOid;
    }

    // Method to register a player action, assuming we can extract the player info that we need.
    public void registerPlayerAction(Context context, ContentResolver contentResolver, PlayerAction.TriggerName triggerName, RegisterPlayerActionListener listener) {
        // When the game is disabled the action is dropped silently and the listener is never
        // called.
        if (!gameState.isGameEnabled()) {
            return;
        }
        // The thread pool executor lets several actions load at the same time instead of waiting
        // in line on AsyncTask's serial executor.
        new RegisterPlayerActionTask(context, contentResolver, eventOid, triggerName, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void registerPlayerAction(Context context, ContentResolver contentResolver, PlayerAction.TriggerName triggerName) {
        registerPlayerAction(context, contentResolver, triggerName, null);
    }

    protected static class RegisterPlayerActionTask extends AsyncTask<Void, Void, Pair<String, Player>> {

        private static final String TAG = PlayerActionHandler.class.getSimpleName();

        /**
         * The application's context, so a pending task keeps no activity alive and still enqueues
         * its work once the activity that asked is gone.
         */
        private WeakReference<Context> context;
        private ContentResolver contentResolver;
        private RegisterPlayerActionListener listener;
        private String eventOid;
        private PlayerAction.TriggerName triggerName;


        public RegisterPlayerActionTask(Context context, ContentResolver contentResolver, String eventOid, PlayerAction.TriggerName triggerName, RegisterPlayerActionListener listener) {
            this.context = new WeakReference<>(context.getApplicationContext());
            this.contentResolver = contentResolver;
            this.eventOid = eventOid;
            this.triggerName = triggerName;
            this.listener = listener;
        }

        @Override
        protected Pair<String, Player> doInBackground(Void... voids) {
            // Player loading reads the content resolver, so it stays on the background thread.
            return getPlayer();
        }

        @Override
        protected void onPostExecute(Pair<String, Player> playerInfo) {
            super.onPostExecute(playerInfo);

            // A null pair means the event id was empty or there was no resolver; a null first
            // means no player was loaded or the player has no UUID. Both cases are only logged.
            if (playerInfo == null || playerInfo.first == null) {
                CCLogger.warn(TAG, "registerPlayerAction", "Unable to register player action " + triggerName.name() + " - no current player.");
                return;
            }

            String playerUUID = playerInfo.first;
            Player currentPlayer = playerInfo.second;

            registerPlayerAction(playerUUID, currentPlayer);
        }


        public Pair<String, Player> getPlayer() {
            if (TextUtils.isEmpty(eventOid) || contentResolver == null) {
                return null;
            }

            //Determine if the player settings changed and we need to update the database
            Player currentPlayer = Player.loadCurrentPlayer(contentResolver, eventOid);
            // Only when the preferences flag is set, the stored player is rewritten with its own
            // visibility and opt-out values. The result of Player.getCurrentPlayer() then replaces
            // the loaded player.
            if (currentPlayer != null && PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid)) {
                currentPlayer.update(contentResolver, currentPlayer.isVisible(), currentPlayer.isOptedOut());
                currentPlayer = Player.getCurrentPlayer();
            }

            String playerUUID = null;
            if (currentPlayer != null) {
                playerUUID = currentPlayer.getUUID();
            }

            // The UUID travels separately so onPostExecute can reject a missing one without
            // looking at the player.
            return new Pair<>(playerUUID, currentPlayer);
        }

        public void registerPlayerAction(String playerUUID, Player currentPlayer) {
            // Opted-out players send nothing, and their listener is not called.
            if (currentPlayer.isOptedOut()) {
                return;
            }

            // The application context held in the field builds the intent, and the extras carry
            // what GameService needs to act for this player and event.
            Intent actionIntent = new Intent(context.get(), GameService.class);
            actionIntent.putExtra("event_oid", currentPlayer.getEventOid());
            actionIntent.putExtra("player_uuid", playerUUID);
            actionIntent.putExtra("player_access_token", currentPlayer.getAccessToken());

            try {
                // The action is wrapped in a trigger for this name and sent as its string form.
                PlayerAction action = new PlayerAction(new PlayerAction.Trigger(triggerName));
                actionIntent.putExtra("player_action", action.toString());
                GameService.enqueueWork(context.get(), actionIntent);
                // The listener is called only after the work was enqueued; a JSONException in this
                // block skips it.
                if (this.listener != null) {
                    this.listener.onServiceCalled();
                }
            } catch (JSONException e) {
                CCLogger.log(TAG, "registerPlayerAction", "Unable to register player action " + triggerName.name() + " - " + e.getMessage());
            }
        }
    }

    public interface RegisterPlayerActionListener {
        void onServiceCalled();
    }
}
