package com.pelnenix.bearing.client.model;

/**
 * Something the user can flag as inappropriate (a feed post or a comment on it).
 */
public interface Flaggable {
    boolean getFlagIncludesYou();
}
