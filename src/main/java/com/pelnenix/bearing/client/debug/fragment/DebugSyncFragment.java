/*
 * A debug screen for sync. It has three switches that store per-event preferences for sync
 * notifications, sync logging and sync error logging, and each switch's label follows its state.
 * It also has a button that runs a chosen sync type on a thread pool, a dialog of sync timestamps,
 * a list of the sync log split into entries that a button can reload, and an email chooser for the
 * log's last content. onViewCreated wires all of these, and the log list starts loading straight
 * away. Each switch reads the opened event's oid once at setup and writes its preference under
 * that oid on every change.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.debug.util.Emailer;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugSyncFragment extends Fragment
{
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.view_debug_sync, container, false);
    }

    /**
     * The order matters only for setupContentList, which starts its background load here instead
     * of waiting for a refresh click.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupNotificationsToggle(view);
        setupLoggingToggle(view);
        setupErrorLoggingToggle(view);
        setupTriggerSyncButton(view);
        setupDisplayTimestampsButton(view);
        setupContentList();
        setupRefreshButton(view);
        setupEmailButton(view);
    }

    /**
     * The oid is captured once. If the opened event changes while this screen is open, the switch
     * still writes under the oid it read at setup.
     */
    private void setupNotificationsToggle(View view) {
        final String eventOid = new OpenedEvent().getOid();
        final boolean isEnabled = PreferencesHelper.areSyncNotificationsEnabled(eventOid);
        final TextView toggleText = view.findViewById(R.id.notifications_toggle_text);
        // The label is set from the stored value before the switch is checked, so the label and
        // the switch agree from the start.
        setupNotificationsToggleText(toggleText, isEnabled);
        Switch toggle = view.findViewById(R.id.notifications_toggle);
        toggle.setChecked(isEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton,
                                         final boolean isChecked)
            {
                PreferencesHelper.enableSyncNotifications(eventOid, isChecked);
                setupNotificationsToggleText(toggleText, isChecked);
            }
        });
    }

    /**
     * Chooses between the on and off notification strings; the same text logic runs at setup and
     * on each change.
     */
    private void setupNotificationsToggleText(final TextView toggleText, final boolean isChecked) {
        toggleText.setText(getString(isChecked
                ? R.string.debug_sync_notifications_toggle_on
                : R.string.debug_sync_notifications_toggle_off));
    }

    /**
     * Follows the same pattern as the notifications switch: read the stored flag for the opened
     * event, set the label and switch, and store the flag again on each change.
     */
    private void setupLoggingToggle(final View view) {
        final String eventOid = new OpenedEvent().getOid();
        final boolean isEnabled = PreferencesHelper.isSyncLoggingEnabled(eventOid);
        final TextView toggleText = view.findViewById(R.id.logging_toggle_text);
        setupLoggingToggleText(toggleText, isEnabled);
        Switch toggle = view.findViewById(R.id.logging_toggle);
        toggle.setChecked(isEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton,
                                         final boolean isChecked)
            {
                PreferencesHelper.enableSyncLogging(eventOid, isChecked);
                setupLoggingToggleText(toggleText, isChecked);
            }
        });
    }

    private void setupLoggingToggleText(final TextView toggleText, final boolean isChecked) {
        toggleText.setText(getString(isChecked
                ? R.string.debug_sync_logging_toggle_on
                : R.string.debug_sync_logging_toggle_off));
    }

    /**
     * Follows the same pattern for the error-logging flag, which is stored on its own, apart from
     * the plain logging flag.
     */
    private void setupErrorLoggingToggle(final View view) {
        final String eventOid = new OpenedEvent().getOid();
        final boolean isEnabled = PreferencesHelper.isSyncErrorLoggingEnabled(eventOid);
        final TextView toggleText = view.findViewById(R.id.error_logging_toggle_text);
        setupErrorLoggingToggleText(toggleText, isEnabled);
        Switch toggle = view.findViewById(R.id.error_logging_toggle);
        toggle.setChecked(isEnabled);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton,
                                         final boolean isChecked)
            {
                PreferencesHelper.enableSyncErrorLogging(eventOid, isChecked);
                setupErrorLoggingToggleText(toggleText, isChecked);
            }
        });
    }

    private void setupErrorLoggingToggleText(final TextView toggleText, final boolean isChecked) {
        toggleText.setText(getString(isChecked
                ? R.string.debug_sync_error_logging_toggle_on
                : R.string.debug_sync_error_logging_toggle_off));
    }

    /**
     * The spinner is looked up through getView() at click time, so the position that is read is
     * the current selection.
     */
    private void setupTriggerSyncButton(final View view) {
        Button triggerSyncButton = view.findViewById(R.id.trigger_sync_button);
        triggerSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Spinner syncTypeSpinner = getView().findViewById(R.id.sync_type_spinner);
                // Spinner positions map to this array by index: 0 is aggregate, 1 is attendee and
                // 2 is user aggregate.
                final CharSequence[] syncs = {
                        CalabashHelper.SYNC_AGGREGATE,
                        CalabashHelper.SYNC_ATTENDEE,
                        CalabashHelper.SYNC_USER_AGGREGATE
                };
                final int selectedSync = syncTypeSpinner.getSelectedItemPosition();
                // A position of 3 or more gives null, and TextUtils.isEmpty then skips the sync.
                final String syncType = syncs.length > selectedSync
                        ? syncs[selectedSync].toString()
                        : null;
                if (!TextUtils.isEmpty(syncType)) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(final Void... voids) {
                            // Only an InterruptedException turns into the FAILED toast. Other
                            // exceptions from sync() are not caught in this task.
                            try {
                                CalabashHelper.getSyncTask(syncType).sync();
                            } catch (InterruptedException e) {
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(final Boolean success) {
                            // The application context, as the user may have left the screen
                            // while the sync ran.
                            if (success) {
                                Toast.makeText(ApplicationDelegate.getContext(), "Sync TRIGGERED for " + syncType, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ApplicationDelegate.getContext(), "Sync FAILED for " + syncType, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Adds one section to the message. A blank line goes before the section whenever the message
     * already has text. The label is always added, but the value is added only when the key
     * exists. For example, a missing attendee key leaves just the attendee label.
     */
    private void buildMessageEntry(final JSONObject timestamps,
                                   final StringBuilder message,
                                   final String timestampName,
                                   final int sectionText) throws JSONException
    {
        if (message.length() > 0) {
            message.append("\n\n");
        }
        message.append(getResources().getString(sectionText));
        if (timestamps.has(timestampName)) {
            message.append(" ");
            message.append(timestamps.getString(timestampName));
        }
    }

    private void setupDisplayTimestampsButton(final View view) {
        Button displayTimestampsButton = view.findViewById(R.id.display_timestamps_button);
        displayTimestampsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Expected to hold an optional current timestamp and an object of last-sync
                // timestamps keyed by sync type.
                final JSONObject timestamps = CalabashHelper.getInstance(CCSyncTimeStampStore.getInstance()).getSyncTimestamps();
                // The message already has text, so even the first section gets a blank line before
                // it.
                final StringBuilder message = new StringBuilder("*** Note: All times are UTC ***\n\n");
                try {
                    if (timestamps.has(CalabashHelper.CURRENT_TIMESTAMP)) {
                        message.append(getResources().getString(R.string.debug_sync_current_timestamp));
                        message.append(" ");
                        message.append(timestamps.getString(CalabashHelper.CURRENT_TIMESTAMP));
                    }
                    // getJSONObject throws JSONException when this key is missing, which sends
                    // control to the catch.
                    final JSONObject lastSyncTimeStamps =
                            timestamps.getJSONObject(CalabashHelper.LAST_SYNC_TIMESTAMPS);
                    buildMessageEntry(lastSyncTimeStamps, message, CalabashHelper.SYNC_AGGREGATE_INCREMENTAL, R.string.debug_sync_aggregate_timestamp);
                    buildMessageEntry(lastSyncTimeStamps, message, CalabashHelper.SYNC_AGGREGATE_BIG, R.string.debug_sync_big_sync_timestamp);
                    buildMessageEntry(lastSyncTimeStamps, message, CalabashHelper.SYNC_USER_AGGREGATE, R.string.debug_sync_user_aggregate_sync_timestamp);
                    buildMessageEntry(lastSyncTimeStamps, message, CalabashHelper.SYNC_ATTENDEE, R.string.debug_sync_attendee_sync_timestamp);
                } catch (final JSONException e) {
                    // Whatever was built so far is replaced by the raw JSON, so the dialog still
                    // shows every value.
                    message.replace(0, message.length(), timestamps.toString());
                    Toast.makeText(getContext(), "Failed to parse json - " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                dialog.setTitle(getResources().getString(R.string.debug_sync_display_timestamps_title));
                dialog.setMessage(message.toString());
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Runs at setup and on every refresh click. Each run builds a new adapter from the content it
     * has just read.
     */
    private void setupContentList() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... arg) {
                // A null logger and an exception while reading both give null, which later shows
                // the "No logs found." toast.
                final SyncLogger logger = SyncLogger.getSyncLogger();
                if (logger == null) {
                    return null;
                }
                try {
                    return logger.getContent();
                } catch (final Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final String content) {
                // The task can finish after the fragment has left its activity or lost its view,
                // and the lookups below need both.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                try {
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(getContext(), "No logs found.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Each piece between the "======" separators becomes one row, and the
                    // separators are dropped. For example, "a======b" gives the rows "a" and "b".
                    final String[] splitContent = content.split("======");
                    final ListView listView = getView().findViewById(R.id.content_list);
                    final ArrayAdapter<String> adapter = new ContentListAdapter(getContext(), splitContent);
                    listView.setAdapter(adapter);
                } catch(final Exception e) {
                    Toast.makeText(getContext(), "Error populating content - " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes each log row's text selectable so it can be copied.
     */
    private class ContentListAdapter extends ArrayAdapter<String>
    {
        public ContentListAdapter(final Context context, final String[] content)
        {
            super(context, android.R.layout.simple_list_item_1, content);
        }

        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            // Guards the cast, since only a TextView can be made selectable.
            if (view instanceof TextView) {
                ((TextView) view).setTextIsSelectable(true);
            }
            return view;
        }
    }

    /**
     * Reloads the log list by running setupContentList again.
     */
    private void setupRefreshButton(final View view) {
        final Button refreshButton = view.findViewById(R.id.refresh_logs_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setupContentList();
            }
        });
    }

    private void setupEmailButton(final View view) {
        final Button emailLogsButton = view.findViewById(R.id.email_logs_button);
        emailLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email uses getLastContent, while the list uses getContent.
                final SyncLogger logger = SyncLogger.getSyncLogger();
                if (logger == null) {
                    return;
                }
                final Emailer emailer = new Emailer("Debug Sync Logs", logger.getLastContent());
                try {
                    // The chooser needs at least one app that can take the intent; when there is
                    // none, startActivity throws and a toast is shown.
                    startActivity(Intent.createChooser(emailer.getIntent(), "Send Debug Sync Logs..."));
                } catch(final ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "No email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
