/*
 * Wraps each extra lookup so that a null intent, or any RuntimeException thrown while reading,
 * gives null just as a missing key does, and logs the failure with the key.
 */
package com.pelnenix.bearing.client.util;

import android.content.Intent;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

/**
 * Reads intent extras that may be missing or not unparcel (e.g. from another app's intent): null then.
 */
public class IntentExtras {

    private static final String TAG = IntentExtras.class.getSimpleName();

    public static Parcelable safeGetParcelable(Intent intent, String key) {
        try {
            // Unparcelling can throw when the extra's class cannot be loaded by this app.
            return intent == null ? null : intent.getParcelableExtra(key);
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "safeGetParcelable", key + ": " + e);
            return null;
        }
    }

    public static String safeGetString(Intent intent, String key) {
        try {
            return intent == null ? null : intent.getStringExtra(key);
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "safeGetString", key + ": " + e);
            return null;
        }
    }
}
