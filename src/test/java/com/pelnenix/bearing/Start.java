package com.pelnenix.bearing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import hub.HubServer;
import hub.HubStore;

/**
 * The start: plays the host's part. Starts the stand-in hub with the sample data, points the app's
 * host setting at it and launches the launcher, or the screen named by -Dscreen (a navigator URL
 * "nx://..." or an activity class), as an intent would. Prints the texts on screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), StandardCharsets.UTF_8);
        try (HubServer hub = HubServer.start(new HubStore(new JSONObject(data)))) {
            HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
            Activity front = Robolectric.buildActivity(screenClass(), screenIntent()).setup().get();
            settle();
            System.out.println("== " + front.getClass().getSimpleName() + " (hub " + hub.baseUrl() + ")");
            printTexts(front.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            writePng(front.getWindow().getDecorView(), new File("target/start.png"));
            System.out.println("== requests to the hub: " + hub.requests());
        }
    }

    private static Intent screenIntent() {
        String screen = System.getProperty("screen", "");
        if (screen.startsWith("nx:")) {
            return new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), screen);
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass() throws ClassNotFoundException {
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return EventDirectoryController.class;
        }
        if (!screen.startsWith("nx:")) {
            return (Class<? extends Activity>) Class.forName(screen);
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(screenIntent(), 0);
        if (info == null) {
            throw new IllegalArgumentException("no screen opens " + screen);
        }
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }

    /** Lets the app's background work and the main looper run until both are quiet. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View decor, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + file.getAbsolutePath());
    }
}
