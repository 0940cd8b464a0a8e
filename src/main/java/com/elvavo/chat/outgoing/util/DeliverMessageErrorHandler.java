/*
 * Reacts to the packet outcome of a sent message. When the reported error is an SDK timeout or a
 * lost server connection, it loads the stored message through DbObjectProvider, marks it
 * OUTGOING_DELIVERY_FAILED and saves the context. A null error or any other error code is only
 * logged. OutgoingMessageServiceManager.deliverMessage receives it as the listener, and the packet
 * listener there calls it.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.type.ElvavoError;

/**
 * Handler for onDeliverError
 */
public class DeliverMessageErrorHandler implements OutgoingMessageServiceManager.OnDeliverErrorListener {
    private static final String logTag = DeliverMessageErrorHandler.class.getSimpleName();

    private DbObjectProvider dbObjectProvider;
    private ManagedObjectContext managedObjectContext;

    public DeliverMessageErrorHandler(DbObjectProvider dbObjectProvider, ManagedObjectContext managedObjectContext) {
        this.dbObjectProvider = dbObjectProvider;
        this.managedObjectContext = managedObjectContext;
    }

    @Override
    public void onDeliverError(ElvavoMessage elvavoMessage, ElvavoPacketError elvavoPacketError) {
        final String messageId = elvavoMessage.getMessageId();
        final long customTimeoutMS = elvavoMessage.getCustomTimeout();

        // Only SDK_TIMEOUT and NOT_CONNECTED_SERVER go on to the failure path; a null packet error
        // counts as a received receipt.
        if (elvavoPacketError == null || (
                elvavoPacketError.getElvavoError() != ElvavoError.SDK_TIMEOUT
                        && elvavoPacketError.getElvavoError() != ElvavoError.NOT_CONNECTED_SERVER)) {
            Log.d(logTag, "Message receipt received, id = " + messageId);
            return;
        }

        Log.e(logTag, "Failed to receive receipt in " + (customTimeoutMS) + "s, id = " + messageId
                + " " + elvavoPacketError.getElvavoError());
        DBChatMessage dbChatMessage = dbObjectProvider.getDBChatMessage(messageId, managedObjectContext);
        // A message with no stored row leaves nothing to update, so the context is not saved in
        // that case.
        if (dbChatMessage != null) {
            dbChatMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
            managedObjectContext.saveContext();
        }
    }
}
