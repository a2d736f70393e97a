/*
 * A non-cancelable alert whose only button starts the event directory as the only screen of a new
 * task, then finishes the activity that hosts the dialog.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;

/**
 * Tells a user blocked from the event that their access is gone; OK leads back to all events.
 */
public class AccessRevokedDialog extends DialogFragment {

    public static final String FRAGMENT_TAG = "access_revoked_dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without this, Back or a tap outside would dismiss the dialog and leave the user on the
        // current event screen.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.access_revoked_title)
                .setMessage(R.string.access_revoked_message)
                .setPositiveButton(R.string.universal_ok, (dialog, which) -> {
                    // The directory intent carries NEW_TASK and CLEAR_TASK, and finish() then ends
                    // the hosting activity as well.
                    startActivity(new IntentBuilder().buildEventDirectoryIntent(requireActivity()));
                    requireActivity().finish();
                })
                .create();
    }
}
