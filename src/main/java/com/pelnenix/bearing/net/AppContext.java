package com.pelnenix.bearing.net;

import android.app.ActivityThread;
import android.content.Context;

/**
 * The running application's context, for the static network helpers whose callers pass none. Stands in for
 * ApplicationDelegate.getContext() until that class is in the build.
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context get() {
        return ActivityThread.currentApplication();
    }
}
