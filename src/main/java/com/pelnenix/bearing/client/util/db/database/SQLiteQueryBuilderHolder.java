/*
 * Pairs a SQLiteQueryBuilder with the database it runs against: callers set tables and an optional
 * projection map, then call query without passing the database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

/**
 * A query builder bound to one database.
 */
public class SQLiteQueryBuilderHolder {
    private final SQLiteDatabase database;
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    public SQLiteQueryBuilderHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy,
                        String having, String sortOrder) {
        // The tables set before this call form the FROM clause, and they may be a join as well as
        // a single table.
        return builder.query(database, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
