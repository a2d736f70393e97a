package com.pelnenix.util.testing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The data behind the app's test back doors and the debug sync screen.
 */
public final class CalabashHelper {

    public static final String SYNC_AGGREGATE = "aggregate";
    public static final String SYNC_AGGREGATE_INCREMENTAL = "aggregate_incremental";
    public static final String SYNC_AGGREGATE_BIG = "aggregate_big";
    public static final String SYNC_USER_AGGREGATE = "user_aggregate";
    public static final String SYNC_ATTENDEE = "attendee";
    public static final String CURRENT_TIMESTAMP = "current_timestamp";
    public static final String LAST_SYNC_TIMESTAMPS = "last_sync_timestamps";

    private static final String[] TIMESTAMP_TYPES = {
            SYNC_AGGREGATE_INCREMENTAL, SYNC_AGGREGATE_BIG, SYNC_USER_AGGREGATE, SYNC_ATTENDEE};

    private final CCSyncTimeStampStore store;

    private CalabashHelper(CCSyncTimeStampStore store) {
        this.store = store;
    }

    public static CalabashHelper getInstance(CCSyncTimeStampStore store) {
        return new CalabashHelper(store);
    }

    /** A sync the back doors and the debug screen can start. */
    public interface SyncTask {
        void sync() throws InterruptedException;
    }

    /**
     * The sync of this kind for the selected event: the event's content (SYNC_AGGREGATE, SYNC_ATTENDEE) or the
     * signed-in user's own data as signing in fetches it (SYNC_USER_AGGREGATE), fetched again on the calling thread.
     */
    public static SyncTask getSyncTask(final String syncType) {
        if (SYNC_USER_AGGREGATE.equals(syncType)) {
            return () -> {
                if (AuthenticationHelper.authorization(Event.getSelectedEventOid()) != null) {
                    ContactShareSyncHelper.getInstance().getAllContacts(null);
                    CCSyncTimeStampStore.getInstance().setTimestamp(SYNC_USER_AGGREGATE, System.currentTimeMillis());
                }
            };
        }
        if (!SYNC_AGGREGATE.equals(syncType) && !SYNC_ATTENDEE.equals(syncType)) {
            throw new IllegalArgumentException("no sync of type " + syncType);
        }
        return () -> {
            String eventOid = Event.getSelectedEventOid();
            if (eventOid == null) {
                return;
            }
            try {
                EventAggregateSync.download(eventOid, EventAggregateSync.fetchUrl(eventOid),
                        SYNC_ATTENDEE.equals(syncType) ? SYNC_ATTENDEE : SYNC_AGGREGATE_INCREMENTAL, percent -> { });
            } catch (HubError e) {
                CCLogger.warn("CalabashHelper", "sync", syncType + " failed: " + e.getMessage());
            }
        };
    }

    /**
     * {CURRENT_TIMESTAMP: now, LAST_SYNC_TIMESTAMPS: {type: time}} with times in UTC; a sync that
     * has not finished yet is left out.
     */
    public JSONObject getSyncTimestamps() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject result = new JSONObject();
        JSONObject last = new JSONObject();
        try {
            for (String type : TIMESTAMP_TYPES) {
                Long millis = store.getTimestamp(type);
                if (millis != null) {
                    last.put(type, format.format(new Date(millis)));
                }
            }
            result.put(CURRENT_TIMESTAMP, format.format(new Date()));
            result.put(LAST_SYNC_TIMESTAMPS, last);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
