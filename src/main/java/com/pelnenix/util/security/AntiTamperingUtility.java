/*
 * Runs four checks and stops at the first one that fires: the app's debuggable flag, an attached
 * Java debugger, a nonzero TracerPid in /proc/self/status, and a line of /proc/self/maps that
 * names one of the listed hook libraries. The finding is logged, and finishAffinity closes this
 * activity and the ones below it in its task.
 */
package com.pelnenix.util.security;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import com.pelnenix.util.CCLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Tamper detection for production builds: a build made debuggable, an attached debugger or
 * tracer, or a hooking framework loaded into the process. When one is found, the activity's
 * task is closed; every created activity checks again.
 */
public final class AntiTamperingUtility {

    private static final String TAG = AntiTamperingUtility.class.getSimpleName();
    private static final String[] HOOKS = {"frida", "xposed", "substrate"};

    private AntiTamperingUtility() {
    }

    public static void startDetection(Activity activity) {
        String finding = detect(activity);
        if (finding != null) {
            CCLogger.error(TAG, "startDetection", "tampering detected: " + finding);
            activity.finishAffinity();
        }
    }

    /**
     * Returns a short text for the first finding, or null when there is none; a file that cannot
     * be read is logged and its check is skipped.
     */
    private static String detect(Activity activity) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return "debuggable build";
        }
        if (Debug.isDebuggerConnected()) {
            return "debugger attached";
        }
        try (BufferedReader status = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String line; (line = status.readLine()) != null; ) {
                // "TracerPid:" is ten characters long, so substring(10) is the pid; for
                // "TracerPid:\t0" the trimmed rest is "0" and the line passes.
                if (line.startsWith("TracerPid:") && !"0".equals(line.substring(10).trim())) {
                    return "traced by " + line.substring(10).trim();
                }
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "detect", "no process status");
        }
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line; (line = maps.readLine()) != null; ) {
                // Lowercased so a name matches in any case anywhere in the mapping line, path
                // included.
                String lower = line.toLowerCase(Locale.US);
                for (String hook : HOOKS) {
                    if (lower.contains(hook)) {
                        return "hooking library " + line.trim();
                    }
                }
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "detect", "no process maps");
        }
        return null;
    }
}
