/*
 * Shows the non-declined schedule items as a two-line list of name and start time, reloaded in the
 * background each time the screen resumes. Tapping an item opens its detail through a navigation
 * URL that is passed through the schedule URL interceptor, with the active event attached. The add
 * action opens the custom item form with no appointment type. Export asks for both calendar
 * permissions through PermissionManager and starts the export only when they are granted; the
 * activity forwards permission results to the manager so its callback can run.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.export.ExportToCalendarAsync;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.widget.BaseEventToolbarActivity;

import java.util.List;

/**
 * The user's schedule of the event (nx://mySchedule): its items, each opening its detail, and menu
 * actions that add a custom item and export the schedule to the device's calendar.
 */
public class MyScheduleActivity extends BaseEventToolbarActivity {

    /**
     * Passed to PermissionManager and matched when the permission results come back.
     */
    private static final int REQUEST_CALENDAR = 1;

    /**
     * Filled by the resume task; getView and the click listener read items from it by position.
     */
    private ArrayAdapter<ScheduleItem> adapter;
    /**
     * Built at field initialisation with this activity; it hears permission results only through
     * onRequestPermissionsResult below.
     */
    private final PermissionManager permissionManager = new PermissionManager(this);

    @Override
    protected int specifyContentViewId() {
        return R.layout.schedule_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.schedule_my_schedule_title);
        // simple_list_item_2 has text1 and text2; naming text1 lets the base class bind the item
        // there, and getView then overwrites both lines.
        adapter = new ArrayAdapter<ScheduleItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // The base view is reused, so recycled rows keep their layout and only their text
                // changes.
                view = super.getView(position, view, parent);
                ScheduleItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(ScheduleActivity.formatTime(item.getStartDatetime()));
                return view;
            }
        };
        ListView list = findViewById(R.id.schedule_list);
        list.setAdapter(adapter);
        // The item is read from the adapter at click time, so it is the one the row shows now;
        // activeEvent comes from the base activity.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this,
                NavigatorUrl.interceptScheduleRelatedUrl(NavigatorUrl.detailUrlWithTableNameAndOid("schedule_items", adapter.getItem(position).getOid())))
                .putExtra(ActiveEventHelper.ACTIVE_EVENT, activeEvent)));
    }

    /** The items are read again each time the screen shows, so adds, edits and deletes elsewhere show. */
    @Override
    protected void onResume() {
        super.onResume();
        new AsyncTask<Void, Void, List<ScheduleItem>>() {
            @Override
            protected List<ScheduleItem> doInBackground(Void... params) {
                // Runs off the main thread; the list shown is whatever this query returns on each
                // resume.
                return ScheduleItem.findAllNonDeclinedScheduleItems();
            }

            @Override
            protected void onPostExecute(List<ScheduleItem> items) {
                // Clearing first keeps repeated resumes from adding the items twice.
                adapter.clear();
                adapter.addAll(items);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_schedule_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // A null appointment type and no scheduleItem call give a form for a new item.
            startActivity(EditScheduleItemIntentBuilder.newInstance(activeEvent, null).build(this));
            return true;
        }
        if (item.getItemId() == R.id.action_export) {
            // Read and write are requested together, and the callback gets one granted flag for
            // both.
            permissionManager.requestPermissions(REQUEST_CALENDAR, new String[]{Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR}, granted -> {
                if (granted) {
                    // The action bar colour is resolved here and handed to the export task.
                    new ExportToCalendarAsync(this, ContextCompat.getColor(this, getActionBarBackgroundColor())).execute();
                }
            });
            // Handled at once; the export starts later, and only if permission is granted.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionManager can call the callback given in onOptionsItemSelected.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
