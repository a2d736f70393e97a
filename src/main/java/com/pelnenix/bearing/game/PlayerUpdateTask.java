/*
 * Writes a visibility and opt-out choice to the current player's stored record for one event, off
 * the main thread. It gets its content resolver from the application context, so it needs no
 * activity.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Player;

/**
 * Updates the current player's visibility and opt-out settings in the background.
 */
public class PlayerUpdateTask extends AsyncTask<Void, Void, Void> {

    private boolean isVisible;
    private boolean isOptedOut;
    private String eventOid;

    public PlayerUpdateTask(String eventOid, boolean isVisible, boolean isOptedOut) {
        this.eventOid = eventOid;
        this.isVisible = isVisible;
        this.isOptedOut = isOptedOut;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        Player currentPlayer = Player.loadCurrentPlayer(contentResolver, eventOid);

        // When no current player is stored for the event, nothing is written and the task ends
        // quietly.
        if (currentPlayer != null) {
            currentPlayer.update(contentResolver, isVisible, isOptedOut);
        }
        return null;
    }
}
