/*
 * Drives the session detail screen and the PDF viewer through navigator URLs, against the hub and
 * helpers inherited from AppTestBase. open() saves the downloaded event as the opened one, checks
 * that the intent resolves to DetailActivity, builds it and waits for the main title view. The
 * other helpers read text views, reach the detail fragment's child fragment manager where most of
 * its dialogs live, and press dialog buttons. Tests seed hub collections such as ratings, checkins
 * and user_profiles before opening, then wait for the screen, the local store or the hub store to
 * reflect each action.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.UserAccessTokenBridge;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

/** The session detail screen (nx://detail) and the document viewer against the stand-in hub. */
public class SessionDetailTest extends AppTestBase {
    /**
     * The detail activity from the latest open() call; text() and child() read from it, so they
     * need open() to have run first.
     */
    private DetailActivity a;

    private void open(String oid) throws Exception {
        // open() relies on the ev-harbor event being downloadable from the hub; it is saved as the
        // opened event before the intent is built.
        new OpenedEvent(download("ev-harbor")).save();
        android.content.Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(app,
                NavigatorUrl.detailUrlWithTableNameAndOid("activities", oid));
        // Resolving through the package manager checks that the manifest routes the detail URL to
        // DetailActivity, not only that the test can start that class.
        assertEquals(DetailActivity.class.getName(), intent.resolveActivity(app.getPackageManager()).getClassName());
        a = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The title view can appear after setup() returns, so it is awaited; later findViewById
        // calls would otherwise return null.
        await(() -> a.findViewById(R.id.view_session_detail_main_title) != null);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private FragmentManager child() {
        // The rating and check-in dialogs are children of the fragment tagged centerFragment, not
        // of the activity; the reminder's login dialog is looked up in the activity's own manager
        // instead.
        return a.getSupportFragmentManager().findFragmentByTag("centerFragment").getChildFragmentManager();
    }

    private static void tap(FragmentManager fm, String tag, int button) throws Exception {
        // Waits until the fragment exists and has a dialog, because getDialog() is null before the
        // dialog fragment is shown. It then clicks the button and drains the looper so the click's
        // callbacks run before the caller continues.
        await(() -> fm.findFragmentByTag(tag) != null && ((AlertDialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
        ((AlertDialog) ((AlertDialogFragment) fm.findFragmentByTag(tag)).getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void signIn() throws Exception {
        // The hub gets a profile for the token and the local database gets a matching UserProfile
        // row, so both sides hold the same token for the signed-in user.
        hub.store().add("user_profiles", new JSONObject("{event_oid:ev-harbor,access_token:t-ines}"));
        ModelFixtures.signIn("ines");
        ModelFixtures.row(new UserProfile(), "p-ines", "event_oid", "ev-harbor", "access_token", "t-ines");
    }

    @Test
    public void sessionShowsItsMainRowAndLiveExtras() throws Exception {
        // A shared JSON tail that ties each seeded rating and check-in to the event and to the
        // keynote activity.
        String keynote = ",event_oid:ev-harbor,entity_record_oid:act-keynote}";
        // Two ratings, 4 and 3, give the expected average: (4 + 3) / 2 = 3.5.
        hub.store().add("ratings", new JSONObject("{rating:4,user:a" + keynote));
        hub.store().add("ratings", new JSONObject("{rating:3,user:b" + keynote));
        hub.store().add("checkins", new JSONObject("{user:a" + keynote));
        open("act-keynote");
        assertEquals("Opening Keynote", a.getTitle().toString());
        assertEquals("Opening Keynote", text(R.id.view_session_detail_main_title));
        assertEquals("Mon, May 12, 9:00 AM - 10:00 AM", text(R.id.view_session_detail_main_time));
        assertEquals("Main Hall", text(R.id.view_session_detail_main_location_button));
        assertEquals("Access code: 4417", text(R.id.view_session_detail_main_webcast_password));
        // The average and the check-in count come from the hub after the screen binds. The rating
        // text is awaited, and by then the check-in count is expected to be shown too.
        await(() -> text(R.id.view_session_detail_main_average_rating_text).equals("Average rating 3.5"));
        assertEquals("1 check-in", text(R.id.view_session_detail_main_checkin_button));
    }

    @Test
    public void parentSessionOpensInPlace() throws Exception {
        // act-tides is expected to name act-keynote as its parent session.
        open("act-tides");
        assertEquals("Part of: Opening Keynote", text(R.id.view_session_detail_main_parent_session));
        // Tapping the parent line is expected to load the parent into this same activity; the
        // title change on the same activity object is awaited.
        a.findViewById(R.id.view_session_detail_main_parent_session).performClick();
        await(() -> "Opening Keynote".equals(a.getTitle().toString()));
    }

    @Test
    public void ratingOffersTheLoginOnceThenSavesTheStars() throws Exception {
        // Not signed in, so tapping the rating row first shows the login offer.
        open("act-keynote");
        ((View) a.findViewById(R.id.view_session_detail_main_ratingbar).getParent()).performClick();
        // Declining the login lets the rating dialog follow.
        tap(child(), "alertDialog", BUTTON_NEGATIVE);
        await(() -> child().findFragmentByTag("rating_alert_dialog") != null);
        ((RatingBar) ((AlertDialogFragment) child().findFragmentByTag("rating_alert_dialog")).getDialog()
                .findViewById(R.id.view_session_detail_main_ratingbar_dialog)).setRating(5);
        // No ratings are seeded in this test, so the five saved stars alone make the average 5.
        tap(child(), "rating_alert_dialog", BUTTON_POSITIVE);
        await(() -> text(R.id.view_session_detail_main_average_rating_text).equals("Average rating 5"));
        assertTrue(AppSetting.settingEnabledForKey("loginToSyncRatings"));
    }

    @Test
    public void firstCheckInIsConfirmedAndSent() throws Exception {
        signIn();
        open("act-keynote");
        // the screen's live extras (fetched once per bind) have come back before the user checks in
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The request count alone is not enough, because the request can be logged before its
        // AsyncTask has delivered a result. An idle pool with an empty queue shows the fetch has
        // finished.
        await(() -> count("GET /api/v3/events/ev-harbor/session_extras") > 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs whatever those tasks posted back to the main thread.
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.view_session_detail_main_checkin_button).performClick();
        // Confirms the check-in in its dialog.
        tap(child(), "alertDialog", BUTTON_POSITIVE);
        // The hub records the check-in with its user field set to "Bearer " plus the signed-in
        // token.
        await(() -> hub.store().find("checkins", "user", "Bearer t-ines") != null);
        // No check-ins were seeded here, so the count becomes one.
        await(() -> text(R.id.view_session_detail_main_checkin_button).equals("1 check-in"));
    }

    @Test
    public void signedOutUserIsOfferedTheLoginForAReminderAndStoppedAtABookmark() throws Exception {
        open("act-keynote");
        // A reminder tap while signed out shows the optional login dialog in the activity's
        // fragment manager.
        a.findViewById(R.id.view_session_detail_buttonbar_reminder).performClick();
        // Declining still sets the reminder and enables the loginToSyncReminders setting.
        tap(a.getSupportFragmentManager(), "optionalLoginDialog", BUTTON_NEGATIVE);
        await(() -> "Reminder set".equals(text(R.id.view_session_detail_buttonbar_reminder)));
        assertTrue(AppSetting.settingEnabledForKey("loginToSyncReminders"));
        // The bookmark tap instead raises a dialog tagged alertDialog and leaves the button
        // reading Bookmark, so no bookmark is made.
        a.findViewById(R.id.view_session_detail_buttonbar_bookmark).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertDialog"));
        assertEquals("Bookmark", text(R.id.view_session_detail_buttonbar_bookmark));
    }

    @Test
    public void noteIsEditedInPlaceAndKept() throws Exception {
        signIn();
        open("act-keynote");
        a.findViewById(R.id.view_session_detail_buttonbar_note).performClick();
        ShadowLooper.idleMainLooper();
        // The notes editor is a fragment in the activity's manager under edit_notes_fragment_tag,
        // with the text field in its view.
        androidx.fragment.app.Fragment editor = a.getSupportFragmentManager().findFragmentByTag("edit_notes_fragment_tag");
        ((TextView) editor.getView().findViewById(R.id.edit_notes_text)).setText("Bring questions");
        // Popping the editor off the back stack is what stores the note; the note is then awaited
        // in the local store by table name and oid.
        a.getSupportFragmentManager().popBackStack();
        await(() -> CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "act-keynote") != null);
        assertEquals("Bring questions", CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "act-keynote").getMessage());
    }

    @Test
    public void documentViewerLoadsTheEventsDocumentsPageWithTheTokenBridge() throws Exception {
        signIn();
        download("ev-harbor");
        WebView web = Robolectric.buildActivity(PdfViewerActivity.class, new IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(app, "nx://pdfViewer")).setup().get().findViewById(R.id.pdf_web_view);
        assertEquals(hub.baseUrl() + "/documents/viewer", shadowOf(web).getLastLoadedUrl());
        // The JavaScript interface registered as AndroidBridge gives the page the signed-in user's
        // token.
        assertEquals("t-ines", ((UserAccessTokenBridge) shadowOf(web).getJavascriptInterface("AndroidBridge")).getAccessToken());
    }

    /**
     * Returns the controller rather than the activity, so tests can recreate the viewer.
     */
    private ActivityController<PdfViewerActivity> viewer(String url) {
        return Robolectric.buildActivity(PdfViewerActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, url)).setup();
    }

    /**
     * The URL last loaded into the viewer's WebView, as recorded by its shadow.
     */
    private static String shown(ActivityController<PdfViewerActivity> viewer) {
        return shadowOf((WebView) viewer.get().findViewById(R.id.pdf_web_view)).getLastLoadedUrl();
    }

    @Test
    public void documentViewerKeepsTheBridgeOnTheHubsPagesOnlyAndItsPageOnRotation() throws Exception {
        signIn();
        download("ev-harbor");
        ActivityController<PdfViewerActivity> viewer = viewer("nx://pdfViewer");
        WebView web = viewer.get().findViewById(R.id.pdf_web_view);
        // Calling the WebView client directly simulates navigation. Leaving for an outside host
        // removes the bridge, and coming back to the hub's page adds it again.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://outside.invalid/");
        assertNull(shadowOf(web).getJavascriptInterface("AndroidBridge"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, hub.baseUrl() + "/documents/viewer");
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidBridge"));
        // recreate() destroys and rebuilds the activity as on rotation; the viewer must load the
        // same hub page again.
        viewer.recreate();
        assertEquals(hub.baseUrl() + "/documents/viewer", shown(viewer));
    }

    @Test
    public void aDocumentWithItsOwnQueryIsShownWholeAndWrappedOnceAfterRotation() throws Exception {
        download("ev-harbor");
        // A document URL with its own query string is encoded whole into the pdfWebviewUrl
        // parameter, so its & and = do not split the navigator URL.
        String document = hub.baseUrl() + "/files/guide.pdf?part=1&lang=en";
        ActivityController<PdfViewerActivity> viewer = viewer("nx://pdfViewer?pdfWebviewUrl=" + Uri.encode(document));
        // The expected URL encodes the document once more, as the url parameter of the embedded
        // document viewer. After recreate it must still match exactly, meaning it was not wrapped
        // a second time.
        String wrapped = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(document);
        assertEquals(wrapped, shown(viewer));
        viewer.recreate();
        assertEquals(wrapped, shown(viewer));
    }
}
