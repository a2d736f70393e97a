package com.pelnenix.bearing.client.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.os.*;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.app.*;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog;
import com.pelnenix.bearing.client.eventguide.dialog.ContactShareConfirmDialogFragment;
import com.pelnenix.bearing.client.eventguide.mynotes.view.MyNoteDetailActivity;
import com.pelnenix.bearing.client.model.*;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class NotesContactsTest extends AppTestBase {

    @Before
    public void signInAsInes() throws Exception {
        var attendees = hub.store().find("events", "oid", "ev-harbor").getJSONObject("content").getJSONArray("attendees");
        attendees.getJSONObject(0).put("contact_id", "c-ines");
        attendees.getJSONObject(1).put("contact_id", "c-omar").put("profile_visibility", "private");
        for (String who : new String[]{"ines", "omar"}) {
            hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t-" + who)
                    .put("user_oid", "u-" + who).put("attendee_oid", "att-" + who));
        }
        download("ev-harbor");
        signIn("ines");
    }

    private static void signIn(String who) {
        ModelFixtures.signIn(who);
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t-" + who);
    }

    private static Bundle bundle(String... args) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        return bundle;
    }

    private static AlertDialog show(DialogFragment dialog, String... args) {
        dialog.setArguments(bundle(args));
        dialog.show(Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager(), "dialog");
        idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(Object dialog) {
        ((AlertDialog) ((DialogFragment) dialog).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String atHub(String oid) {
        JSONObject contact = hub.store().find("contacts", "oid", oid);
        return contact == null ? null : contact.optString("status");
    }

    private static Contact contact(String oid) {
        return Contact.findFirstByOid(Contact.class, oid);
    }

    @Test
    public void noteShownAndDeleted() throws Exception {
        ModelFixtures.row(new CompassItem(), "n1", "entity_table_name", "activities", "entity_record_oid", "act-keynote",
                "share_type", "NOTE", "message", "Ask about the roadmap");
        var screen = Robolectric.buildActivity(MyNoteDetailActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://notesDetail?oid=n1")).setup().get();
        TextView text = screen.findViewById(R.id.cc_my_notes_text);
        await(() -> "Ask about the roadmap".equals(text.getText().toString()));
        assertEquals("Opening Keynote", ((TextView) screen.findViewById(R.id.cc_my_notes_context)).getText().toString());
        var fm = screen.getSupportFragmentManager();
        fm.findFragmentByTag("centerFragment").onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        idle();
        confirm(fm.findFragmentByTag("MyNoteDeletionConfirmDialog"));
        await(screen::isFinishing);
        assertEquals(null, Contact.findFirstByOid(CompassItem.class, "n1"));
    }

    @Test
    public void sortIndicesByLastName() throws Exception {
        new SortIndexUpdateTask(Attendee.AttendeeSortOrder.LAST_NAME).execute();
        await(() -> "vogt lena".equals(Contact.findFirstByOid(Attendee.class, "att-lena").getAsString("sort_index")));
        assertEquals("haddad omar", Contact.findFirstByOid(Attendee.class, "att-omar").getAsString("sort_index"));
    }

    @Test
    public void privateAttendeeAcceptsOrIgnoresAConfirmedShare() throws Exception {
        var dialog = new ContactShareConfirmDialogFragment();
        show(dialog, "attendeeOid", "att-omar", "attendeeName", "Omar", "contactableTableName", "attendees");
        confirm(dialog);
        assertEquals("Contact request sent", ShadowToast.getTextOfLatestToast());
        await(() -> contact("c-omar") != null && "requested".equals(atHub("c-ines")));
        assertEquals(Contact.Status.requested, contact("c-omar").getStatus());
        hub.store().add("contacts", new JSONObject("{oid:c-lena,event_oid:ev-harbor,owner_oid:u-omar,first_name:Lena,"
                + "status:requested,shared_or_received:received,request_oid:r-lena}"));
        signIn("omar");
        var handler = new ContactSharingHandler();
        handler.refreshContacts(null);
        await(() -> contact("c-lena") != null);
        handler.acceptContactRequest(contact("c-ines"));
        handler.ignoreContactRequest(contact("c-lena"));
        await(() -> "accepted".equals(atHub("c-omar")) && "ignored".equals(atHub("c-lena")));
        assertEquals(Contact.Status.ignored, contact("c-lena").getStatus());
    }

    @Test
    public void exportToTheChosenAccount() throws Exception {
        ModelFixtures.row(new Contact(), "c-omar", "first_name", "Omar", "last_name", "Haddad", "email", "omar@harbor.invalid");
        shadowOf(AccountManager.get(app)).addAccount(new Account("ines@harbor.invalid", "com.invalid"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        var home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        var export = new ContactExportHandlerFragment();
        export.setArguments(bundle("oid", "c-omar"));
        home.getSupportFragmentManager().beginTransaction().add(export, "x").commitNow();
        export.doExport();
        idle();
        var fm = home.getSupportFragmentManager();
        String tag = ContactExportHandlerFragment.TAG + "AlertDialog";
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        confirm(fm.findFragmentByTag(tag));
        await(() -> "Contact exported".equals(ShadowToast.getTextOfLatestToast()));
        String written = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        for (String value : new String[]{"ines@harbor.invalid", "Haddad", "omar@harbor.invalid"}) {
            assertFalse(written, !written.contains(value));
        }
    }

    @Test
    public void visibleUserHidesFromTheList() throws Exception {
        var dialog = new AttendeeOptionsDialog();
        AlertDialog shown = show(dialog, "event_oid", "ev-harbor");
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isAdded());
        assertFalse(UserProfile.getEventProfile("ev-harbor").isVisibleOnAttendeeList());
        assertFalse(hub.store().find("user_profiles", "access_token", "t-ines").optBoolean("is_visible_on_attendee_list"));
    }
}
