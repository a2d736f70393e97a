/*
 * Reads and writes schedule items and their invitees in the local database and mirrors changes to
 * the hub over HTTP. loadAppointment joins invitees to attendees through the projection map and
 * splits them into organizers and others. saveAppointment and deleteAppointment call the hub
 * through send first, then change the local rows. Each request targets the currently selected
 * event and blocks until it ends.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Appointments of the event database (schedule items with their invitees, who are attendees) and their
 * changes, sent to the hub (events/{event}/schedule_items). Runs off the main thread.
 */
public class AppointmentDataModel {

    /** The invitees of schedule items joined to their attendees. */
    public static final String SCHEDULE_INVITEES_ATTENDEE_TABLE =
            "schedule_item_invitees JOIN attendees ON attendees.ident = schedule_item_invitees.ident";

    /** The attendee's columns and the invitee's schedule_item_oid and is_organizer. */
    public static final Map<String, String> appointmentAttendeeProjectionMap = new HashMap<>();

    static {
        // Each attendee column is qualified and aliased back to its bare name, so "last_name"
        // becomes "attendees.last_name AS last_name" and Attendee(ContentValues) finds it under
        // its usual key.
        for (String column : Attendee.COLUMNS) {
            appointmentAttendeeProjectionMap.put(column, "attendees." + column + " AS " + column);
        }
        // These two come from the invitee table; schedule_item_oid is also the column that
        // loadAppointment's selection filters on.
        for (String column : new String[]{"schedule_item_oid", "is_organizer"}) {
            appointmentAttendeeProjectionMap.put(column, "schedule_item_invitees." + column + " AS " + column);
        }
    }

    /** The appointment, or null when there is no such schedule item. */
    public Appointment loadAppointment(String oid) {
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // With no such item, or no database, there is nothing to load.
        if (item == null || db == null) {
            return null;
        }
        SQLiteQueryBuilderHolder query = db.getSQLiteQueryBuilder();
        query.setTables(SCHEDULE_INVITEES_ATTENDEE_TABLE);
        query.setProjectionMap(appointmentAttendeeProjectionMap);
        List<Attendee> requesters = new ArrayList<>();
        List<Attendee> attendees = new ArrayList<>();
        boolean selfRequester = false;
        // Orders by last name and then first name, ignoring case; COALESCE makes a missing name
        // sort as an empty string, ahead of named rows.
        try (Cursor cursor = query.query(null, "schedule_item_oid = ?", new String[]{oid}, null, null,
                "COALESCE(last_name,'') COLLATE NOCASE, COALESCE(first_name,'') COLLATE NOCASE")) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                Attendee attendee = new Attendee(values);
                // Only a stored "1" marks an organizer; any other value, or null, makes a plain
                // attendee.
                boolean organizer = "1".equals(values.getAsString("is_organizer"));
                (organizer ? requesters : attendees).add(attendee);
                // Becomes true once any organizer row carries the signed-in user's ident, and then
                // stays true.
                selfRequester |= organizer && TextUtils.equals(attendee.getIdent(), User.getInstance().getIdent());
            }
        }
        return new Appointment(item, requesters, attendees, selfRequester);
    }

    /**
     * Sends the item (a new one when it has no oid) with the idents of its invitees to the hub and keeps
     * both; the user organizes a new item. Offline or refused, the item is kept under a local oid.
     */
    public void saveAppointment(ScheduleItem item, List<Attendee> invitees) {
        // A null or empty oid means a new item: a POST to the collection. Otherwise the item is
        // sent with a PUT to schedule_items/{oid}.
        boolean creating = TextUtils.isEmpty(item.getOid());
        JSONArray idents = new JSONArray();
        for (Attendee invitee : invitees) {
            idents.put(invitee.getIdent());
        }
        HttpResult result = null;
        try {
            // The body is the item's syncable JSON with "invitees" set to their idents, for
            // example ["a1","b2"] for two invitees.
            result = send(creating ? Request.Method.POST : Request.Method.PUT, creating ? null : item.getOid(),
                    item.getSyncable().put("invitees", idents));
        } catch (JSONException ignored) {
        }
        // When the hub answers with a "schedule_item", its oid replaces the item's. Otherwise a
        // new item gets "local-" plus a random UUID, and an existing item keeps its oid.
        if (result instanceof JsonHttpResult && ((JsonHttpResult) result).json.has("schedule_item")) {
            item.setOid(((JsonHttpResult) result).json.optJSONObject("schedule_item").optString("oid"));
        } else if (creating) {
            item.setOid("local-" + UUID.randomUUID());
        }
        // Saved only after the oid is settled, so the item row and the invitee rows written below
        // share it.
        item.save();
        List<ScheduleItemInvitee> kept = SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?",
                new String[]{item.getOid()});
        // Only non-organizer invitees are removed, so an edit keeps the organizer row and rewrites
        // the rest from the invitees list.
        for (ScheduleItemInvitee old : kept) {
            if (!Boolean.TRUE.equals(old.getAsBoolean("is_organizer"))) {
                old.delete();
            }
        }
        // Only a new item adds the signed-in user as accepted organizer; an edit relies on the
        // organizer row kept above.
        if (creating) {
            invite(item.getOid(), User.getInstance().getIdent(), ScheduleItemInvitee.State.ACCEPTED, true);
        }
        for (Attendee invitee : invitees) {
            invite(item.getOid(), invitee.getIdent(), ScheduleItemInvitee.State.PENDING, false);
        }
    }

    /**
     * The oid joins the item oid and the ident, so item "s1" and ident "a1" give "s1-a1"; saving
     * the same pair again reuses that oid.
     */
    private static void invite(String itemOid, String ident, ScheduleItemInvitee.State state, boolean organizer) {
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.setOid(itemOid + "-" + ident);
        invitee.put("schedule_item_oid", itemOid);
        invitee.put("ident", ident);
        invitee.put("state", state.getValue());
        invitee.put("is_organizer", organizer);
        invitee.save();
    }

    /** Tells the hub and removes the appointment and its invitees. */
    public void deleteAppointment(String oid) {
        // The local rows below are removed whatever the hub answers.
        send(Request.Method.DELETE, oid, null);
        for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?",
                new String[]{oid})) {
            invitee.delete();
        }
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        if (item != null) {
            item.delete();
        }
    }

    /**
     * A null oid targets events/{event}/schedule_items; oid "s1" targets schedule_items/s1. The
     * selected event also chooses the authorization, and body is null for DELETE.
     */
    private static HttpResult send(int method, String oid, org.json.JSONObject body) {
        String eventOid = Event.getSelectedEventOid();
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("schedule_items");
        if (oid != null) {
            url.appendPath(oid);
        }
        return CompassHttpClient.getInstance().execute(method, url.toString(), AuthenticationHelper.authorization(eventOid), body);
    }
}
