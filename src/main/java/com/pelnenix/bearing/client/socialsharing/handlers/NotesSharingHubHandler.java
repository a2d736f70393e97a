package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Sends the user's notes (new ones and edits) to the hub.
 */
public class NotesSharingHubHandler {

    public static void add(CompassItem compassItem) {
        HubCall.send(Request.Method.POST, HubCall.eventUrl("notes"), HubCall.body("note", compassItem), "note",
                compassItem, null);
    }

    public static void update(CompassItem compassItem) {
        HubCall.send(Request.Method.PUT, HubCall.eventUrl("notes", compassItem.getOid()),
                HubCall.body("note", compassItem), "note", compassItem, null);
    }
}
