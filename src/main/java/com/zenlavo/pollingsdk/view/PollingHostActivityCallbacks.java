package com.zenlavo.pollingsdk.view;

/**
 * What the survey screens ask of the activity hosting them.
 */
public interface PollingHostActivityCallbacks {
    void pollingSectionNameUpdate(String sectionName);

    void pollingExit();
}
