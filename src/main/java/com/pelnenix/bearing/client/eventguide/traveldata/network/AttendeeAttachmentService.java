/*
 * Downloads an event's attendee attachments on a background thread and rewrites the event's local
 * attachments table with them. fetchAttendeeAttachments starts the service with the event oid as
 * the "event_oid" extra, and onStartCommand runs fetch on a new thread, stopping that start once
 * fetch returns. fetch does nothing unless the event is stored and downloaded and an authorization
 * exists for it, and a result that is not JSON also leaves the table untouched. Otherwise the
 * existing rows are deleted and each received attachment is inserted as one row.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Fetches the signed-in attendee's travel documents of an event (attachments: name, url, content
 * type) from the hub into the event's "attendee_attachments", replacing what was there.
 */
public class AttendeeAttachmentService extends Service {

    public static void fetchAttendeeAttachments(Context context, String eventOid) {
        context.startService(new Intent(context, AttendeeAttachmentService.class).putExtra("event_oid", eventOid));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the oid is null and is passed on to fetch as it is.
        String eventOid = intent != null ? intent.getStringExtra("event_oid") : null;
        new Thread(() -> {
            fetch(eventOid);
            // stopSelf with the start id stops the service only if no later start has come in, so
            // a fetch that finishes does not end one still running.
            stopSelf(startId);
        }, "AttendeeAttachmentService").start();
        // Not sticky: if the process is killed, the start is not redelivered, and an interrupted
        // fetch is dropped until it is asked for again.
        return START_NOT_STICKY;
    }

    private void fetch(String eventOid) {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        Map<String, String> authorization = AuthenticationHelper.authorization(eventOid);
        if (event == null || !event.isDownloaded() || authorization == null) {
            return;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("attendee_attachments").toString();
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, authorization, null);
        // A failed or non-JSON answer returns before the delete, so the stored attachments stay as
        // they were.
        if (!(result instanceof JsonHttpResult)) {
            return;
        }
        // optJSONArray gives null when the key is missing or is not an array. The loop condition
        // then inserts nothing, and the table is left empty after the delete.
        JSONArray attachments = ((JsonHttpResult) result).json.optJSONArray("attendee_attachments");
        Uri table = EventContentProvider.buildEntityUri(event, "attendee-attachments").build();
        ContentResolver resolver = getContentResolver();
        // Clearing every row first makes the table a copy of the answer, so attachments that are
        // gone from the hub also disappear here.
        resolver.delete(table, null, null);
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            ContentValues row = new ContentValues();
            for (String column : new String[]{"oid", "attendee_oid", "name", "url", "content_type"}) {
                // optString gives "" for a missing key, so absent fields are left out of the row
                // rather than stored as empty text.
                if (!TextUtils.isEmpty(attachment.optString(column))) {
                    row.put(column, attachment.optString(column));
                }
            }
            resolver.insert(table, row);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
