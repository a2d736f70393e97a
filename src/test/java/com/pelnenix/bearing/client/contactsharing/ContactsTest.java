package com.pelnenix.bearing.client.contactsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.ContactShareConfirmDialogFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ContactsTest extends AppTestBase {

    @Before
    public void signInAsInes() throws Exception {
        JSONArray attendees = hub.store().find("events", "oid", "ev-harbor").getJSONObject("content").getJSONArray("attendees");
        attendees.getJSONObject(1).put("profile_visibility", "private").put("contact_id", "c-omar");
        attendees.getJSONObject(0).put("contact_id", "c-ines");
        for (String who : new String[]{"ines", "omar"}) {
            hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t-" + who)
                    .put("user_oid", "u-" + who).put("attendee_oid", "att-" + who));
        }
        download("ev-harbor");
        signIn("ines");
    }

    private static void signIn(String who) {
        ModelFixtures.signIn(who);
        UserProfile profile = UserProfile.getEventProfile("ev-harbor");
        ModelFixtures.row(profile != null ? profile : new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t-" + who);
    }

    private static void confirm(DialogFragment dialog) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private JSONObject hubContact(String owner, String oid) {
        JSONArray contacts = hub.store().collection("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (owner.equals(c.optString("owner_oid")) && oid.equals(c.optString("oid"))) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void confirmingSharesTheContactAndAPrivateAttendeeGetsARequest() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContactShareConfirmDialogFragment dialog = new ContactShareConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("attendeeOid", "att-omar");
        args.putString("attendeeName", "Omar Haddad");
        args.putString("contactableTableName", "attendees");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "share");
        confirm(dialog);
        assertEquals("Contact request sent", ShadowToast.getTextOfLatestToast());
        await(() -> SyncObject.findFirstByOid(Contact.class, "c-omar") != null && count("POST /api/v3/events/ev-harbor/contacts") == 1);
        assertEquals(Contact.Status.requested, SyncObject.findFirstByOid(Contact.class, "c-omar").getStatus());
        await(() -> hubContact("u-omar", "c-ines") != null);
        assertEquals("requested", hubContact("u-omar", "c-ines").getString("status"));
        assertEquals("shared", hubContact("u-ines", "c-omar").getString("shared_or_received"));
    }

    @Test
    public void receivedRequestsAreAcceptedOrIgnored() throws Exception {
        ContactSharingHandler handler = new ContactSharingHandler();
        handler.addContact("attendees", "att-omar");
        await(() -> hubContact("u-omar", "c-ines") != null);
        hub.store().add("contacts", new JSONObject("{oid:att-lena,event_oid:ev-harbor,owner_oid:u-omar,first_name:Lena,"
                + "status:requested,shared_or_received:received,request_oid:r-lena}"));
        signIn("omar");
        handler.refreshContacts(null);
        await(() -> SyncObject.findFirstByOid(Contact.class, "att-lena") != null);
        handler.acceptContactRequest(SyncObject.findFirstByOid(Contact.class, "c-ines"));
        handler.ignoreContactRequest(SyncObject.findFirstByOid(Contact.class, "att-lena"));
        await(() -> count("PUT /api/v3/events/ev-harbor/contacts/att-lena") == 1 && "accepted".equals(hubContact("u-ines", "c-omar").optString("status")));
        assertEquals("ignored", hubContact("u-omar", "att-lena").getString("status"));
        assertEquals(Contact.Status.accepted, SyncObject.findFirstByOid(Contact.class, "c-ines").getStatus());
        assertEquals(Contact.Status.ignored, SyncObject.findFirstByOid(Contact.class, "att-lena").getStatus());
    }

    @Test
    public void exportWritesTheContactToTheChosenAccount() throws Exception {
        ModelFixtures.row(new Contact(), "c-omar", "first_name", "Omar", "last_name", "Haddad", "email", "omar@harbor.invalid");
        shadowOf(AccountManager.get(app)).addAccount(new Account("ines@harbor.invalid", "com.invalid"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        EventGuideController home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        ContactExportHandlerFragment export = new ContactExportHandlerFragment();
        Bundle args = new Bundle();
        args.putString("oid", "c-omar");
        export.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().add(export, ContactExportHandlerFragment.TAG).commitNow();
        export.doExport();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment accounts = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContactExportHandlerFragment.TAG + "AlertDialog");
        AlertDialog list = (AlertDialog) accounts.getDialog();
        list.getListView().performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        confirm((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContactExportHandlerFragment.TAG + "AlertDialog"));
        await(() -> "Contact exported".equals(ShadowToast.getTextOfLatestToast()));
        List<ContentProviderOperation> written = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(3, written.size());
        String all = written.toString();
        assertFalse(all, !all.contains("ines@harbor.invalid") || !all.contains("Haddad") || !all.contains("omar@harbor.invalid"));
    }
}
