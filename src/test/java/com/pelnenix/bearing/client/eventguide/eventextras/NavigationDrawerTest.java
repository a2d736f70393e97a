package com.pelnenix.bearing.client.eventguide.eventextras;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.game.service.GameTest;
import com.pelnenix.view.SemiTransparentStyledLinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = GameTest.WorkKeepingJobScheduler.class)
public class NavigationDrawerTest extends AppTestBase {

    private ActivityController<EventGuideController> guide;
    private View drawer;

    private void open(String tag) throws Exception {
        download("ev-harbor");
        new OpenedEvent(Event.getSelectedEvent()).save();
        guide = Robolectric.buildActivity(EventGuideController.class).setup();
        shadowOf(getMainLooper()).idle();
        drawer = guide.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private Intent next() throws Exception {
        await(() -> shadowOf(guide.get()).peekNextStartedActivity() != null);
        return shadowOf(guide.get()).getNextStartedActivity();
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    private static void press(View view, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theDrawerShowsTheEventsGroupsAndOpensWhatARowOrAGroupNames() throws Exception {
        open("drawerFragmentPhone");
        ExpandableListView list = drawer.findViewById(R.id.expandable_list);
        NavigationItemExpandableAdapter adapter = (NavigationItemExpandableAdapter) list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            groups.add(((NavigationItemsModel) adapter.getGroup(i)).getTitle());
        }
        assertEquals(Arrays.asList("Harbor Tech Summit", "Home", "Notifications", "My items", "Event guide"), groups);
        assertEquals(2, adapter.getChildrenCount(3));
        assertTrue(list.isGroupExpanded(4));
        assertEquals("Game", ((org.json.JSONObject) adapter.getChild(4, 4)).optString("title"));

        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 4)), 0);
        assertEquals("nx://game", next().getDataString());
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        assertEquals("nx://home", next().getDataString());
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        assertEquals(EventDirectoryController.class.getName(), next().getComponent().getClassName());
        assertTrue(guide.get().isFinishing());
    }

    @Test
    public void theHeaderAndTheSettingsMenuFollowTheUserLive() throws Exception {
        open("drawerFragmentPhone");
        TextView login = drawer.findViewById(R.id.cc_login_user_info);
        assertEquals(View.VISIBLE, login.getVisibility());
        drawer.findViewById(R.id.cc_event_extras_user_info_container).performClick();
        assertEquals("com.pelnenix.bearing.client.account.AuthenticationController", next().getComponent().getClassName());

        drawer.findViewById(R.id.cc_settings_icon).performClick();
        ListView settings = drawer.findViewById(R.id.settings_list);
        assertEquals(View.GONE, drawer.findViewById(R.id.expandable_list).getVisibility());
        assertEquals(Arrays.asList("Log in", "Settings", "All events"), texts(settings));

        ModelFixtures.row(new User(), "u-ada", "first_name", "Ada", "last_name", "Lovelace");
        ModelFixtures.row(new UserProfile(), "p-ada", "event_oid", "ev-harbor", "access_token", "t-ada");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Ada Lovelace", ((TextView) drawer.findViewById(R.id.cc_user_info)).getText().toString());
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(Arrays.asList("My badge", "Profile settings", "Settings", "All events", "Log out"), texts(settings));
        shadowOf(settings).performItemClick(3);
        assertEquals(EventDirectoryController.class.getName(), next().getComponent().getClassName());

        LaunchItem game = SyncObject.findFirstByOid(LaunchItem.class, "li-5");
        game.put("name", "Harbor Quest");
        game.save();
        shadowOf(getMainLooper()).idle();
        ExpandableListView list = drawer.findViewById(R.id.expandable_list);
        assertEquals("Harbor Quest", ((org.json.JSONObject) list.getExpandableListAdapter().getChild(4, 4)).optString("title"));
        ((SemiTransparentStyledLinearLayout) drawer).getColorSetter().setColors(Color.RED, Color.WHITE);
        assertEquals(Color.RED, ((ColorDrawable) drawer.findViewById(R.id.cc_event_extras_user_info_header).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) drawer.findViewById(R.id.cc_user_info)).getCurrentTextColor());
    }

    @Test
    public void onlyAFiveSecondPressOnTheSettingsArrowRevealsTheDiagnosticTool() throws Exception {
        open("drawerFragmentPhone");
        View arrow = drawer.findViewById(R.id.cc_settings_icon);
        ListView settings = drawer.findViewById(R.id.settings_list);
        press(arrow, 10);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(3, settings.getCount());
        press(arrow, 10);
        assertEquals(View.GONE, settings.getVisibility());
        press(arrow, 5100);
        assertEquals(Arrays.asList("Log in", "Settings", "All events", "Diagnostic tool"), texts(settings));
        shadowOf(settings).performItemClick(3);
        assertEquals("nx://debug", next().getDataString());
    }

    @Test
    public void withoutASelectedEventTheDrawerLeadsToAllEvents() throws Exception {
        open("drawerFragmentPhone");
        Event.setSelectedEvent((Event) null);
        guide.stop().start();
        assertEquals(EventDirectoryController.class.getName(), next().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onATabletTheDrawerCountsAsAVisitToTheGuide() throws Exception {
        GameTest.WorkKeepingJobScheduler.work.clear();
        open("drawerFragmentTablet");
        await(() -> GameTest.WorkKeepingJobScheduler.work.size() == 2);
    }
}
