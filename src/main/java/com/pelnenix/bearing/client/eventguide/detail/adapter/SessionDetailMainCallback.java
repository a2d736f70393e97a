package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Hears the taps on the button bar of a session's main row.
 */
public interface SessionDetailMainCallback {
    /** 0 note, 1 reminder, 2 add to schedule, 3 bookmark, 4 photo. */
    void bottomButtonClicked(int index);
}
