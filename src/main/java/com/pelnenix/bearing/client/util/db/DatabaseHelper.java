/*
 * Finds the database folder, names one file for the app and one per event, and opens each file. It
 * rebuilds the whole schema whenever the file's stored user_version differs from Schema.VERSION. A
 * rebuild drops every table and view, so the data in an outdated file is discarded, not migrated.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app and event database files under the app's storage, building the schema when the
 * file is new or of an older schema version.
 */
public final class DatabaseHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private DatabaseHelper() {
    }

    /**
     * The folder of the database files, ending with a separator.
     */
    public static String getAbsoluteDatabaseStoragePath() {
        Context context = StorageManager.getInstance().getContext();
        File dir = new File(context.getFilesDir(), "cc_events");
        // A failed mkdirs is only logged: the path is still returned, and opening a file in it
        // fails later.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            CCLogger.error(TAG, "getAbsoluteDatabaseStoragePath", "cannot create " + dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }

    static String databaseName(DBContextType type, String eventOid) {
        // An event oid "E1" gives event_E1.db; for APP the oid is ignored and may be null.
        return type == DBContextType.APP ? "app.db" : "event_" + eventOid + ".db";
    }

    static SQLiteDatabase open(DBContextType type, String eventOid) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(getAbsoluteDatabaseStoragePath() + databaseName(type, eventOid)), null);
        // A new file reports version 0, so it is built as well, and so is a file whose version is
        // higher than VERSION.
        if (db.getVersion() != Schema.VERSION) {
            build(db, type);
        }
        return db;
    }

    private static void build(SQLiteDatabase db, DBContextType type) {
        CCLogger.log(TAG, "build", "schema " + Schema.VERSION + " for " + type);
        db.beginTransaction();
        try {
            List<String[]> old = new ArrayList<>();
            // Names are collected before anything is dropped. ORDER BY type DESC puts views before
            // tables, so views go before the tables they read, and the internal sqlite_ and
            // android_ entries are kept.
            try (Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('view', 'table')"
                    + " AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' ORDER BY type DESC", null)) {
                while (c.moveToNext()) {
                    old.add(new String[]{c.getString(0), c.getString(1)});
                }
            }
            for (String[] item : old) {
                db.execSQL("DROP " + item[0] + " IF EXISTS " + item[1]);
            }
            for (String sql : Schema.statements(type)) {
                db.execSQL(sql);
            }
            db.setVersion(Schema.VERSION);
            // Stores 1162 + VERSION in the preferences, for example 1167 when VERSION is 5.
            if (type == DBContextType.APP) {
                PreferencesHelper.setAppDbVersion(Schema.APP_DB_VERSION);
            }
            db.setTransactionSuccessful();
        } finally {
            // Without the success mark, an exception rolls back the drops and the version stays
            // old, so the next open tries the rebuild again.
            db.endTransaction();
        }
    }
}
