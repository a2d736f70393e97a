package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

import org.json.JSONObject;

/**
 * Base task that marks a session's schedule item as pending, announces it, then passes the URL,
 * body and analytics context to the subclass. All of this runs on the background thread.
 */
public abstract class SessionReservationTask extends AsyncTask<Void, Void, Void>
{
    private final SessionSchedulingRequest request;

    public SessionReservationTask(SessionSchedulingRequest request)
    {
        this.request = request;
    }

    protected SessionSchedulingRequest getRequest()
    {
        return request;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        // Create a ScheduleItem with a registration status = pending_* or get the existing one.
        final Session session = request.getSession();
        final String reservationOperation = getRequest().getReservationOperation();
        // The lookup by session oid returns null when the session has no schedule item yet. A new
        // one is then created, so one session never gets a second item from here.
        ScheduleItem scheduleItem = preparePendingScheduleItemForRequest(session, ScheduleItem.findWithRecordOid(session.getOid()), reservationOperation);

        // Notify listeners that the session reservation is pending.
        SessionRegistrationState.sendBroadcast("sessionsPending", session.getOid());

        // Get the JSON body for the session request:
        final JSONObject body = buildSessionRequestJSONBody(session, scheduleItem);
        final JSONObject analyticsContext = new SessionReservationRequestContextWrapper(
                getRequest().getMetricContext(),
                getRequest().getSession().getOid(),
                scheduleItem.getOid(),
                getRequest().getEventOid(),
                reservationOperation,
                getRequest().getSession().getCapacityType()).getJsonObject();
        // The URL, body and analytics context all use the same saved item.
        dispatch(getRequestUrl(session, scheduleItem), body, analyticsContext);

        return null;
    }

    protected ScheduleItem preparePendingScheduleItemForRequest(Session session, ScheduleItem itemToSave, String reservationOperation)
    {
        // A new item is tied to the session's "activities" record, copies the session's details
        // and is stamped as updated by "C".
        if(itemToSave == null)
        {
            itemToSave = new ScheduleItem();
            itemToSave.setEntityTableName("activities");
            itemToSave.setEntityRecordOid(session.getOid());
            itemToSave.updateWithBackingSession(session);
            itemToSave.setUpdatedBy("C");
        }

        // create/update backing schedule item ready for update when the sync completes, update to pending
        if ("register".equals(reservationOperation))
        {
            itemToSave.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_registration.name());
        }
        else
        {
            // Any operation other than "register", including null, is saved as
            // pending_unregistration.
            itemToSave.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_unregistration.name());
        }
        // This save happens before the "sessionsPending" broadcast in doInBackground, so listeners
        // run after the pending status is stored.
        itemToSave.save();
        return itemToSave;
    }

    /*
     * Implement this method to build your subclass specific JSON body.
     */
    protected abstract JSONObject buildSessionRequestJSONBody(final Session session, final ScheduleItem scheduleItem);

    /*
     * Implement this method to dispatch the request to the server.
     */
    protected abstract void dispatch(final String requestUrl, final JSONObject body, final JSONObject analyticsContext);

    /*
     * Implement this method to return the endpoint URL for the session request.
     */
    protected abstract String getRequestUrl(final Session session, final ScheduleItem scheduleItem);
}
