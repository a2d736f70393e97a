/*
 * Builds the drawer's launch-item group and keeps it current. The constructor subscribes to the
 * event's launch-item and group-restriction URIs and to the user-updated broadcast; each of them
 * reloads the rows and tells the listener. onStop undoes both subscriptions. mine() picks which
 * half of the launch items the group takes.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * The drawer's event guide group: a row per viewable launch item (other than the user's own
 * screens), read again when launch items, group restrictions or the user change. MyItemsModel
 * holds the user's own screens (URLs "nx://my...").
 */
public class EventGuideItemsModel extends NavigationItemsModel {

    private final UriChangeObserver observer;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field so onStop removes the very same observer object that the constructor added.
     */
    private final UriChangeObserver.ChangeObserver onChange = uri -> reloadAndNotify();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAndNotify();
        }
    };

    /**
     * Subscribes at once but loads no rows; rows appear only after reload is called.
     */
    public EventGuideItemsModel(Resources resources, Event event, UriChangeObserver observer, LocalBroadcastManager broadcastManager) {
        super(resources, event);
        this.observer = observer;
        this.broadcastManager = broadcastManager;
        for (Uri uri : uris()) {
            observer.addUriObserver(uri, onChange);
        }
        // The user-updated broadcast also reloads, since a different user may see different items.
        broadcastManager.registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    private Uri[] uris() {
        // Built afresh on each call; onStop rebuilds the same two URIs to unsubscribe.
        return new Uri[]{EventContentProvider.buildEntityUri(event, "launch-items").build(),
                EventContentProvider.buildEntityUri(event, "group-restrictions").build()};
    }

    protected boolean mine() {
        return false;
    }

    @Override
    public String getTitle() {
        return resources.getString(mine() ? R.string.side_nav_my_items : R.string.side_nav_event_guide);
    }

    @Override
    public void reload() {
        loadLaunchItems(mine());
    }

    private void reloadAndNotify() {
        // Reload must come before changed so the listener redraws the new rows.
        reload();
        changed();
    }

    @Override
    public void onStop() {
        for (Uri uri : uris()) {
            observer.removeUriObserver(uri, onChange);
        }
        // After this the group no longer reloads on its own, so it must be the last call on the
        // model.
        broadcastManager.unregisterReceiver(receiver);
    }
}
