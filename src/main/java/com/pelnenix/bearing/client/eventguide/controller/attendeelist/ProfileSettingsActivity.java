package com.pelnenix.bearing.client.eventguide.controller.attendeelist;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog;
import com.pelnenix.bearing.client.model.Event;

/**
 * The signed-in user's profile settings (nx://profileSettings, opened from the drawer's user header): the
 * user's visibility on the attendee list of the given event ("event_oid", else the selected event), in
 * AttendeeOptionsDialog. The screen closes with the dialog.
 */
public class ProfileSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                if (!isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            String eventOid = getIntent().getStringExtra("event_oid");
            Bundle args = new Bundle();
            args.putString("event_oid", eventOid != null ? eventOid : Event.getSelectedEventOid());
            AttendeeOptionsDialog dialog = new AttendeeOptionsDialog();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "attendee_options");
        }
    }
}
