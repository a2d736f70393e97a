package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * What the user can do next with an item of the event: add it to or remove it from the schedule,
 * check in (or has), or nothing.
 */
public enum AvailableAction {
    ADD_TO_SCHEDULE, REMOVE_FROM_SCHEDULE, CHECK_IN, CHECKED_IN, NO_AVAILABLE_ACTION
}
