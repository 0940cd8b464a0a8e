/*
 * Marker type for SMS chat room events; it adds nothing and inherits every single user chat room
 * callback unchanged.
 */
package com.m800.sdk.chat.sms;

import com.m800.sdk.chat.suc.IM800SingleUserChatRoomListener;

public interface IM800SMSChatRoomListener extends IM800SingleUserChatRoomListener {
}
