/*
 * Hosts the debug menu. onCreate puts a DebugMenuFragment into debug_content only on a fresh
 * start. Each tapped entry replaces the menu with its tool fragment on the back stack, so Back
 * returns to the list. The activity also serves as an active-event context, reporting the event
 * set on it or, until one is set, the selected event. Entry 1 differs from the rest: it opens a
 * date-time picker dialog, whose result comes back to the menu fragment and is shown as a toast.
 */
package com.pelnenix.bearing.client.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.fragment.DebugDatabaseFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugDateTimePickerFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugGameFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperPrototype;
import com.pelnenix.bearing.client.debug.fragment.DebugSmartNetworkingFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSyncFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * The diagnostic tool (nx://debug, opened from the drawer): a list of the debug screens, each
 * opened over it.
 */
public class DebugActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
    /**
     * Null until setActiveEvent is called; until then getActiveEvent falls back to the selected
     * event.
     */
    private Event activeEvent;

    @Override
    public Event getActiveEvent() {
        return activeEvent != null ? activeEvent : Event.getSelectedEvent();
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_debug_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the menu, or the open tool, by itself;
        // adding another here would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.debug_content, new DebugMenuFragment()).commit();
        }
    }

    /** The tools, in the order of R.array.debug_tools. */
    public static class DebugMenuFragment extends ListFragment {
        /**
         * Request code with which the picker reports back to this fragment through
         * onActivityResult.
         */
        static final int CUSTOM_TIME_REQUEST = 42;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                    getResources().getStringArray(R.array.debug_tools)));
        }

        @Override
        public void onStart() {
            super.onStart();
            requireActivity().setTitle(R.string.debug_title);
        }

        @Override
        public void onListItemClick(ListView list, View view, int position, long id) {
            // Position 1 is the custom time picker. It is shown as a dialog targeting this
            // fragment rather than replacing it, and the return keeps the null slot in tools below
            // from being used.
            if (position == 1) {
                DialogFragment picker = new DebugDateTimePickerFragment();
                picker.setTargetFragment(this, CUSTOM_TIME_REQUEST);
                picker.show(requireFragmentManager(), "debug_time_picker");
                return;
            }
            // Indices line up with the entries of R.array.debug_tools, so a new entry needs its
            // fragment at the same index here.
            Fragment[] tools = {new DebugDatabaseFragment(), null, new DebugSyncFragment(), new DebugGameFragment(),
                    new DebugImageCropperPrototype(), new DebugSmartNetworkingFragment()};
            // Replaces the menu in its own container (getId()) and records the change on the back
            // stack.
            requireFragmentManager().beginTransaction().replace(getId(), tools[position], "debug_fragment_tag")
                    .addToBackStack(null).commit();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == CUSTOM_TIME_REQUEST) {
                // A result code of 1 means a custom time is now set; any other code is reported as
                // off.
                Toast.makeText(getContext(), resultCode == 1 ? R.string.debug_custom_time_set
                        : R.string.debug_custom_time_off, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
