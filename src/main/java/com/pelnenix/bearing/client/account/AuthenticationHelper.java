package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The user's sign-in: per event, a profile with an access token. The hub is asked now and then
 * what the user may do in an event; a token it refuses is dropped.
 */
public class AuthenticationHelper {

    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    /** Where the hub's sign-in pages send the user back to the app (AuthWebViewFragment catches "nx" URLs). */
    static final String REDIRECT_URI = "nx://auth";

    /** Signed in to the selected event; with no event selected, signed in at all. */
    public static boolean isAuthenticated() {
        String eventOid = Event.getSelectedEventOid();
        User user = User.getInstance();
        return eventOid != null ? user.isAuthenticatedInEvent(eventOid) : !TextUtils.isEmpty(user.getOid());
    }

    /** Opens the sign-in screen for the selected event (extras as the sign-in screen reads them). */
    public static void redirectActivityToLoginPage(Activity activity, boolean inactivityTimeout, boolean loginRequired) {
        activity.startActivity(new Intent(activity, AuthenticationController.class)
                .putExtra("auth_action", "login").putExtra("event_oid", Event.getSelectedEventOid())
                .putExtra("inactivityTimeout", inactivityTimeout).putExtra("login_required", loginRequired));
    }

    /** Opens the sign-in screen for the event, from wherever the app is. */
    public static void redirectToLoginPage(String eventOid) {
        android.content.Context context = ApplicationDelegate.getContext();
        context.startActivity(new Intent().setClassName(context, "com.pelnenix.bearing.client.account.AuthenticationController")
                .putExtra("auth_action", "login").putExtra("event_oid", eventOid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Refreshes, off the main thread, what the user may do in the selected event. */
    public static void checkUserAccess(Activity activity) {
        UserProfile profile = UserProfile.getEventProfile(Event.getSelectedEventOid());
        if (profile != null && !TextUtils.isEmpty(profile.getAccessToken())) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> refreshProfile(profile));
        }
    }

    /** Signs the user out of the selected event (token and groups dropped), then tells the delegate. */
    public static void logOut(Activity activity, CleanupLogoutTaskDelegate delegate) {
        final String eventOid = Event.getSelectedEventOid();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AuthenticationHelper().logOutOfEvent(eventOid);
                if (eventOid != null) {
                    UserGroup.updateUserGroupOids(Collections.emptyList());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
                if (delegate != null) {
                    delegate.cleanupFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The access token of the selected event's profile, or null when signed out. */
    public static String getLocalAccessToken() {
        UserProfile profile = UserProfile.getEventProfile(Event.getSelectedEventOid());
        return profile == null ? null : profile.getAccessToken();
    }

    /** The header that signs a hub request for the event, or none. */
    public static Map<String, String> authorization(String eventOid) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        return profile == null || TextUtils.isEmpty(profile.getAccessToken()) ? null
                : Collections.singletonMap("Authorization", "Bearer " + profile.getAccessToken());
    }

    /**
     * Asks the hub for the user's profile in its event (on the calling thread). A refused token is
     * dropped and com.pelnenix.userUnauthorized broadcast.
     */
    static void refreshProfile(UserProfile profile) {
        String eventOid = profile.getAsString("event_oid");
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("user_profile").toString();
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, authorization(eventOid), null);
        if (result instanceof JsonHttpResult) {
            UserProfile fresh = AggregateDeserializer.fromJSON(UserProfile.class, ((JsonHttpResult) result).json);
            for (String key : new String[]{"is_blocked", "user_group_oids", "is_visible_on_attendee_list"}) {
                if (fresh != null && fresh.has(key)) {
                    profile.put(key, key.equals("user_group_oids") ? fresh.getAsList(key) : fresh.getAsBoolean(key));
                }
            }
            profile.save();
        } else if (result.statusCode == 401) {
            profile.put("access_token", null);
            profile.save();
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                    new Intent("com.pelnenix.userUnauthorized").putExtra("event_oid", eventOid));
        }
    }

    // Signing in through the hub's pages (AuthenticationController) and its token endpoint

    /** The hub's log-in page, for the event when one is given; after an inactivity timeout it asks again. */
    public static String buildAuthorizationUrl(String choice, String eventOid, boolean inactivityTimeout) {
        CompassUriBuilder builder = authPage(CompassUriBuilder.UrlType.AUTHORIZE_URL, eventOid);
        if (!TextUtils.isEmpty(choice)) {
            builder.appendQueryParameter("choice", choice);
        }
        if (inactivityTimeout) {
            builder.appendQueryParameter("prompt", "login");
        }
        return builder.toString();
    }

    /** The hub's sign-up page, for the selected event. */
    public static String buildSignUpUrl() {
        return authPage(CompassUriBuilder.UrlType.SIGN_UP_URL, Event.getSelectedEventOid()).toString();
    }

    /** The hub's page that confirms a new account's e-mail address (the link of its confirmation mail). */
    public static String buildAuthConfirmationUrl(String eventOid, String confirmToken) {
        return authPage(CompassUriBuilder.UrlType.CONFIRMATION_URL, eventOid)
                .appendQueryParameter("confirmation_token", confirmToken).toString();
    }

    private static CompassUriBuilder authPage(CompassUriBuilder.UrlType type, String eventOid) {
        CompassUriBuilder builder = new CompassUriBuilder(type).appendQueryParameter("client_id", ApplicationDelegate.getAppOid())
                .appendQueryParameter("redirect_uri", REDIRECT_URI);
        return TextUtils.isEmpty(eventOid) ? builder : builder.appendQueryParameter("event_oid", eventOid);
    }

    /** Signs in with the code of the hub's redirect (its event_oid, else the selected event); on the calling thread. */
    public boolean authenticateWithHubResponseUri(Uri response) {
        String code = response.getQueryParameter("code");
        String eventOid = response.getQueryParameter("event_oid");
        return !TextUtils.isEmpty(code) && signIn(code, TextUtils.isEmpty(eventOid) ? Event.getSelectedEventOid() : eventOid) != null;
    }

    /** Signs in to the event with a code the hub's page handed over; the user's oid, or "" when that failed. */
    public String authenticateWithHubCodeAndEventOid(String hubCode, String eventOid) {
        String userOid = signIn(hubCode, eventOid);
        return userOid != null ? userOid : "";
    }

    /** Keeps the tokens ({"access_token": JWT, ...}) the hub's page handed over for the event. */
    public void loginCompleteWithTokens(String jwtTokens, String eventOid) {
        try {
            store(new JSONObject(jwtTokens), eventOid);
        } catch (JSONException e) {
            CCLogger.error(TAG, "loginCompleteWithTokens", "no tokens: " + e.getMessage());
        }
    }

    /**
     * Drops what signing in to the event kept: its profile's token and, in the selected event, the
     * user's contacts; the user too once no event token is left.
     */
    public void logOutOfEvent(String eventOid) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        if (profile != null) {
            profile.put("access_token", null);
            profile.save();
        }
        if (eventOid != null && eventOid.equals(Event.getSelectedEventOid())) {
            for (Contact contact : SyncObject.allObjectsOfClass(Contact.class)) {
                contact.delete();
            }
        }
        User user = User.getInstance();
        if (SyncObject.getCount(UserProfile.class, "access_token IS NOT NULL") == 0 && !TextUtils.isEmpty(user.getOid())) {
            user.delete();
        }
        userChanged(eventOid, false);
    }

    /** Trades the code for tokens at the hub and keeps them; the user's oid, or null. */
    private String signIn(String code, String eventOid) {
        try {
            JSONObject body = new JSONObject().put("grant_type", "authorization_code").put("code", code)
                    .put("client_id", ApplicationDelegate.getAppOid()).put("redirect_uri", REDIRECT_URI)
                    .put("event_oid", eventOid);
            HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.POST,
                    new CompassUriBuilder(CompassUriBuilder.UrlType.TOKEN_URL).toString(), null, body);
            return result instanceof JsonHttpResult ? store(((JsonHttpResult) result).json, eventOid) : null;
        } catch (JSONException e) {
            CCLogger.error(TAG, "signIn", e.getMessage());
            return null;
        }
    }

    /** Keeps the user named by the access token's claims and, for an event, the token in its profile. */
    private static String store(JSONObject tokens, String eventOid) throws JSONException {
        String accessToken = tokens.getString("access_token");
        String[] parts = accessToken.split("\\.");
        if (parts.length != 3) {
            throw new JSONException("access token is no JWT");
        }
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                java.nio.charset.StandardCharsets.UTF_8));
        User user = User.getInstance();
        user.setOid(claims.getString("sub"));
        user.put("ident", claims.optString("ident", null));
        user.put("email", claims.optString("email", null));
        user.put("first_name", claims.optString("given_name", null));
        user.put("last_name", claims.optString("family_name", null));
        user.save();
        if (!TextUtils.isEmpty(eventOid)) {
            UserProfile profile = UserProfile.getEventProfile(eventOid);
            if (profile == null) {
                profile = new UserProfile();
                profile.put("event_oid", eventOid);
            }
            profile.put("access_token", accessToken);
            profile.save();
        }
        userChanged(eventOid, true);
        return user.getOid();
    }

    private static void userChanged(String eventOid, boolean signedIn) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        broadcasts.sendBroadcast(new Intent("com.pelnenix.userChanged").putExtra("event_oid", eventOid).putExtra("is_reg_user", signedIn));
        broadcasts.sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }
}
