/*
 * Robolectric tests drive the game screen, the player settings and the path an action takes to the
 * game. Each test runs against a HubServer started on a JSON store that holds one game for event
 * e1, and that game has one achievement. setUp points the current data center's host at that
 * server and saves e1 as the opened event with the "game" feature, so every test starts with the
 * game enabled. The scheduler shadow copies each enqueued work item's intent into a static list.
 * Tests poll that list to learn that an action was queued, and one test hands the queued intent to
 * GameService.onHandleWork itself.
 */
package com.pelnenix.bearing.game.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.settings.SettingsFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.AchievementsFragment;
import com.pelnenix.bearing.game.GameActivity;
import com.pelnenix.bearing.game.GameFragment;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.PlayerActionHandler;
import com.pelnenix.bearing.game.PlayerUpdateTask;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hub.HubServer;
import hub.HubStore;

/** The event game against the stand-in hub: game screen, player settings, actions and awards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.WorkKeepingJobScheduler.class)
public class GameTest {

    /** Keeps the work the platform's scheduler would hand the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it is shared by every test in the JVM; setUp clears it before each one, and
         * it holds only each work item's Intent, in enqueue order.
         */
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the shadow's own bookkeeping and its
            // return value stay unchanged.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private HubServer hub;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        // Cleared first, so an await on a non-empty list can only be met by work queued after this
        // setup.
        WorkKeepingJobScheduler.work.clear();
        // The keys are unquoted, which org.json's parser accepts; end_date is what the clock
        // assertion reads back as "Jun 1, 2099", and the single achievement fires on
        // VIEW_EVENT_GUIDE with 10 points, which the popup shows as "+10".
        JSONObject game = new JSONObject("{event_oid:e1,end_date:'2099-06-01T17:00:00Z',achievements:[{oid:a1,"
                + "title:Explorer,tip:'Open the guide',points:10,display_time:3000,trigger:VIEW_EVENT_GUIDE}]}");
        hub = HubServer.start(new HubStore(new JSONObject().put("games", new JSONArray().put(game))));
        // Every hub URL built for the current data center now points at this server, so this must
        // run before anything below sends a request.
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
        Event event = ModelFixtures.selectEvent("e1");
        // The "game" feature on the saved opened event is what lets actions be queued; one test
        // removes it to check the opposite.
        event.setFeatures(Arrays.asList("game"));
        new OpenedEvent(event).save();
    }

    @After
    public void tearDown() {
        // Closing the server after each test frees its port for the next setUp; the work list is
        // reset in setUp, not here.
        hub.close();
    }

    /**
     * Each pass sleeps 10 ms and then runs the pending main-looper tasks, so results posted to the
     * UI thread get applied; after 5000 ms the loop stops and the final assertTrue checks the
     * condition once more, failing the test if it never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static GameActivity open(String url) {
        return Robolectric.buildActivity(GameActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), url)).setup().get();
    }

    private static DialogFragment popup(GameActivity activity) {
        // Idling first lets a pending broadcast or fragment transaction finish; the result is null
        // when no fragment tagged "achievement" is showing, which the popup test uses to check
        // dismissal.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("achievement");
    }

    private JSONObject hubPlayer() {
        // Only the first entry of game_players is read; the tests expect a single player for e1.
        return hub.store().collection("game_players").optJSONObject(0);
    }

    @Test
    public void gameScreenShowsItsPagesTheEndDateAndTheLeaderboard() throws Exception {
        GameActivity activity = open("nx://game");
        TextView clock = activity.findViewById(R.id.game_clock_text);
        await(() -> clock.getText().length() > 0);
        assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("The game ends Jun 1, 2099"));
        TabLayout tabs = activity.findViewById(R.id.game_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Leaderboard", tabs.getTabAt(1).getText().toString());
        assertEquals("Achievements", activity.getTitle().toString());
        // The game fragment is the first fragment in the activity's support manager, and its two
        // pages live in that fragment's child manager.
        GameFragment game = (GameFragment) activity.getSupportFragmentManager().getFragments().get(0);
        List<Fragment> pages = game.getChildFragmentManager().getFragments();
        assertEquals(2, pages.size());
        assertTrue(pages.get(0) instanceof AchievementsFragment);
        // A player who has done nothing yet shows 0 points.
        await(() -> "0 points".equals(text(pages.get(0), R.id.game_summary)));

        ((ViewPager) activity.findViewById(R.id.game_pager)).setCurrentItem(1);
        // Moving to the second page changes the activity title from "Achievements" to
        // "Leaderboard".
        assertEquals("Leaderboard", activity.getTitle().toString());
        ListView leaderboard = pages.get(1).getView().findViewById(R.id.game_list);
        await(() -> leaderboard.getCount() == 1);
        // Each entry holds rank, name and points in parentheses: the one player with 0 points
        // reads "1. Player 1 (0)".
        assertEquals("1. Player 1 (0)", leaderboard.getItemAtPosition(0));
    }

    @Test
    public void playerUpdateTaskSendsVisibilityAndOptOutAndKeepsThemUntilTheGameHasThem() throws Exception {
        Player player = Player.loadCurrentPlayer(resolver, "e1");
        assertTrue(player.isVisible());
        // get() blocks until the task is done, so the hub store can be checked right after; by the
        // assertions below, these arguments mean not visible and opted out.
        new PlayerUpdateTask("e1", false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertTrue(hubPlayer().optBoolean("is_opted_out"));
        assertFalse(hubPlayer().optBoolean("is_visible"));
        assertTrue(Player.loadCurrentPlayer(resolver, "e1").isOptedOut());
        // Once the hub has the settings, the pending flag for e1 is cleared.
        assertFalse(PreferencesHelper.havePlayerSettingsBeenUpdated("e1"));

        // With the host set to this address, the update does not reach the hub: the hub still
        // shows is_opted_out true, and the pending flag stays set so the change is kept.
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), "http://127.0.0.1:9");
        Player.getCurrentPlayer().update(resolver, true, false);
        assertTrue(PreferencesHelper.havePlayerSettingsBeenUpdated("e1"));
        assertTrue(hubPlayer().optBoolean("is_opted_out"));
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
        // With the host restored, registering an action also sends the kept settings: once the
        // work is queued, the hub shows the player not opted out and the flag is clear.
        open("nx://game").registerPlayerAction(PlayerAction.TriggerName.TAP_BANNER);
        await(() -> !WorkKeepingJobScheduler.work.isEmpty());
        assertFalse(hubPlayer().optBoolean("is_opted_out"));
        assertFalse(PreferencesHelper.havePlayerSettingsBeenUpdated("e1"));
    }

    @Test
    public void playerActionReachesTheGameAndItsAwardPopsUp() throws Exception {
        GameActivity activity = open("nx://game");
        activity.registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE);
        await(() -> !WorkKeepingJobScheduler.work.isEmpty());
        // The captured intent goes straight to a newly created GameService, so the action is
        // processed on this thread and not by the scheduler.
        Robolectric.buildService(GameService.class).create().get().onHandleWork(WorkKeepingJobScheduler.work.get(0));
        assertEquals("VIEW_EVENT_GUIDE", hub.store().collection("game_actions").getJSONObject(0).getString("trigger_name"));
        // The service's award reaches the activity, which shows the popup for achievement a1 once
        // the looper runs.
        Dialog dialog = popup(activity).getDialog();
        assertEquals("Explorer", ((TextView) dialog.findViewById(R.id.achievement_title)).getText().toString());
        assertEquals("+10", ((TextView) dialog.findViewById(R.id.achievement_points)).getText().toString());
    }

    @Test
    public void noActionIsSentWhenTheEventHasNoGameOrThePlayerOptedOut() throws Exception {
        GameActivity activity = open("nx://game");
        Event event = Event.getSelectedEvent();
        event.setFeatures(new ArrayList<String>());
        new OpenedEvent(event).save();
        // This first action is registered while the event lacks the game feature.
        activity.registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE);
        event.setFeatures(Arrays.asList("game"));
        new OpenedEvent(event).save();
        // The feature is restored, but the player is now opted out, so this second action must not
        // queue work for e1 either.
        Player.loadCurrentPlayer(resolver, "e1").update(resolver, true, true);
        activity.registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE);
        // A fixed wait and then a looper pass give any task queued by mistake time to reach the
        // scheduler before the list is checked.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // only this event's work counts: a task left by an earlier test class may still land here
        for (Intent queued : WorkKeepingJobScheduler.work) {
            assertFalse("e1".equals(queued.getStringExtra("event_oid")));
        }
    }

    @Test
    public void achievementPopupStaysItsDisplayTimeAndGoesOnATouch() throws Exception {
        GameActivity activity = open("nx://game");
        // The achievement is built here with display_time 2000 and no trigger and is broadcast
        // directly, so the popup is tested without the hub or the service.
        Intent award = new Intent(GameService.ACHIEVEMENT_AWARDED).putExtra("achievement", Achievement.fromJson(
                new JSONObject("{oid:a9,title:Speaker,tip:'Ask a question',points:5,display_time:2000}"), "e1", "p1"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(award);
        Window window = popup(activity).getDialog().getWindow();
        // The popup window sits at the bottom and fills the width.
        assertEquals(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, window.getAttributes().gravity);
        assertEquals("Ask a question", ((TextView) window.findViewById(R.id.achievement_tip)).getText().toString());
        // Advancing the main looper by 1900 ms, under the 2000 ms display time, leaves the window
        // attached; another 200 ms brings the total to 2100 ms and the fragment is gone.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertTrue(window.getDecorView().isAttachedToWindow());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(popup(activity));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(award);
        // The second showing is closed by an ACTION_OUTSIDE touch, with no clock advance, so the
        // touch alone dismisses it.
        popup(activity).getDialog().getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertNull(popup(activity));
    }

    @Test
    public void gameSettingsShowThePlayersChoicesAndSendChanges() throws Exception {
        // Not visible and not opted out, so the game switch should read on and the leaderboard
        // switch off.
        Player.loadCurrentPlayer(resolver, "e1").update(resolver, false, false);
        GameActivity activity = open("nx://settings");
        assertEquals("Game settings", activity.getTitle().toString());
        // Looked up in the framework fragment manager, while the game screen's fragments live in
        // the support manager.
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.game_content);
        SwitchPreference game = (SwitchPreference) settings.findPreference("game_preference");
        SwitchPreference leaderboard = (SwitchPreference) settings.findPreference("leaderboard_preference");
        // Awaited rather than read at once, so the switch's state can settle after the activity is
        // set up.
        await(() -> !leaderboard.isChecked());
        assertTrue(game.isChecked());
        // Turning the game switch off is accepted, which removes the leaderboard switch and sends
        // the change: the hub player ends up opted out and not visible.
        assertTrue(game.getOnPreferenceChangeListener().onPreferenceChange(game, false));
        assertNull(settings.findPreference("leaderboard_preference"));
        await(() -> hubPlayer().optBoolean("is_opted_out"));
        assertFalse(hubPlayer().optBoolean("is_visible"));
    }

    @Test
    public void anActionAskedByAScreenThatIsGoneStillReachesTheGame() throws Exception {
        // Loaded first so that a current player exists for e1 before the handler runs.
        Player.loadCurrentPlayer(resolver, "e1");
        // The handler gets a new GameState and a ContextWrapper that nothing else holds, so
        // System.gc below may collect them; the await then shows the work for e1 is queued anyway.
        new PlayerActionHandler(new GameState(), "e1").registerPlayerAction(
                new ContextWrapper(RuntimeEnvironment.getApplication()), resolver, PlayerAction.TriggerName.TAP_BANNER);
        Thread.sleep(500);
        System.gc();
        await(() -> WorkKeepingJobScheduler.work.stream().anyMatch(queued -> "e1".equals(queued.getStringExtra("event_oid"))));
    }

    /**
     * Reads a TextView on a fragment page; getView() is null before the page is created, which
     * would throw here.
     */
    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }
}
