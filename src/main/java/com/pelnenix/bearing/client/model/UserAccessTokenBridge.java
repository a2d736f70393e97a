package com.pelnenix.bearing.client.model;

import android.webkit.JavascriptInterface;

import com.pelnenix.bearing.client.account.AuthenticationHelper;

/**
 * Handed to the hub's pages in a web view as "AndroidBridge": gives their script the user's access
 * token in the selected event, to sign the page's own requests.
 */
public class UserAccessTokenBridge {

    /** The token, or "" when signed out. */
    @JavascriptInterface
    public String getAccessToken() {
        String token = AuthenticationHelper.getLocalAccessToken();
        return token == null ? "" : token;
    }
}
