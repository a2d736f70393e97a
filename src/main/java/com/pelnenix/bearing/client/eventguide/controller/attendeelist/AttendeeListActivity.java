package com.pelnenix.bearing.client.eventguide.controller.attendeelist;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeOptionsDialog;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.widget.BaseEventToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's attendees (nx://attendees) in sort-index order; a tap opens the attendee's detail. The menu rebuilds
 * the sort indices by first or last name, shows the user's options on the list and starts a new message.
 */
public class AttendeeListActivity extends BaseEventToolbarActivity {

    private final List<Attendee> attendees = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final UnboundContentObserver observer = new UnboundContentObserver(this::load);

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.attendees_list_title);
        ListView list = new ListView(this);
        list.setId(R.id.attendee_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(this, NavigatorUrl.detailUrlWithTableNameAndOid("attendees", attendees.get(position).getOid()))));
        ((ViewGroup) findViewById(R.id.container)).addView(list);
        if (activeEvent != null) {
            UnboundContentObserver.register(this, EventContentProvider.buildEntityUri(activeEvent, "attendees").build(), false, observer);
        }
        load();
    }

    @Override
    protected void onDestroy() {
        UnboundContentObserver.unregister(this, observer);
        super.onDestroy();
    }

    private void load() {
        new AsyncTask<Void, Void, List<Attendee>>() {
            @Override
            protected List<Attendee> doInBackground(Void... voids) {
                return SyncObject.findByCriteria(Attendee.class, null, null, "sort_index");
            }

            @Override
            protected void onPostExecute(List<Attendee> found) {
                attendees.clear();
                attendees.addAll(found);
                adapter.clear();
                for (Attendee attendee : found) {
                    adapter.add(attendee.fullNameWithSuffix());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_sort_first_name, Menu.NONE, R.string.attendees_list_sort_first_name);
        menu.add(Menu.NONE, R.id.action_sort_last_name, Menu.NONE, R.string.attendees_list_sort_last_name);
        menu.add(Menu.NONE, R.id.action_attendee_options, Menu.NONE, R.string.attendees_list_options);
        menu.add(Menu.NONE, R.id.action_new_message, Menu.NONE, R.string.my_messages_new_message_title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort_first_name || id == R.id.action_sort_last_name) {
            Attendee.AttendeeSortOrder.allowHasChanged(false);
            new SortIndexUpdateTask(id == R.id.action_sort_first_name ? Attendee.AttendeeSortOrder.FIRST_NAME
                    : Attendee.AttendeeSortOrder.LAST_NAME).execute();
        } else if (id == R.id.action_attendee_options) {
            AttendeeOptionsDialog dialog = new AttendeeOptionsDialog();
            Bundle args = new Bundle();
            args.putString("event_oid", activeEvent == null ? null : activeEvent.getOid());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "attendee_options");
        } else if (id == R.id.action_new_message) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://newMessage"));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
