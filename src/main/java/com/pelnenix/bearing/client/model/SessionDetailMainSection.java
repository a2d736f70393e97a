/*
 * Gathers everything the session detail's main row shows in one pass in the constructor: parent
 * name, location name, a formatted time span, the schedule action and capacity status, the first
 * track, bookmark and reminder. The constructor runs several database reads, so it belongs off the
 * main thread; afterwards the getters only return those stored values or read columns straight
 * from the wrapped session. The callback is only held to be handed back through
 * getSessionDetailMainCallback.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * What the main row of a session's detail screen shows, read from the event database (off the main
 * thread): the session, its parent, location, first track, the user's schedule item, bookmark and reminder.
 */
public class SessionDetailMainSection {
    private final Session session;
    private final SessionDetailMainCallback callback;
    private String parentName;
    private String locationName;
    private String trackName;
    private String trackColor;
    private String iconName;
    private String time;
    private boolean bookmarked;
    private boolean reminder;
    /**
     * Stays ADD_TO_SCHEDULE unless the user has a schedule item for this session.
     */
    private AvailableAction scheduleAction = AvailableAction.ADD_TO_SCHEDULE;
    /**
     * Zero unless the user's schedule item is pending a change of registration.
     */
    private int capacityStatus;

    public SessionDetailMainSection(Session session, SessionDetailMainCallback callback) {
        this.session = session;
        this.callback = callback;
        Session parent = SyncObject.findFirstByOid(Session.class, session.getAsString("parent_oid"));
        parentName = parent == null ? null : parent.getName();
        Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
        // Prefers the linked location's name and falls back to the session's own location_name
        // when the location is missing or unnamed.
        locationName = location != null && location.getName() != null ? location.getName() : session.getLocationName();
        // Without a start date the time stays null; an end date alone shows nothing.
        if (session.getStartDatetime() != null) {
            SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            // The day uses the event's time zone, like the times, so a late session shows the
            // event's date rather than the device's.
            day.setTimeZone(Event.getSelectedEventTimeZone());
            // Gives a day such as "Tue, Mar 5", a comma, the start time and, only when there is an
            // end, " - " and the end time.
            time = day.format(session.getStartDatetime()) + ", "
                    + DateUtility.formatTimeOnly(session.getStartDatetime(), Event.getSelectedEventTimeZone())
                    + (session.getEndDatetime() == null ? ""
                    : " - " + DateUtility.formatTimeOnly(session.getEndDatetime(), Event.getSelectedEventTimeZone()));
        }
        ScheduleItem item = ScheduleItem.scheduleItemForActivity(session);
        if (item != null) {
            scheduleAction = AvailableAction.REMOVE_FROM_SCHEDULE;
            String registration = item.getRegistrationStatus();
            // pending_registration gives 4 and pending_unregistration gives 7; any other state
            // gives 0, which isScheduleButtonEnabled reads as enabled.
            capacityStatus = "pending_registration".equals(registration) ? 4
                    : "pending_unregistration".equals(registration) ? 7 : 0;
        }
        SQLiteDatabaseHolder holder = StorageManager.getInstance().getWritableDatabase();
        // With no database, track, icon, bookmark and reminder stay null and false.
        if (holder != null) {
            SQLiteDatabase db = holder.getDatabase();
            String[] args = {session.getOid()};
            // Of several tracks only the alphabetically first is shown; try-with-resources closes
            // the cursor.
            try (Cursor track = db.rawQuery("SELECT t.name, t.color, t.icon FROM tracks t JOIN activity_tracks a"
                    + " ON a.track_oid = t.oid WHERE a.activity_oid = ? ORDER BY t.name LIMIT 1", args)) {
                if (track.moveToFirst()) {
                    trackName = track.getString(0);
                    trackColor = track.getString(1);
                    iconName = track.getString(2);
                }
            }
            bookmarked = marked(db, "bookmarks", session.getOid());
            reminder = marked(db, "reminders", session.getOid());
        }
    }

    /** Whether the table (bookmarks, reminders) holds a row for the session. */
    public static boolean marked(SQLiteDatabase db, String table, String oid) {
        // The table name is pasted into the SQL text, so it must name a table with
        // entity_table_name and entity_record_oid columns; only rows for activities count, and any
        // one row is enough.
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + table
                + " WHERE entity_table_name = 'activities' AND entity_record_oid = ?", new String[]{oid})) {
            return cursor.moveToFirst();
        }
    }

    public String getImageUrl() {
        return session.getAsString("image_url");
    }

    public String getIconName() {
        return iconName;
    }

    public String getWebcastUrl() {
        return session.getAsString("webcast_url");
    }

    public String getWebcastCode() {
        return session.getAsString("webcast_code");
    }

    public String getWebcastTitle() {
        return session.getAsString("webcast_title");
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationOid() {
        return session.getLocationOid();
    }

    public String getTableName() {
        return session.getTableName();
    }

    public String getOid() {
        return session.getOid();
    }

    public String getSessionName() {
        return session.getName();
    }

    public boolean isSubsession() {
        // A null or empty parent oid means a top-level session.
        return !TextUtils.isEmpty(getParentOid());
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentOid() {
        return session.getAsString("parent_oid");
    }

    public String getTime() {
        return time;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackColor() {
        return trackColor;
    }

    public String getCodeName() {
        return session.getAsString("code");
    }

    /** 4 while a place is being requested, 7 while one is being given back; else 0. */
    public int getCapacityStatus() {
        return capacityStatus;
    }

    public AvailableAction getAvailableScheduleAction() {
        return scheduleAction;
    }

    public boolean isScheduleButtonEnabled() {
        return capacityStatus == 0;
    }

    public boolean hasReminder() {
        return reminder;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }
}
