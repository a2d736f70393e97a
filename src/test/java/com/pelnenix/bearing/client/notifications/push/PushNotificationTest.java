/*
 * Robolectric tests for push notifications and image URL density. push() turns alternating key and
 * value strings into the Bundle the platform would deliver, runs ShowPushNotificationAsync, and
 * returns the first notification posted after the call. tap() fires that notification's content
 * intent and returns the activity it started. The tests check the channel, the title, which event
 * is selected and where a tap leads; a push that names no event posts nothing. The last test
 * checks how BucketUtil fills in the {bucket} placeholder of an image URL.
 */
package com.pelnenix.bearing.client.notifications.push;

import static com.pelnenix.bearing.client.maps.MapMarkersTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.map.EventMapActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @After
    public void tearDown() {
        Event.setSelectedEvent((Event) null);
    }

    /** The pushed message as the platform hands it to the app. */
    private Notification push(String... keysAndValues) throws InterruptedException {
        // Arguments pair up as key then value, so the count must be even or the loop reads past
        // the end.
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Earlier notifications stay in the manager, so the new one is found at index "before".
        int before = shadowOf(manager).getAllNotifications().size();
        new ShowPushNotificationAsync().execute(data);
        await(() -> shadowOf(manager).getAllNotifications().size() > before);
        return shadowOf(manager).getAllNotifications().get(before);
    }

    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The start happens on the main looper, so it is idled before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aPushShowsOnItsChannelTitledByTheEventAndOpensWhatItPointsTo() throws Exception {
        ModelFixtures.selectEvent("e1");
        // e2 ends up selected, so the checks below show that both the title and the tap follow the
        // push's own event, e1.
        ModelFixtures.selectEvent("e2");
        Notification shown = push("message", "Doors open", "event_oid", "e1", "url", "nx://map?oid=m1");
        assertEquals("com.pelnenix.channel.HighPriority", shown.getChannelId());
        assertEquals("Expo e1", shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Doors open", shown.extras.getString(NotificationCompat.EXTRA_TEXT));

        Intent opened = tap(shown);
        assertEquals("e1", Event.getSelectedEventOid());
        Context app = RuntimeEnvironment.getApplication();
        // The intent may be implicit, so the test resolves it to find which activity would handle
        // it.
        assertEquals(EventMapActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        assertEquals("m1", opened.getData().getQueryParameter("oid"));
    }

    @Test
    public void aPushOpensTheEventDirectoryWhenNothingOpensItsTargetAndNeedsAKnownEvent() throws Exception {
        ModelFixtures.selectEvent("e1");
        // A URL that no screen opens leads to the event directory.
        Intent opened = tap(push("message", "Hi", "event_oid", "e1", "url", "nx://nowhere"));
        assertEquals(EventDirectoryController.class.getName(), opened.getComponent().getClassName());

        // A bundle without an event posts nothing. get() waits for the task, and the count stays
        // at the one posted earlier in this test.
        new ShowPushNotificationAsync().execute(new Bundle()).get();
        ShadowLooper.idleMainLooper();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theBucketFlagOfAnImageUrlIsTheScreensDensity() {
        // The placeholder becomes the screen's density bucket, here xhdpi from the test
        // qualifiers. A URL without it is unchanged, and null gives null.
        assertEquals("https://cdn/e1/icon_xhdpi.png", BucketUtil.parseBucketFlag("https://cdn/e1/icon_{bucket}.png"));
        assertEquals("https://cdn/e1/icon.png", BucketUtil.parseBucketFlag("https://cdn/e1/icon.png"));
        assertNull(BucketUtil.parseBucketFlag(null));
    }
}
