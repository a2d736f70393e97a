/*
 * Runs the hub side of capacity-limited scheduling. It posts {"reservation": {"operation": ...}}
 * to the session's reservations URL, signed for the event. ReservationCallback applies the reply
 * to the local ScheduleItem and broadcasts the outcome. Failures are not retried; instead the
 * callback restores the state from before the request. A failed register is treated as "released",
 * and a failed unregister as "reserved".
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.android.volley.Request;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.Callback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reserves or releases the user's place in a session at the hub
 * (POST api/v3/events/{event}/sessions/{session}/reservations, signed for the event). The hub answers with the status:
 * "reserved" (with the user's schedule item), "full" or "released"; the schedule item and the screens follow it.
 */
public class SessionReservationRequest extends SessionReservationTask {
    private static final String TAG = SessionReservationRequest.class.getSimpleName();

    public SessionReservationRequest(SessionSchedulingRequest request) {
        super(request);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session session, ScheduleItem scheduleItem) {
        try {
            // For an add the body is {"reservation": {"operation": "register"}}; a JSONException
            // yields a null body after logging.
            return new JSONObject().put("reservation",
                    new JSONObject().put("operation", getRequest().getReservationOperation()));
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildSessionRequestJSONBody", "body not built", e);
            return null;
        }
    }

    @Override
    protected String getRequestUrl(Session session, ScheduleItem scheduleItem) {
        // Extends the event fetch base with {eventOid}/sessions/{sessionOid}/reservations; the
        // schedule item plays no part in the URL.
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(getRequest().getEventOid())
                .appendPath("sessions").appendPath(session.getOid()).appendPath("reservations").toString();
    }

    @Override
    protected void dispatch(String requestUrl, JSONObject body, JSONObject analyticsContext) {
        // The analytics context travels with the request, and the callback reads "session_oid" and
        // "reservation_operation" from the request's context to find the item and undo failures.
        new HttpRequest(Request.Method.POST, requestUrl, AuthenticationHelper.authorization(getRequest().getEventOid()),
                body, analyticsContext) {
            @Override
            public HttpResult waitForResponse() {
                // Executes synchronously through the shared client; dispatch routes the result to
                // a ReservationCallback.
                return CompassHttpClient.getInstance().execute(httpMethod(), url(), headers(), body());
            }
        }.dispatch(ReservationCallback.class);
    }

    /** Applies the hub's answer; a failed request leaves the session as it was before it. */
    public static class ReservationCallback implements Callback {

        @Override
        public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean retried) {
            // A reply without "status" gives "", which apply treats like a release: the item is
            // deleted and a removal is broadcast.
            apply(request.context(), result.json.optString("status"), result.json.optJSONObject("schedule_item"));
        }

        @Override
        public void onError(HttpRequestDetails request, ErrorHttpResult result, boolean retried) {
            CCLogger.warn(TAG, "onError", "reservation failed: " + result.statusCode);
            // The outcome is inverted so the local state snaps back: a failed "register" deletes
            // the item, and any other operation marks it registered again, with no hub item to
            // adopt.
            apply(request.context(), "register".equals(request.context().optString("reservation_operation"))
                    ? "released" : "reserved", null);
        }

        @Override
        public boolean shouldRetry(HttpRequestDetails request, ErrorHttpResult result) {
            // Retrying is off, so onError's rollback is final.
            return false;
        }

        /**
         * "reserved" marks the local item registered, saves it and adopts the hub's item, then
         * broadcasts an add even when no local item exists. Every other status deletes the item;
         * "full" sends "sessionsFull" in place of the removal broadcast.
         */
        private static void apply(JSONObject context, String status, JSONObject scheduleItem) {
            String sessionOid = context.optString("session_oid");
            ScheduleItem item = ScheduleItem.findWithRecordOid(sessionOid);
            if ("reserved".equals(status)) {
                if (item != null) {
                    item.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
                    item.save();
                    // the hub's schedule item gives the local one its oid, which the my-schedule list reads
                    item.onSyncSuccess(scheduleItem);
                }
                SessionRegistrationState.sendAddRemoveBroadcast(true, sessionOid);
                return;
            }
            if (item != null) {
                item.delete();
            }
            if ("full".equals(status)) {
                SessionRegistrationState.sendBroadcast("sessionsFull", sessionOid);
            } else {
                SessionRegistrationState.sendAddRemoveBroadcast(false, sessionOid);
            }
        }
    }
}
