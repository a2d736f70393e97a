/*
 * Holds a model row as ContentValues and maps it to a table through the content providers. Each
 * subclass names its columns in propertyNamesAndTypes and its table via @DatabaseTable, and may
 * choose the app database with @DBContext; otherwise uriFor routes to the selected event's
 * provider, or gives null when no event is selected. All finders funnel into find, which queries
 * and builds one instance per cursor row through the no-argument constructor. save and
 * updateWithNewOid funnel into saveMatching, which updates by _id or oid, inserts when nothing
 * matched and records the new _id. Objects cross process boundaries by parceling the
 * ContentValues.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A model row kept in ContentValues, read and written through the app's content providers. Its
 * table comes from @DatabaseTable and its database from @DBContext (the selected event's by
 * default). Rows are matched by their local _id once stored, else by oid.
 */
public abstract class SyncObject implements Parcelable {
    private static final String TAG = SyncObject.class.getSimpleName();

    /**
     * The row's data keyed by column name; it may also hold _id and keys not declared as
     * properties, which saveMatching leaves out.
     */
    protected ContentValues values;

    public SyncObject() {
        values = new ContentValues();
    }

    public SyncObject(ContentValues values) {
        // Copies the given values so later changes to the caller's map don't reach this object;
        // null starts empty.
        this.values = values != null ? new ContentValues(values) : new ContentValues();
    }

    public SyncObject(Parcel parcel) {
        // Reads only the ContentValues that writeToParcel wrote.
        values = ContentValues.CREATOR.createFromParcel(parcel);
    }

    /**
     * Base columns of every model; subclasses extend the map returned by super, and saveMatching
     * keeps only these keys plus _id.
     */
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = new LinkedHashMap<>();
        map.put("oid", String.class);
        map.put("created_at", Date.class);
        map.put("updated_at", Date.class);
        map.put("updated_by", String.class);
        return map;
    }

    public Set<String> propertyNames() {
        // The map is rebuilt on every call, so callers in a loop should hold on to the result.
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    // Values

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }

    public Boolean getAsBoolean(String key) {
        // SQLite may hand booleans back as numbers or text: 1 and "true" give true, 0 and "0" give
        // false, and a missing key gives null.
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || Boolean.parseBoolean((String) value);
        }
        return (Boolean) value;
    }

    /** The list stored under key (as a JSON array); empty when none. */
    public List<String> getAsList(String key) {
        List<String> list = new ArrayList<>();
        // put stores lists as JSON array text; a malformed value is logged and yields an empty
        // list.
        String text = values.getAsString(key);
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    // JSON nulls become null entries and other items their toString, e.g. [1,"a"]
                    // gives "1" and "a".
                    list.add(array.isNull(i) ? null : array.get(i).toString());
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getAsList", key + " is no list: " + text);
            }
        }
        return list;
    }

    /** The date stored under key, read in the selected event's time zone when it has no offset. */
    public Date getAsEventDate(String key) {
        Object value = values.get(key);
        // A numeric value is read as milliseconds since the epoch, with no time zone applied.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return DateUtility.parse((String) value, Event.getSelectedEventTimeZone());
    }

    /** Stores the date as text in the selected event's time zone. */
    public void putEventTimeZone(String key, Date date) {
        values.put(key, DateUtility.toStoredString(date, Event.getSelectedEventTimeZone()));
    }

    public void put(String key, Object value) {
        // Stores an explicit NULL, so a later save clears the column rather than leaving it
        // untouched.
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Long) {
            // Integer and Long both go in as long; other Number types, such as Float, become
            // double below.
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Date) {
            // Dates become text in the selected event's time zone, the same zone getAsEventDate
            // reads them back with.
            putEventTimeZone(key, (Date) value);
        } else if (value instanceof List) {
            // Lists are stored as JSON array text, the form getAsList parses.
            values.put(key, new JSONArray((List<?>) value).toString());
        } else {
            values.put(key, value.toString());
        }
    }

    public void copyDateValueFromSyncObject(SyncObject source, String sourceKey, String key) {
        // Goes through a Date, so a numeric source value is stored again as text in the event's
        // time zone.
        putEventTimeZone(key, source.getAsEventDate(sourceKey));
    }

    public String getOid() {
        return getAsString("oid");
    }

    public void setOid(String oid) {
        put("oid", oid);
    }

    public void setUpdatedBy(String updatedBy) {
        put("updated_by", updatedBy);
    }

    /** The table of this model's rows. */
    public String getTableName() {
        return tableNameOf(getClass());
    }

    // Persistence

    /** Inserts the row, or updates the stored one with the same _id or oid. */
    public void save() {
        // The current oid is the match key; updateWithNewOid passes the old one instead.
        saveMatching(getOid());
    }

    /** Gives the row a new oid (as the hub assigned it) and saves it. */
    public void updateWithNewOid(String oid) {
        String oldOid = getOid();
        setOid(oid);
        // Matches on the old oid, so the stored row is renamed rather than a second row inserted;
        // a known _id still takes precedence.
        saveMatching(oldOid);
    }

    public void delete() {
        Uri uri = uriFor(getClass());
        // An event model with no selected event has no table, so there is nothing to delete.
        if (uri == null) {
            return;
        }
        // Prefers the local _id; a row with neither _id nor oid is left alone.
        if (values.getAsLong("_id") != null) {
            resolver().delete(uri, "_id = ?", new String[]{values.getAsString("_id")});
        } else if (!TextUtils.isEmpty(getOid())) {
            resolver().delete(uri, "oid = ?", new String[]{getOid()});
        }
    }

    private void saveMatching(String oid) {
        Uri uri = uriFor(getClass());
        if (uri == null) {
            // Unlike delete and the finders, saving without a table throws instead of returning
            // quietly.
            throw new IllegalStateException("no selected event to save " + getClass().getSimpleName() + " in");
        }
        // Works on a copy so values keeps its extra keys; each key not declared in propertyNames,
        // except _id, is removed before writing.
        ContentValues row = new ContentValues(values);
        Set<String> columns = propertyNames();
        for (String key : values.keySet()) {
            if (!columns.contains(key) && !"_id".equals(key)) {
                row.remove(key);
            }
        }
        int updated = 0;
        // Match by _id first, else by the given oid; with neither, updated stays 0 and the row is
        // inserted.
        if (values.getAsLong("_id") != null) {
            updated = resolver().update(uri, row, "_id = ?", new String[]{values.getAsString("_id")});
        } else if (!TextUtils.isEmpty(oid)) {
            updated = resolver().update(uri, row, "oid = ?", new String[]{oid});
        }
        // No row matched, so insert; storing the returned _id makes the next save an update by
        // _id.
        if (updated == 0) {
            Uri inserted = resolver().insert(uri, row);
            // A null insert URI leaves _id unset, so a later save falls back to matching by oid.
            if (inserted != null) {
                values.put("_id", ContentUris.parseId(inserted));
            }
        }
    }

    // Finders

    public static <T extends SyncObject> T findFirstByOid(Class<T> cls, String oid) {
        // A null oid returns null without querying.
        return oid == null ? null : findFirstByCriteria(cls, "oid = ?", oid);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> cls, String field, String value) {
        // Only value is bound as an argument; field becomes part of the selection text as given.
        return value == null ? null : findFirstByCriteria(cls, field + " = ?", value);
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> cls, String selection, String... args) {
        // Requests at most one row through the limit parameter that find adds to the URI.
        List<T> found = find(cls, selection, args, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String selection) {
        return find(cls, selection, null, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String selection, String[] args) {
        return find(cls, selection, args, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String selection, String[] args,
                                                                String orderBy) {
        return find(cls, selection, args, orderBy, null);
    }

    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> cls) {
        // A null selection matches every row of the table.
        return find(cls, null, null, null, null);
    }

    public static <T extends SyncObject> long getCount(Class<T> cls, String selection, String... args) {
        Uri uri = uriFor(cls);
        // No table, because no event is selected, counts as zero rows.
        if (uri == null) {
            return 0;
        }
        // The cursor is closed by try-with-resources; a null cursor or an empty result gives 0.
        try (Cursor cursor = resolver().query(uri, new String[]{"COUNT(*)"}, selection, args, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public static <T extends SyncObject> ArrayList<T> restoreObjectFromParcelableArray(Parcelable[] parcelables,
                                                                                      Class<T> cls) {
        ArrayList<T> list = new ArrayList<>();
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                // cls.cast throws ClassCastException for an element of another type, so the array
                // must hold only cls instances.
                list.add(cls.cast(parcelable));
            }
        }
        return list;
    }

    /** Deletes the rows of a model that match; returns how many. */
    static int deleteByCriteria(Class<? extends SyncObject> cls, String selection, String... args) {
        Uri uri = uriFor(cls);
        // A null selection deletes every row, as updateUserGroupOids does before re-adding groups.
        return uri == null ? 0 : resolver().delete(uri, selection, args);
    }

    private static <T extends SyncObject> List<T> find(Class<T> cls, String selection, String[] args, String orderBy,
                                                       String limit) {
        Uri uri = uriFor(cls);
        if (uri == null) {
            // Unlike saving, a missing table only logs and returns an immutable empty list.
            CCLogger.warn(TAG, "find", "no selected event to find " + cls.getSimpleName() + " in");
            return Collections.emptyList();
        }
        if (limit != null) {
            uri = uri.buildUpon().appendQueryParameter("limit", limit).build();
        }
        List<T> found = new ArrayList<>();
        try (Cursor cursor = resolver().query(uri, null, selection, args, orderBy)) {
            while (cursor != null && cursor.moveToNext()) {
                // Each row gets a fresh instance whose values are then replaced wholesale by the
                // row's columns.
                T object = newInstance(cls);
                object.values = DatabaseQueryHelper.rowValues(cursor);
                found.add(object);
            }
        }
        return found;
    }

    public static <T extends SyncObject> T newInstance(Class<T> cls) {
        try {
            // getDeclaredConstructor also finds a private constructor, but newInstance then fails
            // and surfaces as IllegalArgumentException.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls + " needs a no-argument constructor", e);
        }
    }

    public static String tableNameOf(Class<?> cls) {
        // A class without @DatabaseTable makes getAnnotation return null, so this throws
        // NullPointerException.
        return cls.getAnnotation(DatabaseTable.class).tableName();
    }

    /** The URI of a model's table, or null for an event model while no event is selected. */
    static Uri uriFor(Class<?> cls) {
        String table = tableNameOf(cls);
        DBContext context = cls.getAnnotation(DBContext.class);
        // Models marked for the APP database use the app provider whatever event is selected.
        if (context != null && context.value() == DBContext.DBContextType.APP) {
            return AppContentProvider.getTableUri(table);
        }
        Event event = Event.getSelectedEvent();
        // Event tables are addressed with hyphens, e.g. activity_speakers becomes
        // activity-speakers in the URI.
        return event == null ? null : EventContentProvider.buildEntityUri(event, table.replace('_', '-')).build();
    }

    private static ContentResolver resolver() {
        return StorageManager.getInstance().getContext().getContentResolver();
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the values are written; the reader must know the concrete class to rebuild the
        // object.
        values.writeToParcel(dest, flags);
    }
}
