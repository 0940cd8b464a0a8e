/*
 * Turns a stored message view into the public message object. The constructor reads each column
 * once and converts storage enums through M800ChatRoomUtils and ChatRoomTypeConverter. updateData
 * later patches some of these fields from a Bundle of changed values, so the object can be kept
 * current without rereading the row. The utils instance given at construction is kept for those
 * later conversions and is reachable by subclasses through getChatRoomUtils.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;

import java.util.Date;
import java.util.Iterator;

class M800ChatMessageImpl implements IM800ChatMessage {

    private static final String LOG_TAG = M800ChatMessageImpl.class.getSimpleName();

    private String messageId;
    private String roomId;
    private IM800ChatRoom.ChatRoomType roomType;
    private Date date;
    private Direction direction;
    private String senderJID;
    private String recipientJID;
    private IM800ChatMessage.Status status;
    private IM800ChatMessage.ContentType contentType;
    private M800MessageLocation location;
    private boolean displayed;

    /**
     * Kept after construction because updateData needs it to convert status names.
     */
    private M800ChatRoomUtils chatRoomUtils;

    M800ChatMessageImpl(DBChatMessageView dbMessageView, M800ChatRoomUtils chatRoomUtils) {
        this.chatRoomUtils = chatRoomUtils;

        DBChatMessage dbMessage = dbMessageView.getDBChatMessage();
        setMessageId(dbMessage.getMessageId());
        setRoomId(dbMessage.getRoomId());
        setRoomType(ChatRoomTypeConverter.convertChatRoomType(dbMessage.getRoomType()));
        setDate(new Date(dbMessage.getCreationDate(-1)));
        setDirection(chatRoomUtils.toDirection(dbMessage.getDirection()));
        setSenderJID(dbMessage.getSenderID());
        setRecipientJID(dbMessage.getRecipientID());
        setStatus(chatRoomUtils.toMessageStatus(dbMessage.getStatus()));
        setContentType(chatRoomUtils.getContentType(dbMessage));
        // The read flag is stored as is, but isDisplayed also checks the status before reporting
        // it.
        setDisplayed(dbMessage.isRecipientRead());

        // When either coordinate is -1, no location is set and getLocation returns null.
        double latitude = dbMessage.getLatitude();
        double longitude = dbMessage.getLongitude();
        if (latitude != -1 && longitude != -1) { // -1 marks an unset coordinate, as 0.0 is a valid value
            setLocation(new M800MessageLocation(latitude, longitude));
        }

    }
    private void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    private void setRoomType(IM800ChatRoom.ChatRoomType roomType) {
        this.roomType = roomType;
    }

    void setDate(Date date) {
        this.date = date;
    }

    void setDirection(Direction direction) {
        this.direction = direction;
    }

    void setSenderJID(String senderJID) {
        this.senderJID = senderJID;
    }

    void setRecipientJID(String recipientJID) {
        this.recipientJID = recipientJID;
    }

    void setStatus(IM800ChatMessage.Status status) {
        this.status = status;
    }

    private void setContentType(IM800ChatMessage.ContentType contentType) {
        this.contentType = contentType;
    }

    void setLocation(M800MessageLocation location) {
        this.location = location;
    }

    void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    @Override
    public String getMessageID() {
        return messageId;
    }

    @Override
    public String getRoomID() {
        return roomId;
    }

    @Override
    public IM800ChatRoom.ChatRoomType getRoomType() {
        return roomType;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    @Override
    public String getSenderJID() {
        return senderJID;
    }

    @Override
    public String getRecipientJID() {
        return recipientJID;
    }

    @Override
    public IM800ChatMessage.Status getStatus() {
        return status;
    }

    @Override
    public IM800ChatMessage.ContentType getContentType() {
        return contentType;
    }
    
    @Override
    public M800MessageLocation getLocation() {
        return location;
    }

    /**
     * True only when the status is OutgoingClientReceived and the read flag is set. An incoming
     * message always gives false, because its status is never OutgoingClientReceived.
     */
    @Override
    public boolean isDisplayed() {
        return getStatus() == Status.OutgoingClientReceived && displayed;
    }

    /**
     * Applies each Bundle entry whose key names a ChatMessageValue constant, reading every value
     * as a string. Only Date, SenderJID, RecipientJID, Status and IsDisplayed change anything. A
     * bad key or a value that fails to convert is logged and skipped, and the remaining keys still
     * apply.
     */
    @Override
    public void updateData(Bundle updatedMessage) {
        Iterator<String> iterator = updatedMessage.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();

            ChatMessageValue messageValue = null;

            try {
                // valueOf is case-sensitive and throws for unknown names, so the catch turns a bad
                // key into a warning instead of ending the loop.
                messageValue = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e){
                Log.w(LOG_TAG, "IllegalArgumentException bundle key: "+key);
            }

            if (null == messageValue) {
                continue;
            }

            try {
                // getString gives null for a value that is not a String. For Date and Status that
                // null throws and is caught below, while the JID keys store it.
                String value = updatedMessage.getString(key);

                switch (messageValue) {
                    case Date:
                        // The value is epoch milliseconds written as decimal text; for example,
                        // "1000" becomes one second after the epoch.
                        setDate(new Date(Long.parseLong(value)));
                        break;
                    case SenderJID:
                        setSenderJID(value);
                        break;
                    case RecipientJID:
                        setRecipientJID(value);
                        break;
                    case Status:
                        // The value must be the exact MessageStatus constant name; for example,
                        // "OUTGOING_CLIENT_RECEIVED" becomes OutgoingClientReceived.
                        setStatus(getChatRoomUtils().toMessageStatus(IM800Message.MessageStatus.valueOf(value)));
                        break;
                    case IsDisplayed:
                        // Only the exact text "1" sets the flag; "0", "true" or null all clear it.
                        setDisplayed(TextUtils.equals(value, "1"));
                        break;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to update data", e);
            }
        }
    }

    M800ChatRoomUtils getChatRoomUtils() {
        return chatRoomUtils;
    }
}
