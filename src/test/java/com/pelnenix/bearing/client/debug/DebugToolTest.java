/*
 * Robolectric tests that drive the diagnostic tool through its list of screens on the downloaded
 * "ev-harbor" event. Each test calls open, which launches the tool from the guide controller,
 * clicks one list position and returns the fragment's view. The positions used are SQL console 0,
 * custom time 1, sync 2, game 3, image cropper 4 and smart networking 5. open also stores the
 * activity and its controller in two fields, so tests must call it before using tool or
 * toolController. Work that runs in the background is awaited, and the main looper is idled before
 * its results are checked.
 */
package com.pelnenix.bearing.client.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;
import com.pelnenix.view.CropImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

/** The diagnostic tool, opened from the guide's drawer item, on the sample event and the stand-in hub. */
public class DebugToolTest extends AppTestBase {
    private DebugActivity tool;
    /**
     * Kept so tests can save the activity's instance state or recreate it after open has returned.
     */
    private ActivityController<DebugActivity> toolController;

    private View open(int position) throws Exception {
        new OpenedEvent(download("ev-harbor")).save();
        EventGuideController home = Robolectric.buildActivity(EventGuideController.class).setup().get();
        home.showDiagnosticTool();
        // The start may not be recorded straight away; peek leaves the intent in place so the next
        // line can take it.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        toolController = Robolectric.buildActivity(DebugActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        tool = toolController.get();
        ((ListView) tool.findViewById(android.R.id.list)).performItemClick(null, position, position);
        // Runs the fragment transaction posted by the item click, so the lookup below finds the
        // attached fragment.
        ShadowLooper.idleMainLooper();
        Fragment shown = tool.getSupportFragmentManager().findFragmentByTag("debug_fragment_tag");
        // The time picker at position 1 is looked up by its own tag, "debug_time_picker", rather
        // than through this return value.
        return shown == null ? null : shown.getView();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    @Test
    public void theSqlConsoleListsTheRowsOfTheChosenDatabase() throws Exception {
        View view = open(0);
        ((EditText) view.findViewById(R.id.execute_query_text)).setText("SELECT first_name FROM attendees WHERE oid = 'att-ines'");
        click(view, R.id.execute_query_button);
        ListView list = view.findViewById(android.R.id.list);
        // The query completes asynchronously, so the test polls until exactly one row is listed.
        // Each row is rendered as "column : value".
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("first_name : Ines", list.getAdapter().getItem(0));
    }

    @Test
    public void aSavedCustomTimeIsTheEventsNowUntilCancelled() throws Exception {
        open(1);
        click(tool.getSupportFragmentManager().findFragmentByTag("debug_time_picker").getView(), R.id.dateTimePickerSaveButton);
        long saved = PreferencesHelper.getCustomTime("ev-harbor");
        assertEquals(saved, GuideHelper.getToday(TimeZone.getDefault()).getTimeInMillis());
        assertEquals("Custom time set", ShadowToast.getTextOfLatestToast());
        // A fresh tool opens the picker again; its cancel button resets the stored custom time to
        // 0.
        open(1);
        click(tool.getSupportFragmentManager().findFragmentByTag("debug_time_picker").getView(), R.id.dateTimePickerCancelButton);
        assertEquals(0L, PreferencesHelper.getCustomTime("ev-harbor"));
    }

    @Test
    public void theGameScreenShowsThePlayerAndResetsItsActions() throws Exception {
        View view = open(3);
        await(() -> Player.getCurrentPlayer() != null);
        Spinner sections = view.findViewById(R.id.section_spinner);
        // Calls the listener directly with position 0 to pick the first section, which fills in
        // the player fields checked below.
        sections.getOnItemSelectedListener().onItemSelected(sections, null, 0, 0);
        String playerUuid = Player.getCurrentPlayer().getUUID();
        assertEquals("Player uuid: " + playerUuid, ((TextView) view.findViewById(R.id.player_uuid)).getText().toString());
        ContentValues action = new ContentValues();
        action.put("event_oid", "ev-harbor");
        action.put("player_uuid", playerUuid);
        // Adds one local action for this player, so the reset has a row to remove.
        app.getContentResolver().insert(GameContentProvider.getUri("player_actions"), action);
        click(view, R.id.player_reset_button);
        ShadowLooper.idleMainLooper();
        // The confirmation has no tag here, so it is found as the first DialogFragment in the
        // manager.
        DialogFragment confirm = (DialogFragment) tool.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(-1).performClick();
        await(() -> {
            try (Cursor c = app.getContentResolver().query(GameContentProvider.getUri("player_actions"), null, null, null, null)) {
                // Passes only once the local table is empty and the hub has received exactly one
                // DELETE for this player's actions. The cursor is closed on every poll.
                return c.getCount() == 0 && count("DELETE /api/v3/events/ev-harbor/game/players/" + playerUuid + "/actions") == 1;
            }
        });
    }

    @Test
    public void theCropperCutsTheTurnedPickedImageToItsFrame() throws Exception {
        File file = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 20 PNG in the cache directory serves as the gallery image.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cursor's DATA column holds the file path, so resolving any media URI through the
        // provider below leads back to that file.
        MatrixCursor gallery = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        gallery.addRow(new Object[]{file.getPath()});
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return gallery; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        View view = open(4);
        // Answers the pick request the cropper started when it opened, returning a content URI in
        // the "media" authority registered above.
        shadowOf(tool).receiveResult(shadowOf(tool).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The test expects the 40 by 20 source, once turned and cropped, to come out as a 20 by 20
        // square.
        click(view, R.id.button_rotate_image);
        click(view, R.id.button_crop);
        ShadowLooper.idleMainLooper();
        // After cropping, the fragment under the same tag has an ImageView as its root, which
        // shows the result.
        ImageView result = (ImageView) tool.getSupportFragmentManager().findFragmentByTag("debug_fragment_tag").getView();
        Bitmap cropped = ((BitmapDrawable) result.getDrawable()).getBitmap();
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
    }

    @Test
    public void smartNetworkingListsAndFindsAttendees() throws Exception {
        View view = open(5);
        Spinner attendees = view.findViewById(R.id.debug_scan_data_chooser);
        // The attendee chooser fills in the background. The three entries each end with ",oid".
        await(() -> attendees.getAdapter() != null && attendees.getAdapter().getCount() == 3);
        assertTrue(String.valueOf(attendees.getAdapter().getItem(0)).endsWith(",att-ines"));
        EditText oid = view.findViewById(R.id.debug_attendee_oid);
        oid.setText("att-omar");
        // The search action looks the attendee up by the typed oid and writes the name into the
        // found-name field.
        oid.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Omar Haddad", ((TextView) view.findViewById(R.id.debug_attendee_found_name)).getText().toString());
    }

    @Test
    public void syncSwitchesAreKeptAndATriggeredSyncIsLogged() throws Exception {
        View view = open(2);
        // The logging switch is stored per event, so it is already on when the sync is triggered
        // below.
        click(view, R.id.logging_toggle);
        assertTrue(PreferencesHelper.isSyncLoggingEnabled("ev-harbor"));
        click(view, R.id.trigger_sync_button);
        // With the sync type spinner untouched, the default type reported is "aggregate".
        await(() -> "Sync TRIGGERED for aggregate".equals(ShadowToast.getTextOfLatestToast()));
        click(view, R.id.refresh_logs_button);
        ListView logs = view.findViewById(R.id.content_list);
        // Logging was switched on before the trigger, so the refresh lists exactly one entry.
        await(() -> logs.getAdapter() != null && logs.getAdapter().getCount() == 1);
        assertTrue(String.valueOf(logs.getAdapter().getItem(0)).contains("aggregate_incremental done"));
        // sync notifications are off
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void theUserAggregateSyncFetchesTheUsersContactsAndAnEventSyncIsNotifiedWhileSwitchedOn() throws Exception {
        hub.store().add("user_profiles", new JSONObject("{event_oid:ev-harbor,access_token:t-ines,user_oid:u-ines}"));
        View view = open(2);
        ModelFixtures.row(new UserProfile(), "p-ines", "event_oid", "ev-harbor", "access_token", "t-ines");
        // Turning notifications on makes the aggregate sync post the notification whose text is
        // checked below.
        click(view, R.id.notifications_toggle);
        click(view, R.id.trigger_sync_button);
        await(() -> "Sync TRIGGERED for aggregate".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("aggregate_incremental sync finished", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0)).getContentText().toString());
        ((Spinner) view.findViewById(R.id.sync_type_spinner)).setSelection(2);
        click(view, R.id.trigger_sync_button);
        await(() -> "Sync TRIGGERED for user_aggregate".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count("GET /api/v3/events/ev-harbor/contacts"));
        // A completed user aggregate sync leaves its timestamp in the store.
        assertTrue(CCSyncTimeStampStore.getInstance().getTimestamp(CalabashHelper.SYNC_USER_AGGREGATE) != null);
    }

    @Test
    public void aTriggeredSyncEndingAfterTheScreenIsLeftStillReportsIt() throws Exception {
        // Leaves the sync screen right after triggering; the toast is still expected, so the
        // report must not depend on the fragment staying.
        click(open(2), R.id.trigger_sync_button);
        tool.getSupportFragmentManager().popBackStackImmediate();
        await(() -> "Sync TRIGGERED for aggregate".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aQueryEndingAfterTheConsoleIsLeftIsDropped() throws Exception {
        View view = open(0);
        ((EditText) view.findViewById(R.id.execute_query_text)).setText("SELECT first_name FROM attendees");
        click(view, R.id.execute_query_button);
        // Pops the console while its query may still be running.
        tool.getSupportFragmentManager().popBackStackImmediate();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until every task scheduled on the AsyncTask pool has completed.
        await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        // Delivers any result posted back to the main thread; the test fails only if handling it
        // for the popped fragment throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anOidSearchBeforeTheAttendeesAreLoadedFindsNone() throws Exception {
        open(5);
        tool.getSupportFragmentManager().popBackStackImmediate();
        // From here on, tasks are handed to an executor that never runs them, so the reopened
        // screen never loads its attendees.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ((ListView) tool.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        EditText oid = tool.findViewById(R.id.debug_attendee_oid);
        oid.setText("att-omar");
        oid.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no attendees loaded, the search can only report that the oid was not found.
        assertEquals("attendee not found for oid att-omar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanStrengthOfAMinusSignAloneIsRefused() throws Exception {
        View view = open(5);
        Spinner attendees = view.findViewById(R.id.debug_scan_data_chooser);
        await(() -> attendees.getAdapter() != null && attendees.getAdapter().getCount() == 3);
        ((EditText) view.findViewById(R.id.debug_scan_strength)).setText("-");
        click(view, R.id.debug_load_scan_data);
        assertEquals("Scan strength must be between 0 and -100", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCroppedPhotoIsKeptOutOfTheSavedState() throws Exception {
        View view = open(4);
        ((CropImageView) view.findViewById(R.id.crop_image_view)).setImageBitmap(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888));
        click(view, R.id.button_crop);
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        toolController.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 100_000);
    }

    @Test
    public void aCustomTimePickedAroundARotationIsSaved() throws Exception {
        open(1);
        DatePicker date = tool.getSupportFragmentManager().findFragmentByTag("debug_time_picker").getView().findViewById(R.id.dateTimePickerDatePicker);
        // Month 4 is May, because Calendar months count from 0.
        date.updateDate(2031, 4, 6);
        // Recreation replaces the activity, so tool is reassigned and the picker fragment is
        // looked up again by its tag.
        tool = toolController.recreate().get();
        ShadowLooper.idleMainLooper();
        View picker = tool.getSupportFragmentManager().findFragmentByTag("debug_time_picker").getView();
        ((TimePicker) picker.findViewById(R.id.dateTimePickerTimePicker)).setHour(15);
        click(picker, R.id.dateTimePickerSaveButton);
        // The expected value starts from today in the selected event's time zone and takes the May
        // 6, 2031 date and hour 15 set above. The minute is kept, and any remaining fields come
        // from getToday.
        Calendar expected = GuideHelper.getToday(Event.getSelectedEventTimeZone());
        expected.set(2031, 4, 6, 15, expected.get(Calendar.MINUTE));
        assertEquals(expected.getTimeInMillis(), PreferencesHelper.getCustomTime("ev-harbor"));
    }
}
