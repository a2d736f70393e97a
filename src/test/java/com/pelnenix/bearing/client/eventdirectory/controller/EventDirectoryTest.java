/*
 * Tests of the event directory and the two screens it starts: downloading an event and opening it.
 * listed waits until the directory's progress bar is gone, then returns the event list, and name
 * reads an event's name at a list position. The tests cover listing online and offline, searching,
 * downloading an event into the database, retrying a failed download, and a download that
 * continues across recreation. Each download is built either from a list click or directly from
 * EventDownloadingActivity's intent builder.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import hub.HubServer;

public class EventDirectoryTest extends AppTestBase {

    /**
     * Returns only once the progress bar is GONE, so the adapter holds the result of the load that
     * last showed it.
     */
    private ListView listed(EventDirectoryController directory) throws InterruptedException {
        await(() -> directory.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return directory.findViewById(R.id.event_list);
    }

    private static String name(ListView list, int position) {
        return ((Event) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void theLauncherListsTheHubsEventsAndStillShowsThemOffline() throws Exception {
        ListView list = listed(Robolectric.buildActivity(EventDirectoryController.class).setup().get());
        // The hub serves the two sample events, in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Harbor Tech Summit", name(list, 0));
        assertEquals("Alpine Design Days", name(list, 1));

        // With the hub closed, a new directory still lists both events from the earlier load and
        // shows the offline message.
        hub.close();
        EventDirectoryController offline = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        list = listed(offline);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.event_directory_offline), ((TextView) offline.findViewById(R.id.message)).getText());
    }

    @Test
    public void withNobodySignedInTheSearchAsksTheHub() throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        listed(directory);
        directory.search("innsbruck");
        ListView list = listed(directory);
        // Two requests: the initial listing and the search, which goes to the hub because nobody
        // is signed in.
        assertEquals(2, count("GET /api/v3/event_directory"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alpine Design Days", name(list, 0));
    }

    @Test
    public void clearingOrClosingTheSearchShowsAllEventsAgain() throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        listed(directory);
        MenuItem item = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQuery("nowhere", true);
        assertEquals(0, listed(directory).getAdapter().getCount());
        searchView.setQuery("", false);
        assertEquals(2, listed(directory).getAdapter().getCount());
        searchView.setQuery("innsbruck", true);
        assertEquals(1, listed(directory).getAdapter().getCount());
        // Collapsing the search view also restores the full list.
        item.collapseActionView();
        assertEquals(2, listed(directory).getAdapter().getCount());
    }

    @Test
    public void openingAnEventDownloadsItsContentIntoItsDatabaseAndSelectsIt() throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        ListView list = listed(directory);
        // The event is not downloaded yet, so the click starts the downloading screen rather than
        // opening the event.
        shadowOf(list).performItemClick(0);
        Intent downloading = shadowOf(directory).getNextStartedActivity();
        assertEquals(EventDownloadingActivity.class.getName(), downloading.getComponent().getClassName());

        // Registered before the download starts, so the finished broadcast cannot be missed.
        List<Intent> heard = listen("com.pelnenix.downsync.finished");
        EventDownloadingActivity activity = Robolectric.buildActivity(EventDownloadingActivity.class, downloading).setup().get();
        // Waits for both the activity to finish and exactly one finished broadcast.
        await(() -> activity.isFinishing() && heard.size() == 1);

        assertEquals("ev-harbor", Event.getSelectedEventOid());
        assertTrue(SyncObject.findFirstByOid(Event.class, "ev-harbor").isDownloaded());
        assertEquals(3, SyncObject.getCount(Session.class, null));
        assertEquals(3, SyncObject.getCount(Attendee.class, null));
        ScheduleItem keynote = ScheduleItem.findWithRecordOid("act-keynote");
        assertEquals("Opening Keynote", keynote.getName());

        Intent opening = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventOpeningActivity.class.getName(), opening.getComponent().getClassName());
        EventOpeningActivity opened = Robolectric.buildActivity(EventOpeningActivity.class, opening).setup().get();
        assertEquals("ev-harbor", new OpenedEvent().getOid());
        assertEquals("ev-harbor", opened.getActiveEvent().getOid());
        assertTrue(((TextView) opened.findViewById(R.id.event_details)).getText().toString().contains("3 sessions · 3 attendees"));

        // a downloaded event opens straight away
        shadowOf(list).performItemClick(0);
        assertEquals(EventOpeningActivity.class.getName(), shadowOf(directory).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadOffersToTryAgain() throws Exception {
        // This event has an oid but no content, so downloading it fails with "no event ev-new".
        hub.store().add("events", new JSONObject().put("oid", "ev-new"));
        Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(app, "ev-new", hub.baseUrl()
                + "/api/v3/events/ev-new", null, false, TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE);
        EventDownloadingActivity activity = Robolectric.buildActivity(EventDownloadingActivity.class, intent).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        // The progress dialog is removed when the alert appears.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment") == null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog();
        assertEquals("no event ev-new", ((TextView) dialog.findViewById(android.R.id.message)).getText());

        // a second failure shows its alert again
        androidx.appcompat.app.AlertDialog failed = dialog;
        // The positive button retries. The wait needs a second GET and a dialog instance different
        // from the failed one, which proves the alert was shown anew.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count("GET /api/v3/events/ev-new") == 2 && activity.getSupportFragmentManager().findFragmentByTag("alertDialog") != null
                && ((AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog() != failed);
        dialog = (androidx.appcompat.app.AlertDialog)
                ((AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog();
        assertTrue(dialog.isShowing());

        // Gives the event content, so the third attempt succeeds.
        hub.store().find("events", "oid", "ev-new").put("content", new JSONObject()
                .put("event", new JSONObject().put("name", "New Event")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertTrue(SyncObject.findFirstByOid(Event.class, "ev-new").isDownloaded());
        // asked only to download: nothing is opened
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDownloadGoesOnIntoTheScreenRecreatedMeanwhile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        hub.route("GET", "/slow/{oid}", r -> {
            release.await();
            return HubServer.Response.json(hub.store().find("events", "oid", r.params.get("oid")).getJSONObject("content"));
        });
        Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(app, "ev-alpine", hub.baseUrl()
                + "/slow/ev-alpine", null, true, TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE);
        ActivityController<EventDownloadingActivity> controller = Robolectric.buildActivity(EventDownloadingActivity.class, intent).setup();
        EventDownloadingActivity first = controller.get();
        // Recreation happens while the request is blocked.
        controller.recreate();
        EventDownloadingActivity second = controller.get();
        assertFalse(first == second);
        // the retained progress dialog stays up in the new screen until the download is done
        assertNotNull(second.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment"));
        release.countDown();
        await(second::isFinishing);
        // Once the download ends, the progress dialog is gone from the new screen. Only the new
        // screen starts the opening activity; the first starts nothing.
        assertTrue(second.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment") == null);
        assertEquals(EventOpeningActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(first).getNextStartedActivity());
    }
}
