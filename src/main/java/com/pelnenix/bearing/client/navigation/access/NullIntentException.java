package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown when no intent can be built for a URL.
 */
public class NullIntentException extends Exception {

    public NullIntentException(String message) {
        super(message);
    }
}
