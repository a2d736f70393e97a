package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open databases: the app database and one per event, the selected event's being the
 * default. The content providers hand it the application context when they are created, which is
 * before the Application's onCreate.
 */
public class StorageManager {
    private static final String TAG = StorageManager.class.getSimpleName();
    private static final StorageManager INSTANCE = new StorageManager();

    private static Method currentApplication;
    private Context context;
    private SQLiteDatabaseHolder appDatabase;
    private final Map<String, SQLiteDatabaseHolder> eventDatabases = new HashMap<>();
    private final DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper();

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new application context closes the databases opened for the previous one.
     */
    public synchronized void setContext(Context newContext) {
        Context app = newContext.getApplicationContext() != null ? newContext.getApplicationContext() : newContext;
        if (app == context) {
            return;
        }
        if (appDatabase != null) {
            appDatabase.getDatabase().close();
            appDatabase = null;
        }
        for (SQLiteDatabaseHolder holder : eventDatabases.values()) {
            holder.getDatabase().close();
        }
        eventDatabases.clear();
        context = app;
    }

    /**
     * The running application's context (also where a host creates the providers lazily), else
     * the one a provider handed over.
     */
    public Context getContext() {
        try {
            if (currentApplication == null) {
                currentApplication = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            }
            Context current = (Context) currentApplication.invoke(null);
            if (current != null) {
                setContext(current);
            }
        } catch (ReflectiveOperationException e) {
            CCLogger.warn(TAG, "getContext", "no current application: " + e);
        }
        return context;
    }

    public synchronized SQLiteDatabaseHolder getAppDatabase() {
        if (appDatabase == null) {
            appDatabase = new SQLiteDatabaseHolder(DatabaseHelper.open(DBContextType.APP, null));
        }
        return appDatabase;
    }

    public synchronized SQLiteDatabaseHolder getEventDatabase(String eventOid) {
        SQLiteDatabaseHolder holder = eventDatabases.get(eventOid);
        if (holder == null) {
            holder = new SQLiteDatabaseHolder(DatabaseHelper.open(DBContextType.EVENT, eventOid));
            eventDatabases.put(eventOid, holder);
        }
        return holder;
    }

    /**
     * The app database, or the selected event's database (null when no event is selected).
     */
    public SQLiteDatabaseHolder getDatabase(DBContextType type) {
        if (type == DBContextType.APP) {
            return getAppDatabase();
        }
        String eventOid = Event.getSelectedEventOid();
        return TextUtils.isEmpty(eventOid) ? null : getEventDatabase(eventOid);
    }

    /**
     * The selected event's database, or null when no event is selected.
     */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return getDatabase(DBContextType.EVENT);
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }
}
