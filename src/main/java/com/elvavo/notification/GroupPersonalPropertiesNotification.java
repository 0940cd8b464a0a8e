/*
 * Wraps a group personal properties update, adding a reader for the "group_id" attribute to the
 * device, version and timestamp readers that UserActionNotification provides.
 */
package com.elvavo.notification;

import javax.annotation.Nonnull;

/**
 * Notification:
 * Group personal properties updated
 */
public class GroupPersonalPropertiesNotification extends UserActionNotification {
    private static final String groupIdKey = "group_id";

    public GroupPersonalPropertiesNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    public String getGroupId() {
        return notification.getAttribute(groupIdKey, null);
    }
}
