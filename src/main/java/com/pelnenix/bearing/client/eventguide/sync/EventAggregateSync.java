/*
 * Downloads an event's aggregate and writes it into the event database in a required order. It
 * fetches the JSON, reporting 30% on success or logging and rethrowing the hub error. It saves the
 * "event" object as the event's row under the requested oid, and selects that event if another is
 * selected. Only then does it write every table's rows in one transaction, so they land in that
 * event's database. Last come the downloaded flag, the sync timestamp, the log, an optional
 * notification and the finished broadcast, and the progress reaches 100.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionSpeaker;
import com.pelnenix.bearing.client.model.SessionTag;
import com.pelnenix.bearing.client.model.SessionTrack;
import com.pelnenix.bearing.client.model.Speaker;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.notifications.NotificationChannelHelper;
import com.pelnenix.bearing.client.notifications.NotificationManagerWrapper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An event's content (its aggregate) from the hub into the event's database: {"event": {...}, and per
 * table of the event its rows, e.g. "activities": [...]}. The event is selected while its rows are
 * written (rows go to the selected event's database) and is then marked downloaded; a finished download is
 * broadcast (com.pelnenix.downsync.finished).
 */
public class EventAggregateSync {

    /** The event's tables, in the order they are written (schedule items look up their sessions). */
    @SuppressWarnings("unchecked")
    static final Class<? extends SyncObject>[] MODELS = new Class[]{
            Location.class, Session.class, Attendee.class, EventSetting.class, ScheduleItem.class, Map.class,
            MapSetting.class, LaunchItem.class, Banner.class, GroupRestriction.class, Notification.class, Speaker.class,
            Track.class, Tag.class, SessionSpeaker.class, SessionTrack.class, SessionTag.class};

    /**
     * download calls the listener unconditionally, so callers must pass one.
     */
    public interface ProgressListener {
        /** percent from 0 to 100 */
        void onProgress(int percent);
    }

    /**
     * Builds the event fetch base plus the event oid; reservation URLs extend this same base.
     */
    public static String fetchUrl(String eventOid) {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid).toString();
    }

    /**
     * Downloads and writes the event's content; records the sync as syncType (CalabashHelper's names).
     * Returns the downloaded event.
     */
    public static Event download(String eventOid, String url, String syncType, ProgressListener listener)
            throws HubError {
        // The fetch goes out with no headers.
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, null, null);
        if (result instanceof ErrorHttpResult) {
            // The failure is logged under the sync type before it is thrown, and no progress is
            // reported.
            SyncLogger.log(eventOid, syncType, ((ErrorHttpResult) result).error.getMessage());
            throw ((ErrorHttpResult) result).error;
        }
        listener.onProgress(30);
        // Any result that is not an error is taken to be a JsonHttpResult.
        JSONObject aggregate = ((JsonHttpResult) result).json;
        // what the hub says of the event updates the directory's row (or makes it)
        JSONObject given = aggregate.optJSONObject("event");
        // A missing "event" object still saves a row holding just the oid.
        Event update = AggregateDeserializer.fromJSON(Event.class, given != null ? given : new JSONObject());
        // Forcing the oid makes the save update or create the requested event, whatever oid the
        // hub's object carries.
        update.setOid(eventOid);
        update.save();
        // The row is read back from the database so that later changes start from the saved,
        // merged state.
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // Selection must happen before write, because the rows go to the selected event's
        // database.
        if (!eventOid.equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent(event);
        }
        write(aggregate, listener);
        // The downloaded flag is set only after every row has been written.
        event.put("is_downloaded", true);
        event.save();
        CCSyncTimeStampStore.getInstance().setTimestamp(syncType, System.currentTimeMillis());
        SyncLogger.log(eventOid, syncType, null);
        if (PreferencesHelper.areSyncNotificationsEnabled(eventOid)) {
            // the diagnostic tool's sync notifications, one per event
            Context context = ApplicationDelegate.getContext();
            NotificationManagerWrapper.ExtendedNotificationBuilder builder = new NotificationManagerWrapper.ExtendedNotificationBuilder(
                    context, NotificationChannelHelper.HIGH_PRIORITY_CHANNEL_ID);
            builder.setContentTitle(event.getName()).setContentText(context.getString(R.string.debug_sync_notification, syncType))
                    .setSmallIcon(R.drawable.icon_notification);
            // The event oid's hash is the notification id, so each new sync of an event replaces
            // that event's earlier notification.
            NotificationManagerWrapper.showNotification(eventOid.hashCode(), context, builder);
        }
        // The broadcast comes after all writes and flags, so receivers see complete data.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.downsync.finished"));
        listener.onProgress(100);
        return event;
    }

    /**
     * Flattens all rows in MODELS order into two parallel lists, then deserializes and saves them
     * in one EVENT transaction. Progress runs from 30 toward 100; with 3 rows it reports
     * 30+70*1/4=47, then 65, then 82 (integer division). The +1 in the divisor keeps the last row
     * below 100, which download reports.
     */
    private static void write(JSONObject aggregate, ProgressListener listener) {
        List<JSONObject> rows = new ArrayList<>();
        List<Class<? extends SyncObject>> models = new ArrayList<>();
        for (Class<? extends SyncObject> model : MODELS) {
            // Tables absent from the aggregate add no rows.
            JSONArray items = aggregate.optJSONArray(SyncObject.tableNameOf(model));
            for (int i = 0; items != null && i < items.length(); i++) {
                // A non-object entry becomes null, and fromJSON, failing on it, returns null, so
                // that row is skipped later.
                rows.add(items.optJSONObject(i));
                models.add(model);
            }
        }
        StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, db -> {
            for (int i = 0; i < rows.size(); i++) {
                SyncObject row = AggregateDeserializer.fromJSON(models.get(i), rows.get(i));
                // Rows that fail to deserialize are not saved but still advance the progress.
                if (row != null) {
                    row.save();
                }
                listener.onProgress(30 + 70 * (i + 1) / (rows.size() + 1));
            }
            return true;
        });
    }
}
