/*
 * A debug screen for proximity scans: it loads every attendee on a background thread into a
 * spinner of "name,oid" entries, lets a tester check a typed scan strength against the range -100
 * to 0, clears the scan-data text, saves the selected event again and finds an attendee by a typed
 * oid. The attendees list is filled by the initScanOptions task and later read by
 * reverseLookupAttendeeByOid on the main thread. Until that task finishes, a lookup sees an empty
 * list and reports not found. View fields are assigned in onViewCreated, and loadScanData and
 * clearScanData return early when the views they need are null.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Collections;
import java.util.List;

public class DebugSmartNetworkingFragment extends Fragment
{
    /**
     * Filled by initScanOptions on a background thread and stays empty until that task runs;
     * reverseLookupAttendeeByOid iterates it.
     */
    private List<Attendee> attendees = Collections.emptyList();
    /**
     * Holds "name,oid" strings once initScanOptions has set its adapter; loadScanData reads the
     * current selection.
     */
    Spinner spinner;
    EditText scanStrengthEditText;
    TextView scanDataTextView;
    TextView matchedAttendeeTextView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_debug_menu, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                switch (view.getId()) {
                    case R.id.debug_toggle_smart_networking:
                        toggleSmartNetworking();
                        return;
                    case R.id.debug_send_scan_data:
                        sendScanData();
                        return;
                    case R.id.debug_load_scan_data:
                        loadScanData(view);
                        return;
                    case R.id.debug_clear_scan_data:
                        clearScanData();
                        return;
                }
            }
        };

        view.findViewById(R.id.debug_bluetooth_settings).setOnClickListener(onClickListener);
        view.findViewById(R.id.debug_toggle_smart_networking).setOnClickListener(onClickListener);
        view.findViewById(R.id.debug_update_scan_interval).setOnClickListener(onClickListener);
        view.findViewById(R.id.debug_send_scan_data).setOnClickListener(onClickListener);
        view.findViewById(R.id.debug_load_scan_data).setOnClickListener(onClickListener);
        view.findViewById(R.id.debug_clear_scan_data).setOnClickListener(onClickListener);

        // Assigned before initScanOptions starts, because onPostExecute reads the spinner and
        // skips setting the adapter when it is still null.
        spinner = view.findViewById(R.id.debug_scan_data_chooser);
        initScanOptions();

        scanStrengthEditText = view.findViewById(R.id.debug_scan_strength);
        scanDataTextView = view.findViewById(R.id.debug_scan_data);
        matchedAttendeeTextView = view.findViewById(R.id.debug_attendee_found_name);
        final EditText attendeeOid = view.findViewById(R.id.debug_attendee_oid);
        // Only the keyboard's search action starts a lookup. Returning false for any other action
        // leaves that action to the default handling.
        attendeeOid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view,
                                          final int actionId,
                                          final KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    reverseLookupAttendeeByOid(view);
                    return true;
                }
                return false;
            }
        });
    }

    private void initScanOptions() {
        new AsyncTask<Void, Void, String[]>()
        {
            @Override
            protected String[] doInBackground(Void... voids) {
                // Written on the background thread; reverseLookupAttendeeByOid reads it from the
                // main thread.
                attendees = SyncObject.allObjectsOfClass(Attendee.class);
                // An empty array gives the spinner an empty adapter. getSelectedItem then returns
                // null, and loadScanData stops there.
                if (attendees.isEmpty()) {
                    return new String[] {};
                }

                String[] scanItems = new String[attendees.size()];
                for (int i = 0; i < attendees.size(); i++) {
                    Attendee curAttendee = attendees.get(i);
                    // Each entry is "full name with suffix,oid", for example "Ann Lee,a1b2".
                    // loadScanData splits on the comma and needs exactly two parts, so a name that
                    // contains a comma gives three parts and that entry is ignored.
                    scanItems[i] = curAttendee.fullNameWithSuffix() + "," + curAttendee.getOid();
                }
                return scanItems;
            }

            @Override
            protected void onPostExecute(String[] scanItems) {
                super.onPostExecute(scanItems);
                // Runs on the main thread after the load, when the fragment's view may already be
                // gone.
                if (spinner == null) {
                    return;
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                        spinner.getContext(),
                        android.R.layout.simple_spinner_dropdown_item,
                        scanItems
                );
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> adapterView,
                                               final View view,
                                               final int index,
                                               final long id)
                    {
                        // Show the selected item's text in black.
                        if (adapterView.getChildCount() != 0) {
                            ((TextView) adapterView.getChildAt(0)).setTextColor(Color.BLACK);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}
                });
                spinner.setAdapter(spinnerAdapter);
            }
        }.execute();
    }


    /**
     * Writes back the value that getFeatures returns and saves the event. It then selects the
     * event again only if the save did not throw. With no selected event it only shows a toast.
     */
    public void toggleSmartNetworking() {
        Event currentEvent = Event.getSelectedEvent();
        if (currentEvent == null) {
            Toast.makeText(getActivity(), "no selected event!", Toast.LENGTH_SHORT).show();
            return;
        }

        currentEvent.setFeatures(currentEvent.getFeatures());
        try {
            currentEvent.save();
        } catch (Exception e) {
            // An event that was not saved is not selected.
            Toast.makeText(getActivity(), "Unable to save the event: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        Event.setSelectedEvent(currentEvent);
    }

    public void sendScanData() {
        clearScanData();
    }

    public void loadScanData(@NonNull View view) {
        if (spinner == null || scanStrengthEditText == null || scanDataTextView == null) {
            return;
        }

        // Null when the adapter is empty or has not been set yet.
        String selectedItem = (String) spinner.getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        // A pair is the name and oid that initScanOptions joined with a comma.
        String[] selectedPair = selectedItem.split(",");
        if (selectedPair.length != 2) {
            return;
        }

        Editable rssi = scanStrengthEditText.getText();
        if (rssi == null || rssi.toString().isEmpty()) {
            Toast.makeText(view.getContext(), "Scan strength is required!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Worked values: "-45" passes, "12" fails because it is above 0, "-101" fails because it
        // is below -100, and "-" becomes Integer.MIN_VALUE and fails.
        int rssiValue;
        try {
            rssiValue = Integer.parseInt(rssi.toString());
        } catch (NumberFormatException e) {
            // Not a number, such as a lone minus sign: rejected below as out of range.
            rssiValue = Integer.MIN_VALUE;
        }
        // Both ends are accepted: 0 and -100 pass.
        if (rssiValue > 0 || rssiValue < -100) {
            Toast.makeText(
                    view.getContext(),
                    "Scan strength must be between 0 and -100",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
    }

    /**
     * Empties the scan-data text; sendScanData goes through this method.
     */
    public void clearScanData() {
        if (scanDataTextView == null) {
            return;
        }
        scanDataTextView.setText("");
    }

    /**
     * The view is the oid EditText passed by the editor-action listener. Matching uses exact,
     * case-sensitive String.equals.
     */
    public void reverseLookupAttendeeByOid(final View view) {
        String inputAttendeeOid = ((TextView) view).getText().toString();

        boolean found = false;
        // The loop does not stop at a match. If two attendees share an oid, the last one's name
        // stays in the text view.
        for (Attendee curAttendee : attendees) {
            if (!curAttendee.getOid().equals(inputAttendeeOid)) {
                continue;
            }
            matchedAttendeeTextView.setText(curAttendee.fullNameWithSuffix());
            found = true;
        }
        if (!found) {
            Toast.makeText(getActivity(), String.format("attendee not found for oid %s", inputAttendeeOid), Toast.LENGTH_SHORT).show();
        }
    }
}
