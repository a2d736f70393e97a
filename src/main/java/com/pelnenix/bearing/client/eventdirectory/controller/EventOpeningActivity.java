/*
 * Looks up the event by oid and, if it is missing or not downloaded, sends the user to the event
 * directory instead. Otherwise it selects the event, saves an OpenedEvent record, fills the
 * summary with counts from the Session and Attendee tables, starts the event guide and any screen
 * named by a URL, then finishes at once. Screens are started only on a fresh create, so a
 * recreation does not open them twice.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Opens a downloaded event: selects it, keeps it as the opened event, shows what it holds and
 * leads on to the event guide's home; a navigator URL given along is opened above it. An event
 * that is not downloaded leads back to the event directory.
 */
public class EventOpeningActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    /**
     * Held for ActiveEventHelper.IActiveEventContext and set in onCreate only once the event is
     * known to be downloaded.
     */
    private Event activeEvent;

    public static Intent buildEventOpeningIntent(Context context, String eventOid, String eventName, String nextUrl) {
        return new Intent(context, EventOpeningActivity.class)
                .putExtra("event_oid", eventOid)
                .putExtra("event_name", eventName)
                .putExtra("nx_url_to_open_next", nextUrl);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_opening;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event event = SyncObject.findFirstByOid(Event.class, getIntent().getStringExtra("event_oid"));
        // A missing row and an event not yet downloaded both go to the directory, and nothing
        // below runs for them.
        if (event == null || !event.isDownloaded()) {
            startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
            finish();
            return;
        }
        // The selection changes only when another event, or none, is selected.
        if (!event.getOid().equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent(event);
        }
        // Saved on every create that gets this far, including recreations.
        new OpenedEvent(event).save();
        setActiveEvent(event);
        setTitle(event.getName());
        ((TextView) findViewById(R.id.event_name)).setText(event.getName());
        ((TextView) findViewById(R.id.event_details)).setText(getString(R.string.event_opening_summary,
                EventDirectoryController.describe(event), SyncObject.getCount(Session.class, null),
                SyncObject.getCount(Attendee.class, null)));
        // the event guide's home, then the screen the URL names (if any) above it
        if (savedInstanceState == null) {
            // Started before the URL screen, so that screen sits above the guide's home.
            startActivity(new IntentBuilder().buildEventGuideReturnIntent(this).putExtra(ActiveEventHelper.ACTIVE_EVENT, event));
        }
        String nextUrl = getIntent().getStringExtra("nx_url_to_open_next");
        // A null or empty URL opens nothing beyond the guide's home.
        if (savedInstanceState == null && !TextUtils.isEmpty(nextUrl)) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nextUrl)
                    .putExtra(ActiveEventHelper.ACTIVE_EVENT, event));
        }
        // Finishes even on a recreation, because this screen only routes and never stays.
        finish();
    }

    @Override
    public Event getActiveEvent() {
        return activeEvent;
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }
}
