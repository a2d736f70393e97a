/*
 * Keeps crash reports and an open-session marker in files/crash_reports, and hands that path to
 * CrashReporter. openTracker warns when the session.open marker of an earlier run still exists,
 * logs and deletes every crash_ file, then creates the marker; closeTracker deletes it. A marker
 * found on opening therefore means an openTracker was never followed by its closeTracker.
 */
package com.pelnenix.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks the app's errors across runs: a session is open while the app is in the foreground.
 * Opening a session reports the crash reports CrashReporter left and a previous session that
 * never closed (the process ended in the foreground).
 */
public final class ErrorTracker {

    private static final String TAG = ErrorTracker.class.getSimpleName();
    private static final String OPEN_SESSION = "session.open";

    private ErrorTracker() {
    }

    public static void initTracker(Context context) {
        CrashReporter.getInstance().setDirectory(new File(context.getApplicationContext().getFilesDir(), "crash_reports"));
    }

    public static void openTracker(Context context) {
        // Setting the directory first lets this work even when initTracker was never called.
        initTracker(context);
        File dir = CrashReporter.getInstance().getDirectory();
        File marker = new File(dir, OPEN_SESSION);
        if (marker.exists()) {
            CCLogger.warn(TAG, "openTracker", "the previous session ended without closing");
        }
        // Null when the directory does not exist yet, as on a first run, and then no reports are
        // read.
        File[] reports = dir.listFiles((d, name) -> name.startsWith("crash_"));
        if (reports != null) {
            for (File report : reports) {
                try (InputStream in = new FileInputStream(report)) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        content.write(buffer, 0, n);
                    }
                    CCLogger.error(TAG, "openTracker", "crash of a previous run:\n" + content.toString("UTF-8"));
                } catch (IOException e) {
                    CCLogger.error(TAG, "openTracker", "unreadable crash report " + report.getName(), e);
                }
                // Deleted even when unreadable, so a broken report is not logged again at every
                // start.
                report.delete();
            }
        }
        try {
            if (dir.isDirectory() || dir.mkdirs()) {
                marker.createNewFile();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "openTracker", "could not mark the session", e);
        }
    }

    public static void closeTracker(Context context) {
        initTracker(context);
        new File(CrashReporter.getInstance().getDirectory(), OPEN_SESSION).delete();
    }
}
