/*
 * Shows a single top-aligned EditText for the note. Once the view exists, the entity's note is
 * looked up off the main thread and its text shown unless the field already holds text. On pause,
 * if the text differs from the note, or is non-empty when there is no note, it goes to
 * SocialSharingHandler as a NOTE share, and the local note takes the new text so the next pause
 * compares against it.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;

/**
 * Edits the user's note about an entity (arguments "tableName" and "oid", the entity's oid). The
 * text is kept when the screen is left; a new note has no oid until the hub gives it one.
 */
public class EditNotesFragment extends Fragment {
    private EditText editText;
    private CompassItem note;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editText = new EditText(getActivity());
        // The id lets Android restore typed text after recreation, which is why the lookup below
        // leaves non-empty text alone.
        editText.setId(R.id.edit_notes_text);
        editText.setGravity(Gravity.TOP);
        editText.setHint(R.string.my_notes_edit_hint);
        return editText;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final String tableName = getArguments().getString("tableName");
        final String oid = getArguments().getString("oid");
        new AsyncTask<Void, Void, CompassItem>() {
            @Override
            protected CompassItem doInBackground(Void... voids) {
                // Found by the entity's table and oid, not by a note oid; null when the entity has
                // no note.
                return CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(tableName, oid);
            }

            @Override
            protected void onPostExecute(CompassItem found) {
                note = found;
                // Text already in the field, typed or restored, wins over the stored note.
                if (found != null && editText.getText().length() == 0) {
                    editText.setText(found.getMessage());
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        String text = editText.getText().toString();
        // Example: no note and empty text sends nothing; note "a" with text "a" sends nothing;
        // note "a" with text "ab" sends an update.
        if (note == null ? text.isEmpty() : text.equals(note.getMessage())) {
            return;
        }
        // a new note is added at the hub, one with an oid updated there
        SharedItem item = new SharedItem();
        // A null oid marks the share as a new note.
        item.setOid(note != null ? note.getOid() : null);
        item.setEntityTableName(getArguments().getString("tableName"));
        item.setEntityOid(getArguments().getString("oid"));
        item.setShareType(CompassItem.ShareType.NOTE);
        item.setMessage(text);
        new SocialSharingHandler().share(item);
        // Keeps the sent text as the baseline for the next pause's comparison.
        note = note != null ? note : new CompassItem();
        note.setMessage(text);
    }
}
