/*
 * Holds the event, item oid, title and next URL, and on each build call turns them into a
 * base-activity intent for the schedule item's detail URL, carrying the event, a display name and
 * an nx URL to open next.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * The intent that opens an appointment (a schedule item) of an event on its detail screen.
 */
public class AppointmentDetailIntentBuilder {

    private final Event event;
    private final String scheduleItemOid;
    private final String title;
    private final String nextUrl;

    public AppointmentDetailIntentBuilder(Event event, String scheduleItemOid, String title, String nextUrl) {
        this.event = event;
        this.scheduleItemOid = scheduleItemOid;
        this.title = title;
        this.nextUrl = nextUrl;
    }

    public Intent build(Activity activity) {
        // The detail URL comes from the "schedule_items" table and the oid; the extras are added
        // to the intent that IntentBuilder returns.
        return new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity,
                NavigatorUrl.detailUrlWithTableNameAndOid("schedule_items", scheduleItemOid))
                .putExtra(ActiveEventHelper.ACTIVE_EVENT, event).putExtra("launch_item_display_name", title)
                .putExtra("nx_url_to_open_next", nextUrl);
    }
}
