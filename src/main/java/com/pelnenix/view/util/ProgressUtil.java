/*
 * Four public entry points each pick an app or event colour resource and a bar mode, and all of
 * them pass to tint.
 */
package com.pelnenix.view.util;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;

/**
 * Tints progress bars with the app's colours or the open event's.
 */
public class ProgressUtil {

    public static void themeIndeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
        tint(progressBar, R.color.app_navigation_bar_color, true);
    }

    public static void themeIndeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
        tint(progressBar, R.color.nav_bar_background, true);
    }

    public static void themeDeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
        tint(progressBar, R.color.app_navigation_bar_color, false);
    }

    public static void themeDeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
        tint(progressBar, R.color.nav_bar_background, false);
    }

    /**
     * A null bar is ignored; the colour resource is resolved against the bar's context into a
     * one-colour list, so every state looks the same.
     */
    private static void tint(ProgressBar progressBar, int colorRes, boolean indeterminate) {
        if (progressBar == null) {
            return;
        }
        ColorStateList color = ColorStateList.valueOf(ContextCompat.getColor(progressBar.getContext(), colorRes));
        // Indeterminate bars take the indeterminate tint and determinate ones the progress tint;
        // the other tint is left untouched.
        if (indeterminate) {
            progressBar.setIndeterminateTintList(color);
        } else {
            progressBar.setProgressTintList(color);
        }
    }
}
