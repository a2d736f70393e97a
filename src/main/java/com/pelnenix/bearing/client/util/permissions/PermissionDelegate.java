package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;

/**
 * What to do once the permissions of a request are granted (see PermissionManager.requestPermissions).
 */
public abstract class PermissionDelegate {

    protected final Context context;
    protected final String[] permissions;

    public PermissionDelegate(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();
}
