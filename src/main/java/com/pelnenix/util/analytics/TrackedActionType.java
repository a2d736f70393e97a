package com.pelnenix.util.analytics;

/**
 * The kinds of action the analytics log.
 */
public enum TrackedActionType {
    EVENT_PAGE_VIEWED,
    EVENT_SOCIAL_ACTION,
    EVENT_BANNER_TAPPED,
    EVENT_RATING_TAPPED,
    EVENT_CHECKED_IN,
    EVENT_CONTACT_SHARED,
    EVENT_CONTACT_ACCEPTED,
    EVENT_CONTACT_IGNORED
}
