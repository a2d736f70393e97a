/*
 * Packs a reservation request's identifiers and its analytics origin into one JSONObject.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context kept with a reservation request: what its answer is applied to, and where the user
 * asked for it.
 */
public class SessionReservationRequestContextWrapper {
    private static final String TAG = SessionReservationRequestContextWrapper.class.getSimpleName();
    private final JSONObject json = new JSONObject();

    public SessionReservationRequestContextWrapper(TrackedParameterContext metricContext, String sessionOid,
                                                   String scheduleItemOid, String eventOid,
                                                   String reservationOperation, String capacityType) {
        // putOpt leaves out null values entirely, so a null sessionOid produces no "session_oid"
        // key, and optString then reads "".
        try {
            json.putOpt("metric_context", metricContext != null ? metricContext.name() : null)
                    .putOpt("session_oid", sessionOid)
                    .putOpt("schedule_item_oid", scheduleItemOid)
                    .putOpt("event_oid", eventOid)
                    .putOpt("reservation_operation", reservationOperation)
                    .putOpt("capacity_type", capacityType);
        } catch (JSONException e) {
            // On failure, the keys written before the failing one remain, and the partly filled
            // object is still handed out.
            CCLogger.error(TAG, "SessionReservationRequestContextWrapper", "context not built", e);
        }
    }

    /**
     * Returns the wrapper's own object, so any change to it changes this context.
     */
    public JSONObject getJsonObject() {
        return json;
    }
}
