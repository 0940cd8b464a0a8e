package com.elvavo.chat.outgoing.util;

import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;

/**
 * Interface that abstract the deliver message API, this help decouple other class
 * to depend on a particular implementation (use interface instead)
 */
public interface OutgoingMessageServiceManager {
    /**
     * Called for every response packet to a delivered message, not only for failures; the error
     * argument may be null.
     */
    public interface OnDeliverErrorListener {
        void onDeliverError(final ElvavoMessage elvavoMessage, ElvavoPacketError elvavoPacketError);
    }

    /**
     * Throws when the message cannot be handed to the channel; later failures arrive only through
     * the listener.
     */
    void deliverMessage(ElvavoMessage message, OnDeliverErrorListener onDeliverErrorListener) throws M800DeliverMessageException;
}
