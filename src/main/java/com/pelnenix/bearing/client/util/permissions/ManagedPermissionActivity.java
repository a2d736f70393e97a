package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen whose runtime permission requests go through its PermissionManager.
 */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
