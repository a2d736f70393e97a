package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * The intent that opens the form of a custom schedule item (an appointment) of an event: a new one, or
 * the one of scheduleItem(oid). The form answers RESULT_OK with "itemStatusKey" 2 once it saved.
 */
public class EditScheduleItemIntentBuilder {
    private final Event event;
    private final String appointmentType;
    private String oid;
    private String title;

    private EditScheduleItemIntentBuilder(Event event, String appointmentType) {
        this.event = event;
        this.appointmentType = appointmentType;
    }

    public static EditScheduleItemIntentBuilder newInstance(Event event, String appointmentType) {
        return new EditScheduleItemIntentBuilder(event, appointmentType);
    }

    public EditScheduleItemIntentBuilder scheduleItem(String oid) {
        this.oid = oid;
        return this;
    }

    public EditScheduleItemIntentBuilder title(String title) {
        this.title = title;
        return this;
    }

    public Intent build(Context context) {
        return new Intent(context, EditScheduleItemActivity.class).putExtra(ActiveEventHelper.ACTIVE_EVENT, event)
                .putExtra("oid", oid).putExtra("appointment_type", appointmentType).putExtra("title", title);
    }
}
