package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Screen orientation: phones stay in portrait, tablets turn freely.
 */
public class ScreenLocker {

    /** Holds the screen in its current orientation (e.g. while a request runs). */
    public static void disableScreenRotation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    public static void enableScreenRotation(Activity activity) {
        updateLockState(activity);
    }

    public static void updateLockState(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ApplicationDelegate.isTablet()
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
