/*
 * Static wrappers over ShareHubRequest with no callback: a POST to the event's notes path for a
 * new note and a PUT to notes/<oid> for an edit. Both take the hub's "note" answer into the item.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Sends the user's notes (new ones and edits) to the hub.
 */
public class NotesSharingHubHandler {

    public static void add(CompassItem compassItem) {
        ShareHubRequest.send(Request.Method.POST, ShareHubRequest.eventUrl("notes"), ShareHubRequest.body("note", compassItem), "note",
                compassItem, null);
    }

    public static void update(CompassItem compassItem) {
        // The item's own oid names the note to replace on the hub.
        ShareHubRequest.send(Request.Method.PUT, ShareHubRequest.eventUrl("notes", compassItem.getOid()),
                ShareHubRequest.body("note", compassItem), "note", compassItem, null);
    }
}
