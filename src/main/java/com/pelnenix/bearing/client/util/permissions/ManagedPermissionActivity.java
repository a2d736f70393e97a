package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that hands its runtime-permission results to its PermissionManager.
 */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
