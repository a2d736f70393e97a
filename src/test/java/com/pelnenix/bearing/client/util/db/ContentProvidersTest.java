/*
 * Robolectric tests for the app's content providers and database helpers. Rows saved through the
 * models notify observers registered on provider URIs until those observers unregister. A schedule
 * list URI built by ScheduleCriteriaHelper files items by their New York date. Rows are kept apart
 * per selected event, and each selection change sends an eventDidChange broadcast.
 * DatabaseQueryHelper runs raw SQL and commits a transaction only when its work returns true. The
 * tests also round-trip a row through a Parcel.
 */
package com.pelnenix.bearing.client.util.db;

import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static com.pelnenix.bearing.client.model.ModelFixtures.selectEvent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.date.DateUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Event.setSelectedEvent((Event) null);
    }

    /**
     * The observer bumps the counter once per change it hears.
     */
    private static UnboundContentObserver counting(AtomicInteger count) {
        return new UnboundContentObserver(count::incrementAndGet);
    }

    @Test
    public void rowsSavedThroughTheProvidersAreFoundAgainAndTheirObserversHear() {
        AtomicInteger events = new AtomicInteger();
        UnboundContentObserver eventsObserver = counting(events);
        // Registered before the event is selected, so that selection counts as exactly one change.
        UnboundContentObserver.register(context, AppContentProvider.getEventsUri(), false, eventsObserver);
        Event event = selectEvent("e1");
        // Notifications are delivered on the main looper, so it is idled before counts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.get());

        AtomicInteger items = new AtomicInteger();
        AtomicInteger list = new AtomicInteger();
        ContentObserver itemsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                items.incrementAndGet();
            }
        };
        // CCContentObserver wraps a plain observer with the context it registers through.
        CCContentObserver owner = new CCContentObserver(new CCContentObserver.ContentObserverWrapper() {
            public ContentObserver getContentObserver() {
                return itemsObserver;
            }

            public Context getContext() {
                return context;
            }
        });
        owner.registerSelf(EventContentProvider.buildEntityUri(event, "schedule-items").build(), false);
        // Lists the user's schedule for 2024-05-01, searching for "note".
        ScheduleCriteriaHelper criteria = new ScheduleCriteriaHelper.Builder().selectedEvent(event)
                .listName("my-schedule").dateValue("2024-05-01").searchTerm("note").build();
        UnboundContentObserver listObserver = counting(list);
        // Registered with descendants, so changes under the list URI count too.
        UnboundContentObserver.register(context, criteria.getListUri(), true, listObserver);

        // 22:00 in New York is already May 2 in UTC: the list still files it under May 1.
        ScheduleItem item = row(new ScheduleItem(), "si1", "name", "Keynote notes",
                "start_datetime", DateUtility.parse("2024-05-02T02:00:00Z", null));
        // 12:00 UTC is still May 2 in New York, so si2 falls outside the listed date even though
        // its name matches "note".
        row(new ScheduleItem(), "si2", "name", "Lunch notes", "start_datetime", DateUtility.parse("2024-05-02T12:00:00Z", null));
        ShadowLooper.idleMainLooper();
        // Each save notified each of the two observers once.
        assertEquals(2, items.get());
        assertEquals(2, list.get());

        List<String> listed = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(criteria.getListUri(), null,
                criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder())) {
            while (cursor.moveToNext()) {
                listed.add(cursor.getString(cursor.getColumnIndexOrThrow("schedule_item_oid")));
            }
        }
        // Both names contain "note", so the date alone keeps si2 out.
        assertEquals(List.of("si1"), listed);

        item.delete();
        ShadowLooper.idleMainLooper();
        // The delete notifies as well; the list observer also reaches the 3 it shows below.
        assertEquals(3, items.get());
        assertNull(ScheduleItem.findFirstByOid(ScheduleItem.class, "si1"));

        // Once every observer is unregistered, the later delete and save leave all counts as they
        // were.
        owner.unregisterSelf();
        UnboundContentObserver.unregister(context, listObserver);
        UnboundContentObserver.unregister(context, eventsObserver);
        ScheduleItem.findFirstByOid(ScheduleItem.class, "si2").delete();
        event.save();
        ShadowLooper.idleMainLooper();
        assertEquals(3, items.get());
        assertEquals(3, list.get());
        assertEquals(1, events.get());
    }

    @Test
    public void eachEventKeepsItsOwnRowsAndSelectingOneTellsTheApp() {
        List<CharSequence[]> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each broadcast carries the old and new event oids, with null for an event that
                // cannot be found.
                changes.add(intent.getCharSequenceArrayExtra("oid"));
            }
        }, new IntentFilter("com.pelnenix.eventDidChange"));

        selectEvent("e1");
        row(new Session(), "s1", "name", "Only in e1");
        selectEvent("e2");
        // Rows saved under e1 are not visible while e2 is selected.
        assertNull(Session.findFirstByOid(Session.class, "s1"));
        Event.setSelectedEvent("e1");
        assertEquals("Only in e1", Session.findFirstByOid(Session.class, "s1").getName());
        // An oid with no event clears the selection, and queries then find nothing.
        Event.setSelectedEvent("unknown");
        assertNull(Event.getSelectedEvent());
        assertTrue(SyncObject.allObjectsOfClass(Session.class).isEmpty());

        ShadowLooper.idleMainLooper();
        // One broadcast per selection call: e1, e2, back to e1, then the unknown event.
        assertEquals(4, changes.size());
        assertArrayEquals(new CharSequence[]{"e1", "e2"}, changes.get(1));
        assertArrayEquals(new CharSequence[]{"e1", null}, changes.get(3));
    }

    @Test
    public void queryHelperRunsRawSqlAndCommitsATransactionOnlyWhenItsWorkSucceeds() {
        selectEvent("e1");
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // Work that returns false rolls back, so a1 is never stored.
        assertFalse(helper.executeInTransaction(DBContextType.EVENT, db -> {
            row(new Attendee(), "a1", "first_name", "Ada");
            return false;
        }));
        assertNull(Attendee.findFirstByOid(Attendee.class, "a1"));
        assertTrue(helper.executeInTransaction(DBContextType.EVENT, db -> {
            row(new Attendee(), "a1", "first_name", "Ada", "last_name", "Lovelace", "suffix", "PhD");
            row(new Attendee(), "a2", "first_name", "Alan");
            // The trailing true makes the work report success whatever the yield returns, so both
            // rows commit.
            return db.yieldIfContendedSafely() || true;
        }));

        // Each result row comes back as ContentValues in query order.
        List<ContentValues> rows = helper.resultsForQuery("SELECT oid, first_name FROM attendees ORDER BY oid");
        assertEquals(2, rows.size());
        assertEquals("Ada", rows.get(0).getAsString("first_name"));
        // The four-argument form runs against the APP database instead of the event one.
        assertEquals(1, helper.resultsForQuery("PRAGMA table_info(users)", null, DBContextType.APP, 1).size());

        // Parcelled rows (as in intents and saved state) come back whole.
        Parcel parcel = Parcel.obtain();
        // The attendee is built from the query row, which holds only oid and first_name.
        new Attendee(rows.get(0)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Attendee copy = SyncObject.restoreObjectFromParcelableArray(
                new Attendee[]{Attendee.CREATOR.createFromParcel(parcel)}, Attendee.class).get(0);
        assertEquals("a1", copy.getOid());
        // First name, last name, then suffix after a comma, read from the stored a1 row.
        assertEquals("Ada Lovelace, PhD", Attendee.findFirstByOid(Attendee.class, "a1").fullNameWithSuffix());

        Event.setSelectedEvent((Event) null);
        // With no event selected there is no event database, so the raw cursor is null and results
        // are empty.
        assertNull(helper.cursorForRawQuery("SELECT 1"));
        assertTrue(helper.resultsForQuery("SELECT 1").isEmpty());
    }
}
