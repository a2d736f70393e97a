package com.pelnenix.bearing.client.eventguide.attendees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;

public class AttendeesTest extends AppTestBase {

    @Test
    public void sortIndicesFollowTheOrderAndObserversHearOfIt() throws Exception {
        Event event = download("ev-harbor");
        AtomicBoolean changed = new AtomicBoolean();
        app.getContentResolver().registerContentObserver(EventContentProvider.buildEntityUri(event, "attendees").build(), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed.set(true);
                    }
                });
        new SortIndexUpdateTask(Attendee.AttendeeSortOrder.LAST_NAME).execute();
        await(() -> "haddad omar".equals(SyncObject.findFirstByOid(Attendee.class, "att-omar").getAsString("sort_index")));
        await(changed::get);
        assertEquals("vogt lena", SyncObject.findFirstByOid(Attendee.class, "att-lena").getAsString("sort_index"));
    }

    @Test
    public void aVisibleUserHidesFromTheAttendeeList() throws Exception {
        hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t-ines"));
        download("ev-harbor");
        ModelFixtures.signIn("ines");
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t-ines");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AttendeeOptionsDialog dialog = new AttendeeOptionsDialog();
        Bundle args = new Bundle();
        args.putString("event_oid", "ev-harbor");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "options");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals(app.getString(R.string.attendees_attendee_options_hide_help_text),
                ((TextView) shown.findViewById(R.id.hint_show_on_attendee_list)).getText().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isAdded());
        assertFalse(UserProfile.getEventProfile("ev-harbor").isVisibleOnAttendeeList());
        assertFalse(hub.store().find("user_profiles", "access_token", "t-ines").getBoolean("is_visible_on_attendee_list"));
    }
}
