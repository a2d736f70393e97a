/*
 * Collects usage metrics as JSON objects in a static pending array and sends them in one batch.
 * Each record call stamps a metric with its action, a metric id, the time, and the oid of the
 * event whose session is open unless the metric names its own event. stopAnalytics records the app
 * session's end with its duration, then flush wraps the pending metrics with the app oid and posts
 * them to the metrics URL. All shared state is static and is read and written under the class
 * lock, except the menu flag, which is atomic. startAnalytics has to come before stopAnalytics for
 * the session-end metric to be recorded.
 */
package com.pelnenix.bearing.analytics;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The app's usage metrics. Metrics are collected while the app runs and sent to the hub in one batch
 * when it goes to the background (stopAnalytics); a batch of an event that can't be sent is kept and
 * sent again by the event's retry task.
 */
public class AnalyticsEngine {

    private static final String TAG = AnalyticsEngine.class.getSimpleName();

    /**
     * Metrics waiting for the next flush; flush swaps in a new array rather than clearing this
     * one, so the array already put in the batch stays intact.
     */
    private static JSONArray pending = new JSONArray();
    /**
     * Made lazily in record from the device id; it is null until the first record and again after
     * resetMetricId.
     */
    private static String metricId;
    private static String sessionEventOid;
    /**
     * Start time in milliseconds; 0 means no app session is open, so stopAnalytics records no end
     * metric.
     */
    private static long appSessionStarted;

    public static synchronized void startAnalytics() {
        appSessionStarted = System.currentTimeMillis();
        record("app_session_started", new JSONObject());
    }

    public static synchronized void stopAnalytics() {
        if (appSessionStarted > 0) {
            // Example: started at 1000 and stopped at 61000 gives duration_ms 60000. Resetting to
            // 0 keeps a second stop without a start from recording another end.
            record("app_session_ended", put(new JSONObject(), "duration_ms", System.currentTimeMillis() - appSessionStarted));
            appSessionStarted = 0;
        }
        // Runs even when no session was open, so metrics recorded without a start are still sent.
        flush();
    }

    /** The metric id follows the device id; it is made again from the next device id. */
    public static synchronized void resetMetricId() {
        metricId = null;
    }

    /** A screen of this event is in front; a session of another event ends first. */
    public static synchronized void logEventSessionStarted(Event event) {
        String eventOid = event == null ? null : event.getOid();
        // TextUtils.equals treats two nulls as equal, so a null event with no open session does
        // nothing, and the same event again keeps its session running.
        if (TextUtils.equals(eventOid, sessionEventOid)) {
            return;
        }
        // Ends the old session before sessionEventOid changes, so the end metric still carries the
        // old oid; with a null event the session ends and none starts.
        logEventSessionEnded();
        if (eventOid != null) {
            sessionEventOid = eventOid;
            // Recorded after the oid is set, so the start metric carries the new event.
            record("event_session_started", new JSONObject());
        }
    }

    public static synchronized void logEventSessionEnded() {
        if (sessionEventOid != null) {
            // Recorded before the oid is cleared, so the end metric is stamped with it.
            record("event_session_ended", new JSONObject());
            sessionEventOid = null;
        }
    }

    /** An event's content was downloaded, from where in the app. */
    public static synchronized void logEventDownloaded(String eventOid, TrackedParameterContext context) {
        JSONObject metric = put(new JSONObject(), "event_oid", eventOid);
        // JSONObject.put with a null value removes the key, so a null context leaves no "context"
        // key.
        record("event_downloaded", put(metric, "context", context == null ? null : context.name()));
    }

    /** A screen was shown: its kind and parameters (e.g. its title). */
    public static synchronized void pageViewed(TrackedActionType action, TrackedParameterType viewType,
                                               TrackedParameterContext context, android.os.Bundle args,
                                               TrackedParameterMap parameters) {
        JSONObject metric = put(new JSONObject(), "view_type", viewType.name());
        for (java.util.Map.Entry<TrackedParameterType, Object> parameter : parameters.entrySet()) {
            // Keys are the lowercased type names, e.g. TITLE becomes "title". The context is put
            // after the loop, so it replaces any parameter whose lowercased name is "context".
            put(metric, parameter.getKey().name().toLowerCase(java.util.Locale.US), parameter.getValue());
        }
        record(action.name().toLowerCase(java.util.Locale.US), put(metric, "context", context == null ? null : context.name()));
    }

    /** A user action (e.g. a social action) with its parameters. */
    public static synchronized void logAction(TrackedActionType action, TrackedParameterMap parameters) {
        JSONObject metric = new JSONObject();
        for (java.util.Map.Entry<TrackedParameterType, Object> parameter : parameters.entrySet()) {
            // Unlike pageViewed, values are turned into strings, so a null value is kept as the
            // text "null".
            put(metric, parameter.getKey().name().toLowerCase(java.util.Locale.US), String.valueOf(parameter.getValue()));
        }
        record(action.name().toLowerCase(java.util.Locale.US), metric);
    }

    /** What the user chose on the sign-in screen (sign up, or leaving it). */
    public static synchronized void logAuthMetrics(TrackedParameterValue value) {
        record("auth_action", put(new JSONObject(), "value", value.name().toLowerCase(java.util.Locale.US)));
    }

    /**
     * Package-visible so CCAnalyticsExtentions.track can queue facts here. The action, metric_id
     * and timestamp written below replace any keys of the same name already in the metric.
     */
    static synchronized void record(String action, JSONObject metric) {
        if (metricId == null) {
            // A name-based UUID, so the same device id always yields the same metric id across
            // launches.
            metricId = UUID.nameUUIDFromBytes(PreferencesHelper.getDeviceId().getBytes()).toString();
        }
        put(metric, "action", action);
        put(metric, "metric_id", metricId);
        put(metric, "timestamp", System.currentTimeMillis());
        // A metric that already names its event, such as event_downloaded, keeps that event.
        if (!metric.has("event_oid") && sessionEventOid != null) {
            put(metric, "event_oid", sessionEventOid);
        }
        // The metric is only queued; nothing goes out until flush.
        pending.put(metric);
    }

    private static void flush() {
        // With nothing pending, no request is made.
        if (pending.length() == 0) {
            return;
        }
        JSONObject batch = put(new JSONObject(), "app_oid", ApplicationDelegate.getAppOid());
        put(batch, "metrics", pending);
        // Replaced before dispatch, so metrics recorded from here on go into the next batch.
        pending = new JSONArray();
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_METRICS_URL).toString();
        HttpRequest request = CompassHttpClient.getInstance().post(url, batch, (JSONObject) null);
        // The request is made retryable under an oid only when an event is selected; otherwise it
        // is dispatched as it is.
        String eventOid = Event.getSelectedEventOid();
        (TextUtils.isEmpty(eventOid) ? request : request.retryable(eventOid)).dispatch(MetricsCallback.class);
    }

    /**
     * Turns JSONException into an unchecked IllegalArgumentException and returns the object so
     * that calls can nest, e.g. put(put(o, "a", 1), "b", 2).
     */
    static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Atomic, so a screen can read and clear it without taking the class lock.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean nextPageViewFromMenu = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Read and cleared by logBannerTap; it is set and read only under the class lock.
     */
    private static boolean actionFromDEG;

    /** Whether the next page view comes from a menu (taken and cleared by the screen it opens). */
    public static java.util.concurrent.atomic.AtomicBoolean getNextPageViewFromMenu() {
        return nextPageViewFromMenu;
    }

    public static void setNextPageViewFromMenu(boolean fromMenu) {
        nextPageViewFromMenu.set(fromMenu);
    }

    /** The next action is taken on the dynamic event guide (NAX home). */
    public static synchronized void setIsActionFromDEG(boolean fromDEG) {
        actionFromDEG = fromDEG;
    }

    public static synchronized void logEventDrawerOpened() {
        record("event_drawer_opened", new JSONObject());
    }

    public static synchronized void logBannerOid(String bannerOid) {
        record("banner_viewed", put(new JSONObject(), "banner_oid", bannerOid));
    }

    public static synchronized void logBannerTap(TrackedActionType action, String bannerOid) {
        JSONObject metric = put(new JSONObject(), "banner_oid", bannerOid);
        record(action.name().toLowerCase(java.util.Locale.US), put(metric, "from_deg", actionFromDEG));
        // Cleared after use, so the flag covers only one banner tap.
        actionFromDEG = false;
    }

    public static synchronized void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        record("external_web_page_viewed", put(put(new JSONObject(), "context", context.name()), "url", url));
    }

    public static synchronized void logExternalLinkViewed(TrackedParameterContext context, String appUrl, String url) {
        JSONObject metric = put(put(new JSONObject(), "context", context.name()), "app_url", appUrl);
        record("external_link_viewed", put(metric, "url", url));
    }

    public static synchronized void logEventLaunchItemSelectedMetrics(com.pelnenix.bearing.client.model.LaunchItem item) {
        if (item != null) {
            // A null item records nothing.
            record("launch_item_selected", put(put(new JSONObject(), "launch_item_oid", item.getOid()), "url", item.getUrl()));
        }
    }

    public static synchronized void logWebcastMetrics(TrackedParameterContext context, String url, String oid) {
        record("webcast_opened", put(put(put(new JSONObject(), "context", context.name()), "url", url), "entity_record_oid", oid));
    }

    /** An action taken on a detail screen (rating, check-in), on the entity shown, with its value if any. */
    public static synchronized void logDetailPageMetrics(TrackedActionType action, String tableName, String oid, String value) {
        JSONObject metric = put(put(new JSONObject(), "entity_table_name", tableName), "entity_record_oid", oid);
        // A null value leaves no "value" key, which is how the three-argument overload records no
        // value.
        record(action.name().toLowerCase(java.util.Locale.US), put(metric, "value", value));
    }

    public static void logDetailPageMetrics(TrackedActionType action, String tableName, String oid) {
        // Not synchronized itself; the lock is taken by the four-argument call.
        logDetailPageMetrics(action, tableName, oid, null);
    }

    public static synchronized void logCalendarExport(int count) {
        record("calendar_exported", put(new JSONObject(), "count", count));
    }

    /** A contact was shared, accepted or ignored: who shared it with whom. */
    public static synchronized void logContactShare(TrackedActionType action, String sharerOid, String receiverOid) {
        JSONObject metric = put(new JSONObject(), "sharer_oid", sharerOid);
        record(action.name().toLowerCase(java.util.Locale.US), put(metric, "receiver_oid", receiverOid));
    }

    public static synchronized void logContactExport(TrackedParameterContext context, int count) {
        record("contact_exported", put(put(new JSONObject(), "context", context.name()), "count", count));
    }

    public static class MetricsCallback extends AsyncDispatchCallback {

        /**
         * A batch that was sent needs no further handling.
         */
        @Override
        public void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result) {
        }

        @Override
        public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result) {
            // The failure is only logged; the batch is already out of pending, so it is not queued
            // here again.
            CCLogger.warn(TAG, "metrics not sent: " + result.error.getMessage());
        }
    }
}
