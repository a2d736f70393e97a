/*
 * Restores or reads the active event before the base class sets up, adds the form fragment once
 * with the intent's extras as its arguments, and saves the event with the instance state so
 * recreation gets it back.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Hosts the form of a custom schedule item (EditCustomScheduleItemFragment) for the event of its intent;
 * the intent's extras ("oid", "appointment_type", "prepopulate_invitee") are the form's arguments.
 */
public class EditScheduleItemActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
    private Event activeEvent;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the event is in place before the base class sets up and
        // fragments are restored.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        super.onCreate(savedInstanceState);
        // Only on first creation; afterwards the fragment manager restores the form.
        if (savedInstanceState == null) {
            Fragment form = new EditCustomScheduleItemFragment();
            // All extras, the event included, reach the form unchanged.
            form.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, form, "centerFragment").commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with initActiveEvent, which reads the saved event back from this bundle on
        // recreation.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return activeEvent;
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }
}
