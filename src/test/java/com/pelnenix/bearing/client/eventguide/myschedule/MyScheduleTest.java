/*
 * Covers appointments shown in the detail screen, custom schedule items created from the
 * my-schedule list, and export of the schedule to the device calendar. signIn() registers the
 * profile at the hub, downloads the event, and writes local User and UserProfile rows. Tests then
 * add ScheduleItem and invitee rows, open screens through navigator URLs, and check both the
 * screen and the hub store. Calendar is a small content provider registered under the calendar
 * authority so that exported rows can be read back.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.*;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My schedule's appointments, custom items and calendar export. */
public class MyScheduleTest extends AppTestBase {
    /**
     * The detail activity showing the appointment, set by openAppointment().
     */
    private DetailActivity a;

    private Event signIn() throws Exception {
        hub.store().add("user_profiles", new JSONObject("{event_oid:ev-harbor,access_token:t-ines}"));
        Event event = download("ev-harbor");
        row(new User(), "u-ines", "ident", "ines", "email", "ines@summit.invalid");
        row(new UserProfile(), "p-ines", "event_oid", "ev-harbor", "access_token", "t-ines");
        return event;
    }

    private void openAppointment() throws Exception {
        signIn();
        // The appointment lists edit and delete as available actions; the second test uses both
        // menu actions.
        row(new ScheduleItem(), "si-coffee", "name", "Coffee with Omar", "note", "Talk tides",
                "available_actions", Arrays.asList("edit", "delete"));
        for (String ident : new String[]{"ines", "omar"}) {
            // Two invitees, each row's oid equal to its ident; only the first one is the
            // organizer.
            row(new ScheduleItemInvitee(), ident, "schedule_item_oid", "si-coffee", "ident", ident, "is_organizer", ident.equals("ines"));
        }
        a = Robolectric.buildActivity(DetailActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(
                app, NavigatorUrl.detailUrlWithTableNameAndOid("schedule_items", "si-coffee"))).setup().get();
        // The detail content loads after setup(), so the title is awaited; contentEquals compares
        // against the CharSequence title directly.
        await(() -> "Coffee with Omar".contentEquals(a.getTitle()));
    }

    @Test
    public void appointmentShowsItsSections() throws Exception {
        openAppointment();
        RecyclerView list = a.findViewById(R.id.view_detail_main_recyclerview);
        // A RecyclerView attaches child views only during layout, so it is laid out in a 1000 by
        // 4000 area, tall enough for all seven sections.
        list.layout(0, 0, 1000, 4000);
        assertEquals(7, list.getChildCount());
        // Child 2 holds the appointment's note, and child 6 is expected to show the second
        // invitee's full name rather than the ident.
        assertEquals("Talk tides", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals("Omar Haddad", ((TextView) list.getChildAt(6)).getText().toString());
    }

    @Test
    public void appointmentReloadsAfterEditAndIsDeleted() throws Exception {
        openAppointment();
        androidx.fragment.app.Fragment detail = a.getSupportFragmentManager().findFragmentByTag("centerFragment");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // The edit action starts an activity for a result; its intent is kept so the result can be
        // delivered back to it.
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        // The edit is simulated by renaming the stored item and returning RESULT_OK with
        // itemStatusKey 2, after which the detail reloads and shows the new name.
        row(SyncObject.findFirstByOid(ScheduleItem.class, "si-coffee"), "si-coffee", "name", "Tea with Omar");
        shadowOf(a).receiveResult(edit, RESULT_OK, new Intent().putExtra("itemStatusKey", 2));
        await(() -> "Tea with Omar".contentEquals(a.getTitle()));
        hub.store().add("schedule_items", new JSONObject("{oid:si-coffee}"));
        // The hub holds the item before deletion, and the last check expects its schedule_items
        // collection to be empty afterwards.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ((AlertDialogFragment) a.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, "si-coffee"));
        assertEquals(0, hub.store().collection("schedule_items").length());
    }

    /** My schedule as the app opens it; the titles of its rows once it shows that many. */
    private ActivityController<MyScheduleActivity> openMySchedule() {
        return Robolectric.buildActivity(MyScheduleActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://mySchedule")).setup();
    }

    private static List<String> rows(Activity screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.schedule_list);
        // Waits until the list has that many child views, then reads text1 of each; the count must
        // match the rows actually attached.
        await(() -> list.getChildCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void customItemIsSavedWithGuests() throws Exception {
        signIn();
        ActivityController<MyScheduleActivity> screen = openMySchedule();
        // Waits for the single existing row so the list has loaded before the menu is used.
        rows(screen.get(), 1);
        shadowOf(screen.get()).clickMenuItem(R.id.action_add);
        // Robolectric records the started intent instead of launching it, so the edit form is
        // built from that intent here.
        Activity form = Robolectric.buildActivity(EditScheduleItemActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        ((TextView) form.findViewById(R.id.schedule_item_name)).setText("Dock walk");
        form.findViewById(R.id.schedule_item_add_guests).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The guest picker's answer is faked as a parcelable list extra, selectedAttendees,
        // holding one Attendee found by oid.
        shadowOf(form).receiveResult(picker, RESULT_OK, new Intent().putParcelableArrayListExtra("selectedAttendees",
                new ArrayList<>(Arrays.asList(SyncObject.findFirstByOid(Attendee.class, "att-lena")))));
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.schedule_item_save).performClick();
        await(form::isFinishing);
        // The form finishes with itemStatusKey 2, the same value the edit flow above sends back.
        assertEquals(2, shadowOf(form).getResultIntent().getIntExtra("itemStatusKey", 0));
        JSONObject sent = hub.store().find("schedule_items", "name", "Dock walk");
        // The hub receives the guests as a JSON array of idents.
        assertEquals("[\"lena\"]", sent.getJSONArray("invitees").toString());
        // A pause and resume makes the list load again, now with two rows including the new item.
        screen.pause().resume();
        assertTrue(rows(screen.get(), 2).contains("Dock walk"));
    }

    /** The device's calendar (the host's part): it keeps the rows written. */
    public static class Calendar extends ContentProvider {
        /**
         * Each inserted ContentValues in arrival order; insert returns the URI with the new list
         * size as id, so ids start at 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query answers an empty cursor with the asked columns, so any lookup of
            // existing calendars or events finds none.
            return new MatrixCursor(projection);
        }

        public boolean onCreate() { return true; }
        /**
         * delete and update change nothing and report zero rows affected.
         */
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        public String getType(Uri uri) { return null; }
    }

    @Test
    public void scheduleIsListedOpensItsDetailAndIsExported() throws Exception {
        signIn();
        Activity screen = openMySchedule().get();
        assertEquals(Arrays.asList("Opening Keynote"), rows(screen, 1));
        ((ListView) screen.findViewById(R.id.schedule_list)).performItemClick(null, 0, 0);
        assertEquals(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "act-keynote"), shadowOf(screen).getNextStartedActivity().getDataString());

        // Registers the provider under CalendarContract.AUTHORITY so the app's calendar writes
        // land in rows; both calendar permissions are granted before the export is triggered.
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf(screen).clickMenuItem(R.id.action_export);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.schedule_my_schedule_export_success_message), ShadowToast.getTextOfLatestToast());
        // The keynote event is expected as the second insert, at index 1, not the first.
        assertEquals("Opening Keynote", calendar.rows.get(1).getAsString(CalendarContract.Events.TITLE));
    }
}
