/*
 * Sets up a two-line list backed by an ArrayAdapter of Notification rows and reloads it from the
 * local store in a background AsyncTask on every onStart, ordered by created_at descending.
 * Tapping a row calls open, which marks an unread row read on the thread pool and builds an intent
 * for its URL through IntentBuilder, logging instead of crashing when none can be built.
 */
package com.pelnenix.bearing.client.notifications;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.widget.BaseEventToolbarActivity;
import com.pelnenix.util.CCLogger;

import java.util.List;

/**
 * The notifications of the selected event (nx://sNotifications), newest first, unread ones in bold. A tap
 * marks the notification read and opens its URL, if it has one.
 */
public class NotificationsActivity extends BaseEventToolbarActivity {
    private static final String TAG = NotificationsActivity.class.getSimpleName();

    private ArrayAdapter<Notification> adapter;

    @Override
    protected int specifyContentViewId() {
        return R.layout.notifications_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.side_nav_notifications);
        // simple_list_item_2 with text1 as the field ID; getView then writes both texts itself,
        // replacing the toString text the base adapter puts in text1.
        adapter = new ArrayAdapter<Notification>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Notification notification = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                title.setText(notification.getTitle());
                // The typeface is set on every bind because rows are recycled; otherwise a reused
                // bold row would stay bold for a read notification.
                title.setTypeface(null, notification.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) row.findViewById(android.R.id.text2)).setText(notification.getBody());
                return row;
            }
        };
        ListView list = findViewById(R.id.notifications_list);
        // The empty view shows while the adapter has no items, including before the first load
        // completes.
        list.setEmptyView(findViewById(R.id.notifications_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        new AsyncTask<Void, Void, List<Notification>>() {
            @Override
            protected List<Notification> doInBackground(Void... voids) {
                return SyncObject.findByCriteria(Notification.class, null, null, "created_at DESC");
            }

            @Override
            protected void onPostExecute(List<Notification> notifications) {
                // Clearing before addAll makes each return to the screen replace the rows instead
                // of appending duplicates.
                adapter.clear();
                adapter.addAll(notifications);
            }
        }.execute();
    }

    private void open(Notification notification) {
        if (notification.isUnread()) {
            // markRead runs off the main thread; the row loses its bold style only when the next
            // onStart reloads the list.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(notification::markRead);
        }
        if (!TextUtils.isEmpty(notification.getUrl())) {
            try {
                // buildIntentFromUrl throws when nothing on the device resolves the URL, so a dead
                // link is logged and the tap does nothing more.
                startActivity(new IntentBuilder().buildIntentFromUrl(this, notification.getUrl()));
            } catch (NullIntentException e) {
                CCLogger.warn(TAG, "open", e.getMessage());
            }
        }
    }
}
