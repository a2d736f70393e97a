/*
 * Shows one session as a one-row list and acts on its button bar. buildOtherObjects wraps the
 * loaded session in a main section, and onFinishFetchingAllRelatedObjects later binds that section
 * into the list; the section's current schedule action decides whether button 2 adds or removes
 * the session. Reminders and bookmarks are toggled off the main thread in the event's tables, and
 * the screen then reloads. The photo button opens a social post screen keyed by this table name
 * and the session's oid.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.Collections;

/**
 * The detail screen of a session (arg "oid"): its main row (SessionMainSectionDataBinder) with the
 * button bar: note, reminder, add to schedule, bookmark, photo. Signed-out users are offered the
 * login once before their first reminder. It reloads when the user's schedule changes.
 */
public class SessionDetailFragment extends DetailFragment<Session> implements SessionDetailMainCallback,
        DetailOptionallyLoginCallback {

    /**
     * Null when no session was loaded; buttons 2 and the list row depend on it and are skipped
     * then.
     */
    private SessionDetailMainSection mainSection;

    @Override
    Class<? extends Session> getDataModelClass() {
        return Session.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = Event.getSelectedEvent();
        if (event != null) {
            // The observer is tied to the selected event's "schedule-items" URI, so without a
            // selected event nothing is registered and schedule changes won't refresh this screen.
            registerContentObserver(EventContentProvider.buildEntityUri(event, "schedule-items").build());
        }
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // Built here rather than in the view code so the list and button 2 both read the same
        // section; a missing data model leaves it null.
        mainSection = getDataModel() == null ? null : new SessionDetailMainSection(getDataModel(), this);
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        // The fetch can finish after the view is gone, so it stops here rather than touch views
        // that no longer exist.
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.view_detail_main_progressbar).setVisibility(View.GONE);
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        if (mainSection != null) {
            // The adapter gets exactly one binder, the main section; with no section the list
            // stays empty but the progress bar is still hidden.
            adapter.addAllBinder(Collections.<RecyclerViewDataBinder>singletonList(
                    new SessionMainSectionDataBinder(adapter, this, mainSection)));
        }
        RecyclerView list = view.findViewById(R.id.view_detail_main_recyclerview);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
    }

    @Override
    protected String setupTitleBarText() {
        // An empty title is used when no session is loaded; the same text is set on the activity
        // and returned to the caller.
        String title = getDataModel() != null ? getDataModel().getName() : "";
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
        return title;
    }

    @Override
    protected String getDetailContentTitle() {
        return getString(R.string.session_detail_content_title);
    }

    @Override
    protected String getTableName() {
        // This name is stored as entity_table_name in reminder and bookmark rows and sent as
        // entityTableName for photo posts, so changing it orphans existing rows.
        return "activities";
    }

    @Override
    public void bottomButtonClicked(int index) {
        // A button whose actionRedirected call returns true does nothing more here, since none of
        // the later branches match its index.
        if (index == 0 && !actionRedirected(SyncableAction.NOTE)) {
            showDetailEditNotesFragment();
        } else if (index == 1) {
            // The toggle happens at once for a signed-in user or once the "loginToSyncReminders"
            // setting is enabled; otherwise the login offer is shown with the button index, 1.
            if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncReminders")) {
                showLoginOptionDialog("loginToSyncReminders", index);
            } else {
                toggleMark("reminders");
            }
        } else if (index == 2 && mainSection != null) {
            // The boolean is true only when the section's available action is ADD_TO_SCHEDULE, so
            // any other action asks for removal.
            new BaseScheduleListViewModel.ToggleLimitedCapacitySession(Event.getSelectedEventOid(), getOid(),
                    mainSection.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE).execute();
        } else if (index == 3 && !actionRedirected(SyncableAction.BOOKMARK)) {
            toggleMark("bookmarks");
        } else if (index == 4 && !actionRedirected(SyncableAction.PHOTO)) {
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), Uri.parse("nx://socialpost")
                    .buildUpon().appendQueryParameter("entityTableName", getTableName())
                    .appendQueryParameter("entityOid", getOid()).build().toString());
            // The intent is started only if some activity resolves it; otherwise the tap has no
            // effect.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /** Continue: the reminder the login was offered for is set. */
    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        // Only a dialog whose optionalLoginDialogType argument is 1 leads on to the reminder; the
        // reminder button passes index 1 when it shows the offer.
        if (dialog.getArguments() != null && dialog.getArguments().getInt("optionalLoginDialogType") == 1) {
            toggleMark("reminders");
        }
    }

    /** Adds the session's row to the table (bookmarks, reminders), or removes it; then reloads. */
    private void toggleMark(final String table) {
        // Oid and event are read on the calling thread before the background task starts; with no
        // selected event nothing is toggled.
        final String oid = getOid();
        final Event event = Event.getSelectedEvent();
        if (event == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Uri uri = EventContentProvider.buildEntityUri(event, table).build();
                String[] args = {getTableName(), oid};
                // Deleting first makes this a toggle: if a matching row existed, it is removed and
                // 1 or more is returned; 0 means there was none, so one is inserted.
                if (StorageManager.getInstance().getContext().getContentResolver()
                        .delete(uri, "entity_table_name = ? AND entity_record_oid = ?", args) == 0) {
                    ContentValues row = new ContentValues();
                    row.put("entity_table_name", getTableName());
                    row.put("entity_record_oid", oid);
                    StorageManager.getInstance().getContext().getContentResolver().insert(uri, row);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The fragment may have been detached while the task ran, so the reload runs only
                // while it is still added.
                if (isAdded()) {
                    loadData(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
