package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Hosts the attendee pickers: "nx://attendeePicker" picks guests (AttendeePickerFragment),
 * "nx://newMessage" picks the recipients of a new message (MessageRecepientPickerFragment).
 */
public class AttendeePickerActivity extends BaseToolbarActivity {

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            boolean message = getIntent().getData() != null && "newMessage".equals(getIntent().getData().getHost());
            Fragment picker = message ? new MessageRecepientPickerFragment() : new AttendeePickerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, picker, "centerFragment").commit();
        }
    }
}
