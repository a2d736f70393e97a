package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideHomeTest extends AppTestBase {

    static EventGuideController open(Intent opening) throws Exception {
        EventOpeningActivity opened = Robolectric.buildActivity(EventOpeningActivity.class, opening).setup().get();
        Intent guide = shadowOf(opened).getNextStartedActivity();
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
        assertEquals(10, buttons.getChildCount());
        assertEquals("Schedule", ((TextView) buttons.getChildAt(0).findViewById(R.id.launch_button_label)).getText());
        assertEquals("Harbor Tech Summit", home.getTitle());
        LaunchAreaPaginationView pages = home.findViewById(R.id.cc_event_guide_launcher_layout);
        assertEquals(2, pages.getPageCount());
        home.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());

        // a launch button opens its screen through its navigator URL
        buttons.getChildAt(4).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("nx://game", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
