/*
 * Checks how dates are stored, parsed and shown in the selected event's time zone. setUp forces
 * the default zone to UTC and selects event e1, which the assertions show is four hours behind UTC
 * in May. tearDown clears the event and restores the device zone so that later tests see the
 * original default.
 */
package com.pelnenix.util.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItem.TimeInterval;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilityTest {
    /**
     * Captured when the test instance is created, before setUp changes the default, so tearDown
     * can restore it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ModelFixtures.selectEvent("e1");
    }

    @After
    public void tearDown() {
        Event.setSelectedEvent((Event) null);
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void timesAreStoredReadAndShownInTheEventsZone() {
        Date start = DateUtility.parse("2024-05-01T13:30:00Z", null);
        ScheduleItem item = new ScheduleItem();
        item.setStartDatetime(start);
        // 13:30 UTC is stored as 09:30 with the event's -04:00 offset, and reading it back gives
        // the same instant.
        assertEquals("2024-05-01T09:30:00.000-04:00", item.getAsString("start_datetime"));
        assertEquals(start, item.getStartDatetime());

        // The hub's text without an offset is the event's local time.
        item.put("end_datetime", "2024-05-01 10:45:00");
        // 10:45 local time plus four hours gives 14:45 UTC. Text that is not a date parses to
        // null.
        assertEquals(DateUtility.parse("2024-05-01T14:45:00Z", null), item.getEndDatetime());
        assertNull(DateUtility.parse("May 1st", null));

        // In the event zone the time shows as 9:30 AM. A null zone falls back to the UTC default,
        // giving 1:30 PM, and a null date gives an empty string.
        assertEquals("9:30 AM", DateUtility.formatTimeOnly(start, Event.getSelectedEventTimeZone()));
        assertEquals("1:30 PM", DateUtility.formatTimeOnly(start, null));
        assertEquals("", DateUtility.formatTimeOnly(null, null));
    }

    @Test
    public void startsFallIntoQuarterHoursAndOldPostsShowTheirDayInTheEventsZone() {
        Calendar calendar = Calendar.getInstance();
        // The first and last minute of each quarter pin the boundaries: for example, 14 maps to
        // INTERVAL_00 and 15 maps to INTERVAL_15.
        int[] minutes = {0, 14, 15, 29, 30, 44, 45, 59};
        TimeInterval[] slots = {TimeInterval.INTERVAL_00, TimeInterval.INTERVAL_00, TimeInterval.INTERVAL_15,
                TimeInterval.INTERVAL_15, TimeInterval.INTERVAL_30, TimeInterval.INTERVAL_30,
                TimeInterval.INTERVAL_45, TimeInterval.INTERVAL_45};
        for (int i = 0; i < minutes.length; i++) {
            calendar.set(Calendar.MINUTE, minutes[i]);
            assertEquals(slots[i], DateUtility.getTimeInterval(calendar));
        }

        // 02:00 UTC on March 5 is still March 4 in New York.
        assertEquals("Mar 4, 2023",
                DateUtility.getElapsedTimeInSmartFormat(DateUtility.parse("2023-03-05T02:00:00Z", null)).toString());
        // A date 180000 ms (three minutes) old is shown as relative time starting with "3 min",
        // while the older date above is shown as a calendar day.
        CharSequence recent = DateUtility.getElapsedTimeInSmartFormat(new Date(System.currentTimeMillis() - 180000));
        assertTrue(recent.toString(), recent.toString().startsWith("3 min"));
    }
}
