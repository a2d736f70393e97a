package com.pelnenix.bearing.client.util;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;

/**
 * The shadow under a screen's action bar, taken away where the content (e.g. tabs) continues the bar.
 */
public class ElevationUtility {

    public static void setToolbarElevation(Activity activity, boolean elevated) {
        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setElevation(elevated ? activity.getResources().getDimension(R.dimen.toolbar_elevation) : 0);
        }
    }
}
