/*
 * Represents one chat room stored as a DBChatRoom row, and sends its receipts, chat states and
 * messages over a channel taken from an optional connection. The constructor takes all of its
 * collaborators from a ChatRoomModule, registers the room row with the shared
 * ManagedObjectContext, and then connects the file manager to the sender wrapper's outgoing file
 * manager. Most setters that change room data save the context straight away, but setReadOnly
 * leaves saving to its caller. Message inserts run on a background thread, which then passes the
 * message to an optional callback. Subclasses can change how outgoing messages are built through
 * overridable hooks such as onPrepareInsertMessage, getRecipientId and getPropertyTable.
 */
package com.elvavo.chat.room;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.chat.ChatModuleImpl;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.MessageSenderWrapper;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageNotFoundException;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoRunnable;
import com.elvavo.utils.ElvavoScheduler;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Elvavo chat room
 */
public class ElvavoChatRoom implements MessageSenderChatRoom, IM800Room {

    private static final String LOG_TAG = ElvavoChatRoom.class.getSimpleName();

    /**
     * Every getter reads through this row. Because it is registered with the context in the
     * constructor, saveChanges persists any edits made to it.
     */
    protected final DBChatRoom roomData;
    /**
     * Used only by InsertMessageToDBTask to write messages for this room on a background thread.
     */
    protected SendMessageDbManager dbManager;

    /**
     * May be null. In that case getChannel returns null, so sendState reports NOT_CONNECTED_SERVER
     * and sendDisplayedReceipt only logs an error.
     */
    @Nullable
    private final IElvavoConnect connect;
    private final ElvavoMessageBuilder messageBuilder;

    private final ChatRoomHelper roomHelper;

    private final ManagedObjectContext context;

    private MessageSenderWrapper messageSender;
    private M800MessageFileManager messageFileManager;

    protected ElvavoChatRoom(@Nonnull DBChatRoom dbRoom, @Nullable IElvavoConnect elvavoConnect) {
        // Builds a default ChatRoomModuleImpl from the connection and the ChatModuleImpl
        // singleton, so callers only need to pass the row and the connection.
        this(dbRoom, elvavoConnect, new ChatRoomModuleImpl(elvavoConnect, ChatModuleImpl.getInstance()));
    }

    protected ElvavoChatRoom(@Nonnull DBChatRoom dbChatRoom,
                            @Nullable IElvavoConnect elvavoConnect,
                            @Nonnull ChatRoomModule chatRoomModule) {

        roomData = dbChatRoom;
        connect = elvavoConnect;

        messageBuilder = chatRoomModule.getMessageBuilder();
        roomHelper = chatRoomModule.getRoomHelper();

        context = chatRoomModule.getContext();
        // The row must join this context, or the saveContext calls in the setters would not
        // persist changes made to it.
        context.addManagedObject(roomData);

        dbManager = chatRoomModule.getDbManager();

        // The wrapper gets this room as its MessageSenderChatRoom. It has to exist before the file
        // manager is wired below, because that call reads its outgoing file manager.
        messageSender = chatRoomModule.getOutgoingMessageModule().createMessageSenderWraper(this);
        messageFileManager = chatRoomModule.getMessageFileManager();

        messageFileManager.startListeningUploadEvents(
                         messageSender.getOutgoingFileMessageManager());
    }

    MessageSenderWrapper getMessageSender() {
        return messageSender;
    }

    @Override
    public void sendDisplayedReceipt(String lastReadMsgIdLocal) {

        // Returns silently, with no log, when the helper turns displayed receipts off for this
        // room type.
        if (!roomHelper.isDisplayReceiptEnabled(getType())) {
            return;
        }

        // Skips an empty id and an id already sent. For example, if the server-side last-read id
        // is "m5" and the caller passes "m5", only a debug line is logged.
        if (!TextUtils.isEmpty(lastReadMsgIdLocal)
                && !lastReadMsgIdLocal.equals(roomData.getLastReadMessageIdServer())) {
            // The stored message is needed to address the receipt back to its original sender.
            DBChatMessage msgLocal = roomHelper.getDBChatMessage(lastReadMsgIdLocal,
                    context);
            if (msgLocal == null) {
                Log.e(LOG_TAG, "Failed to send displayed receipt, cannot find message! id = "
                        + lastReadMsgIdLocal);
                return;
            }
            ElvavoMessage msg = messageBuilder.newOutgoingMessage(getRoomId(), false);
            msg.setTo(msgLocal.getSenderID());
            msg.getData().setRoomType(getType());
            msg.addExtension(new MessageReceipt(MessageElementType.DISPLAYED_RECEIPT,
                    lastReadMsgIdLocal));
            msg.setIsReceipt(true);

            ElvavoChannel channel = getChannel();
            if (channel != null) {
                int ret = channel.sendElvavoMessage(msg);
                // The stored server-side id moves forward and is saved only when the channel
                // returns the NO_ERROR code. On any other code it stays unchanged, so a later call
                // with the same id tries again.
                if (ret == ElvavoError.NO_ERROR.code()) {
                    getData().setLastReadMessageIdServer(lastReadMsgIdLocal);
                    saveChanges();
                }
            } else {
                Log.e(LOG_TAG, "elvavoChannel is null! Cannot send displayed receipt!");
            }

        } else {
            Log.d(LOG_TAG, "LastReadMessageId local = server, don't need to send displayed receipt");
        }
    }

    /**
     * Returns at once. The insert and the callback both run later on the scheduler's background
     * thread, and the callback runs on that same thread.
     */
    public void insertElvavoMessage(@Nonnull ElvavoMessage message,
                                   @Nullable InsertMessageCallback callback,
                                   @Nonnull ElvavoScheduler scheduler) {
        InsertMessageToDBTask task = new InsertMessageToDBTask();
        task.message = message;
        task.callback = callback;
        scheduler.submitToBackgroundThread(task);
    }

    @Override
    public DBChatRoom getData() {
        return roomData;
    }

    @Override
    public void forwardMessage(@Nonnull String messageID) throws M800ForwardMessageException {
        // A null or empty id throws IllegalArgumentException before any lookup. An id the builder
        // cannot resolve throws M800ForwardMessageException instead.
        if (messageID == null || messageID.isEmpty()) {
            throw new IllegalArgumentException("Message id cannot be empty!");
        }

        ElvavoMessage message = messageBuilder.fromMessageId(messageID);
        if (message != null) {
            messageSender.forwardMessage(message);
        } else {
            throw new M800ForwardMessageException("Message not found", null);
        }
    }

    /**
     * Final, so subclasses change outgoing messages only through getRecipientId and
     * onPrepareInsertMessage. The hook runs last, after every default is set, so it can overwrite
     * any of them.
     */
    protected final ElvavoMessage createOutgoingMessage(final boolean sendDelivered) {
        final ElvavoMessage message = messageBuilder.newOutgoingMessage(getData().getRoomId(), sendDelivered);
        message.getData().setRoomType(getType());
        message.setContentType(IM800Message.MessageContentType.normal);
        message.setTo(getRecipientId());
        message.setRecipientRead(false);

        onPrepareInsertMessage(message);

        return message;
    }

    private ElvavoMessage createStateMessage(final ElvavoMessage.MessageState state) {
        final ElvavoMessage elvavoMessage = createOutgoingMessage(false);
        elvavoMessage.addChatState(state);
        return elvavoMessage;
    }

    @Override
    public int sendState(ElvavoMessage.MessageState state) {
        ElvavoChannel channel = getChannel();
        // Returns the channel's result code as is. With no channel it builds no message and
        // returns the NOT_CONNECTED_SERVER code.
        return channel != null ? channel.sendElvavoMessage(createStateMessage(state))
                : ElvavoError.NOT_CONNECTED_SERVER.code();
    }

    @Override
    public String getOwnerJid() {
        return getData().getOwnerID();
    }

    @Override
    public boolean isMessageContentSupported(MessageSender.MessageAdapter content) {
        return true;
    }

    @Override
    public boolean shouldAddClientReceiptRequest() {
        return true;
    }

    @Override
    public void enableAutoSendingLocation(boolean enabled) {
        roomData.setLocationStatus(enabled);
        saveChanges();
    }

    @Override
    public boolean isAutoSendingLocationEnabled() {
        return getData().getLocationStatus();
    }

    @Override
    public void sendMessage(M800MessageContent messageContent) {
        messageSender.sendMessage(messageContent);
    }

    @Override
    public void resendMessage(@Nonnull String messageID)
            throws M800ResendMessageException {
        if (messageID == null || messageID.isEmpty()) {
            throw new IllegalArgumentException("Message id cannot be empty!");
        }

        // Same checks as forwardMessage, but a missing message throws
        // M800ResendMessageNotFoundException, which carries both the room id and the message id.
        ElvavoMessage message = messageBuilder.fromMessageId(messageID);
        if (message != null) {
            messageSender.resendMessage(message);
        } else {
            throw new M800ResendMessageNotFoundException(getRoomId(), messageID);
        }
    }

    @Override
    public String getRoomId() {
        return getData().getRoomId();
    }

    @Override
    public String getRecipientId() {
        // In this class the recipient is the room owner. Outgoing messages built by
        // createOutgoingMessage are addressed through this method.
        return getOwnerJid();
    }

    @Override
    public Date getCreationDate() {
        return getData().getCreateDate();
    }

    @Override
    public Date getLastUpdate() {
        return getData().getLastUpdate();
    }

    @Override
    public ElvavoChatType getType() {
        return getData().getType();
    }

    /**
     * Does nothing here. Subclasses can override it to adjust a message after
     * createOutgoingMessage has filled in its defaults.
     */
    @Override
    public void onPrepareInsertMessage(ElvavoMessage elvavoMessage) {
    }

    @Override
    public boolean canUseNickName() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return getData().isReadOnly();
    }

    @Override
    public String getDraftMessage() {
        return getData().getMessageDraft();
    }

    @Override
    public void setDraftMessage(String message) {
        getData().setMessageDraft(message);
        saveChanges();
    }

    /**
     * Unlike the other setters this does not save. The caller must save the context, as
     * getElvavoTeamRoom does.
     */
    void setReadOnly(boolean value) {
        roomData.setReadOnly(value);
    }

    /**
     * Names the table that setProperty and getProperty use. Entries are scoped by this room's id,
     * so rooms sharing a table do not collide.
     */
    protected String getPropertyTable() {
        return "room_property";
    }

    public void setProperty(String key, String value) {
        roomHelper.setProperty(getPropertyTable(), getRoomId(), key, value);
    }

    public String getProperty(String key) {
        return roomHelper.getProperty(getPropertyTable(), getRoomId(), key);
    }

    protected ManagedObjectContext getContext() {
        return context;
    }

    protected void saveChanges() {
        context.saveContext();
    }

    public ChatRoomHelper getChatRoomHelper() {
        return roomHelper;
    }

    public IElvavoConnect getElvavoConnect() {
        return connect;
    }

    /**
     * Returns null whenever there is no connection, so every caller must check for null before
     * sending.
     */
    protected ElvavoChannel getChannel() {
        return connect == null ? null : connect.getChannel();
    }

    /**
     * Before running, the insert task sets the message, so getMessage returns it inside run, even
     * when the database insert failed.
     */
    public static abstract class InsertMessageCallback extends ElvavoRunnable {
        private ElvavoMessage message;

        protected InsertMessageCallback() {
        }

        public void setMessage(ElvavoMessage message) {
            this.message = message;
        }

        ElvavoMessage getMessage() {
            return message;
        }
    }

    public interface Callback {
        void complete();
        void error(ElvavoError error, String desc);
    }

    /**
     * Its fields are filled by insertElvavoMessage just before the task is submitted, and they are
     * not changed afterwards.
     */
    private class InsertMessageToDBTask implements Runnable {

        private ElvavoMessage message;
        private InsertMessageCallback callback;

        @Override
        public void run() {
            try {
                dbManager.insertElvavoMessage(message, roomData);
            } catch (SendMessageDbManager.InsertMessageException e) {
                // Insert failure is logged; the callback still runs
                Log.e(LOG_TAG, "Failed to insert message into database: " + e);
            }

            if (callback != null) {
                callback.setMessage(message);
                callback.run();
            }
        }
    }

    /**
     * The room itself calls getDBChatMessage, isDisplayReceiptEnabled, setProperty and
     * getProperty. The other members serve code that holds the helper through getChatRoomHelper.
     */
    public interface ChatRoomHelper {
        String getCurrentUserJid();
        String getSystemMulticastJid();
        String getSMSCarrier();

        DBChatParticipant getDBChatParticipant(String jid, String roomId, boolean create, ManagedObjectContext context);
        DBChatMessage getDBChatMessage(String messageId, ManagedObjectContext context);
        boolean isDisplayReceiptEnabled(ElvavoChatType chatType);

        List<DBChatParticipant> getDBChatParticipants(String roomId, ManagedObjectContext context);
        List<DBChatParticipant> getDBChatParticipants(String roomId, List<String> participants, ManagedObjectContext context);

        void setProperty(String tableName, String roomId, String key, String value);
        String getProperty(String tableName, String roomId, String key);
    }
}
