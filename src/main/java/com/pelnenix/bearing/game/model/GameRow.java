package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.game.content.GameContentProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of one of the game's tables, kept in ContentValues and read and written through
 * GameContentProvider. The oid is the hub's id of the row.
 */
abstract class GameRow {
    private final String table;
    protected final ContentValues values;

    GameRow(String table, ContentValues values) {
        this.table = table;
        this.values = values;
    }

    /** Inserts the row, or replaces the stored one with the same oid. */
    public void save(ContentResolver contentResolver) {
        ContentValues row = new ContentValues(values);
        row.remove("_id");
        contentResolver.insert(GameContentProvider.getUri(table), row);
    }

    public String getEventOid() {
        return values.getAsString("event_oid");
    }

    static List<ContentValues> rows(ContentResolver contentResolver, String table, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = contentResolver.query(GameContentProvider.getUri(table), null, selection, args, "_id")) {
            while (cursor != null && cursor.moveToNext()) {
                rows.add(DatabaseQueryHelper.rowValues(cursor));
            }
        }
        return rows;
    }

    /** The named fields of a hub JSON object as column values; "uuid" becomes the oid. */
    static ContentValues fromJson(JSONObject json, String eventOid, String... names) {
        ContentValues values = new ContentValues();
        values.put("event_oid", eventOid);
        for (String name : names) {
            Object value = json.opt(name);
            String column = "uuid".equals(name) ? "oid" : name;
            if (value instanceof Boolean) {
                values.put(column, (Boolean) value);
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else if (value instanceof String) {
                values.put(column, (String) value);
            }
        }
        return values;
    }
}
