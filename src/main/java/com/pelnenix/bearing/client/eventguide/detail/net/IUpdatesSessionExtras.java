package com.pelnenix.bearing.client.eventguide.detail.net;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Hears the live extras of sessions (oid, average_rating, checkin_count) when they arrive.
 */
public interface IUpdatesSessionExtras {
    void finishedFetchingExtras(boolean successful, ArrayList<JSONObject> extras);
}
