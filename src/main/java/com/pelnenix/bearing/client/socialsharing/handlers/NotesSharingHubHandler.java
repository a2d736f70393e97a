package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Sends the user's notes to the hub (events/{event}/notes), new ones and edits.
 */
public class NotesSharingHubHandler {

    public static void add(CompassItem note) {
        CheckinHubHandler.send(Request.Method.POST, "notes", "note", note, null);
    }

    public static void update(CompassItem note) {
        CheckinHubHandler.send(Request.Method.PUT, "notes", "note", note, null);
    }
}
