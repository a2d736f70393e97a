package com.pelnenix.bearing.client.model;

import android.webkit.JavascriptInterface;

/**
 * Hands the user's access token for the selected event to the scripts of the app's own web pages
 * (registered as "AndroidBridge"); "" when signed out.
 */
public class UserAccessTokenBridge {

    @JavascriptInterface
    public String getAccessToken() {
        UserProfile profile = UserProfile.getEventProfile(Event.getSelectedEventOid());
        String token = profile == null ? null : profile.getAccessToken();
        return token == null ? "" : token;
    }
}
