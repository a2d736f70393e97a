package com.pelnenix.bearing.client.eventguide.controller;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.UserAccessTokenBridge;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import hub.HubServer;

/** The photo game: its page, a challenge photo taken and confirmed, then uploaded to the stand-in. */
public class PhotoChallengeTest extends AppTestBase {
    static final String CHALLENGE = "nx://camera/click/submit-challenge?challenge_name=The%20dock%20crane"
            + "&challenge_code=crane&challenge_points=25&game_short_name=harbor-snap";

    /** Signs the user in to the sample event, on the app and on the stand-in. */
    public static void signIn(HubServer hub) throws Exception {
        hub.store().add("user_profiles", new JSONObject().put("access_token", "tok-ana").put("user_oid", "user-ana")
                .put("event_oid", "ev-harbor"));
        ModelFixtures.row(new UserProfile(), "p-ana", "event_oid", "ev-harbor", "access_token", "tok-ana");
    }

    @Test
    public void thePageGetsTheTokenItsChallengeIsPhotographedAndTheUploadIsToldToThePage() throws Exception {
        download("ev-harbor");
        signIn(hub);
        ClickGameController game = Robolectric.buildActivity(ClickGameController.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://click?clickShortName=harbor-snap")).setup().get();
        WebView web = game.findViewById(R.id.external_web_page);
        String page = hub.baseUrl() + "/click/harbor-snap?app_view=true";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(page).contains("access_token=tok-ana"));
        assertEquals("tok-ana", ((UserAccessTokenBridge) shadowOf(web).getJavascriptInterface("AndroidBridge")).getAccessToken());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CHALLENGE));
        Intent challenge = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(ClickChallengeController.class.getName(), challenge.getComponent().getClassName());
        File photo = File.createTempFile("crane", ".jpg");
        Files.write(photo.toPath(), new byte[]{7, 8, 9});
        shadowOf(game).receiveResult(challenge, RESULT_OK, new Intent().putExtra("selectedImagePath", photo.getPath())
                .putExtra("challenge_code", "crane").putExtra("game_short_name", "harbor-snap"));
        await(() -> hub.store().find("click_submissions", "status", "submitted") != null);
        ShadowLooper.idleMainLooper();
        assertEquals("Client.submissionSent(\"click_submissions-1\", \"crane\")", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(Base64.encodeToString(new byte[]{7, 8, 9}, Base64.NO_WRAP), hub.store().collection("uploads").getJSONObject(0).get("file"));
    }

    @Test
    public void aChallengePhotoIsTakenShownWithItsPointsAndHandedBackOnSubmit() throws Exception {
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        ClickChallengeController screen = Robolectric.buildActivity(ClickChallengeController.class,
                new Intent().putExtra("clickChallengeUrlKey", CHALLENGE)).setup().get();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(screen.getFilesDir(), "camera"), output.getLastPathSegment());
        Files.write(photo.toPath(), new byte[]{1, 2});
        shadowOf(screen).receiveResult(capture, RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals("The dock crane", ((TextView) screen.findViewById(R.id.challenge_name)).getText().toString());
        assertEquals("+25", ((TextView) screen.findViewById(R.id.challenge_points)).getText().toString());
        screen.findViewById(R.id.submit).performClick();
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(photo.getPath(), shadowOf(screen).getResultIntent().getStringExtra("selectedImagePath"));
        assertEquals("crane", shadowOf(screen).getResultIntent().getStringExtra("challenge_code"));
        assertTrue(screen.isFinishing());
    }
}
