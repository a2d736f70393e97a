package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Sends notes to the hub.
 */
public class NotesSharingHubHandler {

    public static void add(CompassItem item) {
        ShareHubRequest.post("note", item, null);
    }

    public static void update(CompassItem item) {
        ShareHubRequest.post("note", item, null);
    }
}
