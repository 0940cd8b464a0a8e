/*
 * Maps each room property to the key string it is stored under. Most keys match the constant's
 * name, but smartNotification uses "smart-notification".
 */
package com.elvavo.chat.room;

import android.text.TextUtils;

public enum ElvavoChatRoomProperty {
    groupImage("groupImage"),
    groupImageToken("groupImageToken"),
    theme("theme"),
    notification("notification"),
    smartNotification("smart-notification"),
    activeInquiryId("activeInquiryId"),
    ;

    private String propertyName;

    ElvavoChatRoomProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public static ElvavoChatRoomProperty fromPropertyName(String propertyName) {

        // Empty and unknown names both return null. Matching is exact and case-sensitive, so
        // "smart-notification" gives smartNotification, while "smartNotification" gives null.
        if (TextUtils.isEmpty(propertyName)) return null;

        for (ElvavoChatRoomProperty property : ElvavoChatRoomProperty.values()) {
            if (property.getPropertyName().equals(propertyName))
                return property;
        }
        return null;
    }
}
