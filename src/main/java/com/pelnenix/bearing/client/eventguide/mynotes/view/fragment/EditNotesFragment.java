package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;

/**
 * Edits the user's note about an entity of the event (args "oid" and "tableName" of the entity).
 * Save shares the note (SocialSharingHandler: kept locally, sent to the hub) and goes back.
 */
public class EditNotesFragment extends Fragment {

    private EditText text;
    private String noteOid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_notes, container, false);
        text = view.findViewById(R.id.edit_notes_text);
        getActivity().setTitle(R.string.edit_notes_title);
        final boolean restored = savedInstanceState != null;
        new AsyncTask<Void, Void, CompassItem>() {
            @Override
            protected CompassItem doInBackground(Void... voids) {
                return CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(
                        getArguments().getString("tableName"), getArguments().getString("oid"));
            }

            @Override
            protected void onPostExecute(CompassItem note) {
                if (note != null) {
                    noteOid = note.getOid();
                    if (!restored && isAdded()) {
                        text.setText(note.getMessage());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.edit_notes_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save) {
            return super.onOptionsItemSelected(item);
        }
        SharedItem note = new SharedItem();
        note.setOid(noteOid);
        note.setEntityTableName(getArguments().getString("tableName"));
        note.setEntityOid(getArguments().getString("oid"));
        note.setShareType(CompassItem.ShareType.NOTE);
        note.setMessage(text.getText().toString());
        new SocialSharingHandler().share(note);
        getFragmentManager().popBackStack();
        return true;
    }
}
