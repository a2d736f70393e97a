/*
 * Robolectric tests for the event-guide drawer and AccessHandler, run on event ev-harbor. open()
 * must run first: it makes sure an event is selected, records it as opened, starts
 * EventGuideController, idles the main looper, and returns the screen's AccessHandler. The helpers
 * pop the next started activity as a URL or class name, wait for dialog fragments by tag, press
 * views, and send local broadcasts. Tests sign in by writing UserProfile rows and then
 * broadcasting userUpdated so the screen reloads. They cover drawer navigation, the settings list,
 * login, block and visibility gates, locked content, and fallbacks when navigation is cut short.
 */
package com.pelnenix.bearing.client.navigation.access;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ProfileSettingsActivity;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationItemFragment;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationItemsModel;
import com.pelnenix.bearing.client.model.*;
import com.pelnenix.bearing.client.navigation.LockedContentService;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder.Type;
import com.pelnenix.bearing.game.service.GameTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The shadow keeps scheduled jobs in WorkKeepingJobScheduler.work, which the tablet test counts.
 */
@Config(shadows = GameTest.WorkKeepingJobScheduler.class)
public class DrawerAndAccessTest extends AppTestBase {

    /**
     * The controller is kept so tests can drive the lifecycle (stop, start, pause) after open().
     */
    private ActivityController<EventGuideController> guide;
    private EventGuideController home;
    private View drawer;
    /**
     * Holds the last started intent so a test can read its extras or start the screen it names.
     */
    private Intent last;

    private AccessHandler open() throws Exception {
        // Downloads only when nothing is selected, so a test that downloads and edits the event
        // first keeps its changes.
        if (Event.getSelectedEvent() == null) {
            download("ev-harbor");
        }
        new OpenedEvent(Event.getSelectedEvent()).save();
        home = (guide = Robolectric.buildActivity(EventGuideController.class).setup()).get();
        // Posted drawer setup has to run before the drawer views are read.
        idle();
        drawer = home.findViewById(R.id.drawer_container);
        return AccessHandler.get(home);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String next() throws Exception {
        // Waits, because navigation can be posted after the triggering call returns.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        last = shadowOf(home).getNextStartedActivity();
        // URL intents are named by their data string; others by the class name stripped through
        // the last dot, e.g. "a.b.EventDirectoryController" gives "EventDirectoryController".
        return last.getData() != null ? last.getDataString() : last.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private DialogFragment dialog(String tag) throws Exception {
        // The fragment is added asynchronously, so the lookup polls until the tag resolves.
        await(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Type shown() throws Exception {
        // Dismissing the dialog before returning its type frees the "alertDialog" tag for the next
        // dialog a test expects.
        AccessDialogBuilder.Dialog dialog = (AccessDialogBuilder.Dialog) dialog("alertDialog");
        dialog.dismiss();
        idle();
        return dialog.getType();
    }

    private void ok(String tag) throws Exception {
        ((AlertDialog) dialog(tag).getDialog()).getButton(BUTTON_POSITIVE).performClick();
    }

    private void broadcast(String action) {
        // The "title" extra is the text the progress dialog shows; one test checks for "Saving".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra("title", "Saving"));
        idle();
    }

    private static void signIn(boolean blocked, boolean visible) {
        // Writes a profile with token t1 for ev-harbor; the two flags decide whether access is
        // revoked and whether the user counts as visible.
        row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t1", "is_blocked", blocked, "is_visible_on_attendee_list", visible);
    }

    private static void press(View view, long millis) throws InterruptedException {
        // Down and up are sent with a real sleep between them, so how long the press lasts is what
        // the settings arrow sees.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static boolean locked(LockedContentService registry, String url) {
        // An uninitialised registry counts as not locked, so callers that await keep polling until
        // it is ready.
        try {
            return registry.isLocked(url);
        } catch (LockedContentService.InitializationError e) {
            return false;
        }
    }

    @Test
    public void drawerRowsAndHeadersNavigate() throws Exception {
        open();
        ExpandableListView list = drawer.findViewById(R.id.expandable_list);
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        String groups = "";
        // Each group adds its title, child count and expanded flag, giving one string to compare.
        for (int i = 0; i < a.getGroupCount(); i++) {
            groups += ((NavigationItemsModel) a.getGroup(i)).getTitle() + a.getChildrenCount(i) + list.isGroupExpanded(i);
        }
        assertEquals("Harbor Tech Summit0falseHome0falseNotifications (1)0falseMy items2trueEvent guide11true", groups);
        // Child 4 of group 4 ("Event guide") opens the game URL.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 4)), 0);
        assertEquals("nx://game", next());
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        assertEquals("nx://home", next());
        // The event-title header at group 0 leads back to the event directory.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
        assertEquals("EventDirectoryController", next());
    }

    @Test
    public void drawerHeaderSettingsAndDiagnosticTool() throws Exception {
        open();
        // Signed out, tapping the user header opens the login screen.
        drawer.findViewById(R.id.cc_event_extras_user_info_container).performClick();
        assertEquals("AuthenticationController", next());
        View arrow = drawer.findViewById(R.id.cc_settings_icon);
        ListView settings = drawer.findViewById(R.id.settings_list);
        press(arrow, 10);
        assertEquals(3, settings.getCount());
        press(arrow, 10);
        press(arrow, 5100);
        assertEquals(4, settings.getCount());
        shadowOf(settings).performItemClick(3);
        assertEquals("nx://debug", next());

        row(new User(), "u1", "first_name", "Ada", "last_name", "Lovelace");
        signIn(false, true);
        // The userUpdated broadcast makes the drawer reload: the header shows the user's name and
        // the settings list grows to five rows.
        broadcast("com.pelnenix.userUpdated");
        assertEquals("Ada Lovelace", ((TextView) drawer.findViewById(R.id.cc_user_info)).getText().toString());
        assertEquals(5, settings.getCount());
        drawer.findViewById(R.id.cc_event_extras_user_info_container).performClick();
        assertEquals("nx://profileSettings", next());
        // Built from the captured intent, so the profile screen gets the extras the guide sent.
        var profile = Robolectric.buildActivity(ProfileSettingsActivity.class, last).setup().get();
        assertNotNull(profile.getSupportFragmentManager().findFragmentByTag("attendee_options"));

        Event.setSelectedEvent((Event) null);
        // With no event selected, restarting the guide sends the user to the event directory.
        guide.stop().start();
        assertEquals("EventDirectoryController", next());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletDrawerCountsAsAGuideVisit() throws Exception {
        // Cleared so that only jobs scheduled by this open() are counted; a tablet layout leads to
        // two.
        GameTest.WorkKeepingJobScheduler.work.clear();
        open();
        await(() -> GameTest.WorkKeepingJobScheduler.work.size() == 2);
    }

    @Test
    public void syncableActionsAndHiddenAttendee() throws Exception {
        AccessHandler access = open();
        // A signed-out LIKE needs login and shows the login-to-sync dialog.
        assertEquals(MUST_LOGIN_TO_PROCEED, access.handleAccess(SyncableAction.LIKE, null, null));
        assertEquals(Type.LOGIN_TO_SYNC, shown());
        // A blocked profile turns a PHOTO action into removal from the event and a
        // restricted-access dialog.
        signIn(true, false);
        assertEquals(REMOVED_FROM_EVENT, access.handleAccess(SyncableAction.PHOTO, null, null));
        assertEquals(Type.ACCESS_REVOKED_RESTRICTED_ACCESS, shown());

        // The start broadcast shows a progress dialog titled from the extra, and the finish
        // broadcast removes it.
        broadcast("com.pelnenix.networkActionStarted");
        DialogFragment progress = dialog("themed_progress_dialog_fragment");
        assertEquals("Saving", ((TextView) progress.getDialog().findViewById(R.id.message)).getText().toString());
        broadcast("com.pelnenix.networkActionFinished");
        assertNull(progress.getDialog());

        signIn(false, false);
        // Puts a matching profile in the test hub's store before the hidden-attendee check.
        hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t1"));
        // An invisible user who tries to message is asked to become visible. Confirming the dialog
        // must end with the stored profile visible, which the test waits for.
        assertEquals(MUST_BE_VISIBLE_TO_PROCEED, access.handleAccessCheckforHiddenAttendee(SyncableAction.SEND_MESSAGE, null, "nx://detail"));
        ok("alertDialog");
        await(() -> UserProfile.getEventProfile("ev-harbor").isVisibleOnAttendeeList());
    }

    @Test
    public void loginForSyncAndReplayAfterLogin() throws Exception {
        AccessHandler access = open();
        // Login is demanded while no "likes" setting exists, and no longer once it is saved as
        // "true".
        assertTrue(access.redirectToLoginPage(true, "likes", null, null));
        shown();
        AppSetting.saveSettingValueForName("true", "likes");
        assertFalse(access.redirectToLoginPage(true, "likes", null, null));

        LaunchItem game = row(SyncObject.findFirstByOid(LaunchItem.class, "li-5"), "li-5", "is_locked", true);
        home.navigateToLaunchItem(game.getUrl(), game);
        ok("alertDialog");
        assertEquals("AuthenticationController", next());
        signIn(false, true);
        broadcast("com.pelnenix.userUpdated");
        assertEquals("nx://game", next());
        signIn(true, true);
        broadcast("com.pelnenix.userUpdated");
        ok(AccessRevokedDialog.FRAGMENT_TAG);
        assertEquals("EventDirectoryController", next());
    }

    @Test
    public void lockedContentRegistryAndGuardedNavigation() throws Exception {
        download("ev-harbor");
        row(new GroupRestriction(), "gr", "entity_table_name", "launch_items", "entity_record_oid", "li-5", "user_group_oid", "press");
        LockedContentService registry = Robolectric.buildService(LockedContentService.class,
                new Intent().putExtra("event", Event.getSelectedEvent())).create().startCommand(0, 1).get();
        // The service loads asynchronously; locked() reads false until it is ready.
        await(() -> locked(registry, "nx://game"));
        row(SyncObject.findFirstByOid(LaunchItem.class, "li-2"), "li-2", "is_locked", true);
        await(() -> locked(registry, "nx://attendees"));
        // Binding returns this instance, so the guide's access checks consult the registry built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockedContentService.class), registry.onBind(null));
        open().handleAccessToView("nx://game", null);
        assertEquals(Type.LOGIN, shown());
        row(new ScheduleItem(), "si-own", "name", "Lunch");
        // A link to schedule item si-keynote is rewritten to its activity act-keynote, while the
        // user's own item si-own keeps its URL. Each started intent carries the selected event as
        // an extra.
        home.navigateToLaunchItem("nx://detail?tableName=schedule_items&oid=si-keynote", null);
        assertEquals("nx://detail?tableName=activities&oid=act-keynote", next());
        assertEquals("ev-harbor", ((Event) last.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        home.navigateToLaunchItem("nx://detail?tableName=schedule_items&oid=si-own", null);
        assertEquals("nx://detail?tableName=schedule_items&oid=si-own", next());
    }

    @Test
    public void returningTheDrawersDefaultViewKeepsAClosedSettingsMenuClosed() throws Exception {
        open();
        ((NavigationItemFragment) home.getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone")).returnDefaultView();
        assertEquals(View.GONE, drawer.findViewById(R.id.settings_list).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.expandable_list).getVisibility());
    }

    @Test
    public void aUserSignedInWhereLoginIsOffSeesTheirHeader() throws Exception {
        download("ev-harbor");
        // Login is turned off before open(), so the header starts hidden and appears only once a
        // signed-in user is broadcast.
        Event.getSelectedEvent().put("is_login_enabled", false);
        open();
        View header = drawer.findViewById(R.id.cc_event_extras_user_info_container);
        assertEquals(View.GONE, header.getVisibility());
        row(new User(), "u1", "first_name", "Ada", "last_name", "Lovelace");
        signIn(false, true);
        broadcast("com.pelnenix.userUpdated");
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void aDrawerRowTappedAsTheAppIsLeftOpensNothingOnceTheDrawerCloses() throws Exception {
        open();
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        // Opened without animation so the close below finishes at once.
        layout.openDrawer(Gravity.START, false);
        ExpandableListView list = drawer.findViewById(R.id.expandable_list);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 4)), 0);
        // The row is tapped while the drawer is open, and the screen stops before the drawer
        // closes. The test then expects no activity to start.
        guide.pause().stop();
        layout.closeDrawer(Gravity.START, false);
        idle();
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void anAppUrlWhoseScreenCannotStartFallsBackToTheItemsUrl() throws Exception {
        AccessHandler access = open();
        shadowOf(app).checkActivities(true);
        LaunchItem item = row(SyncObject.findFirstByOid(LaunchItem.class, "li-5"), "li-5", "app_url", "otherapp://open");
        access.onAccessHandleSuccess(new IntentBuilder() {
            @Override
            public Intent buildIntentFromUrl(android.content.Context context, String url) throws NullIntentException {
                // as when the app resolved for the URL is gone by the time it is started
                return url.startsWith("otherapp") ? new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)) : super.buildIntentFromUrl(context, url);
            }
        }, item.getUrl(), item);
        // The app URL's intent cannot start, so the handler falls back to the item's own URL.
        assertEquals("nx://game", next());
    }
}
