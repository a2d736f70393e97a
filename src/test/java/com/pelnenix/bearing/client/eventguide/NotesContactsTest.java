package com.pelnenix.bearing.client.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.os.*;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.*;

import androidx.appcompat.app.*;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.AttendeeListActivity;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.messaging.SendMessageActivity;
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
        // Attendees 0 and 1 of the event content get contact ids c-ines and c-omar; Omar's profile
        // is also made private.
        var attendees = hub.store().find("events", "oid", "ev-harbor").getJSONObject("content").getJSONArray("attendees");
        attendees.getJSONObject(0).put("contact_id", "c-ines");
        attendees.getJSONObject(1).put("contact_id", "c-omar").put("profile_visibility", "private");
        // One hub profile each for Ines and Omar, with tokens t-ines and t-omar, user oids and
        // attendee oids.
        for (String who : new String[]{"ines", "omar"}) {
            hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t-" + who)
                    .put("user_oid", "u-" + who).put("attendee_oid", "att-" + who));
        }
        download("ev-harbor");
        signIn("ines");
    }

    /**
     * Sets the local user and writes a profile row carrying that user's token. The row oid is p1
     * for every user.
     */
    private static void signIn(String who) {
        ModelFixtures.signIn(who);
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t-" + who);
    }

    /** The screen the URL resolves to, as the app opens it. */
    private <T extends Activity> T open(Class<T> screen, String url) throws Exception {
        return Robolectric.buildActivity(screen, new IntentBuilder().buildIntentFromUrl(app, url)).setup().get();
    }

    /** Taps the menu action of the screen's toolbar. */
    private static void tap(Activity screen, int action) {
        // Idles first so that menu setup posted to the main thread is done, and afterwards so that
        // the action's posted work runs.
        idle();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
        idle();
    }

    /** A detail screen once its attendee or contact is loaded. */
    private DetailActivity detail(String table, String oid) throws Exception {
        DetailActivity screen = open(DetailActivity.class, "nx://detail?tableName=" + table + "&oid=" + oid);
        // Waits for a title starting with "Omar", so this helper only suits Omar's attendee or
        // contact records.
        await(() -> screen.getTitle().toString().startsWith("Omar"));
        return screen;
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
        // Null when the hub has no contact with that oid. optString gives an empty string when the
        // status is absent.
        return contact == null ? null : contact.optString("status");
    }

    private static Contact contact(String oid) {
        return Contact.findFirstByOid(Contact.class, oid);
    }

    @Test
    public void noteShownAndDeleted() throws Exception {
        // A local NOTE row that points at the keynote activity, which supplies the context text
        // checked below.
        ModelFixtures.row(new CompassItem(), "n1", "entity_table_name", "activities", "entity_record_oid", "act-keynote",
                "share_type", "NOTE", "message", "Ask about the roadmap");
        var screen = open(MyNoteDetailActivity.class, "nx://notesDetail?oid=n1");
        TextView text = screen.findViewById(R.id.cc_my_notes_text);
        await(() -> "Ask about the roadmap".equals(text.getText().toString()));
        assertEquals("Opening Keynote", ((TextView) screen.findViewById(R.id.cc_my_notes_context)).getText().toString());
        var fm = screen.getSupportFragmentManager();
        // Sends the delete action straight to the center fragment using a fake menu item.
        fm.findFragmentByTag("centerFragment").onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        idle();
        confirm(fm.findFragmentByTag("MyNoteDeletionConfirmDialog"));
        await(screen::isFinishing);
        assertEquals(null, Contact.findFirstByOid(CompassItem.class, "n1"));
    }

    @Test
    public void sortIndicesByLastName() throws Exception {
        var list = open(AttendeeListActivity.class, "nx://attendees");
        tap(list, R.id.action_sort_last_name);
        ListView rows = list.findViewById(R.id.attendee_list);
        // Sort indices are "last first" in lower case, for example "vogt lena". The wait also
        // needs the list to show Omar Haddad in row 0.
        await(() -> "vogt lena".equals(Contact.findFirstByOid(Attendee.class, "att-lena").getAsString("sort_index"))
                && "Omar Haddad".equals(rows.getAdapter().getItem(0)));
        assertEquals("haddad omar", Contact.findFirstByOid(Attendee.class, "att-omar").getAsString("sort_index"));
    }

    @Test
    public void messageGoesToThePickedRecipient() throws Exception {
        ModelFixtures.row(Contact.findFirstByOid(Attendee.class, "att-omar"), "att-omar", "messaging_id", "m-omar");
        var picker = pickHaddadAsRecipient();
        await(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);
        var started = shadowOf(picker).getNextStartedActivityForResult();
        // Builds the send screen from a copy of the intent the picker started for a result.
        var send = Robolectric.buildActivity(SendMessageActivity.class, new Intent(started.intent)).setup().get();
        ((TextView) send.findViewById(R.id.message_text)).setText("Coffee at ten?");
        tap(send, R.id.action_send);
        await(send::isFinishing);
        JSONObject sent = hub.store().find("messages", "body", "Coffee at ten?");
        // The hub stores the message in channel-1 with Ines's user oid as sender.
        assertEquals("channel-1 u-ines", sent.getString("channel") + " " + sent.getString("sender"));
        // Returns the send screen's result code to the picker, which then finishes.
        shadowOf(picker).receiveResult(started.intent, shadowOf(send).getResultCode(), null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void privateAttendeeAcceptsOrIgnoresAConfirmedShare() throws Exception {
        var screen = detail("attendees", "att-omar");
        // Adding a contact asks for confirmation first; the share is only sent once the dialog is
        // confirmed.
        tap(screen, R.id.action_add_contact);
        confirm(screen.getSupportFragmentManager().findFragmentByTag("contact_share_confirm"));
        assertEquals("Contact request sent", ShadowToast.getTextOfLatestToast());
        // Waits until the local contact c-omar exists and the hub's c-ines record has status
        // "requested".
        await(() -> contact("c-omar") != null && "requested".equals(atHub("c-ines")));
        assertEquals(Contact.Status.requested, contact("c-omar").getStatus());
        // A received request from Lena to Omar, so Omar has one request to ignore alongside
        // Ines's.
        hub.store().add("contacts", new JSONObject("{oid:c-lena,event_oid:ev-harbor,owner_oid:u-omar,first_name:Lena,"
                + "status:requested,shared_or_received:received,request_oid:r-lena}"));
        signIn("omar");
        var handler = new ContactSharingHandler();
        // Signed in as Omar, the refresh pulls his contacts, including c-ines and c-lena, into the
        // local store.
        handler.refreshContacts(null);
        await(() -> contact("c-lena") != null);
        handler.acceptContactRequest(contact("c-ines"));
        handler.ignoreContactRequest(contact("c-lena"));
        // Accepting and ignoring show up at the hub as c-omar "accepted" and c-lena "ignored".
        await(() -> "accepted".equals(atHub("c-omar")) && "ignored".equals(atHub("c-lena")));
        assertEquals(Contact.Status.ignored, contact("c-lena").getStatus());
    }

    @Test
    public void exportToTheChosenAccount() throws Exception {
        ModelFixtures.row(new Contact(), "c-omar", "first_name", "Omar", "last_name", "Haddad", "email", "omar@harbor.invalid");
        // One device account and the two contacts permissions, so the export can offer the account
        // and write to it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ines@harbor.invalid", "com.invalid"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        var screen = detail("contacts", "c-omar");
        tap(screen, R.id.action_export);
        var fm = screen.getSupportFragmentManager();
        String tag = ContactExportHandlerFragment.TAG + "AlertDialog";
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        confirm(fm.findFragmentByTag(tag));
        await(() -> "Contact exported".equals(ShadowToast.getTextOfLatestToast()));
        // The batch written to the contacts provider must mention the chosen account, the last
        // name and the email.
        String written = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        for (String value : new String[]{"ines@harbor.invalid", "Haddad", "omar@harbor.invalid"}) {
            // Same as asserting that the value is contained, with the whole batch as the failure
            // message.
            assertFalse(written, !written.contains(value));
        }
    }

    @Test
    public void visibleUserHidesFromTheList() throws Exception {
        var list = open(AttendeeListActivity.class, "nx://attendees");
        tap(list, R.id.action_attendee_options);
        var dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("attendee_options");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isAdded());
        assertFalse(UserProfile.getEventProfile("ev-harbor").isVisibleOnAttendeeList());
        assertFalse(hub.store().find("user_profiles", "access_token", "t-ines").optBoolean("is_visible_on_attendee_list"));
    }

    /** Types the note in the open editor and leaves it. */
    private static void writeNote(androidx.fragment.app.FragmentActivity screen, String text) {
        // The editor is found by tag. Leaving it by popping the back stack is what makes the
        // screen keep the typed text.
        var editor = screen.getSupportFragmentManager().findFragmentByTag("edit_notes_fragment_tag");
        ((TextView) editor.getView().findViewById(R.id.edit_notes_text)).setText(text);
        screen.getSupportFragmentManager().popBackStack();
        idle();
    }

    @Test
    public void noteWrittenOnASessionAndEditedOnItsScreenReachesTheHub() throws Exception {
        // Marks the event as opened, which the session detail screen uses.
        new OpenedEvent(Event.getSelectedEvent()).save();
        var session = open(DetailActivity.class, "nx://detail?tableName=activities&oid=act-keynote");
        await(() -> session.findViewById(R.id.view_session_detail_buttonbar_note) != null);
        session.findViewById(R.id.view_session_detail_buttonbar_note).performClick();
        idle();
        writeNote(session, "Ask about the roadmap");
        // Waits for a local note under oid notes-1, then checks the hub's note of the same oid for
        // text and author.
        await(() -> CompassItem.findFirstByOid(CompassItem.class, "notes-1") != null);
        assertEquals("Ask about the roadmap u-ines", hub.store().find("notes", "oid", "notes-1").getString("message") + " "
                + hub.store().find("notes", "oid", "notes-1").getString("user_oid"));

        var screen = open(MyNoteDetailActivity.class, "nx://notesDetail?oid=notes-1");
        TextView text = screen.findViewById(R.id.cc_my_notes_text);
        await(() -> "Ask about the roadmap".equals(text.getText().toString()));
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit).getActionView().performClick();
        idle();
        writeNote(screen, "Ask about the roadmap and the price");
        await(() -> "Ask about the roadmap and the price".equals(hub.store().find("notes", "oid", "notes-1").optString("message")));
        // The hub still holds a single note, so the edit changed notes-1 rather than adding a
        // second note.
        assertEquals(1, hub.store().collection("notes").length());
    }

    @Test
    public void pickingOnlyAnAttendeeWithoutAMessagingIdTellsMessagingIsUnavailable() throws Exception {
        // No messaging id is set here, so Next only shows the toast and starts nothing.
        var picker = pickHaddadAsRecipient();
        await(() -> "Messaging is not available right now.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(picker).peekNextStartedActivityForResult());
    }

    @Test
    public void confirmingTheShareOfAnAttendeeNoLongerStoredHereSharesNothing() throws Exception {
        var screen = detail("attendees", "att-omar");
        // Deletes Omar's attendee row after the screen has loaded. Confirming the share then
        // creates no contact and the screen stays open.
        Contact.findFirstByOid(Attendee.class, "att-omar").delete();
        tap(screen, R.id.action_add_contact);
        confirm(screen.getSupportFragmentManager().findFragmentByTag("contact_share_confirm"));
        assertEquals(null, contact("c-omar"));
        assertFalse(screen.isFinishing());
    }

    /** From the attendee list's new message, picks the attendee found by "Had" and taps Next. */
    private AttendeePickerActivity pickHaddadAsRecipient() throws Exception {
        var list = open(AttendeeListActivity.class, "nx://attendees");
        tap(list, R.id.action_new_message);
        var picker = Robolectric.buildActivity(AttendeePickerActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((TextView) picker.findViewById(R.id.search_text)).setText("Had");
        ((ListView) picker.findViewById(R.id.attendee_list)).performItemClick(null, 0, 0);
        idle();
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_next).getActionView().performClick();
        return picker;
    }

    @Test
    public void aNoteLeftBeforeItsContextIsFoundOpensNothing() throws Exception {
        ModelFixtures.row(new CompassItem(), "n1", "entity_table_name", "activities", "entity_record_oid", "act-keynote",
                "share_type", "NOTE", "message", "Ask about the roadmap");
        // The controller is kept so the test can drive the note screen through pause, stop and
        // destroy.
        var note = Robolectric.buildActivity(MyNoteDetailActivity.class, new IntentBuilder().buildIntentFromUrl(app, "nx://notesDetail?oid=n1")).setup();
        TextView context = note.get().findViewById(R.id.cc_my_notes_context);
        await(() -> "Opening Keynote".equals(context.getText().toString()));
        // The click starts the context lookup, and the screen is destroyed before that lookup
        // finishes.
        context.performClick();
        note.pause().stop().destroy();
        var pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the AsyncTask pool has no running or queued work, then idles so any posted
        // result is delivered.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
        assertEquals(null, shadowOf(note.get()).peekNextStartedActivity());
    }

    @Test
    public void nextOnTheRecreatedPickerOpensOneChannelOfEveryRecipient() throws Exception {
        // Both recipients get messaging ids, so both can be added to the channel.
        for (String who : new String[]{"omar", "lena"}) {
            ModelFixtures.row(Contact.findFirstByOid(Attendee.class, "att-" + who), "att-" + who, "messaging_id", "m-" + who);
        }
        var list = open(AttendeeListActivity.class, "nx://attendees");
        tap(list, R.id.action_new_message);
        var picker = Robolectric.buildActivity(AttendeePickerActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        var fm = picker.getSupportFragmentManager();
        // Detaching and re-attaching the center fragment tears down and rebuilds its view before
        // any recipient is picked.
        fm.beginTransaction().detach(fm.findFragmentByTag("centerFragment")).commitNow();
        fm.beginTransaction().attach(fm.findFragmentByTag("centerFragment")).commitNow();
        // Each search narrows the list, and row 0 is then picked: Haddad first, then Vogt.
        for (String name : new String[]{"Had", "Vogt"}) {
            ((TextView) picker.findViewById(R.id.search_text)).setText(name);
            ((ListView) picker.findViewById(R.id.attendee_list)).performItemClick(null, 0, 0);
            idle();
        }
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_next).getActionView().performClick();
        await(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);
        // The channel ends up with three users, one more than the two recipients picked.
        assertEquals(3, hub.store().find("channels", "name", "channel-1").getJSONArray("users").length());
    }
}
