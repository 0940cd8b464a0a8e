/*
 * Sends a chat message over the channel of the current IElvavoConnect and turns a failed send into
 * an M800DeliverMessageException carrying the error code. Before sending, it sets the message's
 * timeout by content type. It registers a packet listener that passes each response packet's
 * error, possibly null, to the caller's OnDeliverErrorListener. The connection can be replaced
 * with setConnect, and each delivery reads the channel again.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.type.ElvavoError;

/**
 * Dependency to a particular API for delivery message
 */
public class OutgoingMessageServiceManagerImpl implements OutgoingMessageServiceManager {
    private static final String logTag = OutgoingMessageServiceManagerImpl.class.getSimpleName();
    private IElvavoConnect connect;


    public OutgoingMessageServiceManagerImpl(final IElvavoConnect connect) {
        this.connect = connect;
    }

    public void setConnect(IElvavoConnect connect) {
        this.connect = connect;
    }

    public IElvavoConnect getConnect() {
        return connect;
    }

    @Override
    public void deliverMessage(final ElvavoMessage message, final OnDeliverErrorListener onDeliverErrorListener) throws M800DeliverMessageException {
        // Media messages wait 10 * 1000 = 10000 ms, all others 30 * 1000 = 30000 ms.
        message.setCustomTimeout((message.getContentType().isMediaType() ? 10 : 30) * 1000);
        message.getMessageId();

        int errorCode;
        final ElvavoChannel elvavoChannel = getElvavoChannel();
        // A null connection, or a connection without a channel, is reported as
        // NOT_CONNECTED_SERVER instead of being sent.
        if(elvavoChannel == null) {
            errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        } else  {
            errorCode =elvavoChannel.sendElvavoMessage(message, new IElvavoPacketListener() {
                @Override
                public void process(String s, IElvavoPacket imaaiiPacket) {
                    ElvavoPacketError elvavoPacketError = imaaiiPacket.getPacketError();
                    onDeliverErrorListener.onDeliverError(message, elvavoPacketError);
                }
            });
        }

        // Any code other than NO_ERROR, including the not-connected code set above, is thrown to
        // the caller.
        if (ElvavoError.NO_ERROR.code() != errorCode) {
            throw new M800DeliverMessageException(errorCode);
        }
    }

    protected ElvavoChannel getElvavoChannel() {
        return connect == null ? null : connect.getChannel();
    }
}
