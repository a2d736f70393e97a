/*
 * Passes the app's messages to android.util.Log at info, debug, verbose, warn or error level; the
 * forms taking a method put it before the message with ": ", and the forms without a tag log under
 * "Bearing".
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger: a thin wrapper over android.util.Log with the app's tag.
 */
public final class CCLogger {

    private static final String DEFAULT_TAG = "Bearing";

    private CCLogger() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * For example, tag "Sync", method "load" and message "done" logs "load: done" under "Sync".
     */
    public static void log(String tag, String method, String message) {
        Log.i(tag, method + ": " + message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void verbose(String tag, String method, String message) {
        Log.v(tag, method + ": " + message);
    }

    public static void warn(String message) {
        Log.w(DEFAULT_TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String method, String message) {
        Log.w(tag, method + ": " + message);
    }

    public static void error(String message) {
        Log.e(DEFAULT_TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String method, String message) {
        Log.e(tag, method + ": " + message);
    }

    /**
     * The tag is the class's simple name, so an anonymous class gives an empty tag and a nested
     * class only its own name.
     */
    public static void error(Class<?> type, String method, String message) {
        error(type.getSimpleName(), method, message);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }
}
