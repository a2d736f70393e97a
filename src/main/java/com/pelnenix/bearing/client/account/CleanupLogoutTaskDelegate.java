package com.pelnenix.bearing.client.account;

/**
 * Told when signing out has cleaned up what the user had in the event.
 */
public interface CleanupLogoutTaskDelegate {
    void cleanupFinished();
}
