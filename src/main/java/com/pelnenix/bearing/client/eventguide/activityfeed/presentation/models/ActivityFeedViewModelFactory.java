/*
 * Creates an ActivityFeedViewModel for the ViewModelProvider; the cast throws a ClassCastException
 * if any other class is requested.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Makes the feed's view model.
 */
public class ActivityFeedViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return modelClass.cast(new ActivityFeedViewModel());
    }
}
