/*
 * Copies the user's schedule of the selected event into a device calendar through
 * CalendarContract. createCalendar must run first: it deletes any calendar with the same account
 * and event name, inserts a new one and keeps its id in calendarId. exportEvents then inserts one
 * event row per filtered schedule item into that calendar, and getCalendarEventCount counts the
 * rows that carry that id. The filtered item list is built once per exporter and reused by later
 * calls.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the user's schedule of the selected event into a calendar of the device (CalendarContract): a
 * local calendar of the user's e-mail account named after the event, made again on each export.
 */
public class CalendarExporter {
    private static final String TAG = CalendarExporter.class.getSimpleName();

    private final Context context;
    /**
     * Stays -1 until createCalendar inserts a calendar. exportEvents and getCalendarEventCount
     * both read this id, so calling them first writes or counts rows under calendar id -1.
     */
    private long calendarId = -1;
    private List<ScheduleItem> items;

    public CalendarExporter(Context context) {
        this.context = context;
    }

    /** The user's schedule items (none declined) that have a start and an end. */
    public List<ScheduleItem> getFilteredScheduleItem() {
        // The list is built on the first call only and then kept, so later calls return the same
        // items even if the schedule has changed since.
        if (items == null) {
            items = new ArrayList<>();
            for (ScheduleItem item : ScheduleItem.findAllNonDeclinedScheduleItems()) {
                // Items missing either time are skipped because exportEvents calls getTime() on
                // both.
                if (item.getStartDatetime() != null && item.getEndDatetime() != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static Uri asSyncAdapter(Uri uri, String account) {
        // Calendars can be created or deleted only by a caller marked as a sync adapter, with its
        // account name and type given on the URI.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
    }

    /** Replaces the event's calendar of the account; false without an account or when the device refuses. */
    public boolean createCalendar(String displayEmail, Integer color) {
        Event event = Event.getSelectedEvent();
        if (TextUtils.isEmpty(displayEmail) || event == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri calendars = asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, displayEmail);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, displayEmail);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.NAME, event.getName());
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, event.getName());
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, displayEmail);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        if (color != null) {
            calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        }
        try {
            // Deleting the old calendar of this account and name first makes each export start
            // from an empty calendar. Without it, every run would add another calendar with the
            // same name.
            resolver.delete(calendars, CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.NAME
                    + " = ?", new String[]{displayEmail, event.getName()});
            Uri created = resolver.insert(calendars, calendar);
            // A null insert result sets -1, so the method returns false. For example, a returned
            // URI ending in /7 gives calendarId 7 and a result of true.
            calendarId = created == null ? -1 : ContentUris.parseId(created);
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "createCalendar", "no calendar: " + e.getMessage());
        }
        return calendarId >= 0;
    }

    /** Writes the schedule items into the calendar; false when one could not be written. */
    public boolean exportEvents() {
        // Start and end go in as absolute milliseconds. The zone ID, which is null when the event
        // has none, only tells the calendar which zone the times belong to.
        String zone = Event.getSelectedEventTimeZone() == null ? null : Event.getSelectedEventTimeZone().getID();
        try {
            for (ScheduleItem item : getFilteredScheduleItem()) {
                ContentValues row = new ContentValues();
                row.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                row.put(CalendarContract.Events.TITLE, item.getName());
                row.put(CalendarContract.Events.DTSTART, item.getStartDatetime().getTime());
                row.put(CalendarContract.Events.DTEND, item.getEndDatetime().getTime());
                row.put(CalendarContract.Events.EVENT_LOCATION, item.getLocation());
                row.put(CalendarContract.Events.DESCRIPTION, item.getNote());
                row.put(CalendarContract.Events.EVENT_TIMEZONE, zone);
                // The loop stops at the first failed insert, but rows already written stay in the
                // calendar, so false can mean a partly done export.
                if (context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, row) == null) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "exportEvents", "not exported: " + e.getMessage());
            return false;
        }
    }

    /** How many events the calendar holds. */
    public int getCalendarEventCount() {
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)}, null)) {
            // A null cursor counts as zero rows. The try-with-resources block closes the cursor
            // after counting.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
