package com.pelnenix.util.analytics;

import java.util.HashMap;

/**
 * The parameters of one tracked action, by type.
 */
public class TrackedParameterMap extends HashMap<TrackedParameterType, Object> {
}
