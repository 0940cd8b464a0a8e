package com.elvavo.chat.room;

import android.support.annotation.NonNull;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Operations a caller can perform on one chat room, identified by getRoomId() and getType().
 */
public interface IM800Room {

    /**
     * Return the receiver chat type
     */
    ElvavoChatType getType();

    /**
     * Return the room id of the receiver
     */
    String getRoomId();

    boolean isReadOnly();

    Date getCreationDate();

    String getOwnerJid();

    Date getLastUpdate();

    int sendState(ElvavoMessage.MessageState state);

    /**
     * Get the draft as a string that has not sent yet
     */
    String getDraftMessage();

    /**
     * Set the draft with a string in the receiver
     *
     */
    void setDraftMessage(String draft);

    /**
     * Send displayed receipt in the receiver
     *
     */
    void sendDisplayedReceipt(String firstUnreadMessageId);

    /**
     * Send a message in the receiver
     *
     */
    void sendMessage(M800MessageContent content);

    /**
     * Enable / disable auto sending location
     *
     * @param enable true to enable
     */
    void enableAutoSendingLocation(boolean enable);

    /**
     * Return true if auto sending location is enabled
     */
    boolean isAutoSendingLocationEnabled();

    /**
     * Forwards a message in the receiver.
     *
     * @param messageId id of the message to forward
     */
    void forwardMessage(@NonNull String messageId) throws M800ForwardMessageException;

    /**
     * Resend a message in the receiver.
     *
     * @param messageId id of the message to resend
     * @throws com.elvavo.chat.outgoing.exception.M800ResendMessageException
     */
    void resendMessage(@Nonnull String messageId) throws M800ResendMessageException;
}
