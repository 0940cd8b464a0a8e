/*
 * Translates the stored chat type into the public chat room type, so that message and room
 * wrappers report the same value for the same stored type.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.chat.room.ElvavoChatType;

class ChatRoomTypeConverter {

    static IM800ChatRoom.ChatRoomType convertChatRoomType(ElvavoChatType chatRoomType) {
        IM800ChatRoom.ChatRoomType roomType;

        // A null type gives INVALID instead of throwing, because a switch on a null enum throws
        // NullPointerException.
        if (chatRoomType == null) {
            roomType = IM800ChatRoom.ChatRoomType.INVALID;
        } else {
            switch (chatRoomType) {
                case NATIVE:
                    roomType = IM800ChatRoom.ChatRoomType.USER;
                    break;
                case GROUP:
                    roomType = IM800ChatRoom.ChatRoomType.GROUP;
                    break;
                case SMS:
                    roomType = IM800ChatRoom.ChatRoomType.SMS;
                    break;
                case SYSTEM_TEAM:
                    roomType = IM800ChatRoom.ChatRoomType.SYSTEM;
                    break;
                case CUSTOM:
                    roomType = IM800ChatRoom.ChatRoomType.CUSTOM;
                    break;
                // Any other stored type, such as BROADCAST_INVISIBLE or INVALID, maps to INVALID.
                default:
                    roomType = IM800ChatRoom.ChatRoomType.INVALID;
                    break;
            }
        }

        return roomType;
    }
}
