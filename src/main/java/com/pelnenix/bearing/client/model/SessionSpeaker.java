/*
 * Declares the columns of a session-to-speaker link row: the activity's oid and the speaker's oid,
 * both stored as text.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * Links a session (activity) to one of its speakers.
 */
@DatabaseTable(tableName = "activity_speakers")
public class SessionSpeaker extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the base columns, so oid and timestamps come first; keys not listed here are
        // dropped on save.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("activity_oid", String.class);
        map.put("speaker_oid", String.class);
        return map;
    }
}
