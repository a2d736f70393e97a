/*
 * Inflates layout attendee_picker and looks up its five views by id once, in the constructor,
 * keeping them in final fields. When attachToParent is true, LayoutInflater.inflate returns the
 * parent, so root and all the lookups are on the parent.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.pelnenix.bearing.R;

/**
 * The views of layout attendee_picker (written by hand in place of the generated binding).
 */
public class AttendeePickerBinding implements ViewBinding {
    private final View root;
    public final View searchIcon;
    public final EditText searchText;
    public final LinearLayout selectedAttendees;
    public final TextView emptyState;
    public final ListView attendeeList;

    private AttendeePickerBinding(View root) {
        this.root = root;
        // findViewById returns null for an id the layout lacks, and these fields take that value
        // as it comes.
        searchIcon = root.findViewById(R.id.search_icon);
        searchText = root.findViewById(R.id.search_text);
        selectedAttendees = root.findViewById(R.id.selected_attendees);
        emptyState = root.findViewById(R.id.empty_state);
        attendeeList = root.findViewById(R.id.attendee_list);
    }

    public static AttendeePickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new AttendeePickerBinding(inflater.inflate(R.layout.attendee_picker, parent, attachToParent));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
