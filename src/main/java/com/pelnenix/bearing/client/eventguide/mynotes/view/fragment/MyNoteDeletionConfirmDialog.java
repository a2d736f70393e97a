/*
 * Built through newInstance, which puts the note into the arguments so it survives recreation,
 * while the listener is a plain field the caller sets. Confirming deletes the note on a background
 * thread and then calls the listener on the main thread; cancelling only dismisses the dialog.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Asks before a note is deleted; once it is gone, the listener is told.
 */
public class MyNoteDeletionConfirmDialog extends DialogFragment {
    /**
     * The simple class name, usable as the fragment tag when showing the dialog.
     */
    public static final String TAG = MyNoteDeletionConfirmDialog.class.getSimpleName();

    public interface OnDeletedListener {
        void onMyNoteDeleted();
    }

    /**
     * Not kept in the arguments, so after recreation it stays null until set again, and a deletion
     * then ends without a callback.
     */
    private OnDeletedListener onDeletedListener;

    public static MyNoteDeletionConfirmDialog newInstance(CompassItem note) {
        MyNoteDeletionConfirmDialog dialog = new MyNoteDeletionConfirmDialog();
        Bundle args = new Bundle();
        args.putParcelable("note", note);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_notes_delete_confirm_title)
                .setPositiveButton(R.string.universal_delete, (dialog, which) -> deleteNote())
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    private void deleteNote() {
        // Read from the arguments, which outlive recreation; a null note is tolerated below.
        final CompassItem note = getArguments().getParcelable("note");
        // Captured now, so the task calls the listener set at confirm time even if the dialog is
        // gone when the delete ends.
        final OnDeletedListener listener = onDeletedListener;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (note != null) {
                    note.delete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The listener is called even when the note was null and nothing was deleted.
                if (listener != null) {
                    listener.onMyNoteDeleted();
                }
            }
        }.execute();
    }
}
