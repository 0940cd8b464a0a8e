/*
 * Receives chat packets and push notifications, turns each into an ElvavoMessage, and applies it
 * to the local message database. Producers add to messageQueue, and a single background task
 * drains it in arrival order. Each message first gets a receipt reply if it asks for one. It then
 * goes through receipt, displayed, SMS and error handling, and is saved to its chat room only if
 * none of those consumed it and the notification handler accepts it. The queue, the processing
 * flag, the open-room id and the last saved message are state shared across these steps.
 */
package com.elvavo.chat.message;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.GroupJoined;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.SMSReceipt;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.utils.ElvavoNotificationHandler;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.SystemClock;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

public class MessageListener implements PacketListener {
	private final static String TAG = MessageListener.class.getSimpleName();
	/**
	 * Compared against the lower-cased XMPP error text in extractSmsReceipt, so these constants
	 * must stay lower case.
	 */
	private final static String insufficientMoneyError = "in-sufficient money";
	private final static String partialFailureError = "message partially failed";
	/**
	 * Number of delayed (offline) messages counted before countOfflineMessage asks the channel for
	 * another offline fetch.
	 */
	private final static int offlineFetchThreshold = 100;
	/**
	 * Holds both Packet and ElvavoNotification objects; only Message and ElvavoNotification
	 * entries are turned into messages, and any other object is taken off the queue and dropped.
	 */
	private LinkedBlockingQueue<Object> messageQueue = new LinkedBlockingQueue<Object>();
	private IElvavoConnect connect;
    private ElvavoNotificationHandler notificationHandler;
    /**
     * Not reset automatically; it keeps growing until resetReFetchOfflineMessageCounter is called.
     */
    private int offlineMessageCounter;
    /**
     * Id of the room the user is currently viewing. It is read on the processing thread and
     * written from callers, so both accessors are synchronized.
     */
    private String currentChatRoomId;
    private boolean countUnreadControlMessages;
    private ElvavoMessageBuilder messageBuilder;
    private ElvavoScheduler scheduler;
    /**
     * Last message that passed isDuplicate and went on to saving. It is only touched on the
     * processing thread.
     */
    private ElvavoMessage previousMessage;
    /**
     * True while a drain task is running or about to start; the compareAndSet in
     * startMessageProcessing keeps at most one task draining the queue.
     */
    private AtomicBoolean processingFlag;

    public MessageListener(@Nonnull IElvavoConnect connect) {
		this.connect = connect;
		this.messageBuilder = new ElvavoMessageBuilder();
        // Chat room inserts run their background work inline on the processing thread through this
        // scheduler, so inserts finish in queue order.
        this.scheduler = new SameThreadScheduler();
        this.notificationHandler = new ElvavoNotificationHandler(getConnect(), ElvavoJson.objectMapperWithNonNull());
        this.processingFlag = new AtomicBoolean(false);
        // Read once here, so later configuration changes do not affect unread counting for this
        // listener.
        this.countUnreadControlMessages = connect.getConfiguration().isEnableCountingUnreadControlMessage();
	}

    public synchronized void setCurrentChatRoomId(@Nullable String currentChatRoomId) {
        this.currentChatRoomId = currentChatRoomId;
    }

    private synchronized String getCurrentChatRoomId() {
        return currentChatRoomId;
    }

    private IElvavoConnect getConnect() {
		return connect;
	}
	
	@Override
	public void processPacket(Packet packet) {
        // Enqueue first, then try to start a drain task; if one is already running it will pick
        // this packet up.
        messageQueue.add(packet);
        startMessageProcessing();
	}

    public void processPushNotification(ElvavoNotification notification) {
        // Goes through the same queue as packets, so notifications and packets are handled
        // strictly in the order they were added.
        messageQueue.add(notification);
        startMessageProcessing();
    }

    private void startMessageProcessing() {
        // Only the caller that flips the flag from false to true submits a task; concurrent
        // callers just leave their item in the queue.
        if (processingFlag.compareAndSet(false, true)) {
            ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Object object;
                        try {
                            // Blocks for up to ten minutes; a null result means the wait timed out
                            // with nothing queued.
                            object = messageQueue.poll(10, TimeUnit.MINUTES);
                            if (object == null) {
                                // Clearing the flag and then checking the queue again covers an
                                // item added between the timeout and this line. Its producer saw
                                // the flag still true and started no task, so this task takes the
                                // flag back and keeps going. If another producer has already taken
                                // the flag, that task owns the queue and this one exits.
                                MessageListener.this.processingFlag.set(false);
                                if (messageQueue.isEmpty() || !MessageListener.this.processingFlag.compareAndSet(false, true)) {
                                    Log.i(TAG, "Message processing task is stopped");
                                    return;
                                }
                                continue;
                            }
                        } catch (InterruptedException ie) {
                            Log.i(TAG, ie.getMessage());
                            // Interruption ends the loop; the flag is cleared after it so the next
                            // enqueue can start a fresh task.
                            break;
                        }

                        // Any failure while building or processing one item is logged and skipped,
                        // so a single bad message does not stop the drain loop.
                        try {
                            ElvavoMessage elvavoMessage = null;
                            boolean handlePushNotification = false;
                            String packetId = null;
                            if (object instanceof Message) {
                                Message packet = (Message) object;
                                elvavoMessage = messageBuilder.fromPacket(packet);
                                packetId = packet.getPacketID();
                            } else if (object instanceof ElvavoNotification) {
                                // Messages from notifications are saved in only-save mode, which
                                // skips saving when a stored copy already exists.
                                handlePushNotification = true;
                                ElvavoNotification notification = (ElvavoNotification) object;
                                elvavoMessage = messageBuilder.newMessageFromNotification(notification);
                            }

                            if (elvavoMessage != null) {
                                processMessage(elvavoMessage, packetId, handlePushNotification);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to build or process message", ex);
                        }
                    }
                    MessageListener.this.processingFlag.set(false);
                    Log.i(TAG, "Message processing task is stopped");
                }
            });
        }
    }

    private void processMessage(ElvavoMessage m, String packetId, boolean saveOnly) {
        // The receipt is sent before any local handling, so the sender is acknowledged even when
        // the later steps fail or drop the message.
        sendReceipt(m, packetId);
        boolean handled = notificationHandler.handlePushNotification(m);

        boolean processed;
        // Every receipt handler runs, and their results are OR-ed together; a message counts as
        // processed if any of them consumed it.
        processed = updateReceiptStatus(m, MessageElementType.SERVER_RECEIPT);
        processed |= updateReceiptStatus(m, MessageElementType.CLIENT_RECEIPT);
        processed |= processDisplayedReceipt(m);
        processed |= processSmsReceipt(m);
        // processError returns true whenever the message carries an XMPPError, so error messages
        // skip chat-state handling, saving and offline counting. SMS receipts built from such
        // errors have already been applied by processSmsReceipt.
        if (!processError(m)) {
            processed |= processChatState(m);
            // Only a message that no handler consumed, and that the notification handler accepted,
            // is stored as a chat message.
            if (!processed && handled) {
                saveIncomingMessage(m, saveOnly);
            }
            countOfflineMessage(m);
        }
    }

    private void sendReceipt(ElvavoMessage message, @Nullable String packetId) {
        // Packets built from push notifications have no packet id, so they never get a receipt
        // reply.
        if (packetId != null && message.hasClientRequest()) {
            ElvavoMessage receiptMessage = message.createReceiptMessage(packetId);
            if (receiptMessage != null) {
                ElvavoChannel channel = getConnect().getChannel();
                if (channel != null) {
                    channel.sendElvavoMessage(receiptMessage);
                } else {
                    Log.e(TAG, "elvavoChannel is null! Cannot reply receipt!");
                }
            }
        }
    }

    /**
     * Applies a server or client receipt to the stored outgoing message it refers to. Returns true
     * whenever the receipt element is present, even if the target is missing or no update is made,
     * so the receipt itself is never saved as a chat message.
     */
    private boolean updateReceiptStatus(ElvavoMessage m, MessageElementType type) {
        IM800Message.MessageStatus status = null;
        MessageReceipt receipt = null;
        long timestamp = -1;

        switch (type) {
            case SERVER_RECEIPT:
                // Only server receipts carry a timestamp to copy; for client receipts it stays -1
                // and the creation date is left alone.
                timestamp = m.getData().getCreationDate(-1L);
                receipt = (MessageReceipt) m.getMessageElement(MessageElementType.SERVER_RECEIPT);
                status = IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED;
                if (receipt != null) {
                    Log.d(TAG, "[processReceipt] Server receipt received for message:" + m.getMessageId());
                }
                break;
            case CLIENT_RECEIPT:
                receipt = (MessageReceipt) m.getMessageElement(MessageElementType.CLIENT_RECEIPT);
                status = IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED;
                if (receipt != null) {
                    Log.d(TAG, "[processReceipt] Client receipt received for message:" + m.getMessageId());
                }
                break;
        }

        boolean ret;
        if (receipt != null) {
            String msgId = receipt.getId();

            ManagedObjectContext ctx = new ManagedObjectContext();
            DBChatMessage dbOrigMsg = ManagedObjectFactory.ChatMessage.getMessageWithId(msgId, false, ctx);
            if (dbOrigMsg == null) {
                Log.e(TAG, "Message not found! Failed to update status:" + status + " for message:" + msgId);
            } else if (dbOrigMsg.getDirection() == IM800Message.MessageDirection.INCOMING) {
                Log.w(TAG, "Received server/client receipt for incoming message?! " + msgId);
            } else {
                IM800Message.MessageStatus originalStatus = dbOrigMsg.getStatus();
                // An SMS moves to the new status unless it already reached server-received,
                // client-received or delivery-failed.
                boolean needToUpdateStatus = (dbOrigMsg.getType() == IM800Message.MessageContentType.sms) &&
                        (IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED != originalStatus) &&
                        (IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != originalStatus) &&
                        (IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED != originalStatus);

                // Status never goes backwards. For example, a server receipt that arrives after
                // the client receipt finds originalStatus OUTGOING_CLIENT_RECEIVED, so this is
                // false and the status is kept.
                boolean isServerReceipt = (IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED == status) &&
                        (IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED != originalStatus) &&
                        (IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != originalStatus);

                // A client receipt applies to any status except OUTGOING_CLIENT_RECEIVED itself.
                boolean isClientReceipt = (IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED == status) &&
                        (IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != originalStatus);

                if (needToUpdateStatus || isServerReceipt || isClientReceipt) {
                    Log.d(TAG, "[processReceipt] message:" + msgId + " update status to " + status);
                    dbOrigMsg.setStatus(status);
                    if (timestamp > 0) {
                        dbOrigMsg.setCreationDate(timestamp);
                    }
                    ctx.saveContext();
                }
            }
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Handles a read (displayed) receipt. For an incoming target it marks the room's messages
     * read. For an outgoing target it flags as recipient-read every not-yet-read outgoing message
     * in the same room dated at or before the target. Returns true whenever a displayed receipt is
     * present, whatever the outcome.
     */
    private boolean processDisplayedReceipt(ElvavoMessage m) {
        MessageReceipt receipt = (MessageReceipt) m.getMessageElement(MessageElementType.DISPLAYED_RECEIPT);

        boolean ret;
        if (receipt == null) {
            ret = false;
        } else {
            String id = receipt.getId();

            if (TextUtils.isEmpty(id)) {
                Log.e(TAG, "[processDisplayedReceipt] message id in receipt is empty!");
                ret = true;
            } else {
                ManagedObjectContext ctx = new ManagedObjectContext();
                DBChatMessage targetMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(id, false, ctx);
                if (targetMessage == null) {
                    Log.e(TAG, "[processDisplayedReceipt] failed to find valid message, id = " + id);
                    ret = true;
                } else if (targetMessage.isRecipientRead() || targetMessage.getStatus() == IM800Message.MessageStatus.INCOMING_READ) {
                    ret = true; //Do nothing
                } else {
                    if (targetMessage.getDirection() == IM800Message.MessageDirection.INCOMING) {
                        ManagedObjectFactory.ChatMessage.updateMessagesAsRead(targetMessage, targetMessage.getRoomId());
                        ret = true;
                    } else {
                        String roomId = targetMessage.getRoomId();
                        // Example: if the target is dated 1000, outgoing messages in that room
                        // dated 900 and 1000 with recipientRead 0 or NULL are all marked read,
                        // while one dated 1100 is not. A missing date falls back to -2, which
                        // matches only rows dated at or before -2.
                        String[] whereArgs = {
                                roomId,
                                String.valueOf(IM800Message.MessageDirection.OUTGOING.ordinal()),
                                String.valueOf(targetMessage.getCreationDate(-2L)),
                                "0",
                        };
                        String where = "roomId=? AND direction=? AND date<=? AND (recipientRead=? OR recipientRead IS NULL)";

                        List<DBChatMessage> list = ctx.objectsWithSelection(ElvavoTable.ChatMessage, where, whereArgs);
                        if (list.isEmpty()) {
                            Log.e(TAG, "[processDisplayedReceipt] failed to find unread outgoing messages in room " + targetMessage.getRoomId() + " before row id " + targetMessage.getID());
                            ret = true;
                        } else {
                            for (DBChatMessage msg : list) {
                                msg.setRecipientRead(true);
                                Log.d(TAG, "[processDisplayedReceipt] message is read! id = " + msg.getMessageId());
                            }
                            ctx.saveContext();
                            ret = true;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Writes segment counts, cost and error code from an SMS receipt into the SMS data of the
     * stored message, then sets its final delivery status. The lookup uses the incoming message's
     * own id, not an id inside the receipt.
     */
    private boolean processSmsReceipt(ElvavoMessage m) {
        boolean processed = false;
        SMSReceipt receipt = extractSmsReceipt(m);

        if (receipt != null) {
            String messageId = m.getMessageId();
            int totalSegments, failedSegments, mErrorCode;
            double cost;

            //Update SMS Data from SMS Receipt
            ManagedObjectContext ctx = new ManagedObjectContext();
            DBChatMessage cachedMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(messageId, false, ctx);
            if (cachedMessage == null) {
                // Returns true anyway so the receipt is not saved as a new chat message.
                Log.wtf(TAG, "The receipt for the message is not inserted to DB yet!!!");
                processed = true;
            } else {

                totalSegments = receipt.getSegmentCount();
                failedSegments = receipt.getFailedSegmentCount();
                mErrorCode = DBSmsMessage.SmsError.fromCode(receipt.getCode()).mErrorCode;
                cost = receipt.getCost();

                DBSmsMessage sms = ManagedObjectFactory.SmsMessage.getSmsData(cachedMessage, true, ctx);
                if (sms != null) {
                    // Success count is clamped at zero. For example, 3 segments with 5 reported
                    // failures gives 0, not -2.
                    sms.setSmsSuccessCount(totalSegments - failedSegments >= 0 ? totalSegments - failedSegments : 0);
                    sms.setSmsCount(totalSegments);
                    sms.setSmsCost(cost);
                    sms.setErrorCode(mErrorCode);
                } else {
                    Log.e(TAG, "Failed to update SMS data, id = " + messageId);
                }

                // Counts as delivered only if the status text is "success" and at least one
                // segment got through. For example, 3 segments with 3 failures, or 0 with 0,
                // becomes OUTGOING_DELIVERY_FAILED.
                if ("success".equalsIgnoreCase(receipt.getStatus()) && totalSegments != failedSegments) {
                    cachedMessage.setStatus(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED);
                } else {
                    cachedMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                }
                ctx.saveContext();
                processed = true;
            }
        }

        return processed;
    }

    /**
     * Returns the message's SMS receipt element. When the message has none, it looks inside the
     * XMPPError's extensions for an element with the SMS receipt name and namespace, and stamps it
     * with an error code derived from the error text.
     */
    @Nullable
    private SMSReceipt extractSmsReceipt(ElvavoMessage m) {
        //Check if it is an SMS Receipt Message
        SMSReceipt receipt = (SMSReceipt) m.getMessageElement(MessageElementType.SMS_RECEIPT);
        if (receipt == null) {
            //Make an SMSReceipt for error message
            XMPPError error = m.getError();
            // Without an error extension list there is nowhere to find an embedded receipt.
            if (error == null || error.getExtensions() == null) {
                return null;
            }

            int code = 0;
            String msg = m.getError().getMessage();
            if (msg != null) {
                msg = msg.toLowerCase();
                // The first switch turns the lower-cased error text into 0 (not enough money), 1
                // (partial failure) or -1 (anything else). The second switch maps those to
                // SmsError codes. If the text is null, both switches are skipped and code stays 0.
                switch (msg) {
                    case insufficientMoneyError:
                        code = 0;
                        break;
                    case partialFailureError:
                        code = 1;
                        break;
                    default:
                        code = -1;
                        break;
                }
                switch (code) {
                    case 0:
                        code = DBSmsMessage.SmsError.NotEnoughMoney.mErrorCode;
                        break;
                    case 1:
                        code = DBSmsMessage.SmsError.PartiallyFailed.mErrorCode;
                        break;
                    default:
                        code = DBSmsMessage.SmsError.Unknown.mErrorCode;
                        break;
                }
            }
            // Only the first matching extension is used and gets the code; if none matches, null
            // is returned.
            for (PacketExtension pe : error.getExtensions()) {
                if (MessageElementType.SMS_RECEIPT.getNamespace().equalsIgnoreCase(pe.getNamespace())
                        && MessageElementType.SMS_RECEIPT.getName().equalsIgnoreCase(pe.getElementName())) {
                    receipt = (SMSReceipt) pe;
                    receipt.setCode(code);
                    break;
                }
            }
        }
        return receipt;
    }

    /**
     * Marks the stored message as invalid (incoming) or delivery-failed (outgoing, while still
     * processing or delivering) when the packet carries an XMPPError. An outgoing SMS already at
     * server-received also fails, because the error is its final result. Returns true exactly when
     * an error is present.
     */
    private boolean processError(ElvavoMessage m) {
        boolean processed = false;
        XMPPError error = m.getError();
        if (error != null) {
            String msgId = m.getMessageId();
            XMPPError.Type errorType = error.getType();
            String errorCondition = error.getCondition();
            String errorMessage = error.getMessage();
            Log.e(TAG, "[processError] messageId:" + msgId + " xmppErrorType:" + errorType + " xmppErrorCondition:" + errorCondition + " xmppErrorMessage:" + errorMessage);

            ManagedObjectContext ctx = new ManagedObjectContext();
            DBChatMessage cachedMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(msgId, false, ctx);
            if (cachedMessage == null) {
                Log.w(TAG, "Cannot find corresponding message, ignore the error");
                // Unknown message ids still count as processed, so the error packet is never saved
                // as a chat message.
                processed = true;
            } else {
                IM800Message.MessageStatus messageStatus = cachedMessage.getStatus();
                IM800Message.MessageDirection messageDirection = cachedMessage.getDirection();
                Log.e(TAG, "[processError] messageId:" + msgId + " messageStatus:" + messageStatus + " messageDirection:" + messageDirection);
                if (messageDirection == IM800Message.MessageDirection.INCOMING) {
                    Log.e(TAG, "[processError] XMPPError found in incoming message!");
                    cachedMessage.setStatus(IM800Message.MessageStatus.INCOMING_INVALID);
                } else if (messageDirection == IM800Message.MessageDirection.OUTGOING) {
                    Log.e(TAG, "[processError] XMPPError found in outgoing message!?");
                    switch (messageStatus) {
                        case OUTGOING_PROCESSING:
                        case OUTGOING_DELIVERING:
                            cachedMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                            break;
                        case OUTGOING_SERVER_RECEIVED:
                            if (cachedMessage.getType() == IM800Message.MessageContentType.sms) {
                                cachedMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
                            }
                            break;
                        default:
                            break;
                    }
                }
                ctx.saveContext();
                processed = true;
            }
        }
        return processed;
    }

    private boolean processChatState(ElvavoMessage m) {
        boolean ret = false;
        // A chat-state notice is a body-less packet with at most two extensions, one of them in
        // the chat-states namespace (passed with no element name). It is forwarded to
        // DBMessageListener instead of being stored.
        if (m.getBody() == null && m.getExtensionCount() <= 2) {
            PacketExtension me = m.getExtension(null, MessageElementType.CHATSTATES_ACTIVE.getNamespace());
            if (me != null) {
                ret = true;
            }
        }
        if (ret) {
            DBMessageListener.getInstance().notifyChatState(m, m.getRoomId());
        }
        return ret;
    }

    private void saveIncomingMessage(ElvavoMessage convertedMessage, boolean onlySave) {
        Log.d(TAG, "<processIncomingMessage> message:" + convertedMessage.getMessageId() + "(" + convertedMessage.getContentType() + ") is going to be saved");

        // In only-save mode an existing stored copy wins. For an outgoing message only its record
        // ids are refreshed; for an incoming one the notification is dropped.
        if (onlySave) {
            //Double-check if the message exists?
            ManagedObjectContext ctx = new ManagedObjectContext();
            DBChatMessage m = ManagedObjectFactory.ChatMessage.getMessageWithId(convertedMessage.getMessageId(), false, ctx);
            if (m != null) {
                if (convertedMessage.getDirection() == IM800Message.MessageDirection.OUTGOING) {
                    String recordId = convertedMessage.getData().getRecordId();
                    String prevRecordId = convertedMessage.getData().getPrevRecordId();
                    //update data
                    m.setRecordId(recordId);
                    m.setPrevRecordId(prevRecordId);
                    ctx.saveContext();
                } else {
                    Log.e(TAG, "Chat message already exist in DB, drop the push notification. id = " + convertedMessage.getMessageId());
                }
                return;
            }
        }

        if (!isDuplicate(convertedMessage)) {
            // Only non-duplicates become the comparison base, so a run of identical group updates
            // is all filtered against the first one.
            previousMessage = convertedMessage;
            ElvavoChatRoom chatRoom = resolveChatRoom(convertedMessage);
            // A null room means the message could not be placed, except in the group case where
            // resolveChatRoom has already inserted it.
            if (chatRoom != null) {
                long creationDate = convertedMessage.getData().getCreationDate(-1L);
                // Messages with no creation date get the current clock time, so each stored
                // message has a date to sort and compare by.
                if (creationDate < 0) {
                    convertedMessage.getData().setCreationDate(SystemClock.getInstance().currentTimeMillis());
                }
                if (convertedMessage.getData().getStatus() == IM800Message.MessageStatus.OUTGOING_DELIVERING) {
                    // A message that reached us through the server is at least server-received, so
                    // delivering is raised before updateMessageStatus runs.
                    convertedMessage.getData().setStatus(IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED);
                }
                updateMessageStatus(convertedMessage);
                chatRoom.insertElvavoMessage(convertedMessage, null, scheduler);
            }
        }
    }

    /**
     * Compares only against the last saved message. A group admin or member roles message is a
     * duplicate when the previous one has the same content type and both carry ChatGroup elements
     * with equal versions. For example, admin roles at version 5 followed by version 5 is
     * filtered, while 5 followed by 6 is kept.
     */
    private boolean isDuplicate(ElvavoMessage convertedMessage) {
        // Filter group create message if version is same.
        boolean groupCreateFiltered = false;
        IM800Message.MessageContentType contentType = convertedMessage.getContentType();
        boolean isGroupCreateOrUpdate = false;
        switch (convertedMessage.getContentType()) {
            case groupchat_roles_admin:
            case groupchat_roles_member:
                isGroupCreateOrUpdate = true;
                break;
        }
        if (isGroupCreateOrUpdate && previousMessage != null && previousMessage.getContentType() == contentType) {
            PacketExtension extension = convertedMessage.getExtension(
                    MessageElementType.GROUP.getName(),
                    MessageElementType.GROUP.getNamespace());
            PacketExtension previousExtension = previousMessage.getExtension(
                    MessageElementType.GROUP.getName(),
                    MessageElementType.GROUP.getNamespace());
            if (extension instanceof ChatGroup && previousExtension instanceof ChatGroup) {
                ChatGroup group = (ChatGroup) extension;
                ChatGroup previousGroup = (ChatGroup) previousExtension;
                groupCreateFiltered = group.getVersion() == previousGroup.getVersion();
            }
        }
        if (groupCreateFiltered) {
            Log.d(TAG, "check duplicate filtered messageId:" + convertedMessage.getMessageId());
        }
        return groupCreateFiltered;
    }

    /**
     * Finds the message's room, or creates it when the chat type allows. Returns null when there
     * is no room id, for custom chats with no room, and for group messages without group info. In
     * that last case the message is written straight to the database and a group info sync is
     * started.
     */
    @Nullable
    private ElvavoChatRoom resolveChatRoom(@Nonnull ElvavoMessage message) {
        ElvavoChatRoom chatRoom = null;
        ManagedObjectContext ctx = message.getManagedObjectContext();
        String id = message.getMessageId();
        String roomId = message.getRoomId();

        if (roomId == null) {
            Log.e(TAG, "No room id in the message! " + id);
        } else {
            IElvavoConnect connect = getConnect();
            ElvavoChatType chatType = message.getChatType();
            chatRoom = ElvavoChatRoomFactory.getChatRoom(roomId, ctx, connect);
            if (chatRoom == null) {
                if (chatType == ElvavoChatType.CUSTOM) {
                    Log.w(TAG, "A custom chat message received from a non-existing room: " + id);
                } else if (chatType == ElvavoChatType.GROUP) {
                    if (message.getChatGroup() == null) {
                        Log.w(TAG, "MUC message received without local chat room. id: " + id);
                        message.insertIntoDatabase();
                        connect.syncGroupChatRoomInfo(roomId);
                    } else {
                        PacketExtension groupJoinedPacketExtension = message.getExtension(
                                MessageElementType.GROUP_JOINED.getName(),
                                MessageElementType.GROUP_JOINED.getNamespace());

                        Date createdDate = null;
                        if (groupJoinedPacketExtension instanceof GroupJoined) {
                            GroupJoined groupJoined = (GroupJoined) groupJoinedPacketExtension;
                            if (groupJoined.getGroup() != null) {
                                createdDate = groupJoined.getGroup().getCreatedDate();
                            }
                        }

                        // The room's creation date comes from a GROUP_JOINED element's group when
                        // one is present; otherwise null is passed.
                        chatRoom = ElvavoChatRoomFactory.createChatRoom(roomId, ElvavoChatType.GROUP, message.getManagedObjectContext(), getConnect(), createdDate);
                    }
                } else {
                    // Unless the chat type is defined, will consider it as One to One

                    chatRoom = ElvavoChatRoomFactory.createOneToOneChatRoom(
                            (message.getDirection() == IM800Message.MessageDirection.INCOMING) ? message.getFrom() : message.getTo(),
                            message.getChatType(),
                            ctx,
                            getConnect()
                    );
                }
            }
        }
        return chatRoom;
    }

    /**
     * Outgoing messages are raised to at least server-received, and to client-received when a
     * delivery timestamp exists. Both checks use the status as it was on entry. Recipient-read is
     * set if the stored flag or a displayed timestamp says so. Incoming messages not already read
     * become unread only if their room is not the open one and they are not control messages, or
     * control messages are counted. For example, a control message in another room with counting
     * off is stored as read.
     */
    private void updateMessageStatus(@Nonnull ElvavoMessage message) {
        IM800Message.MessageStatus status = message.getStatus();
        if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
            if (status != IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED && status != IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED) {
                message.setStatus(IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED);
            }
            if (status != IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED && message.getDeliveryTs() != null) {
                message.setStatus(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED);
            }
            message.setRecipientRead(message.getData().isRecipientRead() || message.getDisplayedTs() != null);
        } else if (status != IM800Message.MessageStatus.INCOMING_READ) {
            if (!TextUtils.equals(getCurrentChatRoomId(), message.getRoomId()) && (!message.getContentType().isControlMessage() || countUnreadControlMessages)) {
                message.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
            } else {
                message.setStatus(IM800Message.MessageStatus.INCOMING_READ);
            }
        }
    }

    /**
     * Only delayed (offline) messages count. Once the counter reaches 100, every further delayed
     * message asks for another fetch until the counter is reset.
     */
    private void countOfflineMessage(ElvavoMessage m) {
        if (m.hasDelay()) {
            offlineMessageCounter++;
            Log.i(TAG, "Received Offline Message " + offlineMessageCounter + "/" + offlineFetchThreshold);
            if (offlineMessageCounter >= offlineFetchThreshold) {
                requestOfflineFetch();
            }
        }
    }

    private void requestOfflineFetch(){
        ElvavoChannel channel = getConnect().getChannel();
        // If no channel is available, the fetch is skipped, but the counter stays at or above the
        // threshold, so the next delayed message tries again.
        if(channel != null){
            Log.i(TAG, "Request offline fetch");
            channel.sendOfflineFetch();
        }
    }

    public void resetReFetchOfflineMessageCounter() {
        Log.i(TAG, "Reset Offline Message Counter");
        this.offlineMessageCounter = 0;
    }

    public void resetChatStateStorage(){
        DBMessageListener.getInstance().resetChatStateStorage();
    }

    /**
     * Runs background work synchronously on the calling thread and returns null instead of a
     * Future. Posting to the main thread and submitting a Callable throw
     * UnsupportedOperationException, so chat room code called with this scheduler must not use
     * them.
     */
    private static class SameThreadScheduler implements ElvavoScheduler {
        @Override
        public void postOnMainThread(Runnable runnable) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Cancellable postDelayOnMainThread(Runnable runnable, long delayInMilliSeconds) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Future<?> submitToBackgroundThread(@Nonnull Runnable run) {
            run.run();
            return null;
        }

        @Override
        public <T> Future<T> submitToBackgroundThread(@Nonnull Callable<T> callable) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public Future<?> submitToBackgroundIOThread(@Nonnull Runnable run) {
            run.run();
            return null;
        }
    }
}
