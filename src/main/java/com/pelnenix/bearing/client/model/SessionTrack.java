/*
 * Declares the columns of a session-to-track link row, pairing an activity oid with a track oid;
 * saving drops any other keys put on it.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * Links a session (activity) to its track.
 */
@DatabaseTable(tableName = "activity_tracks")
public class SessionTrack extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("activity_oid", String.class);
        map.put("track_oid", String.class);
        return map;
    }
}
