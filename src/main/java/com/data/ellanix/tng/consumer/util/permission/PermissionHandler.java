package com.data.ellanix.tng.consumer.util.permission;

/**
 * Asks the user for runtime permissions on behalf of a screen (implemented by BaseActivity).
 */
public interface PermissionHandler {
    /** Requests TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP. */
    void requestAllPermission(PermissionResultListener permissionResultListener);

    void requestPermissions(String[] permissionsNeeded, PermissionResultListener permissionResultListener);

    /** True when every start-up permission is granted. */
    boolean isAllRequestGranted();
}
