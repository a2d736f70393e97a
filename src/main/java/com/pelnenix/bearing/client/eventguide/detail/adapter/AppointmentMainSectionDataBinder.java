/*
 * Fills a single row from an Appointment: its name, then a time line built from its ScheduleItem.
 * With a start time, that line reads the day in the selected event's time zone followed by the
 * item's reminder text. Without one, it shows the location instead. The time line is hidden
 * whenever its text comes out empty.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The main row of an appointment's detail screen: its name, day and times, and place.
 */
public class AppointmentMainSectionDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private final Appointment appointment;

    public AppointmentMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, Appointment appointment) {
        super(adapter);
        this.appointment = appointment;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_appointment_main_section, parent, false)) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ScheduleItem item = appointment.getScheduleItem();
        ((TextView) holder.itemView.findViewById(R.id.view_appointment_main_title)).setText(appointment.getName());
        TextView time = holder.itemView.findViewById(R.id.view_appointment_main_time);
        if (item.getStartDatetime() != null) {
            // A formatter is built on every bind and given the event's zone, so the day shown is
            // the one at the event rather than on the device; the pattern gives short weekday,
            // short month and day number.
            SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            day.setTimeZone(Event.getSelectedEventTimeZone());
            time.setText(day.format(item.getStartDatetime()) + ", " + item.getReminderText());
        } else {
            // With no start time the line falls back to the location; TextView turns a null
            // location into empty text.
            time.setText(item.getLocation());
        }
        // Hides the line when the chosen text is empty, for example an item with no start time and
        // no location.
        time.setVisibility(time.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // The main section is always exactly one row.
        return 1;
    }
}
