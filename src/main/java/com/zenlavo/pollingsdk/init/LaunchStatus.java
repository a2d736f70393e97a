package com.zenlavo.pollingsdk.init;

/**
 * Told on the UI thread how a survey launch went.
 */
public interface LaunchStatus {

    enum LaunchStateEnum {SDK_NOT_INITIALIZED, NOT_READY, NO_VALID_QUESTIONS, SUCCESS, FAILURE}

    void call(LaunchStateEnum state);
}
