package com.pelnenix.bearing.client.model;

import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * Helpers around the user's sign-in in an event.
 */
public final class UserExtensions {

    private UserExtensions() {
    }

    /** Puts the user's access token in the event into the web view's cookies for the URL (nothing when signed out). */
    public static void addAccessTokenToCookies(String eventOid, String url) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        if (profile != null && !TextUtils.isEmpty(profile.getAccessToken())) {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setCookie(url, "access_token=" + profile.getAccessToken() + "; path=/");
            cookies.flush();
        }
    }
}
