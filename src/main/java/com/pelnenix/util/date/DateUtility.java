package com.pelnenix.util.date;

import android.text.format.DateUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the event guide. Stored dates are ISO 8601 text in the event's time zone, with the
 * offset (so the first ten characters are the event's local day and SQLite's datetime() orders
 * them); text without an offset is read as the event's local time.
 */
public final class DateUtility {
    private static final String STORED = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String[] READ = {STORED, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private DateUtility() {
    }

    /**
     * The quarter hour the calendar's minute falls in: 0-14, 15-29, 30-44 or 45-59.
     */
    public static ScheduleItem.TimeInterval getTimeInterval(Calendar calendar) {
        return ScheduleItem.TimeInterval.values()[calendar.get(Calendar.MINUTE) / 15];
    }

    /**
     * The time of day in the given zone (the device's when null), e.g. "9:05 AM"; "" for no date.
     */
    public static String formatTimeOnly(Date date, TimeZone timeZone) {
        return date == null ? "" : format("h:mm a", date, timeZone);
    }

    /**
     * How long ago: relative text up to a week ("5 min. ago", "Yesterday"), then the day in the
     * selected event's time zone ("Mar 4", or "Mar 4, 2023" in another year).
     */
    public static CharSequence getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        if (now - date.getTime() < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
        }
        TimeZone zone = Event.getSelectedEventTimeZone();
        boolean sameYear = format("yyyy", date, zone).equals(format("yyyy", new Date(now), zone));
        return format(sameYear ? "MMM d" : "MMM d, yyyy", date, zone);
    }

    /**
     * The stored text of a date in the given zone (the device's when null).
     */
    public static String toStoredString(Date date, TimeZone timeZone) {
        return date == null ? null : format(STORED, date, timeZone);
    }

    /**
     * Reads stored or hub date text; text without an offset is local time of the given zone
     * (the device's when null). Null when the text is no date.
     */
    public static Date parse(String text, TimeZone timeZone) {
        if (text == null) {
            return null;
        }
        for (String pattern : READ) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setLenient(false);
            if (timeZone != null) {
                parser.setTimeZone(timeZone);
            }
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static String format(String pattern, Date date, TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, pattern.equals(STORED) ? Locale.US : Locale.getDefault());
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
        }
        return formatter.format(date);
    }
}
