/*
 * Routes sends, resends and forwards for one chat room to the first of three inner senders that
 * accepts the content or message. For a send, the room is asked first whether it supports the
 * content, and only then is a sender picked. Resend and forward skip that room check. The file
 * sender is also kept in its own field so callers can reach it directly.
 */
package com.elvavo.chat.outgoing;

import android.support.annotation.NonNull;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.exception.M800SendUnsupportedMessageException;
import com.elvavo.chat.outgoing.file.FileMessageSender;

import java.util.ArrayList;
import java.util.List;

/**
 * MessageSender which accepts all message types defined in application.
 */
public class MessageSenderWrapper implements MessageSender {

    /**
     * List order is the priority: file sender, then ephemeral, then simple. Content accepted by
     * several senders goes to the earliest.
     */
    private List<MessageSender> senders = new ArrayList<>();
    private MessageSenderChatRoom room;
    private FileMessageSender fileMessageSender;

    public MessageSenderWrapper(MessageSenderChatRoom room, OutgoingMessageModule module) {
        this.fileMessageSender = module.createFileMessageSender(room);

        this.senders.add(fileMessageSender);
        this.senders.add(module.createEmphemeralMessageSender(room));
        this.senders.add(module.createSimpleMessageSender(room));

        this.room = room;
    }

    @Override
    public boolean accept(MessageAdapter content) {
        // Accepts everything because it only delegates; the real choice among the inner senders
        // happens in findSender.
        return true;
    }

    @Override
    public boolean accept(ElvavoMessage elvavoMessage) {
        return true;
    }

    @Override
    public void sendMessage(MessageAdapter content) {

        // Unsupported content raises an unchecked exception before any sender is chosen or called.
        if (!room.isMessageContentSupported(content)) {
            // Enforce Message content types supported in this room
            throw new M800SendUnsupportedMessageException("Message content not supported in this room.");
        }

        MessageSender sender = findSender(content);
        sender.sendMessage(content);
    }

    @Override
    public void resendMessage(@NonNull ElvavoMessage elvavoMessage) throws M800ResendMessageException {
        MessageSender sender = findSender(elvavoMessage);
        sender.resendMessage(elvavoMessage);
    }

    @Override
    public void forwardMessage(@NonNull ElvavoMessage elvavoMessage) throws M800ForwardMessageException {
        MessageSender sender = findSender(elvavoMessage);
        sender.forwardMessage(elvavoMessage);
    }

    @Override
    public String getRoomId() {
        return this.room.getRoomId();
    }

    public FileMessageSender getOutgoingFileMessageManager() {
        return fileMessageSender;
    }

    private MessageSender findSender(MessageAdapter content) {
        // Returns the first match in list order, or null when no inner sender accepts.
        for (MessageSender sender : senders) {
            if (sender.accept(content)) {
                return sender;
            }
        }

        return null;
    }

    private MessageSender findSender(ElvavoMessage elvavoMessage) {
        // Same first-match search as for content, used when resending or forwarding an existing
        // message.
        for (MessageSender sender : senders) {
            if (sender.accept(elvavoMessage)) {
                return sender;
            }
        }

        return null;
    }
}
