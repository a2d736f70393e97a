package com.pelnenix.bearing.client.maps.constants;

/**
 * Constants of the event maps.
 */
public interface CCMapConstants {

    /** Which locations a map shows: all, those of bookmarked items, or those of items with reminders. */
    enum MapFilterMode {
        ALL, BOOKMARKS, REMINDERS
    }
}
