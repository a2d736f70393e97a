/*
 * Recomputes the stored sort index of every attendee row for a given sort order on a background
 * thread, then tells observers that attendee data changed. The constructor captures the selected
 * event. doInBackground reads all attendee rows inside one database transaction, rebuilds each
 * Attendee, regenerates its index and saves it. onPostExecute runs on the UI thread, re-enables
 * the sort order's change flag and sends the change notification for the captured event.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Attendee.AttendeeSortOrder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Handles generating sort indices for the attendees table asynchronously.
 * Also posts notification to ContentProvider.
 */

public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = SortIndexUpdateTask.class.getSimpleName();
    
    private final AttendeeSortOrder attendeeSortOrder;
    private final Event event;

    public SortIndexUpdateTask(AttendeeSortOrder attendeeSortOrder) {
        this.attendeeSortOrder = attendeeSortOrder;
        // Captured at construction, so the notification in onPostExecute targets the event that
        // was selected when the task was created, even if the selection changes while it runs.
        event = Event.getSelectedEvent();
    }

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        generateIndices(attendeeSortOrder);
        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);

        // Both steps run after doInBackground returns, whatever result the transaction callback
        // reported.
        AttendeeSortOrder.allowHasChanged(true);
        broadcastContentChanged(event);
    }

    /**
     * Notify the ContentProvider that we changed the data
     */
    private static void broadcastContentChanged(Event event) {
        // The notification goes to the per-event attendees entity URI; a null resolver skips it
        // silently.
        Uri.Builder uriBuilder = EventContentProvider.buildEntityUri(event, "attendees");
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        if (resolver == null) {
            return;
        }
        // Passing null as the observer means no registered observer is excluded from this
        // notification.
        resolver.notifyChange(uriBuilder.build(), null);
    }

	private static void generateIndices(final AttendeeSortOrder attendeeSortOrder) {
        final DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        
        String[] attendeeCols = Attendee.COLUMNS;
        StringBuilder queryBuffer = new StringBuilder();
        queryBuffer.append("SELECT ");
        // Builds the column list from Attendee.COLUMNS: for example, {oid, name} gives "SELECT
        // oid,name,", and the trailing comma is cut below to "SELECT oid,name"; the FROM clause is
        // appended when the query runs.
        for (String col: attendeeCols) {
            queryBuffer.append(col);
            queryBuffer.append(',');
        }
        
        // truncate the last comma
        final String queryString = queryBuffer.toString().substring(0, queryBuffer.toString().length() - 1);
        
        // All reads and saves run inside one transaction on the event database; the callback
        // returns false on a null cursor, an empty table or a lost event selection, and true after
        // the last row.
        helper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder dbHolder) {
                Cursor cursor = null; 
                
                try {
                    cursor = helper.cursorForRawQuery(queryString + " FROM attendees");
                    
                    if (cursor == null)
                        return false;

                    if (!cursor.moveToFirst()) {
                        return false;
                    }
                    
                    do {
                        // Checked for each row, so clearing the selected event mid-run stops the
                        // loop at that row.
                        if (Event.getSelectedEvent() == null) {
                            CCLogger.error(TAG, "runWithDb: ", "no selected event");
                            return false;
                        }
                        ContentValues contentValues = new ContentValues();
                        // Copies the current row's columns into ContentValues so that Attendee is
                        // rebuilt with all its stored fields before the index is regenerated and
                        // saved back.
                        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                        
                        Attendee attendee = new Attendee(contentValues);
                        
                        attendee.generateSortIndex(attendeeSortOrder);
                        attendee.save();
                        
                        // Called between rows so this long transaction can let other database
                        // users in.
                        dbHolder.yieldIfContendedSafely();
                    } while (cursor.moveToNext());

                } finally {
                    // Runs on every exit, including the early false returns inside the loop.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
                return true;
            }
          });
    }

}
