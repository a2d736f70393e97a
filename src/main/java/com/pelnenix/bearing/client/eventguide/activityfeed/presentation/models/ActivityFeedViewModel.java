package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import androidx.lifecycle.ViewModel;

/**
 * Keeps the feed's model while the feed screen is recreated.
 */
public class ActivityFeedViewModel extends ViewModel {

    private final ActivityFeedModel model = new ActivityFeedModel();

    public ActivityFeedModel getModel() {
        return model;
    }
}
