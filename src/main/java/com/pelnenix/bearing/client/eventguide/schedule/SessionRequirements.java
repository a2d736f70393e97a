/*
 * Turns a user's wish to add or remove a session into a schedule change along one of two paths.
 * The capacity path wraps the wish in a SessionSchedulingRequest and hands it to
 * SessionReservationRequest, whose callback updates the schedule item once the hub answers. The
 * legacy path edits the local schedule item on a background thread and broadcasts the outcome
 * right away.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionReservationRequest;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * How a session gets into or out of the user's schedule: with session capacities, as a reservation
 * that the hub grants or refuses; before them (legacy), straight in the local schedule.
 */
public class SessionRequirements {

    public static void handleSessionSchedulingRequest(String eventOid, Session session, boolean intendToAdd,
                                                      TrackedParameterContext metricContext) {
        // The boolean becomes the operation string sent to the hub; the reply callback reads
        // "reservation_operation" back to know which way a failed request must be undone.
        new SessionReservationRequest(new SessionSchedulingRequest(eventOid, session,
                intendToAdd ? "register" : "unregister", metricContext)).execute();
    }

    public static void handleSessionSchedulingRequestLegacy(String eventOid, final Session session,
                                                            final boolean intendToAdd, TrackedParameterContext metricContext) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A repeated add reuses the existing item instead of making a second one, and a
                // remove with no item deletes nothing.
                ScheduleItem item = ScheduleItem.scheduleItemForActivity(session);
                if (intendToAdd) {
                    if (item == null) {
                        item = new ScheduleItem();
                        item.setEntityTableName("activities");
                        item.setEntityRecordOid(session.getOid());
                        item.updateWithBackingSession(session);
                        item.setUpdatedBy("C");
                    }
                    item.saveWithStatus(ScheduleItem.Status.added);
                } else if (item != null) {
                    item.delete();
                }
                // The broadcast goes out even when nothing changed; for example, a remove with no
                // local item still announces the removal.
                SessionRegistrationState.sendAddRemoveBroadcast(intendToAdd, session.getOid());
                return null;
            }
        }.execute();
    }
}
