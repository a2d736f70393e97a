package com.pelnenix.bearing.client.account;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * While online, lets the hub judge each access token the user holds; expired ones are dropped.
 */
public class CheckAccessTokenExpiry {

    public static void checkWhileOnline() {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (UserProfile profile : SyncObject.allObjectsOfClass(UserProfile.class)) {
                if (!TextUtils.isEmpty(profile.getAccessToken())) {
                    AuthenticationHelper.refreshProfile(profile);
                }
            }
        });
    }
}
