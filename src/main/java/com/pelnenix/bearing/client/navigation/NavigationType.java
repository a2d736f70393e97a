package com.pelnenix.bearing.client.navigation;

import android.text.TextUtils;

/**
 * How a URL opens: a screen of the app, a dialog over the current screen, or outside the app.
 */
public enum NavigationType {
    ACTIVITY, DIALOG, EXTERNAL;

    public static NavigationType typeForUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("nx:")) {
            return EXTERNAL;
        }
        return url.startsWith("nx://myBadge") ? DIALOG : ACTIVITY;
    }

    /** A page of the photo game ("click"). */
    public static boolean isClickUrl(String url) {
        return url != null && url.startsWith("nx://click");
    }
}
