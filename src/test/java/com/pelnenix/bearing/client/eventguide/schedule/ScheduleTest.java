/*
 * Exercises the schedule list, its filter screens and session reservations against a HubServer
 * started for each test. setUp selects event e1 with my-stuff on and writes three sessions, two
 * speakers, one track and their links through the event content provider. It then starts the hub
 * with one profile and two limited capacities and points HostProviderManager at it. Tests open
 * screens by navigator URL, hand the filter's result to the schedule by hand, and wait with
 * waitFor, which also drains the main looper. The view model's list is compared by reference to
 * tell a reload from none.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static com.pelnenix.bearing.client.model.ModelFixtures.selectEvent;
import static com.pelnenix.bearing.client.model.ModelFixtures.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionReservationRequest;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hub.HubServer;
import hub.HubStore;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Robolectric's application, used for the content resolver and local broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        Event event = selectEvent("e1");
        event.put("is_my_stuff_enabled", true);
        new OpenedEvent(event).save();
        // s1 and s2 are limited-capacity sessions on the first day, with s2 an hour earlier; s3
        // falls on the next day and has no capacity type. The schedule therefore lists Workshop,
        // Keynote, Closing.
        row(new Session(), "s1", "name", "Keynote", "capacity_type", "limited", "start_datetime", "2024-05-01T09:00:00-04:00");
        row(new Session(), "s2", "name", "Workshop", "capacity_type", "limited", "start_datetime", "2024-05-01T08:00:00-04:00");
        row(new Session(), "s3", "name", "Closing", "start_datetime", "2024-05-02T08:00:00-04:00");
        insert("speakers", "oid", "sp1", "name", "Ada Lovelace");
        // sp2 has an empty name but has first and last names, which the picker is expected to
        // join.
        insert("speakers", "oid", "sp2", "name", "", "first_name", "Grace", "last_name", "Hopper");
        // s2 has speaker sp2, s3 has speaker sp1, and only s1 is on track t1.
        insert("activity-speakers", "activity_oid", "s2", "speaker_oid", "sp2");
        insert("activity-speakers", "activity_oid", "s3", "speaker_oid", "sp1");
        insert("tracks", "oid", "t1", "name", "Blue", "icon", "#0000ff");
        insert("activity-tracks", "activity_oid", "s1", "track_oid", "t1");
        // Each limited session has one seat. s1 has nothing reserved, while s2's only seat is
        // already taken by another user, which the Full state in the reservation test relies on.
        hub = HubServer.start(new HubStore(new JSONObject("{user_profiles: [{event_oid: e1, access_token: t-me, ident: me}], session_capacities:"
                + " [{oid: s1, capacity: 1, reserved: []}, {oid: s2, capacity: 1, reserved: [other]}]}")));
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
    }

    @After
    public void tearDown() {
        // setUp can fail before the hub starts, and the null check keeps tearDown from throwing on
        // top of that failure.
        if (hub != null) {
            hub.close();
        }
        Event.setSelectedEvent((Event) null);
    }

    /**
     * kv alternates column names and values, so an odd length throws on the last name's missing
     * value.
     */
    private void insert(String table, String... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put(kv[i], kv[i + 1]);
        }
        // Rows go through the entity URI of the selected event, so an event must be selected
        // before insert is called.
        context.getContentResolver().insert(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), table).build(), values);
    }

    /**
     * Polls for at most five seconds, each pass sleeping 5 ms and running main-looper tasks due
     * within the next 20 ms. The final assert fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list on screen: the categories, else the item picker's. */
    private static RecyclerView list(Activity activity) {
        // The item picker's list has no id looked up here, so when category_list is absent it is
        // taken as the first child of a FrameLayout at the top of the content view.
        RecyclerView list = activity.findViewById(R.id.category_list);
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (list == null && content.getChildAt(0) instanceof FrameLayout) {
            list = (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        }
        // Null when neither list is showing, which rows() reads as not ready.
        return list;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // A hidden text view is recorded as "-", so a category with nothing chosen shows "-"
            // in the subtext list.
            texts.add(text.getVisibility() == View.VISIBLE ? String.valueOf(text.getText()) : "-");
        }
        return texts;
    }

    private static boolean rows(Activity activity, int count) {
        return list(activity) != null && list(activity).getChildCount() == count;
    }

    /** The schedule as the app opens it, once it shows that many sessions. */
    private ScheduleActivity openSchedule(int count) throws InterruptedException {
        var activity = Robolectric.buildActivity(ScheduleActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://schedule")).setup().get();
        // Waits until the schedule's ListView has that many attached rows.
        waitFor(() -> shown(activity).size() == count);
        return activity;
    }

    /** The schedule's rows: title and the toggle's text. */
    private static List<String> shown(Activity activity) {
        ListView list = activity.findViewById(R.id.schedule_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads as its title plus the toggle's text, such as "Keynote Added" for a
            // scheduled session or "Workshop Full" when no seat is left.
            rows.add(((TextView) row.findViewById(R.id.schedule_row_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.schedule_row_toggle)).getText());
        }
        return rows;
    }

    private static View toggle(Activity activity, int row) {
        return ((ListView) activity.findViewById(R.id.schedule_list)).getChildAt(row).findViewById(R.id.schedule_row_toggle);
    }

    private static BaseScheduleListViewModel viewModel(ScheduleActivity activity) {
        // Uses the activity's ViewModel store, so this is the same instance the screen uses.
        return ViewModelProviders.of(activity).get(BaseScheduleListViewModel.class);
    }

    /** The filter screen that the schedule's menu opens; its answer goes back to the schedule. */
    private ScheduleFilterActivity openFilter(ScheduleActivity schedule) throws InterruptedException {
        // The menu tap only records the filter intent, so the filter activity is built from it,
        // and its answer later goes back through apply().
        shadowOf(schedule).clickMenuItem(R.id.action_filter);
        var activity = Robolectric.buildActivity(ScheduleFilterActivity.class,
                shadowOf(schedule).getNextStartedActivityForResult().intent).setup().get();
        // The filter is ready once its three categories are shown.
        waitFor(() -> rows(activity, 3));
        return activity;
    }

    private static void apply(ScheduleFilterActivity filter, ScheduleActivity schedule, String expected) {
        filter.findViewById(R.id.schedule_filter_apply_button).performClick();
        // Apply must finish the filter with RESULT_OK and this exact filterQueryString; the result
        // is then delivered to the schedule through receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals(expected, shadowOf(filter).getResultIntent().getStringExtra("filterQueryString"));
        shadowOf(schedule).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    @Test
    public void filterCategoriesListWhatTheEventHasAndTheScheduleAppliesTheFilter() throws Exception {
        // si1 puts s1 into the user's schedule, so the My Schedule category narrows the list to
        // it.
        row(new ScheduleItem(), "si1", "entity_table_name", "activities", "entity_record_oid", "s1");
        var schedule = openSchedule(3);
        var activity = openFilter(schedule);
        assertEquals(Arrays.asList("My Schedule", "Speakers", "Tracks"), texts(list(activity), R.id.schedule_filter_category_text));
        // Tapping My Schedule turns bookmarked on; the empty speaker, tag and track parameters
        // stay in the query string.
        list(activity).getChildAt(0).performClick();
        apply(activity, schedule, "bookmarked=true&speaker_oid=&tag_oid=&track_oid=");
        waitFor(() -> shown(schedule).equals(Arrays.asList("Keynote Added")));

        var cleared = openFilter(schedule);
        // Clear all sets bookmarked back to false, and the schedule returns to all three sessions.
        cleared.findViewById(R.id.schedule_filter_clear_all).performClick();
        apply(cleared, schedule, "bookmarked=false&speaker_oid=&tag_oid=&track_oid=");
        waitFor(() -> shown(schedule).size() == 3);
    }

    @Test
    public void filterItemPickerTogglesRowsAndBackShowsThemOnTheCategory() throws Exception {
        var schedule = openSchedule(3);
        var activity = openFilter(schedule);
        // The second row, Speakers, opens the item picker with the two speakers linked to
        // sessions.
        list(activity).getChildAt(1).performClick();
        waitFor(() -> rows(activity, 2));
        var speakers = list(activity);
        // sp2, whose name is empty, is listed by its first and last names.
        assertEquals(Arrays.asList("Ada Lovelace", "Grace Hopper"), texts(speakers, R.id.schedule_filter_item_title));
        assertEquals("Speakers", activity.getTitle().toString());

        // Choosing the second speaker shows its check mark. Back then returns to the categories,
        // with that speaker as the Speakers subtext.
        speakers.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, speakers.getChildAt(1).findViewById(R.id.schedule_filter_item_check).getVisibility());
        activity.onBackPressed();
        waitFor(() -> rows(activity, 3) && "Grace Hopper".equals(texts(list(activity), R.id.schedule_filter_category_subtext).get(1)));
        apply(activity, schedule, "bookmarked=false&speaker_oid=sp2&tag_oid=&track_oid=");
        // Only s2 has speaker sp2, so the schedule shows Workshop alone.
        waitFor(() -> shown(schedule).equals(Arrays.asList("Workshop Add")));
    }

    /** Loads the first day's list; its rows' oids, "*" on those in the user's schedule. */
    private static List<String> load(BaseScheduleListViewModel vm, ScheduleFilter filter, boolean reloads) throws Exception {
        // The current list object is kept so a reload can be detected by reference.
        var before = vm.getData().getValue();
        // loadScheduleListData must answer true when it starts a load and false when the day and
        // filter are unchanged; on false the wait ends at once and the old list is read.
        assertEquals(reloads, vm.loadScheduleListData("2024-05-01", filter, null, false));
        waitFor(() -> vm.getData().getValue() != before || !reloads);
        List<String> oids = new ArrayList<>();
        for (var item : vm.getData().getValue()) {
            oids.add(item.activityOid + (item.isScheduled ? "*" : ""));
        }
        return oids;
    }

    @Test
    public void scheduleListsTheSessionsAndLoadsAgainOnlyOnAChange() throws Exception {
        row(new ScheduleItem(), "si1", "entity_table_name", "activities", "entity_record_oid", "s1");
        var schedule = openSchedule(3);
        assertEquals(Arrays.asList("Workshop Add", "Keynote Added", "Closing Add"), shown(schedule));
        View first = ((ListView) schedule.findViewById(R.id.schedule_list)).getChildAt(0);
        assertEquals("Wed, May 1, 8:00 AM", ((TextView) first.findViewById(R.id.schedule_row_time)).getText().toString());
        var vm = viewModel(schedule);
        // Only first-day sessions appear: s2 at 8:00 before s1 at 9:00, with s1 starred as
        // scheduled.
        assertEquals(Arrays.asList("s2", "s1*"), load(vm, null, true));
        // The same day and filter again cause no reload.
        assertEquals(Arrays.asList("s2", "s1*"), load(vm, null, false));
        // A new filter reloads; an equal filter built from the same string does not.
        assertEquals(Arrays.asList("s2"), load(vm, new ScheduleFilter("speaker_oid=sp2"), true));
        assertEquals(Arrays.asList("s2"), load(vm, new ScheduleFilter("speaker_oid=sp2"), false));
        assertEquals(Arrays.asList("s1*"), load(vm, new ScheduleFilter("bookmarked=true"), true));
        // Track t9 matches no session, so the bookmarked list becomes empty.
        assertEquals(Arrays.asList(), load(vm, new ScheduleFilter("bookmarked=true&track_oid=t9"), true));
    }

    @Test
    public void scheduleRowsFollowTheScheduleBroadcastsAndADownsyncForAnotherUser() throws Exception {
        var schedule = openSchedule(3);
        var vm = viewModel(schedule);
        List<Boolean> told = new ArrayList<>();
        // told records each Boolean the view model passes to its user-actions callback.
        vm.setOnUserActionsCallback(told::add);

        // A pending broadcast for s1 changes only that row's toggle text.
        SessionRegistrationState.sendBroadcast("sessionsPending", "s1");
        waitFor(() -> shown(schedule).get(1).equals("Keynote Pending"));
        // The add broadcast marks s1 as added and the full broadcast marks s2 as full. The
        // callback is expected to fire exactly once, with true.
        SessionRegistrationState.sendAddRemoveBroadcast(true, "s1");
        SessionRegistrationState.sendBroadcast("sessionsFull", "s2");
        waitFor(() -> shown(schedule).equals(Arrays.asList("Workshop Full", "Keynote Added", "Closing Add")));
        assertEquals(Arrays.asList(true), told);

        // Holding the current list lets the next checks tell whether the downsync broadcast
        // reloaded it.
        var shown = vm.getData().getValue();
        var manager = LocalBroadcastManager.getInstance(context);
        // While nobody is signed in, the downsync-finished broadcast leaves the same list object
        // in place.
        manager.sendBroadcast(new Intent("com.pelnenix.downsync.finished"));
        ShadowLooper.idleMainLooper();
        assertTrue(shown == vm.getData().getValue());
        // Once a user is signed in, the same broadcast replaces the list.
        signIn("me");
        manager.sendBroadcast(new Intent("com.pelnenix.downsync.finished"));
        waitFor(() -> shown != vm.getData().getValue());
    }

    @Test
    public void limitedCapacitySessionsAreReservedAndReleasedAtTheHubUnlessFull() throws Exception {
        // The local profile carries the hub's token, so reservation calls are made for the hub's
        // profile.
        row(new UserProfile(), "p1", "event_oid", "e1", "access_token", "t-me");
        var schedule = openSchedule(3);

        // Row 1 is Keynote (s1); the tap marks it as processing at once, before the hub answers.
        toggle(schedule, 1).performClick();
        assertTrue(viewModel(schedule).getData().getValue().get(1).isProcessingUserAction);
        waitFor(() -> shown(schedule).get(1).equals("Keynote Added"));
        // After the hub accepts, the local schedule item is registered and the hub lists the
        // profile's ident as s1's reservation.
        assertEquals("registered", ScheduleItem.findWithRecordOid("s1").getRegistrationStatus());
        assertEquals("[\"me\"]", hub.store().find("session_capacities", "oid", "s1").getJSONArray("reserved").toString());

        // Row 0 is Workshop (s2), whose only seat is taken: the row turns Full, its toggle is
        // disabled and no schedule item is created.
        toggle(schedule, 0).performClick();
        waitFor(() -> shown(schedule).get(0).equals("Workshop Full"));
        assertFalse(toggle(schedule, 0).isEnabled());
        assertNull(ScheduleItem.findWithRecordOid("s2"));

        // A second tap on Keynote releases the seat, removing the item locally and the reservation
        // at the hub.
        toggle(schedule, 1).performClick();
        waitFor(() -> shown(schedule).get(1).equals("Keynote Add"));
        assertNull(ScheduleItem.findWithRecordOid("s1"));
        assertEquals(0, hub.store().find("session_capacities", "oid", "s1").getJSONArray("reserved").length());
    }

    @Test
    public void reservationRequestMarksTheItemPendingAndARefusalLeavesTheSessionAsItWas() throws Exception {
        List<String> heard = new ArrayList<>();
        // Logs each schedule-items-changed broadcast as its changeType, followed by the item's
        // status and name when an item with the changed oid still exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ScheduleItem item = ScheduleItem.findWithRecordOid(intent.getStringExtra("changedOid"));
                heard.add(intent.getStringExtra("changeType") + (item == null ? "" : " " + item.getRegistrationStatus() + " " + item.getName()));
            }
        }, new IntentFilter(SessionRegistrationState.ACTION_SCHEDULE_ITEMS_CHANGED));

        // Sends a register request for s1 in the schedule-view context. No local profile is
        // written in this test.
        new SessionReservationRequest(new SessionSchedulingRequest("e1", Session.findFirstByOid(Session.class, "s1"), "register",
                TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW)).execute();
        // Two broadcasts are expected: sessionsPending with the item pending, then sessionsRemoved
        // with no item left, so the session ends unscheduled as before. The POST still reaches the
        // hub.
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("sessionsPending pending_registration Keynote", "sessionsRemoved"), heard);
        assertTrue(hub.requests().contains("POST /api/v3/events/e1/sessions/s1/reservations"));
    }

    @Test
    public void aUserSignedInThroughTheHubsPagesReservesASessionAndHasItInTheirSchedule() throws Exception {
        // The account exists only at the hub; the sign-in goes through the hub's authorize page as
        // a form POST.
        hub.store().add("accounts", new JSONObject("{oid: user-ana, ident: ana, email: ana@example.org, password: pw, confirmed: true}"));
        HttpURLConnection page = (HttpURLConnection) new URL(hub.baseUrl() + "/oauth/authorize").openConnection();
        page.setDoOutput(true);
        // setDoOutput makes the connection send this form body as a POST; the @ in the email is
        // percent-encoded.
        page.getOutputStream().write("event_oid=e1&email=ana%40example.org&password=pw".getBytes(StandardCharsets.UTF_8));
        // The returned page embeds the tokens in a script line; group 1 is the text between "var
        // tokens = " and the semicolon.
        Matcher tokens = Pattern.compile("var tokens = (.*);").matcher(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(tokens.find());
        // what the signed-in page's script hands the app's bridge
        new AuthenticationHelper().loginCompleteWithTokens(tokens.group(1), "e1");

        // The profile now comes from that sign-in rather than from a local row, and reserving
        // Keynote must still succeed.
        var schedule = openSchedule(3);
        toggle(schedule, 1).performClick();
        waitFor(() -> shown(schedule).get(1).equals("Keynote Added"));
        // The hub records the reservation under the signed-in account's ident.
        assertEquals("[\"ana\"]", hub.store().find("session_capacities", "oid", "s1").getJSONArray("reserved").toString());
        // The bookmarked filter shows s1 as part of the user's schedule.
        assertEquals(Arrays.asList("s1*"), load(viewModel(schedule), new ScheduleFilter("bookmarked=true"), true));
        // what the my-schedule screen lists
        assertEquals("Keynote", ScheduleItem.findAllNonDeclinedScheduleItems().get(0).getName());
    }

    /**
     * The h800dp qualifier gives a screen 800 dp high, so more filter rows are laid out at once.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h800dp")
    public void theFilterOffersTheDownloadedSpeakersTracksAndTagsAndNarrowsTheScheduleToThem() throws Exception {
        // Replaces setUp's hub with one loaded from the sample data file, a path relative to the
        // working directory, and points the host at it.
        hub.close();
        hub = HubServer.start(new HubStore(new JSONObject(java.nio.file.Files.readString(java.nio.file.Path.of("stubs/server/sample-data.json")))));
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
        // Downloads the ev-harbor aggregate from that hub and ignores its progress; the schedule
        // is still expected to show three rows.
        com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync.download("ev-harbor",
                com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync.fetchUrl("ev-harbor"), "test", percent -> { });
        var schedule = openSchedule(3);
        shadowOf(schedule).clickMenuItem(R.id.action_filter);
        var filter = Robolectric.buildActivity(ScheduleFilterActivity.class,
                shadowOf(schedule).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> rows(filter, 4));
        assertEquals(Arrays.asList("My Schedule", "Speakers", "Tracks", "Tags"), texts(list(filter), R.id.schedule_filter_category_text));
        // For Speakers (row 1) and Tracks (row 2), opens the picker, chooses the first of its two
        // items, and goes back to the four categories.
        for (int category = 1; category <= 2; category++) {
            list(filter).getChildAt(category).performClick();
            waitFor(() -> rows(filter, 2));
            list(filter).getChildAt(0).performClick();
            filter.onBackPressed();
            waitFor(() -> rows(filter, 4));
        }
        // Categories with no choice have a hidden subtext, which is read as "-".
        assertEquals(Arrays.asList("-", "Marta Reis", "Data", "-"), texts(list(filter), R.id.schedule_filter_category_subtext));
        apply(filter, schedule, "bookmarked=false&speaker_oid=sp-marta&tag_oid=&track_oid=tr-data");
        waitFor(() -> shown(schedule).equals(Arrays.asList("Data at High Tide Add")));
    }

    @Test
    public void filterScreensOpenedWithoutAFilterStartFromAnEmptyOne() throws Exception {
        // Built without an intent, so no filter is passed in; its content is then replaced by a
        // bare category fragment.
        var activity = Robolectric.buildActivity(ScheduleFilterActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ScheduleFilterCategoryFragment()).commitNow();
        waitFor(() -> rows(activity, 3));
        // Clear all on a screen that started with no filter must not fail.
        activity.findViewById(R.id.schedule_filter_clear_all).performClick();
        var items = new ScheduleFilterItemFragment();
        // The item fragment gets only a filterCategory argument; track_oid lists the single track,
        // Blue.
        items.setArguments(new android.os.Bundle());
        items.getArguments().putString("filterCategory", "track_oid");
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, items).commitNow();
        // category_list being null confirms the picker has replaced the categories.
        waitFor(() -> activity.findViewById(R.id.category_list) == null && rows(activity, 1));
        assertEquals(Arrays.asList("Blue"), texts(list(activity), R.id.schedule_filter_item_title));
    }

    @Test
    public void speakerPickerNamesASpeakerByTheLastNameAloneAndBackLeavesOnlyTheCategories() throws Exception {
        // sp3 has only a last name and is linked to s1, so it appears in the picker.
        insert("speakers", "oid", "sp3", "name", "", "last_name", "Lee");
        insert("activity-speakers", "activity_oid", "s1", "speaker_oid", "sp3");
        var activity = Robolectric.buildActivity(ScheduleFilterActivity.class).setup().get();
        waitFor(() -> rows(activity, 3));
        list(activity).getChildAt(1).performClick();
        waitFor(() -> activity.findViewById(R.id.category_list) == null && rows(activity, 3));
        // sp3 is named by its last name alone.
        assertEquals(Arrays.asList("Ada Lovelace", "Grace Hopper", "Lee"), texts(list(activity), R.id.schedule_filter_item_title));
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.category_list) != null && rows(activity, 3));
        // After back, the content view holds one child, so the picker left no view behind the
        // categories.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void filterListsStillLoadingKeepTheirRowsAndCloseTheirCursors() throws Exception {
        Event event = Event.getSelectedEvent();
        // With my-stuff off, the My Schedule category is absent and only Speakers and Tracks are
        // listed.
        event.put("is_my_stuff_enabled", false);
        new OpenedEvent(event).save();
        var controller = Robolectric.buildActivity(ScheduleFilterActivity.class);
        var activity = controller.get();
        // the lists' queries wait while the test holds the storage manager
        synchronized (StorageManager.getInstance()) {
            // Setup, clear all and a stop-restart cycle all happen while the queries are blocked,
            // so the category list must still end with its rows once they are let through.
            controller.setup();
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.schedule_filter_clear_all).performClick();
            controller.pause().stop().restart().resume();
        }
        // A fixed pause gives the released queries time to start before polling begins.
        Thread.sleep(200);
        waitFor(() -> rows(activity, 2));
        assertEquals(Arrays.asList("Speakers", "Tracks"), texts(list(activity), R.id.schedule_filter_category_text));

        list(activity).getChildAt(0).performClick();
        RecyclerView speakers;
        // The picker's list is captured while its query is still blocked, and back is pressed
        // before that query completes.
        synchronized (StorageManager.getInstance()) {
            ShadowLooper.idleMainLooper();
            speakers = list(activity);
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        waitFor(() -> activity.findViewById(R.id.category_list) != null && rows(activity, 2));
        // The abandoned picker list is expected to end with its adapter detached.
        assertNull(speakers.getAdapter());
    }
}
