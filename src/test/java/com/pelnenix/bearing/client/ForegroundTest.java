/*
 * Drives the app through coming to the front, running there and leaving, using AppTestBase's hub,
 * and checks what reaches the hub, local storage, services and local broadcasts. Screens are
 * opened through EventOpeningActivity after the event is downloaded, and the hub's store is filled
 * beforehand with the records that the app's syncs will fetch. Robolectric neither runs started
 * services nor moves the process lifecycle by itself, so tests build services or send lifecycle
 * events by hand where the platform would. Time-based behaviour is checked by advancing the main
 * looper's clock with idleFor instead of waiting.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the application does as the app comes to the front, runs there and leaves it. */
public class ForegroundTest extends AppTestBase {

    /**
     * Records each game action instead of showing it, so a test can count how many reached the
     * screen and in what order.
     */
    public static class GameScreen extends BaseGameActivity {
        final List<Intent> shown = new ArrayList<>();

        @Override
        protected void showGameAction(Intent action) {
            shown.add(action);
        }
    }

    /**
     * Returns the controller so the test can later pause and stop the screen it opened.
     */
    private ActivityController<EventOpeningActivity> openEvent(String oid) {
        return Robolectric.buildActivity(EventOpeningActivity.class,
                EventOpeningActivity.buildEventOpeningIntent(app, oid, null, null)).setup();
    }

    /**
     * Saves a local profile for the event and adds a matching hub record for attendee att-ines
     * carrying the blocked flag. Profile syncs therefore find the same token on both sides, and
     * the flag can flow from the hub into the local profile.
     */
    private void signIn(String eventOid, String token, boolean blocked) throws Exception {
        UserProfile profile = new UserProfile();
        profile.setOid("profile-" + eventOid);
        profile.put("event_oid", eventOid);
        profile.put("access_token", token);
        profile.save();
        hub.store().add("user_profiles", new JSONObject().put("event_oid", eventOid).put("access_token", token)
                .put("attendee_oid", "att-ines").put("is_blocked", blocked));
    }

    /**
     * Flattens each hub metric to its action, with ":fact" appended when the metric has a fact.
     * For example, {"action":"fact","fact":"session_end"} becomes "fact:session_end".
     */
    private List<String> metricActions() {
        List<String> actions = new ArrayList<>();
        JSONArray metrics = hub.store().collection("metrics");
        for (int i = 0; i < metrics.length(); i++) {
            JSONObject metric = metrics.optJSONObject(i);
            actions.add(metric.optString("action") + (metric.has("fact") ? ":" + metric.optString("fact") : ""));
        }
        return actions;
    }

    @Test
    public void comingToTheFrontStartsTheHousekeepingAndLeavingEndsIt() throws Exception {
        download("ev-harbor");
        signIn("ev-harbor", "tok-ines", true);
        hub.store().add("attendee_attachments", new JSONObject().put("oid", "doc-1").put("attendee_oid", "att-ines")
                .put("name", "Boarding pass").put("content_type", "application/pdf"));
        ActivityController<EventOpeningActivity> screen = openEvent("ev-harbor");

        await(() -> UserProfile.getEventProfile("ev-harbor").isBlocked());
        assertEquals(1, count("GET /api/v3/app_version"));
        File session = new File(app.getFilesDir(), "crash_reports/session.open");
        assertTrue(session.exists());
        Intent attachments = shadowOf(app).getNextStartedService();
        assertEquals("ev-harbor", attachments.getStringExtra("event_oid"));
        // Robolectric only records the start, so the test runs the service itself; its sync should
        // then put the one hub attachment into the event's table.
        Robolectric.buildService(AttendeeAttachmentService.class, attachments).create().startCommand(0, 1);
        Uri table = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendee-attachments").build();
        await(() -> {
            try (Cursor rows = app.getContentResolver().query(table, null, null, null, null)) {
                return rows.getCount() == 1;
            }
        });

        // Pausing and then stopping the screen is what leaving the front looks like here.
        screen.pause().stop();
        assertFalse(session.exists());
        // The timestamp is kept under "inactivityTimestamp_" followed by the event oid, and must
        // be set to something after leaving.
        assertTrue(app.getSharedPreferences("com.pelnenix.bearing.preferences", Context.MODE_PRIVATE)
                .getLong("inactivityTimestamp_ev-harbor", 0) > 0);
    }

    @Test
    public void metricsGoToTheHubWhenTheAppLeavesAndTheTimeoutIsBroadcastHalfAnHourAfterItCame() throws Exception {
        List<Intent> timeouts = listen("com.pelnenix.backgroundTimeoutReached");
        download("ev-harbor");
        // the platform's part: the process lifecycle follows the first and last screen
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        ActivityController<EventOpeningActivity> screen = openEvent("ev-harbor");
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        screen.pause().stop();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Leaving must send the session metrics to the hub: app and event session starts, the
        // session-end fact and the app session end.
        await(() -> metricActions().contains("app_session_ended"));
        List<String> actions = metricActions();
        assertTrue(actions.toString(), actions.contains("app_session_started"));
        assertTrue(actions.toString(), actions.contains("event_session_started"));
        assertTrue(actions.toString(), actions.contains("fact:session_end"));

        // The two idles split the half hour: nothing after 29 minutes, then a broadcast by 30,
        // carrying a non-zero background timestamp.
        idleFor(Duration.ofMinutes(29));
        assertTrue(timeouts.isEmpty());
        idleFor(Duration.ofMinutes(1));
        assertFalse(timeouts.isEmpty());
        assertTrue(timeouts.get(0).getLongExtra("com.pelnenix.backgroundTimestamp", 0) > 0);
    }

    @Test
    public void eventChangesAndDownloadsReachTheServicesThatFollowThem() throws Exception {
        // Sets up a directory screen and a pending schedule item whose status URL points at hub
        // registration r1, which the hub reports as registered.
        Robolectric.buildActivity(EventDirectoryController.class).setup();
        download("ev-harbor");
        ScheduleItem pending = new ScheduleItem();
        pending.setOid("si-pending");
        pending.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_registration.name());
        pending.setRegistrationStatusUrl(hub.baseUrl() + "/api/v3/events/ev-harbor/registrations/r1");
        pending.save();
        hub.store().add("registrations", new JSONObject().put("oid", "r1").put("registration_status", "registered"));

        // The status check must rewrite the local item to registered, and the attachment service
        // must also have been started.
        await(() -> "registered".equals(SyncObject.findFirstByOid(ScheduleItem.class, "si-pending").getRegistrationStatus()));
        Intent attachments = shadowOf(app).getNextStartedService();
        assertEquals(AttendeeAttachmentService.class.getName(), attachments.getComponent().getClassName());

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        // Two download-complete broadcasts, one from a registered user of ev-harbor and one for
        // ev-alpine, must each lead to one push registration on the hub.
        local.sendBroadcast(new Intent("com.pelnenix.event.DownloadComplete").putExtra("event_oid", "ev-harbor").putExtra("is_reg_user", true));
        local.sendBroadcast(new Intent("com.pelnenix.event.DownloadComplete").putExtra("event_oid", "ev-alpine"));
        await(() -> hub.store().collection("push_registrations").length() == 2);
        JSONArray registrations = hub.store().collection("push_registrations");
        String registered = registrations.getJSONObject(0).optString("event_oid") + "," + registrations.getJSONObject(1).optString("event_oid");
        // One registration carries ev-harbor and the other an empty event oid, in either order, so
        // "ev-harbor," and ",ev-harbor" both pass.
        assertTrue(registered, registered.equals("ev-harbor,") || registered.equals(",ev-harbor"));
    }

    @Test
    public void aSignedInUserOfAnEventWithMessagingGetsItsMessagesWhileTheAppIsInFront() throws Exception {
        Event harbor = download("ev-harbor");
        signIn("ev-harbor", "tok-ines", false);
        hub.store().add("messages", new JSONObject().put("oid", "m1").put("event_oid", "ev-harbor")
                .put("created_at", 1000).put("text", "Welcome aboard"));
        List<Intent> messages = listen("com.pelnenix.messaging.messageReceived");
        // the host's part: binding reaches a running service
        Intent bind = new Intent(app, MessagingService.class).putExtra(ActiveEventHelper.ACTIVE_EVENT, harbor);
        // The service is created by hand and its binder is registered for the component, so a bind
        // from the app reaches this running instance.
        MessagingService service = Robolectric.buildService(MessagingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class), service.onBind(bind));

        ActivityController<EventOpeningActivity> screen = openEvent("ev-harbor");
        await(() -> !messages.isEmpty());
        assertTrue(messages.get(0).getStringExtra("message").contains("Welcome aboard"));

        screen.pause().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void gameAwardsWaitForAGameScreenInFront() {
        // With the game screen resumed, an award is shown as soon as the broadcast is delivered;
        // the 10 ms idle runs the manager's posted delivery.
        ActivityController<GameScreen> game = Robolectric.buildActivity(GameScreen.class).setup();
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.sendBroadcast(new Intent("com.pelnenix.game.achievementAwarded").putExtra("name", "first"));
        idleFor(Duration.ofMillis(10));
        assertEquals(1, game.get().shown.size());

        // Once another screen is in front, the second award is held back; resuming the game screen
        // shows it with no extra idling, as the second action in the list.
        game.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        local.sendBroadcast(new Intent("com.pelnenix.game.achievementAwarded").putExtra("name", "second"));
        idleFor(Duration.ofMillis(10));
        assertEquals(1, game.get().shown.size());
        other.pause();
        game.resume();
        assertEquals(2, game.get().shown.size());
        assertEquals("second", game.get().shown.get(1).getStringExtra("name"));
    }

    @Test
    public void aNetworkChangeIsRelayedInsideTheAppAndRenewsSurveyTokens() throws Exception {
        download("ev-harbor");
        Robolectric.buildActivity(EventDirectoryController.class).setup();
        List<Intent> relayed = listen(ConnectivityManager.CONNECTIVITY_ACTION);
        // The system connectivity broadcast must be relayed exactly once as a local broadcast of
        // the same action. It must also fetch a survey token, which is stored for ev-harbor and
        // equals the first token on the hub.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> SurveyRespondentAccessToken.getToken("ev-harbor") != null);
        assertEquals(1, relayed.size());
        assertEquals(hub.store().collection("survey_respondent_tokens").getJSONObject(0).getString("token"),
                SurveyRespondentAccessToken.getToken("ev-harbor"));
    }

    @Test
    public void theOpenEventIsSyncedWhileItsScreensAreInFront() throws Exception {
        download("ev-harbor");
        openEvent("ev-harbor");
        // Counts the event fetches made while opening, then advances one sync interval; exactly
        // one more fetch and a recorded incremental-sync timestamp must follow.
        long fetched = count("GET /api/v3/events/ev-harbor");
        idleFor(Duration.ofMillis(SyncCounter.SYNC_INTERVAL_MS));
        await(() -> count("GET /api/v3/events/ev-harbor") == fetched + 1
                && CCSyncTimeStampStore.getInstance().getTimestamp(CalabashHelper.SYNC_AGGREGATE_INCREMENTAL) != null);
    }

    @Test
    public void anEventWithSurveysStartsTheSurveySdkWithTheDevicesToken() throws Exception {
        download("ev-harbor");
        // A survey_group_id setting marks the event as having surveys, so opening it starts the
        // survey SDK.
        EventSetting group = new EventSetting();
        group.setOid("setting-survey");
        group.put("name", "survey_group_id");
        group.put("value", "g-harbor");
        group.save();
        openEvent("ev-harbor");
        // The SDK's respondent token must equal the one stored for ev-harbor, and its server must
        // be the hub's base URL plus "/polling".
        await(() -> PollingSDKContext.INSTANCE.getRat() != null
                && PollingSDKContext.INSTANCE.getRat().equals(SurveyRespondentAccessToken.getToken("ev-harbor")));
        assertEquals(hub.baseUrl() + "/polling", PollingSDKContext.INSTANCE.getServer().toString());
    }
}
