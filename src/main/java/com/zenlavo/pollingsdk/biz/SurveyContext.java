package com.zenlavo.pollingsdk.biz;

import android.content.Context;
import android.content.Intent;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.view.PollingHostActivity;

import java.io.File;

/**
 * Hands a launched survey to the survey screens and finds the survey's images on the device.
 */
public enum SurveyContext {
    INSTANCE;

    /** Starts the controller on the launched survey and opens the survey screen. */
    public void launchReady(SDKLaunchContextData data, AppStorageManager storageManager) {
        SurveyController.INSTANCE.start(data);
        Context context = PollingSDKContext.INSTANCE.getContext();
        context.startActivity(new Intent(context, PollingHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A relative path is one of the images downloaded with the surveys. */
    public String getImageAbsolutePath(String path) {
        return new File(path).isAbsolute() ? path
                : PollingSDKContext.INSTANCE.storageManager.getImageFile(path).getAbsolutePath();
    }
}
