package com.pelnenix.bearing.client;

import com.pelnenix.bearing.R;

import java.util.Arrays;

/**
 * The app's build-time switches: a feature is on when its key is listed in R.array.app_features.
 */
public class ApplicationSettings {

    public static boolean isFeatureEnabled(String feature) {
        return Arrays.asList(ApplicationDelegate.getContext().getResources().getStringArray(R.array.app_features))
                .contains(feature);
    }
}
