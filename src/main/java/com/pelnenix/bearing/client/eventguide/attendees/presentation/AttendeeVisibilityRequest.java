package com.pelnenix.bearing.client.eventguide.attendees.presentation;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows or hides the signed-in user on the event's attendee list: the hub is told, and the user's
 * profile in the event keeps the answer.
 */
public class AttendeeVisibilityRequest {

    public interface IAttendeeVisibilityCallback {
        void onRequestStart();

        void onRequestSucceeded();

        void onRequestFailed();
    }

    private final String eventOid;
    private final IAttendeeVisibilityCallback callback;

    public AttendeeVisibilityRequest(String eventOid, IAttendeeVisibilityCallback callback) {
        this.eventOid = eventOid;
        this.callback = callback;
    }

    /** Shows or hides the user; the callback hears the outcome only while the scope is active. */
    public void toggleShowOnAttendeeList(Boolean show, CoroutineScope scope) {
        callback.onRequestStart();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return setVisible(eventOid, show);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (!CoroutineScopeKt.isActive(scope)) {
                    return;
                }
                if (done) {
                    callback.onRequestSucceeded();
                } else {
                    callback.onRequestFailed();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void makeAttendeeVisibleInList(final String eventOid, final IAttendeeVisibilityCallback callback) {
        callback.onRequestStart();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return setVisible(eventOid, true);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (done) {
                    callback.onRequestSucceeded();
                } else {
                    callback.onRequestFailed();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static boolean setVisible(String eventOid, boolean visible) {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("user_profile").toString();
        JSONObject body;
        try {
            body = new JSONObject().put("is_visible_on_attendee_list", visible);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (!(CompassHttpClient.getInstance().execute(Request.Method.PUT, url, AuthenticationHelper.authorization(eventOid), body)
                instanceof JsonHttpResult)) {
            return false;
        }
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        if (profile != null) {
            profile.put("is_visible_on_attendee_list", visible);
            profile.save();
        }
        return true;
    }
}
