/*
 * Shows a list of attendees with the platform's one-line list item, one row per attendee in list
 * order, each with the attendee's full name and suffix.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Attendee;

import java.util.List;

/**
 * One row per attendee of an appointment: the attendee's name.
 */
public class AppointmentAttendeesDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private final List<Attendee> attendees;

    public AppointmentAttendeesDataBinder(RecyclerViewDataBindAdapter adapter, List<Attendee> attendees) {
        super(adapter);
        // Only the reference is kept, so any later change to the list shows up in getItemCount and
        // the next bind.
        this.attendees = attendees;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false)) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(attendees.get(position).fullNameWithSuffix());
    }

    @Override
    public int getItemCount() {
        return attendees.size();
    }
}
