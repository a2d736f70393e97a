package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.pelnenix.util.CCLogger;

/**
 * Runtime permissions of one activity: the activity passes the results of its permission requests here.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            CCLogger.debug(TAG, activity.getClass().getSimpleName() + " " + permissions[i] + ": "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }
}
