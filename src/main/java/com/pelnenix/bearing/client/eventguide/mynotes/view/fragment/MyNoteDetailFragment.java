/*
 * Shows one note's context line and text, and offers edit and delete actions for it. onViewCreated
 * reads the "oid" argument and loads the CompassItem on a background task. setNoteText then fills
 * the two text views and writes the item's table name, entity record oid and the item itself back
 * into the arguments bundle. goToEntityDetailView and goToEditView read those stored arguments, so
 * both rely on that load having finished first. Delete opens a confirmation dialog with this
 * fragment as listener, and a finished deletion leaves the screen; toolbar elevation is off while
 * the fragment is started.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;

public class MyNoteDetailFragment extends Fragment implements View.OnClickListener, MyNoteDeletionConfirmDialog.OnDeletedListener{
    private static final String TAG = MyNoteDetailFragment.class.getSimpleName();
    private TextView textViewNotesContext;
    private TextView textViewNotesText;
    /**
     * Stays null until setNoteText runs with a loaded item; the delete action hands whatever value
     * it holds at that moment to the dialog.
     */
    private CompassItem compassItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and neither the edit nor the delete
        // action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_my_notes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupTitleBar();

        Bundle args = getArguments();
        // Returning here, or on an empty oid below, leaves both text view fields and compassItem
        // null, because nothing is loaded.
        if (args == null) return;

        final String oid = args.getString("oid");
        if (TextUtils.isEmpty(oid)) return;

        ////////// setup OnDeletedListener ////////
        MyNoteDeletionConfirmDialog dialog = (MyNoteDeletionConfirmDialog) getFragmentManager().findFragmentByTag(MyNoteDeletionConfirmDialog.TAG);

        if(dialog != null)
            dialog.setOnDeletedListener(this);

        textViewNotesContext = view.findViewById(R.id.cc_my_notes_context);
        textViewNotesText = view.findViewById(R.id.cc_my_notes_text);

        // The lookup by oid runs off the main thread, and the views are touched only in
        // onPostExecute.
        new AsyncTask<String, Void, CompassItem>() {

            @Override
            protected CompassItem doInBackground(String... params) {
                return CompassItem.findFirstByOid(CompassItem.class, params[0]);
            }

            @Override
            protected void onPostExecute(CompassItem compassItem) {
                if (getActivity() == null) return; // we're not attached to a activity anymore
                setNoteText(compassItem);
            }

        }.execute(oid);
    }

    @Override
    public void onStart() {
        super.onStart();


        // The up button is shown only on phones hosted by the drawer or bottom-nav activity; on
        // tablets it is skipped.
        if(getActivity() instanceof BaseDrawerOrBottomNavActivity &&
                !ApplicationDelegate.isTablet()){
            ((BaseDrawerOrBottomNavActivity) getActivity()).showUpButton();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.my_note_detail_fragment, menu);
        MenuItem edit = menu.findItem(R.id.action_edit);

        // The edit item's action view is replaced by a styled text view whose click calls
        // goToEditView, so onOptionsItemSelected only has to handle delete.
        int textColor = getResources().getColor(R.color.nav_bar_text);
        TextView text = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(),
                textColor, android.R.color.holo_blue_light, android.R.color.transparent,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToEditView();
                    }
                });
        text.setText(R.string.universal_edit);
        edit.setActionView(text);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_delete) {
            FragmentManager fm = getFragmentManager();
            // The dialog gets compassItem as it is at the tap and reports back through
            // onMyNoteDeleted.
            MyNoteDeletionConfirmDialog dialogFragment = MyNoteDeletionConfirmDialog.newInstance(compassItem);
            dialogFragment.setOnDeletedListener(this);
            dialogFragment.show(fm, MyNoteDeletionConfirmDialog.TAG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setupTitleBar() {

        // Get the list name
        String listName = null;
        Bundle extras = getArguments();
        if(extras != null){
            listName = extras.getString("listName");
        }

        // list name could be an empty string so we're checking for null
        String title = (listName == null)
                ?  getResources().getString(R.string.my_notes_note_detail_full_title)
                : listName;

        // Only a missing key falls back to the default title: a listName of "" gives an empty
        // title, not the default string.
        getActivity().setTitle(title);

        // Paired with onStop, which turns elevation back on when the fragment is no longer
        // started.
        ElevationUtility.setToolbarElevation(getActivity(), false);
    }

    private void setNoteText(CompassItem item) {

        // this should never happen
        if (item == null) {
            // A missing item closes the whole host activity, not just this fragment.
            getActivity().finish();
            return;
        }

        compassItem = item;

        // Not null here, because onViewCreated returned before starting the load when there were
        // no arguments.
        Bundle args = getArguments();

        // set the things for the bundle that we still need
        args.putString("tableName", item.getEntityTableName());
        // These keys are what goToEntityDetailView and goToEditView read, and onSaveInstanceState
        // copies them into the saved state.
        args.putString("entityRecordOid", item.getEntityRecordOid());
        args.putParcelable("compass_item_tag", item);

        setupNoteContext(item, textViewNotesContext);

        textViewNotesText.setText(item.getMessage());
        textViewNotesText.setOnClickListener(this);
        textViewNotesContext.setOnClickListener(this);
        //this tag has the object we want to delete
        textViewNotesText.setTag(item);

    }

    /**
     * The context line shows the name of the record the note is attached to; an empty or null name
     * clears the text and sets the view to GONE so no blank row remains.
     */
    private void setupNoteContext(CompassItem item, TextView forTextView) {
        // get the related name
        String related = SocialSharingHandler.getSharedItemName(item.getEntityTableName(), item.getEntityRecordOid());

        if(!TextUtils.isEmpty(related)) {
            forTextView.setText(related);
        }
        else {
            //clear the view
            forTextView.setText("");
            //hide the view if the related text is empty
            forTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Copies every argument, including the keys setNoteText added, into the saved state.
            outState.putAll(getArguments());
        }
    }

    @Override
    public void onClick(View v) {
        // Only the context view navigates; the note text view also uses this listener, but its id
        // matches no case, so its taps do nothing.
        switch (v.getId()) {
            case R.id.cc_my_notes_context:
                goToEntityDetailView();
                break;
        }
    }

    private void goToEntityDetailView() {
        Bundle args = getArguments();
        if (args == null) return;

        // Both values are null until setNoteText has stored them.
        final String tableName = args.getString("tableName");
        final String oid = args.getString("entityRecordOid");

        // find the object and produce a url for it
        new AsyncTask<String, Void, SyncObject>() {
            @Override
            protected SyncObject doInBackground(String... params) {
                // For the attendees table, in any letter case, the stored record oid is matched
                // against Attendee's contact_id column; every other table is mapped to its model
                // class and matched by oid.
                if("attendees".equalsIgnoreCase(tableName)){
                    return SyncObject.findFirstByField(Attendee.class, "contact_id", oid);
                }
                else{
                    Class<? extends SyncObject> entityModelClass = EntityMetadata.modelClassForTableName(tableName);
                    return SyncObject.findFirstByOid(entityModelClass, oid);
                }
            }

            @Override
            protected void onPostExecute(SyncObject syncObject) {
                // Navigation happens only if the record still exists, a URL can be built for it
                // and the fragment is still attached; otherwise the tap does nothing.
                if(syncObject!=null && isAdded()) {
                    // get the url
                    String url = SocialSharingHandler.getNxUrlForContext(tableName, syncObject.getOid());
                    // The URL is built from the table name and the found object's own oid, which
                    // for attendees can differ from the stored contact id.
                    if (url != null) { // go to view now
                        IntentBuilder intentBuilder = new IntentBuilder();
                        startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(MyNoteDetailFragment.this.getActivity(), url));
                    }

                }
            }

        }.execute();
    }

    private void goToEditView(){
        Bundle args = getArguments();
        if (args == null) return;

        String tableName = args.getString("tableName");
        String oid = args.getString("entityRecordOid");

        // Replaces the container holding this fragment with the edit fragment and adds the step to
        // the back stack, so Back returns here; the edit fragment receives the related record's
        // oid under "oid", not the note's own oid.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment editNotesFragment = new EditNotesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("oid",oid);
        bundle.putString("tableName", tableName);
        editNotesFragment.setArguments(bundle);
        fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .replace(getId(), editNotesFragment, "edit_notes_fragment_tag")
                .commit();
    }

    @Override
    public void onMyNoteDeleted() {
        // Leaving by a simulated back press either pops the back stack or finishes the activity.
        getActivity().onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        ElevationUtility.setToolbarElevation(getActivity(), true);
    }
}
