package com.pelnenix.util.analytics;

/**
 * Fixed values of tracked parameters.
 */
public enum TrackedParameterValue {
    AUTH_ACTION_IGNORE,
    AUTH_ACTION_SIGN_UP,
    EVENT_SOCIAL_ACTION_SHARE
}
