/*
 * Pins the behaviour of small shared helpers: environment name parsing, colour string parsing,
 * one-decimal number formatting, collection filtering, empty-string checks and the sync timestamp
 * report. Each test calls the helpers directly, with no app setup beyond the Robolectric runner.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void environmentParsingKeepsProductionSafeguardsForUnknownNames() {
        // Names are trimmed and matched regardless of case. Null and any unknown name, such as
        // prod-eu, fall back to PRODUCTION.
        assertEquals(Environment.STAGING, Environment.fromString(" staging "));
        assertEquals(Environment.DEVELOPMENT, Environment.fromString("Development"));
        assertEquals(Environment.PRODUCTION, Environment.fromString("PRODUCTION"));
        assertEquals(Environment.PRODUCTION, Environment.fromString(null));
        assertEquals(Environment.PRODUCTION, Environment.fromString("prod-eu"));
    }

    @Test
    public void trackColoursParseFromHexAndRgbAndFailToTransparent() {
        // Six-digit hex gets full alpha 0xFF, and three-digit hex doubles each digit, so 36C
        // becomes 3366CC. Eight-digit hex keeps its own alpha, and rgb() takes decimal channels.
        // Anything not parsed, including a channel of 300, gives 0.
        assertEquals(0xFF3366CC, RGBColor.colorFromString("#3366CC"));
        assertEquals(0xFF3366CC, RGBColor.colorFromString("3366cc"));
        assertEquals(0xFF3366CC, RGBColor.colorFromString("#36C"));
        assertEquals(0x803366CC, RGBColor.colorFromString("#803366CC"));
        assertEquals(0xFF3366CC, RGBColor.colorFromString("rgb(51, 102, 204)"));
        assertEquals(0, RGBColor.colorFromString(null));
        assertEquals(0, RGBColor.colorFromString("blue"));
        assertEquals(0, RGBColor.colorFromString("51,102,300"));
    }

    @Test
    public void ratingsFormatWithOneDecimalRoundedHalfUp() {
        // 4.25 becomes 4.3 and 3.45 becomes 3.5, so halves round up. Whole values drop the
        // decimal, and NaN prints as 0.
        assertEquals("4", NumberFormatter.formatFloat(4f));
        assertEquals("4.3", NumberFormatter.formatFloat(4.25f));
        assertEquals("3.5", NumberFormatter.formatFloat(3.45f));
        assertEquals("0", NumberFormatter.formatFloat(Float.NaN));
    }

    @Test
    public void filterKeepsOrderLeavesTheSourceAndTakesNull() {
        List<String> source = Arrays.asList("hall a", "room 1", "hall b");
        // filter returns the matches in source order and leaves the three-item source as it was. A
        // null source gives an empty result.
        Collection<String> halls = CollectionUtility.filter(source, s -> s.startsWith("hall"));
        assertEquals(Arrays.asList("hall a", "hall b"), halls);
        assertEquals(3, source.size());
        assertTrue(CollectionUtility.filter(null, s -> true).isEmpty());
        // isNullOrEmpty does not trim, so a single space is not empty.
        assertTrue(StringUtility.isNullOrEmpty(""));
        assertFalse(StringUtility.isNullOrEmpty(" "));
    }

    @Test
    public void syncTimestampsAreUtcAndLeaveOutSyncsNotYetRun() throws Exception {
        // A stored timestamp of 0 is reported as the epoch in UTC. A sync with no stored timestamp
        // is left out of last-sync map, while the current timestamp is present.
        CCSyncTimeStampStore.getInstance().setTimestamp(CalabashHelper.SYNC_ATTENDEE, 0L);
        JSONObject timestamps = CalabashHelper.getInstance(CCSyncTimeStampStore.getInstance()).getSyncTimestamps();
        JSONObject last = timestamps.getJSONObject(CalabashHelper.LAST_SYNC_TIMESTAMPS);
        assertEquals("1970-01-01 00:00:00", last.getString(CalabashHelper.SYNC_ATTENDEE));
        assertFalse(last.has(CalabashHelper.SYNC_AGGREGATE_BIG));
        assertTrue(timestamps.has(CalabashHelper.CURRENT_TIMESTAMP));
    }
}
