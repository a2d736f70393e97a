package com.pelnenix.bearing.game;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;

/**
 * Whether the game is played: the app has the game and the opened event has it among its features.
 */
public class GameState {

    public boolean isGameEnabled() {
        return ApplicationSettings.isFeatureEnabled("game") && new OpenedEvent().isFeatureEnabled(Event.Feature.GAME);
    }
}
