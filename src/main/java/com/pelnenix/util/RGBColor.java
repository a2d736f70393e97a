package com.pelnenix.util;

import android.graphics.Color;

/**
 * Colours given as strings by the hub (track colours).
 */
public final class RGBColor {

    private RGBColor() {
    }

    /**
     * Parses "#RGB", "#RRGGBB", "#AARRGGBB" (the '#' may be left out) or "r,g,b" (also as
     * "rgb(r,g,b)") into a packed colour int. A missing or unreadable value gives transparent.
     */
    public static int colorFromString(String value) {
        if (value == null) {
            return Color.TRANSPARENT;
        }
        String s = value.trim();
        try {
            if (s.indexOf(',') >= 0) {
                String[] parts = s.replaceAll("(?i)^rgb\\(|\\)$", "").split(",");
                if (parts.length == 3) {
                    return 0xFF000000 | component(parts[0]) << 16 | component(parts[1]) << 8 | component(parts[2]);
                }
                return Color.TRANSPARENT;
            }
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            if (s.length() == 3) {
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            if (s.length() == 6) {
                return 0xFF000000 | Integer.parseInt(s, 16);
            }
            if (s.length() == 8) {
                return (int) Long.parseLong(s, 16);
            }
        } catch (NumberFormatException e) {
            CCLogger.warn("RGBColor", "colorFromString", "unreadable colour " + value);
        }
        return Color.TRANSPARENT;
    }

    private static int component(String part) {
        int c = Integer.parseInt(part.trim());
        if (c < 0 || c > 255) {
            throw new NumberFormatException(part);
        }
        return c;
    }
}
