/*
 * Shows an attendee or a contact, chosen by the "tableName" argument, as a single TextView that
 * holds the name with its suffix. getDataModelClass picks the model class, and
 * onFinishFetchingAllRelatedObjects writes the name into the view. The options menu has one action
 * per table. For an attendee it opens a confirmation dialog to add them as a contact. For a
 * contact it exports through a headless ContactExportHandlerFragment. Either action runs only if
 * actionRedirected returns false for its SyncableAction.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.ContactShareConfirmDialogFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The detail screen of an attendee (tableName "attendees") or of a contact ("contacts"): the name, with the menu
 * action to add the attendee as a contact or to export the contact to the address book.
 */
public class ContactDetailFragment extends DetailFragment<SyncObject> {

    @Override
    Class<? extends SyncObject> getDataModelClass() {
        // Any tableName other than "contacts", including null, loads an Attendee.
        return "contacts".equals(getTableName()) ? Contact.class : Attendee.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole screen is this one TextView; onFinishFetchingAllRelatedObjects relies on that
        // when it casts getView().
        return new TextView(inflater.getContext());
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        // getView() is null outside the view's lifetime, so a fetch that finishes then leaves the
        // text unset.
        if (getView() != null) {
            ((TextView) getView()).setText(getDetailContentTitle());
        }
    }

    @Override
    protected String setupTitleBarText() {
        // Also becomes the activity's title; it is "" while the model is missing or is neither an
        // Attendee nor a Contact.
        String title = getDetailContentTitle();
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
        return title;
    }

    @Override
    protected String getDetailContentTitle() {
        SyncObject model = getDataModel();
        return model instanceof Attendee ? ((Attendee) model).fullNameWithSuffix()
                : model instanceof Contact ? ((Contact) model).fullNameWithSuffix() : "";
    }

    @Override
    protected String getTableName() {
        // With no arguments this returns null, which the menu and getDataModelClass treat as the
        // attendees case.
        return getArguments() == null ? null : getArguments().getString("tableName");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Exactly one action is added: export for contacts, add-as-contact for everything else.
        if ("contacts".equals(getTableName())) {
            menu.add(Menu.NONE, R.id.action_export, Menu.NONE, R.string.contacts_my_contacts_export_confirm_title);
        } else {
            menu.add(Menu.NONE, R.id.action_add_contact, Menu.NONE, R.string.attendee_detail_add_contact_confirm_header);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When actionRedirected returns true, the dialog is not shown and the tap is passed on to
        // super.
        if (item.getItemId() == R.id.action_add_contact && !actionRedirected(SyncableAction.SHARE_CONTACT)) {
            ContactShareConfirmDialogFragment dialog = new ContactShareConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putString("attendeeOid", getOid());
            args.putString("attendeeName", getDetailContentTitle());
            args.putString("contactableTableName", getTableName());
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "contact_share_confirm");
            return true;
        }
        if (item.getItemId() == R.id.action_export && !actionRedirected(SyncableAction.EXPORT)) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Reuses a handler already added under its tag, so repeated taps never add a second
            // one; commitNow attaches a new one before doExport runs.
            ContactExportHandlerFragment export = (ContactExportHandlerFragment) fm.findFragmentByTag(ContactExportHandlerFragment.TAG);
            if (export == null) {
                export = new ContactExportHandlerFragment();
                Bundle args = new Bundle();
                args.putString("oid", getOid());
                export.setArguments(args);
                fm.beginTransaction().add(export, ContactExportHandlerFragment.TAG).commitNow();
            }
            export.doExport();
            return true;
        }
        // Taps not handled above, including redirected ones, go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
