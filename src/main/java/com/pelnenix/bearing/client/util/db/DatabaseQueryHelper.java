package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw SQL (SELECT or PRAGMA text) and transactions on the app database or the selected event's
 * database (the default).
 */
public class DatabaseQueryHelper {

    public List<ContentValues> resultsForQuery(String sql) {
        return resultsForQuery(sql, null, DBContextType.EVENT, 0);
    }

    /**
     * Rows as ContentValues, at most limit of them (all when limit is 0 or less). SQL errors are
     * thrown as SQLiteException.
     */
    public List<ContentValues> resultsForQuery(String sql, String[] args, DBContextType type, int limit) {
        List<ContentValues> rows = new ArrayList<>();
        SQLiteDatabaseHolder holder = StorageManager.getInstance().getDatabase(type);
        if (holder == null) {
            return rows;
        }
        try (Cursor cursor = holder.getDatabase().rawQuery(sql, args)) {
            while ((limit <= 0 || rows.size() < limit) && cursor.moveToNext()) {
                rows.add(rowValues(cursor));
            }
        }
        return rows;
    }

    public Cursor cursorForRawQuery(String sql) {
        return cursorForRawQuery(sql, DBContextType.EVENT);
    }

    /**
     * A cursor over the query, or null when there is no such database.
     */
    public Cursor cursorForRawQuery(String sql, DBContextType type) {
        SQLiteDatabaseHolder holder = StorageManager.getInstance().getDatabase(type);
        return holder == null ? null : holder.getDatabase().rawQuery(sql, null);
    }

    /**
     * Creates the selected event's table of this name (as the schema has it) if it is missing.
     */
    public void createFeedItemTable(String tableName) {
        SQLiteDatabaseHolder holder = StorageManager.getInstance().getDatabase(DBContextType.EVENT);
        String sql = Schema.createEventTable(tableName);
        if (holder == null || sql == null) {
            throw new IllegalStateException("cannot create " + tableName);
        }
        holder.getDatabase().execSQL(sql);
    }

    /**
     * Runs the work in a transaction, committed when it returns true; returns what it returned
     * (false when there is no such database).
     */
    public boolean executeInTransaction(DBContextType type, DBTransaction transaction) {
        SQLiteDatabaseHolder holder = StorageManager.getInstance().getDatabase(type);
        if (holder == null) {
            return false;
        }
        holder.getDatabase().beginTransaction();
        try {
            boolean done = transaction.runWithDb(holder);
            if (done) {
                holder.getDatabase().setTransactionSuccessful();
            }
            return done;
        } finally {
            holder.getDatabase().endTransaction();
        }
    }

    /**
     * The current row with each value in its stored type.
     */
    public static ContentValues rowValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(name);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                default:
                    values.put(name, cursor.getString(i));
            }
        }
        return values;
    }
}
