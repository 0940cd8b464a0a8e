package com.m800.sdk.chat.muc;

/**
 * Enumeration of the status of room push notification configuration.
 */
public enum M800RoomNotificationStatus {
    /**
     * To receive push notification for messages.
     */
    ON("on"),
    /**
     * To ignore push notification for messages.
     */
    OFF("off"),
    /**
     * When the room is muted, but you will still receive the push notification for messages in which you are mentioned with "@".(RFU)
     */
    SILENT("silent");

    String value;
    M800RoomNotificationStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown or null attribute falls back to ON. Matching is exact and case-sensitive, so
     * "Off" also yields ON.
     */
    public static M800RoomNotificationStatus fromAttribute(String attribute) {
        for(M800RoomNotificationStatus status : M800RoomNotificationStatus.values()) {
            if (status.getValue().equals(attribute)) {
                return status;
            }
        }
        return ON;
    }
}
