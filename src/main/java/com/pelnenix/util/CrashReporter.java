package com.pelnenix.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes a report of an uncaught throwable to a file, one file a crash, for ErrorTracker to
 * pass on at the next start. Until ErrorTracker has given it the app's directory, a report
 * goes to the log only.
 */
public final class CrashReporter {

    private static final String TAG = CrashReporter.class.getSimpleName();
    private static final CrashReporter INSTANCE = new CrashReporter();

    private volatile File directory;

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    void setDirectory(File directory) {
        this.directory = directory;
    }

    File getDirectory() {
        return directory;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String report = "Time: " + new Date() + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + "\n\n" + trace;
        CCLogger.error(TAG, "saveCrashReportToFile", report);
        File dir = directory;
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + System.currentTimeMillis() + ".txt"))) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CCLogger.error(TAG, "saveCrashReportToFile", "could not write the report", e);
        }
    }
}
