package com.pelnenix.bearing.client.global.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

/**
 * Base of the app's screens. Background tasks started by a screen (CustomAsyncTask) are handed to
 * each new instance of it and let go when it is destroyed.
 */
public abstract class AViewController extends AppCompatActivity {
    protected boolean searchViewExpanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getApplication() instanceof ApplicationDelegate) {
            ((ApplicationDelegate) getApplication()).attach(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (getApplication() instanceof ApplicationDelegate) {
            ((ApplicationDelegate) getApplication()).detach(this);
        }
        super.onDestroy();
    }

    private ResourceProxy eventResources;

    /** The resources of the app, or of the selected event (a ResourceProxy). */
    public Resources getResources(DBContext.DBContextType type) {
        Resources real = super.getResources();
        if (type != DBContext.DBContextType.EVENT) {
            return real;
        }
        if (eventResources == null) {
            eventResources = new ResourceProxy(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration(), this, type);
        }
        eventResources.setRealResources(real);
        return eventResources;
    }

    /** Colour resource of the action bar's title. */
    public int getActionBarTitleColor() {
        return R.color.app_navigation_bar_text_color;
    }

    /** Colour resource of the action bar's background. */
    public int getActionBarBackgroundColor() {
        return R.color.app_navigation_bar_color;
    }

    /** Whether the search view of the screen's menu is expanded. */
    public boolean isSearchViewExpanded() {
        return searchViewExpanded;
    }

    /** Shows a spinning progress bar at the end of the action bar (a screen without one shows none). */
    public void showProgressBarIndeterminateOnActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getCustomView() == null) {
                actionBar.setCustomView(new ProgressBar(this), new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            }
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    public void hideProgressBarIndeterminateOnActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }
}
