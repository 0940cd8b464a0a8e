package com.data.ellanix.tng.consumer.util.permission;

/**
 * Receives the answer to one runtime permission request.
 */
public interface PermissionResultListener {
    void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
