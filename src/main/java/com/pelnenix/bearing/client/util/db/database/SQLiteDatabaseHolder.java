/*
 * Wraps one open SQLiteDatabase and hands out query builders bound to it.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds one open database.
 */
public class SQLiteDatabaseHolder {
    private final SQLiteDatabase database;

    public SQLiteDatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // Each call gives a fresh builder, so tables and projection maps set on one builder do not
        // carry over to the next.
        return new SQLiteQueryBuilderHolder(database);
    }

    public boolean yieldIfContendedSafely() {
        return database.yieldIfContendedSafely();
    }
}
