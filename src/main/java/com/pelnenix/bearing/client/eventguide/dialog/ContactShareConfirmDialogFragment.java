/*
 * Asks the user to confirm adding an attendee as a contact, using the attendee oid, name and table
 * name that onCreate reads from the fragment arguments. Confirming calls addToContact, which adds
 * the contact through ContactSharingHandler. It then shows a toast chosen by network availability
 * and the contact's profile visibility, and reports RESULT_OK to the target fragment if one was
 * set.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * Dialog asking the user to confirm adding an attendee as a contact.
 */
public class ContactShareConfirmDialogFragment extends DialogFragment {
    /**
     * All three stay null when the fragment has no arguments.
     */
    String contactOid;
    String contactName;
    String contactTableName;
    ContactSharingHandler contactSharingHandler = new ContactSharingHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            contactOid = getArguments().getString("attendeeOid");
            contactName = getArguments().getString("attendeeName");
            contactTableName = getArguments().getString("contactableTableName");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // contactName fills the format placeholder in the body string.
        String message = String.format(getString(R.string.attendee_detail_add_contact_confirm_body), contactName);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.attendee_detail_add_contact_confirm_header)
                .setMessage(message)
                .setPositiveButton(R.string.universal_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addToContact();
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    private void addToContact() {
        // Without a table name nothing is added, no toast shows and the target fragment is not
        // notified.
        if (TextUtils.isEmpty(contactTableName)) {
            return;
        }
        IContact contact = contactSharingHandler.addContact(contactTableName, contactOid);
        // An attendee no longer stored here is not shared: as above, nothing more happens.
        if (contact == null) {
            return;
        }

        // The contact was already added above, and this check only picks the message. With a
        // network, a PRIVATE profile gets one toast and a PUBLIC profile another, while any other
        // visibility gets none.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (contact.getProfileVisibility() == IContact.ProfileVisibility.PRIVATE) {
                Toast.makeText(getActivity(), R.string.attendee_detail_add_contact_private_confirm_toast, Toast.LENGTH_SHORT).show();
            } else if (contact.getProfileVisibility() == IContact.ProfileVisibility.PUBLIC) {
                Toast.makeText(getActivity(), R.string.attendee_detail_add_contact_public_confirm_toast, Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    // A public contact also refreshes the options menu, so menu items can reflect
                    // the new contact.
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.attendee_detail_add_contact_network_failure, Toast.LENGTH_SHORT).show();
        }

        // Reached whether or not a network was available; the activity's own intent is passed as
        // the result data.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
        }
    }
}
