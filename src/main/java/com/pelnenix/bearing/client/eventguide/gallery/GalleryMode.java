package com.pelnenix.bearing.client.eventguide.gallery;

import java.util.Locale;

/** How the gallery opens: one photo at a time, or a grid of them. */
public enum GalleryMode {
    DETAIL,
    GRID;

    /** The mode of that name (any case), or null for none or an unknown one. */
    public static GalleryMode fromString(String name) {
        for (GalleryMode mode : values()) {
            if (mode.name().equals(name == null ? null : name.toUpperCase(Locale.US))) {
                return mode;
            }
        }
        return null;
    }
}
