/*
 * Robolectric tests for ScheduleItem that build rows with ModelFixtures.row under event e1,
 * selected before each test and cleared after. The first test turns a hub JSON item that points at
 * a session into a stored item carrying the session's fields. The next two sign in a user and
 * check how that user's invitee rows filter and count items. The last checks which fields go up in
 * sync JSON and how the hub's answer re-keys the saved row. Invitee lookups report through
 * callbacks, which the tests wait on with await.
 */
package com.pelnenix.bearing.client.model;

import static com.pelnenix.bearing.client.model.ModelFixtures.await;
import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static com.pelnenix.bearing.client.model.ModelFixtures.selectEvent;
import static com.pelnenix.bearing.client.model.ModelFixtures.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScheduleItemTest {
    /**
     * Item times are parsed in New York time, so start order and dates do not depend on the
     * machine's zone.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    @Before
    public void setUp() {
        // Rows are kept per selected event, so an event must be selected before any row is written
        // or read.
        selectEvent("e1");
    }

    @After
    public void tearDown() {
        // Clears the static selection so no test inherits the event chosen by another.
        Event.setSelectedEvent((Event) null);
    }

    /**
     * Saves and returns an item keyed by oid, named "Item " plus the oid, with both times parsed
     * as New York local time.
     */
    private static ScheduleItem item(String oid, String start, String end) {
        return row(new ScheduleItem(), oid, "name", "Item " + oid,
                "start_datetime", DateUtility.parse(start, NEW_YORK), "end_datetime", DateUtility.parse(end, NEW_YORK));
    }

    @Test
    public void hubItemForASessionTakesTheSessionAndIsFoundAgainByItsActivity() throws Exception {
        // The location row supplies "Hall A" to the reminder text checked below.
        row(new Location(), "l1", "name", "Hall A");
        Session session = row(new Session(), "s1", "name", "Keynote", "location_oid", "l1",
                "start_datetime", "2024-05-01T09:00:00-04:00", "end_datetime", "2024-05-01T10:15:00-04:00");

        // The JSON status is "deleted" on purpose: the assertions expect "added" once the backing
        // session has been applied.
        ScheduleItem item = AggregateDeserializer.fromJSON(ScheduleItem.class,
                new JSONObject("{\"schedule_item\":{\"oid\":\"si1\",\"activity_oid\":\"s1\",\"note\":\"front row\","
                        + "\"available_actions\":[\"edit\",\"decline\"],\"status\":\"deleted\"}}"));
        // Runs before save so the stored row holds the session's name, times and table name, not
        // only the JSON's fields.
        item.updateWithBackingActivity();
        item.save();

        // The lookup uses the session oid s1, and the item still comes back with its own oid si1.
        ScheduleItem found = ScheduleItem.findWithRecordOid("s1");
        assertEquals("si1", found.getOid());
        assertEquals("activities", found.getEntityTableName());
        assertEquals("Keynote", found.getName());
        // The "deleted" status from the JSON does not survive; the item reads as "added".
        assertEquals("added", found.getStatus());
        assertEquals("front row", found.getNote());
        // "edit" in available_actions makes the item editable, and "decline" does not make it
        // mandatory.
        assertTrue(found.isEditable());
        assertFalse(found.isMandatory());
        assertEquals(session.getStartDatetime(), found.getStartDatetime());
        assertEquals("si1", ScheduleItem.scheduleItemForActivity(session).getOid());
        assertEquals("Keynote", found.getReminderTitle());
        // The text joins the session's span, 9:00 to 10:15 at offset -04:00, with the location
        // name, separated by a comma.
        assertEquals("9:00 AM - 10:15 AM, Hall A", found.getReminderText());
        // A session's item is stored with the schedule items, whatever getTableName reports.
        assertEquals(1, SyncObject.getCount(ScheduleItem.class, null));
        assertEquals("activities", found.getTableName());
    }

    @Test
    public void myScheduleIsInStartOrderAndLeavesOutWhatTheUserDeclined() {
        // "me" becomes the ident that the invitee rows below are matched against.
        signIn("me");
        item("late", "2024-05-01T15:00:00", "2024-05-01T16:00:00");
        item("early", "2024-05-01T08:00:00", "2024-05-01T09:00:00");
        item("declined", "2024-05-01T10:00:00", "2024-05-01T11:00:00");
        item("otherDeclined", "2024-05-01T12:00:00", "2024-05-01T13:00:00");
        // The signed-in user declined this item, so it is left out.
        row(new ScheduleItemInvitee(), "i1", "schedule_item_oid", "declined", "ident", "me", "state", "declined");
        // Another user's decline does not hide the item, and the user's own row i3 on it says
        // accepted.
        row(new ScheduleItemInvitee(), "i2", "schedule_item_oid", "otherDeclined", "ident", "you", "state", "declined");
        row(new ScheduleItemInvitee(), "i3", "schedule_item_oid", "otherDeclined", "ident", "me", "state", "accepted");

        List<String> oids = new ArrayList<>();
        for (ScheduleItem item : ScheduleItem.findAllNonDeclinedScheduleItems()) {
            oids.add(item.getOid());
        }
        // The remaining items come back by start time: 08:00, 12:00, then 15:00.
        assertEquals(Arrays.asList("early", "otherDeclined", "late"), oids);
    }

    @Test
    public void inviteesCountsAndTheUsersOwnInviteeAreLookedUpForTheItem() throws Exception {
        signIn("me");
        ScheduleItem item = item("si1", "2024-05-01T08:00:00", "2024-05-01T09:00:00");
        // Attendee rows link idents to attendee oids, and the invitee map is keyed by those oids.
        row(new Attendee(), "a-me", "ident", "me");
        row(new Attendee(), "a-you", "ident", "you");
        row(new ScheduleItemInvitee(), "i1", "schedule_item_oid", "si1", "ident", "me", "is_organizer", false);
        row(new ScheduleItemInvitee(), "i2", "schedule_item_oid", "si1", "ident", "you", "is_organizer", false);
        row(new ScheduleItemInvitee(), "i3", "schedule_item_oid", "si1", "ident", "nobody", "is_organizer", false);
        row(new ScheduleItemInvitee(), "i4", "schedule_item_oid", "si1", "ident", "boss", "is_organizer", true);
        row(new ScheduleItemInvitee(), "i5", "schedule_item_oid", "other", "ident", "you", "is_organizer", false);

        // Only i2 remains, keyed by a-you. i1 differs from i2 only in being the signed-in user, i3
        // and i4 have no attendee row, and i5 belongs to another item.
        Map<String, JSONObject> invitees = item.getInvitees();
        assertEquals(1, invitees.size());
        assertEquals("i2", invitees.get("a-you").getJSONObject("schedule_item_invitee").getString("oid"));

        AtomicReference<Integer> count = new AtomicReference<>();
        // The count arrives through a callback, so the test waits for it; of the four rows for si1
        // it comes to three.
        item.getInviteeCount(count::set);
        assertEquals(3, (int) await(count));

        AtomicReference<Boolean> organizer = new AtomicReference<>();
        // The check passes only if an organizer is found (i4) and the answer is not marked as
        // coming from the cache.
        item.hasOrganizer((has, fromCache) -> organizer.set(has && !fromCache), false);
        assertTrue(await(organizer));

        AtomicReference<ScheduleItemInvitee> self = new AtomicReference<>();
        // The user's own invitee is the si1 row whose ident matches the signed-in "me".
        item.getSelfScheduleItemInvitee(self::set);
        assertEquals("i1", await(self).getOid());
    }

    @Test
    public void upSyncJsonLeavesOutServerFieldsAndTheHubsAnswerGivesTheItemItsOid() throws Exception {
        // The item has no oid yet; the hub assigns one after the upload.
        ScheduleItem item = new ScheduleItem();
        item.setName("Coffee");
        item.setEntityTableName("schedule_items");
        item.setAvailableActions(Arrays.asList("edit"));
        item.setIsAllDay(true);
        // updated_by is set here to show that the upload body leaves it out, as it does
        // entity_table_name.
        item.setUpdatedBy("C");
        item.save();

        JSONObject body = item.getSyncable().getJSONObject("schedule_item");
        assertEquals("Coffee", body.getString("name"));
        assertTrue(body.getBoolean("is_all_day"));
        assertEquals("edit", body.getJSONArray("available_actions").getString(0));
        assertFalse(body.has("updated_by"));
        assertFalse(body.has("entity_table_name"));

        // The hub answers with an array. Its first object's oid replaces the item's, and its note
        // is merged in while the local name stays. The count of one shows the row was re-keyed,
        // not copied.
        item.onSyncSuccess(new JSONArray("[{\"oid\":\"hub-7\",\"note\":\"bring slides\"}]"));
        ScheduleItem stored = ScheduleItem.findFirstByOid(ScheduleItem.class, "hub-7");
        assertNotNull(stored);
        assertEquals("bring slides", stored.getNote());
        assertEquals("Coffee", stored.getName());
        assertEquals(1, SyncObject.getCount(ScheduleItem.class, null));

        // An answer that is not JSON leaves the oid from the earlier answer unchanged.
        item.onSyncSuccess("not json");
        assertEquals("hub-7", item.getOid());
    }
}
