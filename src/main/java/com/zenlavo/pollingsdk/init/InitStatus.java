package com.zenlavo.pollingsdk.init;

/**
 * Outcome of an SDK initialisation, told to the host's listeners on the UI thread.
 */
public enum InitStatus {
    COMPLETE, ERROR;

    public interface Listener {
        void onInitStatusChange(InitStatus status);
    }
}
