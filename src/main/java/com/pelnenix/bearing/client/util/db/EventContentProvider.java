/*
 * Reuses the app provider's query and write code for per-event databases. The first path segment
 * picks the event's database, which is opened on first use. The second segment names a table or,
 * when it is "lists", a view from Schema.EVENT_LISTS named by the third segment.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;

import java.util.List;

/**
 * Serves each event's database: its tables at content://AUTHORITY/eventOid/table-name and the
 * views of Schema.EVENT_LISTS at content://AUTHORITY/eventOid/lists/list-name. A change to a table
 * notifies that table's URI and every list URI of the event.
 */
public class EventContentProvider extends AppContentProvider {
    public static final String AUTHORITY = "com.pelnenix.bearing.event";
    private static final String LISTS = "lists";

    /**
     * Returns a builder so callers can append an id. Notifications use hyphenated names, so an
     * observer must register the hyphenated form of the entity to hear of changes.
     */
    public static Uri.Builder buildEntityUri(Event event, String entity) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(event.getOid()).appendPath(entity);
    }

    public static Uri.Builder buildListUri(Event event, String listName) {
        return buildEntityUri(event, LISTS).appendPath(listName);
    }

    @Override
    protected SQLiteDatabase database(Uri uri) {
        // Any oid in the URI opens event_<oid>.db, or creates it if needed.
        return StorageManager.getInstance().getEventDatabase(uri.getPathSegments().get(0)).getDatabase();
    }

    @Override
    protected String source(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // An unknown list name gives null.
        return LISTS.equals(segments.get(1)) ? Schema.listView(segments.get(2)) : segments.get(1).replace('-', '_');
    }

    @Override
    protected void notifyChanged(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri event = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(uri.getPathSegments().get(0)).build();
        resolver.notifyChange(event.buildUpon().appendPath(source(uri).replace('_', '-')).build(), null);
        // Every list is notified whichever table changed. For example, a change to
        // .../E1/schedule-items also notifies .../E1/lists/my-schedule,
        // .../E1/lists/activity-tracks and .../E1/lists/event-compass.
        for (String[] list : Schema.EVENT_LISTS) {
            resolver.notifyChange(event.buildUpon().appendPath(LISTS).appendPath(list[0]).build(), null);
        }
    }
}
