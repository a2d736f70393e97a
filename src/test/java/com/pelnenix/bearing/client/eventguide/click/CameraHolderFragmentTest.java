/*
 * Checks how CameraHolderFragment hands a capture to a camera app and reports back to its host
 * activity. start() adds the fragment to a Host activity, which records each callback in events,
 * and the fragment asks for a capture as soon as it is added. One test registers a camera activity
 * so the capture intent resolves, writes a photo where the intent's output URI points and returns
 * success; the other registers none and expects an immediate cancel.
 */
package com.pelnenix.bearing.client.eventguide.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderFragmentTest {

    /**
     * Records each callback in order: the image path, or the word cancelled.
     */
    public static class Host extends FragmentActivity implements CameraHolderFragment.OnPhotoChosenCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onPhotoChose(String imagePath) {
            events.add(imagePath);
        }

        @Override
        public void onCancelPhotoChosen() {
            events.add("cancelled");
        }
    }

    private static Host start() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow adds the fragment synchronously, so its start-up work has already run when
        // start() returns.
        host.getSupportFragmentManager().beginTransaction().add(new CameraHolderFragment(), "camera").commitNow();
        return host;
    }

    @Test
    public void aCapturedPhotoReachesTheHostAsTheFileThatTheCameraWrote() throws Exception {
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity resolution only matches filters that carry CATEGORY_DEFAULT, so
        // without it no camera would be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        packages.addIntentFilterForActivity(camera, filter);
        Host host = start();

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI, not a file path; its last segment names the file under
        // files/camera that the test fills, as a camera app would.
        assertEquals("content", output.getScheme());
        File photo = new File(new File(host.getFilesDir(), "camera"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Passing the started intent matches the request code the fragment used; data is null
        // because the photo went to the output URI.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);

        assertEquals(List.of(photo.getPath()), host.events);
    }

    @Test
    public void withoutACameraAppThePickIsCancelled() {
        Host host = start();
        // With nothing to handle the capture intent, the cancel arrives during start() and no
        // activity is started.
        assertEquals(List.of("cancelled"), host.events);
        assertTrue(shadowOf(host).getNextStartedActivityForResult() == null);
    }
}
