/*
 * Adapts the general chat room to SMS. Each message prepared for insert is marked as read by the
 * recipient and typed as SMS content. The recipient address is the owner id joined to the SMS
 * carrier with "@". Nicknames, outgoing message states, client receipt requests and any content
 * other than text are refused.
 */
package com.elvavo.chat.sms;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatRoom;
import com.elvavo.type.ElvavoError;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoSMSChatRoom extends ElvavoChatRoom {
    public ElvavoSMSChatRoom(@Nonnull DBChatRoom dbRoom, IElvavoConnect elvavoConnect) {
        super(dbRoom, elvavoConnect);
    }

    public ElvavoSMSChatRoom(@Nonnull DBChatRoom dbChatRoom, @Nullable IElvavoConnect elvavoConnect, @Nonnull ChatRoomModule chatRoomModule) {
        super(dbChatRoom, elvavoConnect, chatRoomModule);
    }

    @Override
    public void onPrepareInsertMessage(ElvavoMessage elvavoMessage) {
        super.onPrepareInsertMessage(elvavoMessage);
        // These two values are set after the base preparation, so they override anything the base
        // step assigned. The recipient-read flag is set at insert time because this room never
        // adds a client receipt request.
        elvavoMessage.setRecipientRead(true);
        elvavoMessage.setContentType(IM800Message.MessageContentType.sms);
    }

    @Override
    public String getRecipientId() {
        return getOwnerJid() + "@" + getChatRoomHelper().getSMSCarrier();
    }

    @Override
    public boolean canUseNickName() {
        //SMS chat room do not support nickname
        return false;
    }

    @Override
    public int sendState(ElvavoMessage.MessageState messageState) {
        //SMS chat room cannot send that state to other
        Log.v("SMS chat room cannot send state: " + messageState);
        // Nothing is sent for any state. The caller gets the NOT_SUPPORTED error code back, so it
        // must treat this return as a refusal rather than a failed send.
        return ElvavoError.NOT_SUPPORTED.code();
    }

    @Override
    public boolean isMessageContentSupported(MessageSender.MessageAdapter messageAdapter) {
        // Only adapters that report text-only content pass this check, so attachments are rejected
        // for SMS rooms.
        return messageAdapter.isTextOnly();
    }

    @Override
    public boolean shouldAddClientReceiptRequest() {
        //SMS chat room cannot request client receipt
        return false;
    }
}
