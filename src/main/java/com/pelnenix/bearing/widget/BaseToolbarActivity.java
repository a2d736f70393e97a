package com.pelnenix.bearing.widget;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.view.util.CCToolbar;

/**
 * A screen with the app's toolbar: its layout (specifyContentViewId) is set in onCreate and its
 * R.id.toolbar becomes the action bar.
 */
public abstract class BaseToolbarActivity extends BaseGameActivity {

    protected abstract int specifyContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(specifyContentViewId());
        CCToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.updateTheme(this, ContextCompat.getColor(this, getActionBarTitleColor()),
                    ContextCompat.getColor(this, getActionBarBackgroundColor()));
        }
    }
}
