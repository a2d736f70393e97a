/*
 * Checks the rules the guide applies, using the downloaded event ev-harbor. It covers the
 * authentication action NavigationAccessController returns for locks, required login, sign-in and
 * a blocked profile. It also covers how a group restriction hides a launch item until the user's
 * groups include it, the default banner shown when the event has none, and where signing out leads
 * for an event that needs login. The helpers write straight into the selected event and its user
 * profile.
 */
package com.pelnenix.bearing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageSwitcher;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.banner.BannerService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class GuideRulesTest extends AppTestBase {

    /**
     * Reuses the selected event's profile if one exists and otherwise creates one. A non-null
     * access_token then counts as signed in, and is_blocked true marks the user as removed.
     */
    private static void signIn(boolean blocked) {
        UserProfile profile = UserProfile.getEventProfile(Event.getSelectedEventOid());
        profile = profile != null ? profile : new UserProfile();
        profile.put("event_oid", Event.getSelectedEventOid());
        profile.put("access_token", "token");
        profile.put("is_blocked", blocked);
        profile.save();
    }

    @Test
    public void accessDependsOnSignInLockAndBlock() throws Exception {
        download("ev-harbor");
        NavigationAccessController access = new NavigationAccessController();
        LaunchItem game = SyncObject.findFirstByOid(LaunchItem.class, "li-5");
        // An unlocked item with no sign-in proceeds. Setting is_locked in memory, without saving,
        // already changes the answer, since the item object itself is passed in.
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, access.getAuthenticationAction(game.getUrl(), null, game));
        game.put("is_locked", true);
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, access.getAuthenticationAction(game.getUrl(), null, game));
        Event event = Event.getSelectedEvent();
        event.put("is_login_required", true);
        Event.setSelectedEvent(event);
        // With is_login_required set on the event, even a plain URL with no launch item needs
        // login.
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, access.getAuthenticationAction("nx://schedule", null, null));
        signIn(false);
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, access.getAuthenticationAction(game.getUrl(), null, game));
        signIn(true);
        // A signed-in but blocked profile yields REMOVED_FROM_EVENT instead of proceeding.
        assertEquals(AuthenticationAction.REMOVED_FROM_EVENT, access.getAuthenticationAction(game.getUrl(), null, game));
    }

    @Test
    public void aRestrictedItemShowsOnlyToItsGroup() throws Exception {
        download("ev-harbor");
        GroupRestriction restriction = new GroupRestriction();
        restriction.put("entity_table_name", "launch_items");
        restriction.put("entity_record_oid", "li-7");
        restriction.put("user_group_oid", "grp-press");
        restriction.save();
        assertFalse(LaunchItem.hasViewableItem("nx://fullTextSearch"));
        assertEquals(12, LaunchItem.getViewableItems().size());
        UserGroup.updateUserGroupOids(Collections.singletonList("grp-press"));
        assertTrue(LaunchItem.hasViewableItem("nx://fullTextSearch"));
        assertEquals(13, LaunchItem.getViewableItems().size());
    }

    @Test
    public void withoutBannersTheHomeShowsTheDefaultOne() throws Exception {
        download("ev-harbor");
        // Deletes every banner before the service is bound and the guide is built, so there is
        // nothing to rotate.
        for (Banner banner : SyncObject.allObjectsOfClass(Banner.class)) {
            banner.delete();
        }
        BannerService service = Robolectric.setupService(BannerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, BannerService.class), service.onBind(null));
        EventGuideController home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageSwitcher banner = home.findViewById(R.id.banner_view);
        // The banner area stays visible, shows the default image description and is not clickable.
        assertEquals(View.VISIBLE, ((View) banner.getParent()).getVisibility());
        assertEquals(app.getString(R.string.description_banner_image), banner.getContentDescription());
        assertFalse(banner.isClickable());
    }

    @Test
    public void signingOutOfAnEventThatNeedsLoginLeadsBackToAllEvents() throws Exception {
        download("ev-harbor");
        signIn(false);
        set("is_login_required");
        EventGuideController home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        // Logging out of an event that needs login opens the event directory, finishes the guide
        // and clears the profile's access token.
        home.logOut();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(EventDirectoryController.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertTrue(UserProfile.getEventProfile("ev-harbor").getAccessToken() == null);
    }

    /**
     * Always writes true, then saves the event and selects it again so later reads see the flag.
     */
    private static void set(String key) {
        Event event = Event.getSelectedEvent();
        event.put(key, true);
        event.save();
        Event.setSelectedEvent(event);
    }
}
