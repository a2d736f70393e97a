/*
 * Runs one start of the app under Robolectric with native graphics and reports what ends up on
 * screen. The first screen comes from screenClass and screenIntent, both of which read -Dscreen,
 * and each step is followed by settle so that background work and posted tasks can run.
 * Robolectric records activities a screen starts but does not open them, so follow builds each
 * recorded intent's activity in turn, after the -Dopen tap and after the -Dsurvey launch. The hub
 * lives in a try-with-resources block, so it is closed even when a step throws.
 */
package com.pelnenix.bearing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.banner.BannerService;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import hub.HubServer;
import hub.HubStore;

/**
 * The start: plays the host's part. Starts the stand-in hub with the sample data, points the app's
 * host setting at it and launches the launcher, or the screen named by -Dscreen (a navigator URL
 * "nx://..." or an activity class), as an intent would; -Dopen=NAME taps that event in the directory
 * and follows the screens it opens; -Dsurvey=ID then launches that survey through the survey SDK's entry, as
 * the SDK's host would, and follows the screen it opens. Prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), StandardCharsets.UTF_8);
        try (HubServer hub = HubServer.start(new HubStore(new JSONObject(data)))) {
            HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
            // the system binds a bound service of the app when a screen asks: the banner rotation
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), BannerService.class),
                    Robolectric.setupService(BannerService.class).onBind(null));
            // Robolectric doesn't resolve an intent to an activity by itself, so the class from
            // screenClass and the intent from screenIntent are passed together. setup() then runs
            // the activity through to resumed and visible.
            Activity front = Robolectric.buildActivity(screenClass(), screenIntent()).setup().get();
            settle();
            // Both system properties default to "", which skips their step.
            String open = System.getProperty("open", "");
            if (!open.isEmpty()) {
                front = follow(tapEvent(front, open));
            }
            String survey = System.getProperty("survey", "");
            if (!survey.isEmpty()) {
                // The survey ID must parse as a long, or Long.valueOf throws NumberFormatException
                // before anything is launched.
                front = follow(launchSurvey(front, Long.valueOf(survey)));
            }
            System.out.println("== " + front.getClass().getSimpleName() + " (hub " + hub.baseUrl() + ")");
            printTexts(front.getWindow().getDecorView());
            // The latest dialog may already be dismissed, so it is printed only while it is
            // showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            // writePng runs last, after every step has settled, so the picture matches the texts
            // printed above.
            writePng(front.getWindow().getDecorView(), new File("target/start.png"));
            System.out.println("== requests to the hub: " + hub.requests());
        }
    }

    /**
     * A value starting with "nx:" becomes the app's navigator intent for that URL. Anything else,
     * whether a class name or empty, becomes a plain MAIN/LAUNCHER intent.
     */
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

    /**
     * Taps the first ListView found depth-first, whose adapter items must be Events, at the first
     * row whose name equals the argument. The directory itself is returned because the tap only
     * records a started activity, which follow then opens; a name with no match throws.
     */
    private static Activity tapEvent(Activity directory, String name) {
        ListView list = findList(directory.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) {
                Shadows.shadowOf(list).performItemClick(i);
                return directory;
            }
        }
        throw new IllegalArgumentException("no event named " + name);
    }

    /** Launches the survey through the SDK's entry, as its host does, once the opened event's SDK has it ready. */
    private static Activity launchSurvey(Activity front, Long survey) throws InterruptedException {
        // Waits up to 300 rounds of 100 ms, about 30 seconds, for the SDK to report READY. The
        // launch below runs whether or not that state was reached.
        for (int i = 0; i < 300 && PollingSDKContext.INSTANCE.getSurveyStates().get(survey) != SurveyStateUpdate.SurveyStateEnum.READY; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        PollingSDKContext.INSTANCE.launchSurvey(survey, Event.getSelectedEventOid(), Collections.emptyMap(),
                state -> System.out.println("== survey " + survey + ": " + state));
        // The front screen is returned unchanged; the screen the SDK starts is picked up by
        // follow.
        settle();
        return front;
    }

    private static ListView findList(View view) {
        // Searches depth-first and returns the first ListView it finds, or null when the tree has
        // none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Opens each screen the front one starts, as the system would, until none is started. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity front) throws Exception {
        Intent next;
        while ((next = Shadows.shadowOf(front).getNextStartedActivity()) != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : info != null ? info.activityInfo.name : null;
            if (name == null) {
                break;
            }
            front = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), next).setup().get();
            // Each new screen settles before its own recorded starts are checked, so screens that
            // start others at once are followed too.
            settle();
        }
        return front;
    }

    /** Lets the app's background work and the main looper run until both are quiet. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth-first in child order, and empty ones are left out.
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
        // Each side is at least 1 px because Bitmap.createBitmap rejects zero sizes, which a decor
        // view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/ when it doesn't exist. For PNG the quality value 100 is ignored, since
        // the format is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + file.getAbsolutePath());
    }
}
