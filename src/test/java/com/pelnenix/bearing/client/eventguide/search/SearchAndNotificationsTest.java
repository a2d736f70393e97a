/*
 * Opens screens by their nx URL and drives the search list and the notifications list of an event
 * downloaded as a fixture. Each test downloads "ev-harbor" first, then reads rows through the
 * shown ListView adapters. Taps are checked through the data URL of the next started activity.
 */
package com.pelnenix.bearing.client.eventguide.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The search (nx://fullTextSearch) and the notifications (nx://sNotifications) of the event. */
public class SearchAndNotificationsTest extends AppTestBase {

    /**
     * The intent builder turns the nx URL into an intent. The activity class is taken from the
     * package manager's resolution of that intent, so the test starts whichever screen handles the
     * URL. A missing class fails the test as an AssertionError.
     */
    private Activity open(String url) {
        var intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, url);
        var screen = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each adapter item becomes its String.valueOf text, so assertions compare shown strings; an
     * empty adapter gives an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return rows;
    }

    @Test
    public void searchFindsSessionsAndAttendeesAndOpensTheirDetail() throws Exception {
        download("ev-harbor");
        Activity search = open("nx://fullTextSearch");
        ListView results = search.findViewById(R.id.search_results);
        TextView text = search.findViewById(R.id.search_text);
        // "AT" is expected to match in any case and across kinds: "Data at High Tide" and "Ines
        // Matos" both contain "at".
        text.setText("AT");
        assertEquals(List.of("Data at High Tide", "Ines Matos"), rows(results));
        // Position 1 is the attendee row, so the started detail URL names the attendees table and
        // att-ines.
        results.performItemClick(null, 1, 0);
        assertEquals("nx://detail?tableName=attendees&oid=att-ines", shadowOf(search).getNextStartedActivity().getDataString());
        // The quotes and the always-true condition must be matched as plain text, giving no rows
        // and the no-results message.
        text.setText("x' OR '1'='1");
        assertEquals(List.of(), rows(results));
        assertEquals(app.getString(R.string.full_text_search_no_results), ((TextView) search.findViewById(R.id.search_empty)).getText().toString());
    }

    @Test
    public void notificationsShowNewestFirstAndATapReadsItAndOpensItsUrl() throws Exception {
        download("ev-harbor");
        Activity screen = open("nx://sNotifications");
        ListView list = screen.findViewById(R.id.notifications_list);
        // The list fills asynchronously, so the test waits for both notifications before reading
        // row 0.
        await(() -> list.getCount() == 2);
        assertEquals("Keynote moved", ((Notification) list.getItemAtPosition(0)).getTitle());
        assertEquals(1, Notification.NotificationState.UNREAD.getCount());
        // Listening starts before the tap, so heard holds only the badge-count broadcast sent when
        // the tap reads the notification.
        List<Intent> heard = listen("com.pelnenix.badgeCount");
        list.performItemClick(null, 0, 0);
        assertEquals("nx://detail?tableName=activities&oid=act-keynote", shadowOf(screen).getNextStartedActivity().getDataString());
        await(() -> Notification.NotificationState.UNREAD.getCount() == 0 && heard.size() == 1);
        // Tapping the second row is expected to start nothing.
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
