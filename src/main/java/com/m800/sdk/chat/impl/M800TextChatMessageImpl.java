/*
 * Presents a stored chat message view as a text message. The view and the room utils go to the
 * parent constructor; then the body of the underlying DB message is copied into a field, which
 * getText returns.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800TextChatMessage;
import com.elvavo.database.DBChatMessageView;

class M800TextChatMessageImpl extends M800ChatMessageImpl implements IM800TextChatMessage
{
    private String text;
    
    M800TextChatMessageImpl(DBChatMessageView dbChatMessageView, M800ChatRoomUtils chatRoomUtils)
    {
        super(dbChatMessageView, chatRoomUtils);
        setText(dbChatMessageView.getDBChatMessage().getBody());
    }

    void setText(String text)
    {
        this.text = text;
    }

    @Override
    public String getText()
    {
        return text;
    }
}
