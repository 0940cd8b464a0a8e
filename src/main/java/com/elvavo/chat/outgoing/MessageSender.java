package com.elvavo.chat.outgoing;

import android.support.annotation.NonNull;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;

/**
 * Sends, resends and forwards messages of a chat room.
 */
public interface MessageSender {

    /**
     * Callers pick a sender through accept before calling this. MessageSenderWrapper does that
     * routing itself.
     */
    public void sendMessage(MessageAdapter content);

    public void resendMessage(@NonNull ElvavoMessage elvavoMessage) throws M800ResendMessageException;

    public void forwardMessage(@NonNull ElvavoMessage elvavoMessage) throws M800ForwardMessageException;

    public String getRoomId();

    /**
     * Tells whether this sender handles the content. MessageSenderWrapper uses the first sender
     * that returns true.
     */
    public boolean accept(MessageAdapter content);

    public boolean accept(ElvavoMessage elvavoMessage);

    /**
     * Any class which implements MessageAdapter can be used with
     * {@link MessageSender#sendMessage} method. MessageAdapter should provide information needed by
     * client app to create new ElvavoMessage.
     */
    public static interface MessageAdapter {

        /**
         * Applies all context of this message object to
         * {@link com.elvavo.chat.message.ElvavoMessage} object which will be sent.
         *
         * @param elvavoMessage new message created for appropriate chat type.
         * @param module       independent helper objects to provide easier way to operate sending
         *                     and creating message
         */
        public void applyContentToMessage(ElvavoMessage elvavoMessage, OutgoingMessageModule module);

        /**
         * M800MessageContent returns false as soon as a location is set.
         */
        public boolean isTextOnly();

    }
}
