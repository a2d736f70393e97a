/*
 * Builds one JSON registration (device ID, app oid, platform "android", optional event oid) and
 * posts it to the V3 push-registration URL through the shared HTTP client; RegistrationCallback
 * only logs the outcome. The event variant marks the request retryable under the event oid, the
 * app-wide one does not. isPushEnabled reports whether the user allows notifications for the app.
 */
package com.pelnenix.bearing.client.notifications;

import androidx.core.app.NotificationManagerCompat;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device with the hub for pushed notifications: for the app, or for an event (then
 * kept and sent again until the hub has it).
 */
public class NotificationSyncHelper {

    private static final String TAG = NotificationSyncHelper.class.getSimpleName();

    public static boolean isPushEnabled() {
        // Reflects the system's per-app notification switch, not whether the hub has this device
        // registered.
        return NotificationManagerCompat.from(ApplicationDelegate.getContext()).areNotificationsEnabled();
    }

    public static void registerForEventNotifications(String eventOid) {
        // The cast picks the JSONObject overload for the null third argument.
        CompassHttpClient.getInstance().post(url(), registration(eventOid), (JSONObject) null).retryable(eventOid)
                .dispatch(RegistrationCallback.class);
    }

    public static void registerForEventNotifications() {
        CompassHttpClient.getInstance().post(url(), registration(null), (JSONObject) null).dispatch(RegistrationCallback.class);
    }

    private static String url() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_REGISTRATION_URL).toString();
    }

    private static JSONObject registration(String eventOid) {
        try {
            // putOpt skips event_oid when it is null, so the app-wide registration sends no such
            // key.
            return new JSONObject().put("device_id", PreferencesHelper.getDeviceId())
                    .put("app_oid", ApplicationDelegate.getAppOid()).put("platform", "android").putOpt("event_oid", eventOid);
        } catch (JSONException e) {
            // put only fails on non-finite numbers or null keys, and only literal keys and strings
            // are used here, so the checked exception is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    public static class RegistrationCallback extends AsyncDispatchCallback {

        @Override
        public void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result) {
            // request.body() is the registration JSON that was sent, so the log shows which device
            // and event were registered.
            CCLogger.debug(TAG, "registered for notifications: " + request.body());
        }

        @Override
        public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result) {
            CCLogger.warn(TAG, "registration failed: " + result.error.getMessage());
        }
    }
}
