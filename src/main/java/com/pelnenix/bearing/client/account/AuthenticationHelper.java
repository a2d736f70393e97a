package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.Collections;
import java.util.Map;

/**
 * The user's sign-in: per event, a profile with an access token. The hub is asked now and then
 * what the user may do in an event; a token it refuses is dropped.
 */
public class AuthenticationHelper {

    /** Signed in to the selected event; with no event selected, signed in at all. */
    public static boolean isAuthenticated() {
        String eventOid = Event.getSelectedEventOid();
        User user = User.getInstance();
        return eventOid != null ? user.isAuthenticatedInEvent(eventOid) : !TextUtils.isEmpty(user.getOid());
    }

    /** Opens the sign-in screen for the selected event (extras as the sign-in screen reads them). */
    public static void redirectActivityToLoginPage(Activity activity, boolean inactivityTimeout, boolean loginRequired) {
        activity.startActivity(new Intent().setClassName(activity, "com.pelnenix.bearing.client.account.AuthenticationController")
                .putExtra("auth_action", "login").putExtra("event_oid", Event.getSelectedEventOid())
                .putExtra("inactivityTimeout", inactivityTimeout).putExtra("login_required", loginRequired));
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
                UserProfile profile = UserProfile.getEventProfile(eventOid);
                if (profile != null) {
                    profile.put("access_token", null);
                    profile.save();
                }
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
}
