/*
 * Shows the hub's event list in a ListView backed by the shown list, which show() refills and
 * filters by the current query. load() starts a LoadEventsTask that fetches the directory, saves
 * every listed event and returns the events to display, or the stored ones when the hub can't be
 * reached. search() either reloads from the hub with the query or redisplays the stored events,
 * depending on whether global event search is on. Tapping an item re-reads the event from the
 * database and opens it, or downloads it first when it is not downloaded.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.android.volley.Request;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: all events the hub lists, kept in the app database so they show offline too. The
 * search asks the hub when global event search is on (the multi-event app, nobody signed in), else
 * it filters the listed events. Tapping an event opens it, downloading it first when needed.
 */
public class EventDirectoryController extends BaseToolbarActivity {

    /**
     * The adapter's backing list. show() changes it in place and then calls notifyDataSetChanged,
     * so it must not be replaced.
     */
    private final List<Event> shown = new ArrayList<>();
    private ArrayAdapter<Event> adapter;
    /**
     * The last searched query, trimmed; "" shows everything. show() filters by it in both modes,
     * so hub results are filtered again locally.
     */
    private String query = "";

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.event_directory_title);
        adapter = new ArrayAdapter<Event>(this, R.layout.event_directory_item, shown) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.event_directory_item, parent, false);
                }
                Event event = getItem(position);
                ((TextView) view.findViewById(R.id.event_name)).setText(event.getName());
                ((TextView) view.findViewById(R.id.event_details)).setText(describe(event));
                return view;
            }
        };
        ListView list = findViewById(R.id.event_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
        // The first load has no search, so the task returns every stored event after saving the
        // hub's.
        load(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_directory, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.event_directory_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                search(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // a cleared query (the search box cleared or closed) lists all events again
                if (!ApplicationDelegate.isGlobalEventSearchEnabled() || (TextUtils.isEmpty(text) && !query.isEmpty())) {
                    search(text);
                }
                return true;
            }
        });
        return true;
    }

    void search(String text) {
        // Null becomes "" and surrounding whitespace is trimmed, so "  Expo " searches for "Expo".
        query = text == null ? "" : text.trim();
        if (ApplicationDelegate.isGlobalEventSearchEnabled()) {
            load(query);
        } else {
            // Local mode asks nothing of the hub: it takes all stored events ordered by start
            // date, then name, and show() applies the query.
            show(SyncObject.findByCriteria(Event.class, null, null, "start_date, name"), false);
        }
    }

    private void load(String search) {
        // The progress bar stays visible until show() hides it once the task finishes.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        new LoadEventsTask(this, search).execute();
    }

    void show(List<Event> events, boolean offline) {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        shown.clear();
        // An event matches when the lowercased query occurs in its name or its describe() text,
        // and an empty query matches every event. For example, query "berlin" keeps an event whose
        // location is "Berlin".
        String needle = query.toLowerCase(Locale.getDefault());
        for (Event event : events) {
            if (describe(event).toLowerCase(Locale.getDefault()).contains(needle)
                    || String.valueOf(event.getName()).toLowerCase(Locale.getDefault()).contains(needle)) {
                shown.add(event);
            }
        }
        adapter.notifyDataSetChanged();
        TextView message = findViewById(R.id.message);
        // The message shows when offline, to mark the list as stored data even when there are
        // rows, or when nothing matched.
        message.setText(offline ? R.string.event_directory_offline : R.string.event_directory_empty);
        message.setVisibility(offline || shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    void open(Event listed) {
        // the list may be older than the event's download
        Event event = SyncObject.findFirstByOid(Event.class, listed.getOid());
        // Downloaded events open directly. Others go to the downloading screen with the event's
        // fetch URL, tracked as opened from the directory.
        if (event.isDownloaded()) {
            startActivity(EventOpeningActivity.buildEventOpeningIntent(this, event.getOid(), event.getName(), null));
        } else {
            startActivity(EventDownloadingActivity.buildEventDownloadingIntent(this, event.getOid(),
                    EventAggregateSync.fetchUrl(event.getOid()), null, true,
                    TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE));
        }
    }

    /** "start – end · location" of an event, leaving out what it lacks. */
    static String describe(Event event) {
        // Dates collapse to the start date when there is no end date or it equals the start. For
        // example, start "May 3", end "May 5" and location "Hall A" give "May 3 – May 5 · Hall A".
        String dates = TextUtils.isEmpty(event.getEndDate()) || TextUtils.equals(event.getStartDate(), event.getEndDate())
                ? event.getStartDate() : event.getStartDate() + " – " + event.getEndDate();
        List<String> parts = new ArrayList<>();
        // Empty parts are dropped so no stray separator appears; an event with neither dates nor
        // location gives "".
        for (String part : new String[]{dates, event.getLocation()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join(" · ", parts);
    }

    /** Asks the hub for its events and keeps them; the result is the events to show. */
    static class LoadEventsTask extends CustomAsyncTask<Void, Void, List<Event>> {

        private final String search;
        /**
         * Not final, because setActivity replaces it with the activity it is given; onPostExecute
         * only reports to it when it is not null.
         */
        private EventDirectoryController host;
        private boolean offline;

        LoadEventsTask(EventDirectoryController activity, String search) {
            super(activity);
            this.host = activity;
            this.search = search;
        }

        @Override
        public void setActivity(android.app.Activity activity) {
            host = (EventDirectoryController) activity;
            super.setActivity(activity);
        }

        @Override
        protected List<Event> doInBackground(Void... voids) {
            CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_DIRECTORY_URL);
            // Only a non-empty search adds the "search" parameter; otherwise the whole directory
            // is requested.
            if (!TextUtils.isEmpty(search)) {
                url.appendQueryParameter("search", search);
            }
            // A GET with no headers, run on the task's background thread.
            HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url.toString(), null, null);
            if (result instanceof JsonHttpResult) {
                JSONArray listed = ((JsonHttpResult) result).json.optJSONArray("events");
                List<Event> found = new ArrayList<>();
                for (int i = 0; listed != null && i < listed.length(); i++) {
                    Event event = AggregateDeserializer.fromJSON(Event.class, listed.optJSONObject(i));
                    if (event != null) {
                        event.save();
                        // Each listed event is saved and then re-read by oid, so found holds the
                        // stored objects rather than the parsed ones.
                        found.add(SyncObject.findFirstByOid(Event.class, event.getOid()));
                    }
                }
                // Search results are returned as the hub listed them. Without a search, or when
                // the hub can't be reached, every stored event is returned ordered by start date
                // and name, so earlier listings still show offline.
                if (!TextUtils.isEmpty(search)) {
                    return found;
                }
            } else {
                // Any result that is not JSON counts as offline, and the stored list is shown with
                // the offline message.
                offline = true;
            }
            return SyncObject.findByCriteria(Event.class, null, null, "start_date, name");
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            super.onPostExecute(events);
            // When no activity is attached the result is dropped.
            if (host != null) {
                host.show(events, offline);
            }
        }
    }
}
