package com.pelnenix.bearing.game;

import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.settings.SettingsFragment;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Opens the game of the opened event (nx://game) or its game settings (nx://gameSettings).
 */
public class GameActivity extends BaseToolbarActivity {

    @Override
    protected int specifyContentViewId() {
        return R.layout.game_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Uri url = getIntent().getData();
        if (url != null && "gameSettings".equals(url.getHost())) {
            setTitle(R.string.settings_title);
            getFragmentManager().beginTransaction().replace(R.id.game_content, new SettingsFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.game_content, new GameFragment()).commit();
        }
    }
}
