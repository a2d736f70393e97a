/*
 * Exposes the app database's tables through a ContentResolver: the first path segment of a URI
 * names a table, with hyphens standing for underscores, and an insert, update or delete that
 * changes rows notifies that table's URI. The methods database, source and notifyChanged are the
 * hooks the event provider overrides, so the same query and write code can serve per-event
 * databases and list views.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the tables of the app database at content://AUTHORITY/table-name (underscores of the
 * table name as hyphens) and notifies that URI of every change.
 */
public class AppContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.pelnenix.bearing.app";

    public static Uri getEventsUri() {
        return getTableUri("events");
    }

    public static Uri getTableUri(String table) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(table.replace('_', '-')).build();
    }

    @Override
    public boolean onCreate() {
        // Providers are created before the Application, so StorageManager gets its first context
        // here and can then find the database folder.
        StorageManager.getInstance().setContext(getContext());
        return true;
    }

    protected SQLiteDatabase database(Uri uri) {
        return StorageManager.getInstance().getAppDatabase().getDatabase();
    }

    /** The table or view a URI names. */
    protected String source(Uri uri) {
        return uri.getPathSegments().get(0).replace('-', '_');
    }

    protected void notifyChanged(Uri uri) {
        // The URI is rebuilt from source, which drops any id segment or query, so a change made
        // through .../app-settings/7 is announced on .../app-settings.
        getContext().getContentResolver().notifyChange(getTableUri(source(uri)), null);
    }

    /** The query parameter "limit" limits the rows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database(uri).query(source(uri), projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Inserts or, for an oid already stored, replaces the row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every table has a UNIQUE oid, so a row whose oid is already stored replaces the old row.
        // SQLite returns -1 on failure, which becomes a null result with no notification.
        long id = database(uri).insertWithOnConflict(source(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        notifyChanged(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database(uri).delete(source(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database(uri).update(source(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }
}
