package com.pelnenix.bearing.client.eventguide.helper;

/**
 * A fragment that may take the Back key before its host does.
 */
public interface OnBackPressedListener {
    /** True when Back was handled here. */
    boolean onBackPressed();
}
