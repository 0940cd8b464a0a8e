package com.elvavo.notification;

import com.elvavo.management.messages.dto.MUMSVersionUpgrade;

/**
 * Told when the server's provisional information announces a newer application version; the app
 * decides what to do (isCritical() marks a required upgrade).
 */
public interface VersionUpgradeNotificationListener {
    void processUpgradeNotification(MUMSVersionUpgrade upgrade);
}
