package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces;

/**
 * Starts a new post on the activity feed.
 */
public interface ActivityFeedPostHandler {
    void post();
}
