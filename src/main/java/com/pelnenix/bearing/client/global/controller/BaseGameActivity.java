package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.PlayerActionHandler;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.widget.AchievementDialogFragment;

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

    /** An award (extra "achievement") pops up over this screen. */
    protected void showGameAction(Intent action) {
        CCLogger.log(TAG, "game action " + action.getAction() + " " + action.getExtras());
        Achievement achievement = action.getParcelableExtra("achievement");
        if (achievement != null) {
            Bundle args = new Bundle();
            args.putParcelable("achievement", achievement);
            AchievementDialogFragment dialog = new AchievementDialogFragment();
            dialog.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(dialog, "achievement").commitAllowingStateLoss();
        }
    }

    /** Tells the game of the opened event what the player did, from anywhere in the app. */
    public static void triggerPlayerActionViaBroadcast(PlayerAction.TriggerName triggerName) {
        android.content.Context context = com.pelnenix.bearing.client.ApplicationDelegate.getContext();
        new PlayerActionHandler(new GameState(), new OpenedEvent().getOid())
                .registerPlayerAction(context, context.getContentResolver(), triggerName);
    }

    /** Tells the game of the opened event what the player did. */
    public void registerPlayerAction(PlayerAction.TriggerName triggerName) {
        new PlayerActionHandler(new GameState(), new OpenedEvent().getOid())
                .registerPlayerAction(this, getContentResolver(), triggerName);
    }
}
