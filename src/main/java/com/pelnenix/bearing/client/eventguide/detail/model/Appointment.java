/*
 * Bundles a schedule item with its requester and attendee lists and a flag for whether the user is
 * one of the requesters. Name, description, type and editability are read from the item on every
 * call, so they follow any change to it.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.List;

/**
 * An appointment: a schedule item of the user's own with the attendees who asked for it (its
 * organizers, the requesters) and the attendees invited.
 */
public class Appointment {
    private final ScheduleItem item;
    private final List<Attendee> requesters;
    private final List<Attendee> attendees;
    /**
     * Set once in the constructor; the class never works it out from the requester list.
     */
    private final boolean selfRequester;

    public Appointment(ScheduleItem item, List<Attendee> requesters, List<Attendee> attendees, boolean selfRequester) {
        this.item = item;
        // The lists are kept as given and the getters return the same objects, so changes made by
        // either side are seen by the other.
        this.requesters = requesters;
        this.attendees = attendees;
        this.selfRequester = selfRequester;
    }

    public ScheduleItem getScheduleItem() {
        return item;
    }

    public String getName() {
        return item.getName();
    }

    public String getDescription() {
        // The description is the item's note; no separate text is stored.
        return item.getNote();
    }

    public String getAppointmentType() {
        return item.getAppointmentType();
    }

    public boolean isEditable() {
        return item.isEditable();
    }

    public List<Attendee> getRequesters() {
        return requesters;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    public boolean isSelfRequester() {
        return selfRequester;
    }
}
