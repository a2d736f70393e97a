package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.MyBadgeCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import hub.HubServer;
import hub.HubStore;

import static org.robolectric.Shadows.shadowOf;

/** My badge (nx://myBadge) against the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class MyBadgeTest {

    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        // The store is parsed as lenient JSON, so keys and single-word values need no quotes and
        // only the name containing a space is quoted.
        hub = HubServer.start(new HubStore(new JSONObject("{user_profiles:[{event_oid:e1,access_token:t1}],badges:"
                + "[{event_oid:e1,ident:ines,name:'Ines Matos',job_title:Engineer,organization_name:Harbor}]}")));
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
        // qrcode_url is added after start because it is built from the hub's base URL, which
        // exists only once the server runs; the first test expects this image not to load.
        hub.store().collection("badges").getJSONObject(0).put("qrcode_url", hub.baseUrl() + "/qr/ines.png");
        ModelFixtures.selectEvent("e1");
    }

    @After
    public void tearDown() {
        hub.close();
    }

    private static Dialog open() {
        // Builds the activity from the intent the app itself makes for the URL; the fragment
        // lookup below relies on the dialog fragment being attached by the end of setup().
        MyBadgeActivity activity = Robolectric.buildActivity(MyBadgeActivity.class, new IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://myBadge")).setup().get();
        return ((MyBadgeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("my_badge_fragment_tag")).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInUserSeesTheBadgeAndHelpWhenItsCodeCantBeLoaded() throws Exception {
        ModelFixtures.signIn("ines");
        // This local profile row carries the same event and token as the hub's user_profiles
        // entry.
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "e1", "access_token", "t1");
        Dialog dialog = open();
        assertEquals("Ines Matos", text(dialog, R.id.user_name));
        assertEquals("Engineer", text(dialog, R.id.user_title));
        assertEquals("Harbor", text(dialog, R.id.user_organization));
        assertEquals(View.GONE, dialog.findViewById(R.id.log_in_button_frame).getVisibility());
        View help = dialog.findViewById(R.id.help_text);
        // Polls for up to five seconds. Each pass sleeps 10 ms and drains the main looper, so
        // results posted back from background work reach the dialog. If time runs out, the
        // help-text assertion below fails.
        for (long end = System.currentTimeMillis() + 5000; help.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Your badge could not be loaded. Try again later.", text(dialog, R.id.help_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.qr_code).getVisibility());

        // A second lookup for the same ident after the dialog's own fetch; exactly one
        // /badges/ines request in the log shows it was answered without another trip to the hub.
        new MyBadgeCache().getBadgeInfo("ines");
        assertEquals(1, hub.requests().stream().filter(r -> r.endsWith("/badges/ines")).count());
    }

    @Test
    public void signedOutUserSeesPlaceholdersAndALogInButton() {
        // Nobody is signed in here, so the dialog shows placeholder text and the log-in frame.
        Dialog dialog = open();
        assertEquals("Your name", text(dialog, R.id.user_name));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.log_in_button_frame).getVisibility());
        // The log-in button starts the authentication controller, whose class is compared by its
        // name string.
        dialog.findViewById(R.id.log_in_button).performClick();
        assertEquals("com.pelnenix.bearing.client.account.AuthenticationController", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        // A signed-out user causes no badge request at all.
        assertTrue(hub.requests().stream().noneMatch(r -> r.contains("/badges/")));
        // Cancelling the dialog and then idling the looper lets the cancel callbacks run, which
        // finish the owning activity.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(((MyBadgeActivity) dialog.getOwnerActivity()).isFinishing());
    }
}
