/*
 * Holds what a change to a session reservation needs: the event's oid, the session, the operation
 * string and the analytics context the request is tracked with. All four fields are final and set
 * once by the constructor, and the class has no logic besides its getters.
 */
package com.pelnenix.bearing.client.util.request;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * A user's request to reserve ("register") or release ("unregister") a place in a session.
 */
public class SessionSchedulingRequest {
    private final String eventOid;
    private final Session session;
    /**
     * Kept as the string given; the constructor does not check it against the operations it names.
     */
    private final String reservationOperation;
    private final TrackedParameterContext metricContext;

    public SessionSchedulingRequest(String eventOid, Session session, String reservationOperation,
                                    TrackedParameterContext metricContext) {
        this.eventOid = eventOid;
        this.session = session;
        this.reservationOperation = reservationOperation;
        this.metricContext = metricContext;
    }

    public String getEventOid() {
        return eventOid;
    }

    public Session getSession() {
        return session;
    }

    public String getReservationOperation() {
        return reservationOperation;
    }

    public TrackedParameterContext getMetricContext() {
        return metricContext;
    }
}
