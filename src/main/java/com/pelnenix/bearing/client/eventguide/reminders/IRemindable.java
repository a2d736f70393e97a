package com.pelnenix.bearing.client.eventguide.reminders;

import java.util.Date;

/**
 * Something a reminder can be set for.
 */
public interface IRemindable {
    String getReminderTitle();

    String getReminderText();

    Date getStartDatetime();
}
