/*
 * Opens an event the way the app does and checks the guide home screen it lands on. open() runs
 * EventOpeningActivity, takes the intent it starts, builds EventGuideController from it and waits
 * until the launcher area holds buttons. The first test checks the buttons, title, page count and
 * search action, then clicks each button in turn; the second checks that no loadLaunchItems thread
 * stays alive afterwards.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GuideHomeTest extends AppTestBase {

    static EventGuideController open(Intent opening) throws Exception {
        EventOpeningActivity opened = Robolectric.buildActivity(EventOpeningActivity.class, opening).setup().get();
        Intent guide = shadowOf(opened).getNextStartedActivity();
        // The opening screen must hand off to the guide controller; Robolectric only records that
        // start, so the guide is built from the recorded intent.
        assertEquals(EventGuideController.class.getName(), guide.getComponent().getClassName());
        EventGuideController home = Robolectric.buildActivity(EventGuideController.class, guide).setup().get();
        ViewGroup buttons = home.findViewById(R.id.cc_event_guide_launcher_button_area);
        await(() -> buttons != null && buttons.getChildCount() > 0);
        return home;
    }

    @Test
    public void openingAnEventShowsItsLaunchButtonsOnPagesWithTitleAndSearch() throws Exception {
        download("ev-harbor");
        EventGuideController home = open(EventOpeningActivity.buildEventOpeningIntent(app, "ev-harbor", "Harbor Tech Summit", null));
        ViewGroup buttons = home.findViewById(R.id.cc_event_guide_launcher_button_area);
        // 13 launch buttons, with Schedule first, spread over 2 pages of the pagination view.
        assertEquals(13, buttons.getChildCount());
        assertEquals("Schedule", ((TextView) buttons.getChildAt(0).findViewById(R.id.launch_button_label)).getText());
        assertEquals("Harbor Tech Summit", home.getTitle());
        LaunchAreaPaginationView pages = home.findViewById(R.id.cc_event_guide_launcher_layout);
        assertEquals(2, pages.getPageCount());
        // Invalidating the menu and idling the main looper rebuild the toolbar menu before the
        // search item is checked.
        home.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());

        // each launch button opens its screen through its navigator URL (a screen of the app for each nx URL)
        // or, where access or the URL asks for one, a dialog (the badge; sign-in for the photo challenge)
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The latest dialog before the click; a different one afterwards means this button
            // opened a dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            buttons.getChildAt(i).performClick();
            await(() -> shadowOf(home).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != before);
            // getNextStartedActivity removes the intent, so the next button's peek sees only its
            // own start; null means the click opened a dialog, which is dismissed before the next
            // button.
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next == null) {
                ShadowDialog.getLatestDialog().dismiss();
            } else if ("nx".equals(next.getScheme())) {
                // An nx intent must resolve to an activity of the app; the assertion message names
                // the failing URL, and setting up that activity checks it starts from the intent.
                ResolveInfo screen = app.getPackageManager().resolveActivity(next, 0);
                assertNotNull(next.getDataString(), screen);
                Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), next).setup();
            }
        }
    }

    @Test
    public void eachReadOfTheLaunchItemsEndsItsThread() throws Exception {
        download("ev-harbor");
        open(EventOpeningActivity.buildEventOpeningIntent(app, "ev-harbor", "Harbor Tech Summit", null));
        // The test passes only once no live thread carries the loadLaunchItems name, so a read
        // that never ends its thread keeps await waiting.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> "loadLaunchItems".equals(thread.getName())));
    }
}
