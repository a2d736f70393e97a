package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.databinding.BaseObservable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDataModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The form of a custom schedule item (dialog_edit_custom_schedule_event): its name, place, start and end
 * ("yyyy-MM-dd HH:mm" in the event's time zone), note and guests. Guests already invited stay
 * (immutable); more are picked (request 2017). Save keeps and sends it, then the form closes with
 * RESULT_OK and "itemStatusKey" 2.
 */
public class EditCustomScheduleItemViewModel extends BaseObservable {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private EditCustomScheduleItemFragment fragment;
    private final Bundle args;
    private final ScheduleItem item;
    private final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    private Attendee[] immutableAttendees = new Attendee[0];
    private ArrayList<Attendee> selectedAttendees = new ArrayList<>();

    public EditCustomScheduleItemViewModel(EditCustomScheduleItemFragment fragment, Bundle args, Event event, ScheduleItem item) {
        this.fragment = fragment;
        this.args = args;
        this.item = item;
        TimeZone zone = event.getTimeZone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(event.getTimeZone());
        format.setTimeZone(zone);
        if (item.getStartDatetime() == null) {
            Calendar start = Calendar.getInstance(zone);
            start.set(Calendar.MINUTE, 0);
            start.add(Calendar.HOUR_OF_DAY, 1);
            item.setStartDatetime(start.getTime());
            start.add(Calendar.HOUR_OF_DAY, 1);
            item.setEndDatetime(start.getTime());
        }
    }

    public void setImmutableAttendees(Attendee[] immutableAttendees) {
        this.immutableAttendees = immutableAttendees;
        notifyChange();
    }

    public void setSelectedAttendees(ArrayList<Attendee> selectedAttendees) {
        this.selectedAttendees = selectedAttendees == null ? new ArrayList<>() : selectedAttendees;
        notifyChange();
    }

    public String getName() {
        return item.getName();
    }

    public void setName(String name) {
        item.setName(name);
    }

    public String getLocation() {
        return item.getLocation();
    }

    public void setLocation(String location) {
        item.setLocation(location);
    }

    public String getNote() {
        return item.getNote();
    }

    public void setNote(String note) {
        item.setNote(note);
    }

    public String getStart() {
        return item.getStartDatetime() == null ? "" : format.format(item.getStartDatetime());
    }

    public void setStart(String start) {
        item.setStartDatetime(parse(start, item.getStartDatetime()));
    }

    public String getEnd() {
        return item.getEndDatetime() == null ? "" : format.format(item.getEndDatetime());
    }

    public void setEnd(String end) {
        item.setEndDatetime(parse(end, item.getEndDatetime()));
    }

    private Date parse(String text, Date unchanged) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return unchanged;
        }
    }

    /** The guests' names, the ones already invited first. */
    public String getInvitees() {
        List<String> names = new ArrayList<>();
        for (Attendee attendee : guests()) {
            names.add(attendee.fullNameWithSuffix());
        }
        return TextUtils.join(", ", names);
    }

    private List<Attendee> guests() {
        List<Attendee> guests = new ArrayList<>(Arrays.asList(immutableAttendees));
        guests.addAll(selectedAttendees);
        return guests;
    }

    public void onAddGuestsClicked(View view) {
        if (fragment != null) {
            fragment.startActivityForResult(new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), "nx://attendeePicker")
                    .putParcelableArrayListExtra("selectedAttendees", selectedAttendees)
                    .putExtra("immutableAttendees", immutableAttendees), 2017);
        }
    }

    public void onSaveClicked(View view) {
        if (TextUtils.isEmpty(item.getName()) || item.getEndDatetime().before(item.getStartDatetime())) {
            Toast.makeText(view.getContext(), R.string.schedule_item_form_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(item.getOid())) {
            item.setAppointmentType(args == null ? null : args.getString("appointment_type"));
            item.setAvailableActions(Arrays.asList("edit", "delete"));
        }
        item.setUpdatedBy("C");
        final List<Attendee> guests = guests();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new AppointmentDataModel().saveAppointment(item, guests);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (fragment != null && fragment.getActivity() != null) {
                    fragment.getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("itemStatusKey", 2));
                    fragment.getActivity().finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void saveData(Bundle outState) {
        outState.putParcelable("schedule_item", item);
        outState.putParcelableArray("immutableAttendees", immutableAttendees);
        outState.putParcelableArrayList("selectedAttendees", selectedAttendees);
    }

    public void onDetach() {
        fragment = null;
    }
}
