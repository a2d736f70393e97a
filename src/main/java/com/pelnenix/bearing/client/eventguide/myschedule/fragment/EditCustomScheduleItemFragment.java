/*
 * Hosts the data-bound form for creating or editing a custom schedule item. onCreate reads an
 * optional "oid" argument. onCreateView then builds the view model from saved instance state, from
 * a new ScheduleItem when there is no oid, or from a background load of the item and its
 * non-organizer invitees. Invitees loaded from the database become the immutable attendees.
 * Selected attendees come from a "prepopulate_invitee" argument, from saved state, or from a guest
 * picker result with request code 2017. The view model writes its state on save and is detached
 * and dropped when the view is destroyed.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDataModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

public class EditCustomScheduleItemFragment extends Fragment {

    private static final String TAG = EditCustomScheduleItemFragment.class.getSimpleName();

    /**
     * Null until createViewModel runs, which can happen only after the background load finishes,
     * so callers of getViewModel must handle null.
     */
    EditCustomScheduleItemViewModel viewModel = null;
    //The data binding class for the dialog_edit_custom_schedule_event.xml layout.
    DialogEditCustomScheduleEventBinding dataBinding;
    /**
     * Set in onCreate, which runs before onCreateView, so the create-or-load choice below can read
     * it.
     */
    private String scheduleItemOid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        dataBinding = DialogEditCustomScheduleEventBinding.inflate(inflater, container, false);
        if (dataBinding == null) {
            return null;
        }
        final View view = dataBinding.getRoot();
        Event event = ActiveEventHelper.getActiveEvent(this);
        // With no active event no view model is created, and the form stays unbound.
        if (event == null) {
            CCLogger.error(TAG, "onCreateView: ", "active event was null while creating view!");
            return view;
        }
        ScheduleItem appointment = null;

        Attendee[] immutableAttendees = new Attendee[0];
        ArrayList<Attendee> selectedAttendees = new ArrayList<>();
        if (getArguments() != null) {
            Attendee attendee = getArguments().getParcelable("prepopulate_invitee");
            if (attendee != null) {
                selectedAttendees.add(attendee);
            }
        }
        // After recreation the saved bundle takes precedence and its selectedAttendees list
        // replaces any prepopulated invitee. If the bundle has no schedule_item, appointment stays
        // null and the item is loaded from the database below instead.
        if (savedInstanceState != null) {
            appointment = savedInstanceState.getParcelable("schedule_item");
            Parcelable[] attendees = savedInstanceState.getParcelableArray("immutableAttendees");
            if (attendees != null) {
                ArrayList<Attendee> attendeeList = SyncObject.restoreObjectFromParcelableArray(attendees, Attendee.class);
                // toArray with a zero-length array returns a new array sized to the list.
                immutableAttendees = attendeeList.toArray(immutableAttendees);
            }
            selectedAttendees = savedInstanceState.getParcelableArrayList("selectedAttendees");
        } else if (TextUtils.isEmpty(scheduleItemOid)) {
            appointment = new ScheduleItem();
        }
        if (appointment != null) {
            createViewModel(appointment, event, selectedAttendees, immutableAttendees);
        } else {
            new AsyncTask<String, Void, Bundle>() {
                @Override
                protected Bundle doInBackground(String... strings) {
                    Bundle returnBundle = new Bundle();
                    ScheduleItem appointment = ScheduleItem.findFirstByOid(ScheduleItem.class, strings[0]);
                    // A missing item returns an empty bundle, and onPostExecute then substitutes a
                    // new ScheduleItem, so the form behaves as in create mode.
                    if (appointment == null) {
                        return returnBundle;
                    }
                    returnBundle.putParcelable("schedule_item", appointment);
                    ArrayList<Attendee> immutableAttendees = new ArrayList<>();
                    SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
                    // Without a database the bundle holds the item but no immutableAttendees key,
                    // so onPostExecute reads null and uses an empty array.
                    if (db == null) {
                        return returnBundle;
                    }
                    SQLiteQueryBuilderHolder queryBuilder = db.getSQLiteQueryBuilder();

                    // Sorts invitees by last name, first name and suffix, case-insensitively, with
                    // null values treated as empty strings so they sort first.
                    String sortOrder = "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC";

                    queryBuilder.setTables(AppointmentDataModel.SCHEDULE_INVITEES_ATTENDEE_TABLE);

                    queryBuilder.setProjectionMap(AppointmentDataModel.appointmentAttendeeProjectionMap);

                    Cursor cursor = null;

                    try{
                        // Selects the invitee rows for this item, excluding the organizer
                        // (is_organizer = 0), with columns renamed by the projection map.
                        cursor = queryBuilder.query(
                                null,
                                "schedule_item_oid = ? " +
                                        "AND is_organizer = 0",
                                new String[]{appointment.getOid()},
                                null,
                                null,
                                sortOrder);

                        // The count check keeps the do-while from reading an empty cursor;
                        // moveToFirst positions on the first row before the first read.
                        if(cursor != null && cursor.getCount() > 0) {

                            cursor.moveToFirst();

                            do {
                                ContentValues cv = new ContentValues();
                                // Each row is copied into ContentValues because that is what the
                                // Attendee constructor takes.
                                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                                Attendee currentAttendee = new Attendee(cv);

                                immutableAttendees.add(currentAttendee);
                            }
                            while (cursor.moveToNext());

                        }
                    }
                    finally {
                        // Runs even when the query or a row conversion throws, so the cursor is
                        // always closed.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    returnBundle.putParcelableArrayList("immutableAttendees", immutableAttendees);
                    return returnBundle;
                }

                @Override
                protected void onPostExecute(Bundle bundle) {
                    super.onPostExecute(bundle);
                    ScheduleItem appointment = bundle.getParcelable("schedule_item");
                    ArrayList<Attendee> immutableAttendees = bundle.getParcelableArrayList("immutableAttendees");
                    if (getActivity() == null) {
                        return; // not attached to an activity anymore
                    }
                    if (appointment == null) {
                        appointment = new ScheduleItem();
                    }
                    String title = appointment.getName();
                    if (!TextUtils.isEmpty(title))
                        getActivity().setTitle(title);

                    Attendee[] immutableAttendeeArray = new Attendee[0];
                    if (immutableAttendees != null && immutableAttendees.size() > 0) {
                        immutableAttendeeArray = immutableAttendees.toArray(new Attendee[immutableAttendees.size()]);
                    }
                    // Selected attendees are passed as null on this path, so an invitee from
                    // prepopulate_invitee is not applied when an existing item is loaded.
                    createViewModel(appointment, event, null, immutableAttendeeArray);
                }

            }.execute(scheduleItemOid);
        }
        return view;
    }

    private void createViewModel(ScheduleItem appointment, Event event, ArrayList<Attendee> selectedAttendees, Attendee[] immutableAttendees) {
        // The view model gets the fragment and its arguments as well as the event and the item.
        viewModel = new EditCustomScheduleItemViewModel(this, getArguments(), event, appointment);

        viewModel.setImmutableAttendees(immutableAttendees);
        viewModel.setSelectedAttendees(selectedAttendees);
        // The layout is bound only here, so the form shows no data until a view model exists.
        dataBinding.setViewModel(viewModel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle == null) {
            // create mode and no oid passed so we need to create new item
            getActivity().setTitle(R.string.schedule_item_form_title);
            return;
        }

        scheduleItemOid = bundle.getString("oid", null);
        if(TextUtils.isEmpty(scheduleItemOid)){
            // create mode and no oid passed so we need to create new item
            getActivity().setTitle(R.string.schedule_item_form_title);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(viewModel != null) {
            // Writes the state that onCreateView reads back after recreation.
            viewModel.saveData(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if(this.viewModel != null) {
            // onDetach runs before the reference is dropped; getViewModel returns null until a new
            // view creates another one.
            viewModel.onDetach();
            this.viewModel = null;
        }
        super.onDestroyView();
    }

    public EditCustomScheduleItemViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                // request code used when adding guests to the appointment
                case 2017:
                    // Only RESULT_OK with data replaces the selected attendees, and the result is
                    // dropped if the view model has not been created yet.
                    if(data != null) {
                        ArrayList<Attendee> selectedAttendees = data.getParcelableArrayListExtra("selectedAttendees");
                        if ( getViewModel() != null ) {
                            getViewModel().setSelectedAttendees(selectedAttendees);
                        }
                    }
            }
        }
    }
}
