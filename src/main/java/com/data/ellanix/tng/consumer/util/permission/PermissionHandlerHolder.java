package com.data.ellanix.tng.consumer.util.permission;

/**
 * Something (an activity or fragment) that can hand out the PermissionHandler to use.
 */
public interface PermissionHandlerHolder {
    PermissionHandler getPermissionHandler();
}
