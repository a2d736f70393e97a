package com.pelnenix.bearing.client.eventguide.guide.util;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers of the event guide.
 */
public class GuideHelper {

    /** Now in the zone: the selected event's custom time when the diagnostic tool set one. */
    public static Calendar getToday(TimeZone timeZone) {
        Calendar today = Calendar.getInstance(timeZone);
        long customTime = PreferencesHelper.getCustomTime(Event.getSelectedEventOid());
        if (customTime != 0L) {
            today.setTimeInMillis(customTime);
        }
        return today;
    }
}
