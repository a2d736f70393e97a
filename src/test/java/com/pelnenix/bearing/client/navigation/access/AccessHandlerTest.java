package com.pelnenix.bearing.client.navigation.access;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.LockedContentService;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder.Type;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccessHandlerTest extends AppTestBase {

    private EventGuideController home;

    private AccessHandler open() throws Exception {
        download("ev-harbor");
        home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        idle();
        return AccessHandler.get(home);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void signIn(Object blocked, Object visible) {
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t1", "is_blocked", blocked,
                "is_visible_on_attendee_list", visible);
    }

    private Intent next() throws Exception {
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    private DialogFragment dialog(String tag) throws Exception {
        await(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Type shown() throws Exception {
        AccessDialogBuilder.Dialog dialog = (AccessDialogBuilder.Dialog) dialog("alertDialog");
        dialog.dismiss();
        idle();
        return dialog.getType();
    }

    private void go(String url, String name) {
        LaunchItem item = ModelFixtures.row(new LaunchItem(), "li-" + name, "url", url, "name", name);
        home.navigateToLaunchItem(url, item);
    }

    @Test
    public void navigationOpensTheItemsScreenWithTheEventOrRefusesABlockedUser() throws Exception {
        open();
        ModelFixtures.row(new ScheduleItem(), "si-own", "name", "Lunch");
        go("nx://detail?tableName=schedule_items&oid=si-keynote", "Keynote");
        Intent session = next();
        assertEquals("nx://detail?tableName=activities&oid=act-keynote", session.getDataString());
        assertEquals("Keynote", session.getStringExtra("launch_item_display_name"));
        assertEquals("ev-harbor", ((Event) session.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        go("nx://detail?tableName=schedule_items&oid=si-own", "Lunch");
        assertEquals("nx://detail?tableName=schedule_items&oid=si-own", next().getDataString());

        signIn(true, true);
        go("nx://game", "Game");
        assertEquals(Type.ACCESS_REVOKED_RESTRICTED_ACCESS, shown());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void syncableActionsNeedASignedInUnblockedVisibleUserWhoCanShowThemselfWithProgress() throws Exception {
        AccessHandler access = open();
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, access.handleAccess(SyncableAction.LIKE, null, "nx://eventCompass"));
        assertEquals(Type.LOGIN_TO_SYNC, shown());
        signIn(true, false);
        assertEquals(AuthenticationAction.REMOVED_FROM_EVENT, access.handleAccess(SyncableAction.PHOTO, null, "nx://eventCompass"));
        assertEquals(Type.ACCESS_REVOKED_RESTRICTED_ACCESS, shown());
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, access.handleAccess(SyncableAction.BOOKMARK, null, "nx://detail"));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("com.pelnenix.networkActionStarted").putExtra("title", "Saving"));
        DialogFragment progress = dialog("themed_progress_dialog_fragment");
        assertEquals("Saving", ((TextView) progress.getDialog().findViewById(R.id.message)).getText().toString());
        broadcasts.sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment"));

        signIn(false, false);
        hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t1"));
        assertEquals(AuthenticationAction.MUST_BE_VISIBLE_TO_PROCEED,
                access.handleAccessCheckforHiddenAttendee(SyncableAction.SEND_MESSAGE, null, "nx://sendMessage"));
        ((AlertDialog) dialog("alertDialog").getDialog()).getButton(BUTTON_POSITIVE).performClick();
        await(() -> UserProfile.getEventProfile("ev-harbor").isVisibleOnAttendeeList());
        assertTrue(hub.store().find("user_profiles", "access_token", "t1").getBoolean("is_visible_on_attendee_list"));
    }

    @Test
    public void loginIsAskedForOnlyWhenSyncCantWaitAndTheActionReplaysAfterLoginUnlessBlocked() throws Exception {
        AccessHandler access = open();
        assertTrue(access.redirectToLoginPage(false, "likes", "nx://eventCompass", null));
        assertEquals(Type.LOGIN, shown());
        assertTrue(access.redirectToLoginPage(true, "likes", "nx://eventCompass", null));
        assertEquals(Type.LOGIN_TO_SYNC, shown());
        AppSetting.saveSettingValueForName("true", "likes");
        assertFalse(access.redirectToLoginPage(true, "likes", "nx://eventCompass", null));

        LaunchItem game = ModelFixtures.row(SyncObject.findFirstByOid(LaunchItem.class, "li-5"), "li-5", "is_locked", true);
        home.navigateToLaunchItem(game.getUrl(), game);
        ((AlertDialog) dialog("alertDialog").getDialog()).getButton(BUTTON_POSITIVE).performClick();
        assertEquals("com.pelnenix.bearing.client.account.AuthenticationController", next().getComponent().getClassName());
        signIn(false, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        assertEquals("nx://game", next().getDataString());

        signIn(true, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        ((AlertDialog) dialog(AccessRevokedDialog.FRAGMENT_TAG).getDialog()).getButton(BUTTON_POSITIVE).performClick();
        assertEquals(EventDirectoryController.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theLockedContentRegistryFollowsLocksAndGroupsAndGuardsTheGuide() throws Exception {
        download("ev-harbor");
        LockedContentService registry = Robolectric.buildService(LockedContentService.class,
                new Intent().putExtra("event", Event.getSelectedEvent())).create().startCommand(0, 1).get();
        await(() -> Boolean.FALSE.equals(locked(registry, "nx://game")));
        ModelFixtures.row(new GroupRestriction(), "gr-1", "entity_table_name", "launch_items", "entity_record_oid", "li-5",
                "user_group_oid", "grp-press");
        await(() -> Boolean.TRUE.equals(locked(registry, "nx://game")));
        ModelFixtures.row(SyncObject.findFirstByOid(LaunchItem.class, "li-2"), "li-2", "is_locked", true);
        await(() -> Boolean.TRUE.equals(locked(registry, "nx://attendees")));

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockedContentService.class), registry.onBind(null));
        home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        idle();
        home.navigateToLaunchItem("nx://game", null);
        assertEquals(Type.LOGIN, shown());
    }

    private static Boolean locked(LockedContentService registry, String url) {
        try {
            return registry.isLocked(url);
        } catch (LockedContentService.InitializationError e) {
            return null;
        }
    }
}
