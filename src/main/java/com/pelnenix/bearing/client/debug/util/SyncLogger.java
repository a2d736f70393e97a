package com.pelnenix.bearing.client.debug.util;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * The opened event's sync log (a file of sections separated by "======"), written while the
 * diagnostic tool's sync logging (every sync) or error logging (failed syncs) is on for the event.
 */
public class SyncLogger {
    private static final String TAG = SyncLogger.class.getSimpleName();
    private static final String SEPARATOR = "======";
    private final File file;

    private SyncLogger(String eventOid) {
        file = new File(ApplicationDelegate.getContext().getFilesDir(), "sync-" + eventOid + ".log");
    }

    /** The opened event's log; null when no event is opened. */
    public static SyncLogger getSyncLogger() {
        String eventOid = new OpenedEvent().getOid();
        return eventOid == null ? null : new SyncLogger(eventOid);
    }

    /** Records a finished sync of the event, or a failed one (error not null), as its settings ask. */
    public static void log(String eventOid, String syncType, String error) {
        if (eventOid == null || !(error == null ? PreferencesHelper.isSyncLoggingEnabled(eventOid)
                : PreferencesHelper.isSyncErrorLoggingEnabled(eventOid))) {
            return;
        }
        File file = new SyncLogger(eventOid).file;
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write((file.length() > 0 ? SEPARATOR : "") + new Date() + " " + syncType + (error == null ? " done" : " failed: " + error) + "\n");
        } catch (IOException e) {
            CCLogger.warn(TAG, "log", "could not write the sync log: " + e.getMessage());
        }
    }

    public String getContent() throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The latest section of the log, "" when there is none. */
    public String getLastContent() {
        try {
            String content = getContent();
            int last = content.lastIndexOf(SEPARATOR);
            return last < 0 ? content : content.substring(last + SEPARATOR.length());
        } catch (IOException e) {
            return "";
        }
    }
}
