/*
 * Hosts either the game or the settings of the event, chosen by the host of the intent's data URI.
 * The active event falls back to the selected event until setActiveEvent sets one.
 */
package com.pelnenix.bearing.game;

import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.eventguide.settings.SettingsFragment;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Opens the game (nx://game) or the game settings (nx://settings) of the selected event.
 */
public class GameActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
    private Event activeEvent;

    @Override
    public Event getActiveEvent() {
        // Until an event is set, each call asks for the selected event again, so the result
        // follows the selection.
        return activeEvent != null ? activeEvent : Event.getSelectedEvent();
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.game_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment it already holds, so adding
        // one again would put a second copy in the container.
        if (savedInstanceState != null) {
            return;
        }
        Uri url = getIntent().getData();
        // A URI with any other host, or no URI at all, opens the game.
        if (url != null && "settings".equals(url.getHost())) {
            setTitle(R.string.settings_title);
            getFragmentManager().beginTransaction().replace(R.id.game_content, new SettingsFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.game_content, new GameFragment()).commit();
        }
    }
}
