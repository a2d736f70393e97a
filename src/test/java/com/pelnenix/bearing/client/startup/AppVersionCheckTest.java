/*
 * Robolectric tests for the app-version check run against the test hub's app_version object.
 * Opening EventDirectoryController triggers the check, and versionScreen() waits for the started
 * intent and builds AppVersionCheckerDialogActivity from it. A minimum version code marks the app
 * unsupported and blocks other screens until a newer version code runs. A notice version code
 * shows a dismissible notice once, and the notice survives recreation.
 */
package com.pelnenix.bearing.client.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialogActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class AppVersionCheckTest extends AppTestBase {

    /** The version screen the app was sent to. */
    private ActivityController<AppVersionCheckerDialogActivity> versionScreen() throws Exception {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] shown = new Intent[1];
        await(() -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The started screen must be the version screen; it is then built from that same intent.
        assertEquals(AppVersionCheckerDialogActivity.class.getName(), shown[0].getComponent().getClassName());
        return Robolectric.buildActivity(AppVersionCheckerDialogActivity.class, shown[0]).setup();
    }

    private static AlertDialog dialog(AppVersionCheckerDialogActivity screen) {
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("tagAppVersionCheckerDialog")).getDialog();
    }

    @Test
    public void anUnsupportedVersionBlocksTheAppUntilANewVersionRuns() throws Exception {
        // A hub minimum of 2 makes the running build unsupported, per the assertion below.
        hub.store().object("app_version").put("minimum_version_code", 2);
        Robolectric.buildActivity(EventDirectoryController.class).setup();
        AppVersionCheckerDialogActivity screen = versionScreen().get();
        assertTrue(ApplicationDelegate.isAppUnsupported());
        AlertDialog dialog = dialog(screen);
        // Only the update button is offered, and the screen does not close on its own.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(screen.isFinishing());

        // every other screen closes as it opens
        assertTrue(Robolectric.buildActivity(EventDirectoryController.class).create().get().isFinishing());

        // the update button opens the download page
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.invalid/bearing"));
        // The store URL is given a resolving browser so the button's intent can start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, browser);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && store.getData().equals(next.getData());
        });
        // After sending the user to the store, the version screen finishes.
        assertTrue(screen.isFinishing());

        // a new version code lifts the block
        PreferencesHelper.setLastAppVersionRun(0);
        // With last-run version 0, the check sees a newer version code and clears the unsupported
        // flag.
        ApplicationDelegate.checkAppVersionUpdated(app);
        assertFalse(ApplicationDelegate.isAppUnsupported());
    }

    @Test
    public void aNoticeIsShownOnceAndClosesWithItsDialog() throws Exception {
        // A notice code shows the same screen with a dismiss button, and the app stays supported.
        hub.store().object("app_version").put("notice_version_code", 2);
        ActivityController<EventDirectoryController> directory = Robolectric.buildActivity(EventDirectoryController.class).setup();
        ActivityController<AppVersionCheckerDialogActivity> notice = versionScreen();
        AppVersionCheckerDialogActivity screen = notice.get();
        AlertDialog dialog = dialog(screen);
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(ApplicationDelegate.isAppUnsupported());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissal is given a second to close the screen.
        idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());

        // the app comes to the front again: asked again, but not shown again
        notice.pause().stop().destroy();
        directory.pause().stop();
        directory.restart().start().resume();
        // Coming back to the front queries the hub again, and no second notice screen starts.
        await(() -> count("GET /api/v3/app_version") >= 2);
        idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNoticeStaysShownWhenTheScreenTurns() throws Exception {
        hub.store().object("app_version").put("notice_version_code", 2);
        Robolectric.buildActivity(EventDirectoryController.class).setup();
        ActivityController<AppVersionCheckerDialogActivity> notice = versionScreen();
        AppVersionCheckerDialogActivity before = notice.get();
        // Recreating, as on rotation, does not finish the old instance, and the new one shows the
        // dialog again.
        notice.recreate();
        assertFalse(before.isFinishing());
        assertTrue(dialog(notice.get()).isShowing());
    }
}
