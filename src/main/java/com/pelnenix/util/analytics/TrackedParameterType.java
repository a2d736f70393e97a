package com.pelnenix.util.analytics;

/**
 * The parameters of a tracked action, and the view types of a page view.
 */
public enum TrackedParameterType {
    ACTION,
    ACTION_CONTEXT,
    ENTITY_RECORD_OID,
    ENTITY_TABLE_NAME,
    EVENT_OID,
    NETWORK,
    VIEW_TITLE,
    VIEW_TYPE_DETAIL,
    VIEW_TYPE_HOME,
    VIEW_TYPE_LIST
}
