/*
 * Drives the event guide screen under Robolectric after downloading event ev-harbor. It covers the
 * layout as event flags change, the banner on tablets and phones, the re-login dialog for an
 * expired session, and the login dialog for a locked launch item. Each test builds the activity
 * through home(), which idles the main looper so that work posted during setup has run before
 * views are read. Banner tests bind the banner service first, so a bind from the guide is answered
 * by that service's binder.
 */
package com.pelnenix.bearing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.banner.BannerService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;

public class GuideActivityTest extends AppTestBase {

    /**
     * Builds and sets up a fresh guide activity, then drains the main looper so the views and
     * fragments it posted are in place.
     */
    private EventGuideController home() {
        EventGuideController home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home;
    }

    private void bindBannerService() {
        BannerService service = Robolectric.setupService(BannerService.class);
        // Registers the service's binder for BannerService's component name, so a bindService call
        // for that component gets this binder back.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BannerService.class), service.onBind(null));
    }

    /**
     * Writes a flag into the selected event, saves it and selects it again, so a guide built
     * afterwards reads the new value. Flags set earlier stay set, so is_nax is still true when
     * is_lite is added.
     */
    private static void set(String key, boolean value) {
        Event event = Event.getSelectedEvent();
        event.put(key, value);
        event.save();
        Event.setSelectedEvent(event);
    }

    @Test
    public void theLayoutFollowsTheEventType() throws Exception {
        download("ev-harbor");
        EventGuideController home = home();
        assertNotNull(home.findViewById(R.id.drawer_layout));
        // With neither flag set, the guide uses the drawer layout and has no bottom navigation.
        assertNull(home.findViewById(R.id.bottom_navigation));

        set("is_nax", true);
        // A new activity is built after each flag change, and the layout is read from that new
        // activity.
        BottomNavigationView nav = home().findViewById(R.id.bottom_navigation);
        assertTrue(nav.getMenu().findItem(R.id.nav_me).isVisible());
        set("is_lite", true);
        nav = home().findViewById(R.id.bottom_navigation);
        // With is_nax and is_lite both true, the bottom navigation is still there but hides the
        // nav_me item.
        assertFalse(nav.getMenu().findItem(R.id.nav_me).isVisible());
    }

    /**
     * The xlarge qualifier makes Robolectric report a tablet-sized screen. The banner fragment is
     * then found by its tag, and its view sits inside sm_layout_banner.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletShowsTheBannerBesideTheGuide() throws Exception {
        download("ev-harbor");
        bindBannerService();
        EventGuideController home = home();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG) instanceof BannerFragment);
        ImageSwitcher banner = home.findViewById(R.id.sm_layout_banner).findViewById(R.id.banner_view);
        assertEquals("Dock Partners", banner.getContentDescription());
    }

    @Test
    public void theBannerRotatesAndOpensWhatTheTappedBannerNames() throws Exception {
        download("ev-harbor");
        bindBannerService();
        EventGuideController home = home();
        ImageSwitcher banner = home.findViewById(R.id.banner_view);
        assertEquals("Dock Partners", banner.getContentDescription());
        // Advancing eight seconds moves the banner from Dock Partners to Keynote sponsor, and
        // another eight seconds returns it to Dock Partners.
        idleFor(Duration.ofSeconds(8));
        assertEquals("Keynote sponsor", banner.getContentDescription());
        banner.performClick();
        // A tap starts an activity whose data is the URL named by the banner shown at that moment.
        assertEquals("nx://detail?tableName=activities&oid=act-keynote", shadowOf(home).getNextStartedActivity().getDataString());
        idleFor(Duration.ofSeconds(8));
        assertEquals("Dock Partners", banner.getContentDescription());
        banner.performClick();
        assertEquals("nx://game", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void anExpiredSessionOffersToLogInAgain() throws Exception {
        download("ev-harbor");
        EventGuideController home = home();
        // The unauthorized broadcast goes through the local broadcast manager, and idling the
        // looper lets the guide show its timeout dialog, which is found by tag.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.userUnauthorized"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GuideActivityTimeoutAlertDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button starts the authentication controller with login_required set to
        // true.
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals("com.pelnenix.bearing.client.account.AuthenticationController", login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login_required", false));

        // cancelling signs out and reopens the guide
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.userUnauthorized"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GuideActivityTimeoutAlertDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative path is awaited rather than idled once, and the activity it starts is the
        // guide itself.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(EventGuideController.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockedLaunchItemAsksASignedOutUserToLogInFirst() throws Exception {
        download("ev-harbor");
        // Launch item li-5 is locked and saved before the guide is built, so navigating to it
        // requires sign-in.
        LaunchItem game = SyncObject.findFirstByOid(LaunchItem.class, "li-5");
        game.put("is_locked", true);
        game.save();
        EventGuideController home = home();
        home.navigateToLaunchItem(game.getUrl(), game);
        await(() -> home.getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        AccessDialogBuilder.Dialog dialog = (AccessDialogBuilder.Dialog) home.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(AccessDialogBuilder.Type.LOGIN, dialog.getType());
        // No activity is started: the LOGIN dialog waits under the alertDialog tag, and an
        // AccessHandler fragment is added under access_handler.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("access_handler") instanceof AccessHandler);
    }
}
