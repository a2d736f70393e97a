package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.sync.AppStorageManager;

/**
 * Hands a launched survey to the survey screens.
 */
public enum SurveyContext {
    INSTANCE;

    public void launchReady(SDKLaunchContextData data, AppStorageManager storageManager) {
        SurveyController.INSTANCE.start(data);
    }
}
