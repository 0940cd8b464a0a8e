/*
 * Maps a message and its chat type to a content type, or null.
 */
package com.elvavo.chat.message;

import com.elvavo.chat.room.ElvavoChatType;

public interface M800MessageContentTypeMatcher {
    IM800Message.MessageContentType match(ElvavoMessage m, ElvavoChatType mct);
}
