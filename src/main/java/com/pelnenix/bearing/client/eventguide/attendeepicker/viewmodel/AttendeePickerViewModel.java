package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendees picked, and the attendees of the event that match a search (not the user, not picked).
 */
public class AttendeePickerViewModel {
    private final ArrayList<Attendee> selectedAttendees = new ArrayList<>();

    public ArrayList<Attendee> getSelectedAttendees() {
        return selectedAttendees;
    }

    /** The messaging ids of the attendees picked (those that have one); null when none has one. */
    public List<String> getAttendeeMessagingIds() {
        List<String> ids = new ArrayList<>();
        for (Attendee attendee : selectedAttendees) {
            if (!TextUtils.isEmpty(attendee.getAsString("messaging_id"))) {
                ids.add(attendee.getAsString("messaging_id"));
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    public List<Attendee> search(String text) {
        String like = "%" + text.trim() + "%";
        List<Attendee> found = new ArrayList<>();
        for (Attendee attendee : SyncObject.findByCriteria(Attendee.class, "(first_name LIKE ? OR last_name LIKE ?) AND ident IS NOT ?",
                new String[]{like, like, String.valueOf(User.getInstance().getIdent())}, "last_name, first_name")) {
            boolean picked = false;
            for (Attendee selected : selectedAttendees) {
                picked |= TextUtils.equals(selected.getOid(), attendee.getOid());
            }
            if (!picked) {
                found.add(attendee);
            }
        }
        return found;
    }
}
