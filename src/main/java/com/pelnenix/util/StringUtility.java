/*
 * Tells whether a string is null or has length zero; blanks count as content.
 */
package com.pelnenix.util;

/**
 * String helpers.
 */
public final class StringUtility {

    private StringUtility() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
