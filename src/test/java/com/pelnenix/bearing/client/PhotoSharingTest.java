/*
 * Exercises the photo features end to end under Robolectric: activities are built from nx links,
 * and the camera's reply is played by hand. Shares and uploads are then checked in the hub's store
 * and the local database. Before and after every test a camera activity is registered and
 * FileProvider's static root cache is emptied. The signIn and takePhoto helpers set up a profile
 * for an event and answer a capture intent with a two-byte file. Uploads and syncs run off the
 * main thread, so tests poll with await and drain the main looper before reading what the app sent
 * back to its views.
 */
package com.pelnenix.bearing.client;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.*;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.fragment.app.*;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.*;
import com.pelnenix.bearing.client.eventguide.gallery.*;
import com.pelnenix.bearing.client.model.*;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.socialsharing.views.*;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.DiskLruImageCache;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Photo challenges, sharing, a post's photo, the gallery and the bitmap caches. */
public class PhotoSharingTest extends AppTestBase {

    /** A camera; FileProvider keeps the roots of the first test's files directory. */
    @Before
    @After
    public void camera() throws Exception {
        // The map is static, so it outlives each Robolectric test; emptying it through reflection
        // before and after every test makes FileProvider compute its roots again for the current
        // files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // An activity that answers ACTION_IMAGE_CAPTURE in the default category, so a capture
        // intent resolves to something; addActivityIfNotPresent lets the second run of this
        // method, after the test, skip adding it again.
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /**
     * Plays the camera: takes the capture intent the activity started for a result, writes the
     * bytes 1 and 2 into files/camera under the last path segment of its EXTRA_OUTPUT Uri, and
     * returns RESULT_OK with no data. The two bytes are why later checks look for an upload of
     * size 2.
     */
    private File takePhoto(Activity activity) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(new File(activity.getFilesDir(), "camera"),
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Files.write(photo.toPath(), new byte[]{1, 2});
        shadowOf(activity).receiveResult(capture, RESULT_OK, null);
        return photo;
    }

    /**
     * Downloads the event fixture, then gives both the hub's store and the local database a
     * profile for that event with the same access token, so requests made for the event carry it.
     */
    private void signIn() throws Exception {
        download("ev-harbor");
        hub.store().add("user_profiles", new JSONObject("{access_token: tok, user_oid: ana, event_oid: ev-harbor}"));
        ModelFixtures.row(new UserProfile(), "p-ana", "event_oid", "ev-harbor", "access_token", "tok");
    }

    /**
     * Builds a share of the given type aimed at the keynote activity, with the type's name as its
     * message so each record on the hub shows which share it came from; the oid and image may each
     * be null.
     */
    private static SharedItem item(CompassItem.ShareType type, String oid, Uri image) {
        SharedItem item = new SharedItem();
        item.setShareType(type);
        item.setEntityTableName("activities");
        item.setEntityOid("act-keynote");
        item.setOid(oid);
        item.setMessage(type.name());
        item.setImagePath(image);
        return item;
    }

    @Test
    public void aChallengeOfThePageIsPhotographedUploadedAndToldToThePage() throws Exception {
        signIn();
        // Opened from an nx link, the game loads the hub's click page in app view, sets a cookie
        // holding the token for that page and exposes the token through the AndroidBridge
        // interface.
        ClickGameController game = Robolectric.buildActivity(ClickGameController.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://click?clickShortName=harbor-snap")).setup().get();
        WebView web = game.findViewById(R.id.external_web_page);
        String page = hub.baseUrl() + "/click/harbor-snap?app_view=true";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(page).contains("access_token=tok"));
        assertEquals("tok", ((UserAccessTokenBridge) shadowOf(web).getJavascriptInterface("AndroidBridge")).getAccessToken());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nx://camera/click/submit-challenge?"
                + "challenge_name=Crane&challenge_code=crane&challenge_points=25&game_short_name=harbor-snap"));
        Intent challenge = shadowOf(game).getNextStartedActivityForResult().intent;
        ClickChallengeController screen = Robolectric.buildActivity(ClickChallengeController.class, challenge).setup().get();
        takePhoto(screen);
        ShadowLooper.idleMainLooper();
        // The points label shows challenge_points from the link with a plus sign, so 25 becomes
        // +25.
        assertEquals("+25", ((TextView) screen.findViewById(R.id.challenge_points)).getText().toString());
        screen.findViewById(R.id.submit).performClick();
        // Robolectric passes no results between activities, so the challenge screen's result code
        // and intent are handed back to the game by hand.
        shadowOf(game).receiveResult(challenge, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The upload and submission run off the main thread; once the hub stores a submitted click
        // submission the looper is drained so the game's reply to the page has run.
        await(() -> hub.store().find("click_submissions", "status", "submitted") != null);
        ShadowLooper.idleMainLooper();
        // The page is told, through evaluated script, the hub's id for the new submission and the
        // challenge code.
        assertEquals("Client.submissionSent(\"click_submissions-1\", \"crane\")", shadowOf(web).getLastEvaluatedJavascript());
        // The uploaded file is the two bytes takePhoto wrote, Base64-encoded without line breaks.
        assertEquals(Base64.encodeToString(new byte[]{1, 2}, Base64.NO_WRAP), hub.store().find("uploads", "size", "2").get("file"));
    }

    @Test
    public void sharesReachTheHubWhoseOidsTheRowsTakeAndAnEditOfAPhotoItLostRemovesTheRow() throws Exception {
        signIn();
        File photo = File.createTempFile("keynote", ".jpg");
        Files.write(photo.toPath(), new byte[]{4});
        // One share of every share type, all with the same photo and no oid.
        for (CompassItem.ShareType type : CompassItem.ShareType.values()) {
            new SocialSharingHandler().share(item(type, null, Uri.fromFile(photo)));
        }
        // A photo share with the oid photos-9 and no image, sent in addition to the new shares.
        new SocialSharingHandler().share(item(CompassItem.ShareType.PHOTO, "photos-9", null));
        // Waits until the new local rows carry the oids the hub gave them (photos-1, notes-1,
        // checkin-1), photos-9 has been sent with a PUT exactly once and its local row is gone,
        // and an entity share has reached the hub.
        await(() -> SyncObject.getCount(CompassItem.class, "oid IN ('photos-1', 'notes-1', 'checkin-1')") == 3
                && count("PUT /api/v3/events/ev-harbor/photos/photos-9") == 1 && SyncObject.findFirstByOid(CompassItem.class, "photos-9") == null
                && hub.store().find("shares", "share_type", "share") != null);
        // Each type lands in its own place: the NOTE message in notes, ENTITY as a share of type
        // share and PHOTO as a share of type photo.
        assertEquals("NOTE", hub.store().find("notes", "oid", "notes-1").get("message"));
        assertEquals("ENTITY", hub.store().find("shares", "share_type", "share").get("message"));
        assertEquals("PHOTO", hub.store().find("shares", "share_type", "photo").get("message"));
        // The photo also leaves exactly one gallery image asset whose URL is the photo file's Uri.
        assertEquals(1, SyncObject.getCount(Asset.class, "asset_type = 'IMAGE_GALLERY' AND asset_url = ?", Uri.fromFile(photo).toString()));
    }

    @Test
    public void aPostTakesItsPhotoFromItsIntentTheCameraAndRemoveAndReachesTheFeed() throws Exception {
        signIn();
        // The photo_uri extra gives the post a photo from the start, so after the looper runs for
        // 100 ms the remove button is visible.
        SocialPostActivity post = Robolectric.buildActivity(SocialPostActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app,
                "nx://socialpost?entityTableName=activities&entityOid=act-keynote").putExtra("photo_uri", Uri.parse("file:///given.jpg"))).setup().get();
        idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, post.findViewById(R.id.social_post_remove_photo).getVisibility());
        // Removing the photo hides the remove button; adding one then starts the camera, which
        // takePhoto answers.
        post.findViewById(R.id.social_post_remove_photo).performClick();
        idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, post.findViewById(R.id.social_post_remove_photo).getVisibility());
        post.findViewById(R.id.social_post_add_photo).performClick();
        takePhoto(post);
        ((TextView) post.findViewById(R.id.social_post_message)).setText("Full house");
        // Collects the intents broadcast under this action, so the test can wait until the post
        // reports it was shared.
        List<Intent> shared = listen("com.pelnenix.socialPostShared");
        post.findViewById(R.id.social_post_submit).performClick();
        // The result naming the event is already set when submit is clicked, before the upload
        // finishes.
        assertEquals("ev-harbor", shadowOf(post).getResultIntent().getStringExtra("event_oid"));
        await(() -> shared.size() == 1);
        // The hub's share carries the typed message, the type photo and the activity's oid as
        // entity_record_oid, and the two-byte upload is the camera photo.
        JSONObject photo = hub.store().find("shares", "message", "Full house");
        assertEquals("photo", photo.get("share_type"));
        assertEquals("act-keynote", photo.get("entity_record_oid"));
        assertNotNull(hub.store().find("uploads", "size", "2"));
    }

    @Test
    public void theGalleryOpensItsGridOrByDefaultOnePhoto() {
        // Grid mode gives the grid fragment, and slides gives the single-photo detail fragment.
        assertTrue(gallery("grid") instanceof GalleryGridFragment);
        assertTrue(gallery("slides") instanceof GalleryDetailFragment);
    }

    /**
     * Opens the gallery dispatcher from an nx link with the given mode, then returns the fragment
     * it placed under the tag centerFragment.
     */
    private Fragment gallery(String mode) {
        return Robolectric.buildActivity(GalleryDispatchActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app,
                "nx://gallery?galleryMode=" + mode + "&tableName=activities&oid=act-1")).setup().get()
                .getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    @Test
    public void onlyABitmapAlreadyOnDiskIsWrittenThereAgain() {
        // Writes a 1x1 bitmap straight into the venue_icons disk cache under maps_hall.png;
        // reading maps/hall.png through the retain fragment returns it, so the fragment stores
        // keys with slashes turned into underscores.
        new DiskLruImageCache(app, "venue_icons", 1 << 20, Bitmap.CompressFormat.PNG, 100)
                .put("maps_hall.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BitmapsCacheRetainFragment caches = BitmapsCacheRetainFragment.findOrCreateRetainFragment(
                activity.getSupportFragmentManager(), "venue_icons", activity);
        ShadowLooper.idleMainLooper();
        assertEquals(1, caches.getBitmapFromDiskCache("maps/hall.png").getWidth());
        // Both bitmaps go into the memory cache, but only hall, which already had a disk entry, is
        // written to disk as well. After the memory cache is cleared hall reads back 2 pixels wide
        // from disk, and dock is not found.
        caches.addBitmapToCache("maps/hall.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        caches.addBitmapToCache("maps/dock.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        caches.clearMemoryCache();
        assertEquals(2, caches.getBitmapFromDiskCache("maps/hall.png").getWidth());
        assertNull(caches.getBitmapFromDiskCache("maps/dock.png"));
    }

    @Test
    public void aGalleryLinkWithoutExtrasOpensOnItsQueryParameters() {
        // A bare VIEW intent with no extras still opens the gallery, taking the table and oid from
        // the link's query.
        Fragment center = Robolectric.buildActivity(GalleryDispatchActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("nx://gallery?tableName=activities&oid=act-1"))).setup().get()
                .getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertEquals("act-1", center.getArguments().getString("oid"));
    }

    @Test
    public void theGameGivesTheBridgeToTheHubsPagesOnly() throws Exception {
        signIn();
        WebView web = Robolectric.buildActivity(ClickGameController.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app,
                "nx://click?clickShortName=harbor-snap")).setup().get().findViewById(R.id.external_web_page);
        // Both URLs return false, so the web view loads each page itself; the bridge is removed
        // for a page of another origin and added again for the hub's own page.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://outside.invalid/"));
        assertNull(shadowOf(web).getJavascriptInterface("AndroidBridge"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, hub.baseUrl() + "/click/harbor-snap"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidBridge"));
    }

    @Test
    public void aPhotoSubmissionWithoutArgumentsShowsItsScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A submission fragment added with no arguments still builds its view, submit button
        // included.
        Fragment submission = new com.pelnenix.bearing.client.eventguide.click.ClickPhotoSubmissionFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, submission).commitNow();
        assertNotNull(submission.getView().findViewById(R.id.submit));
    }
}
