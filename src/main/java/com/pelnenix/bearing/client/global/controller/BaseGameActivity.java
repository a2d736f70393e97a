package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;

import com.pelnenix.util.CCLogger;

import java.util.Queue;

/**
 * A screen that can show the game's awards. The application queues each award it hears of and hands
 * the queue to the screen in front.
 */
public abstract class BaseGameActivity extends AViewController {

    private static final String TAG = BaseGameActivity.class.getSimpleName();

    /** Takes the oldest award from the queue and shows it, unless this screen is going away. */
    public void processGameAction(Queue<Intent> gameActions) {
        Intent action = isFinishing() ? null : gameActions.poll();
        if (action != null) {
            showGameAction(action);
        }
    }

    protected void showGameAction(Intent action) {
        CCLogger.log(TAG, "game action " + action.getAction() + " " + action.getExtras());
    }
}
