/*
 * Implements the chat message API: sending messages, reading stored messages and counts, read
 * receipts, deletion, and fanning database and transfer events out to listeners. Send and receipt
 * calls resolve an ElvavoChatRoom through ElvavoChatRoomFactory, using a fresh
 * ManagedObjectContext and the connection set by setElvavoConnect, then map the room's result to
 * an M800ChatRoomError. Queries run raw SQL through CursorFactory or go through
 * ManagedObjectFactory, and toChatMessage wraps each row in a message class chosen by content
 * type. Database changes arrive through the IMessageViewListener callbacks and are turned into
 * message objects or change Bundles on the calling thread. They are then posted to the main
 * thread, where room and global listeners are looked up again under listenerLock. File transfer
 * events flow from the shared file manager through one FileTransferListener to per-message
 * MessageTransferListener relays.
 */
package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.common.IM800FileTransferListener;
import com.m800.sdk.setting.IM800UserPreference;
import com.elvavo.Log;
import com.elvavo.chat.message.DBMessageListener;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.ephemeral.M800EphemeralContent;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.file.M800FileContent;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.CursorFactory;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.filetransfer.M800MessageFileTransferListener;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnegative;

public class M800ChatMessageManagerImpl implements IM800ChatMessageManager, IMessageViewListener {

    private final static String LOG_TAG = M800ChatMessageManagerImpl.class.getSimpleName();

    /**
     * Connection used for every room lookup; may be null. It is read and written only through
     * synchronized methods, so it shares one monitor with setCurrentChatRoomID.
     */
    private ElvavoConnectMassMarket elvavoConnect;
    /**
     * Room the user is viewing, kept here so that a connection set later can still receive it in
     * setElvavoConnect.
     */
    private String currentChatRoomId;
    /**
     * Listeners keyed by room ID, guarded by listenerLock together with globalListeners. A room's
     * set is created on its first add; removeChatMessageListener empties sets but leaves their
     * keys in place.
     */
    private Map<String, Set<Listener>> roomListeners = new HashMap<>();
    /**
     * Listeners told about every room's events; getListeners appends them after the room's own
     * listeners.
     */
    private Set<Listener> globalListeners = new HashSet<>();
    private final Object listenerLock = new Object();
    /**
     * Chat-state listeners per room, guarded by their own lock, so chat-state registration never
     * waits on message-listener registration.
     */
    private Map<String, Set<ChatStateListener>> chatStateListeners = new HashMap<>();
    private final Object chatStateLock = new Object();
    /**
     * Per-message transfer relays keyed by message ID. Entries are created inside
     * synchronized(transferListeners), so the get-then-put is atomic and one thread cannot replace
     * a relay, and the callback already set on it, with a second new relay.
     */
    private Map<String, MessageTransferListener> transferListeners = new ConcurrentHashMap<>();
    /**
     * Shared file manager singleton; it is also handed to every media message object built in
     * toChatMessage.
     */
    private M800MessageFileManager fileManager = M800MessageFileManager.getInstance();
    private final M800ChatRoomUtils chatRoomUtils = new M800ChatRoomUtils();
    private final ElvavoMessageBuilder messageBuilder = new ElvavoMessageBuilder();


    /**
     * Registers with the shared database listener and the file manager as soon as the object is
     * built, so database and transfer callbacks can arrive before any connection is set.
     */
    public M800ChatMessageManagerImpl() {
        DBMessageListener.getInstance().addMessageViewListener(this, null);
        fileManager.addFileTransferListener(new FileTransferListener(), null);
    }

    /**
     * Pushes the stored current room ID to the new connection, so a room chosen with
     * setCurrentChatRoomID while disconnected takes effect once connected. Passing null only
     * clears the field.
     */
    public synchronized void setElvavoConnect(@Nullable ElvavoConnectMassMarket elvavoConnect) {
        this.elvavoConnect = elvavoConnect;

        if (elvavoConnect != null) {
            elvavoConnect.getMessageListener().setCurrentChatRoomId(currentChatRoomId);
        }
    }

    private synchronized ElvavoConnectMassMarket getElvavoConnect() {
        return elvavoConnect;
    }

    /**
     * Looked up from the SDK singleton on each call, so a change to the displayed-receipt setting
     * applies on the next receipt decision.
     */
    private IM800UserPreference getUserPreference() {
        return M800SDK.getInstance().getUserPreference();
    }

    //Send out Chat Messages
    @Override
    public M800ChatRoomError sendChatState(@NonNull String roomID, ChatState chatState) {
        // Only Composing maps to COMPOSING; every other ChatState value is sent as ACTIVE. An
        // unresolvable room gives INVALID_PARAMETER, while the room's int error code is translated
        // through chatRoomUtils.fromErrorCode.
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }

        if (chatState == null) {
            throw new IllegalArgumentException("chatState is null!");
        }

        final ManagedObjectContext moc = new ManagedObjectContext();
        final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(roomID, moc, getElvavoConnect());
        final M800ChatRoomError result;

        if (chatRoom != null) {
            final int errorCode;

            if (chatState == ChatState.Composing) {
                errorCode = chatRoom.sendState(ElvavoMessage.MessageState.COMPOSING);
            } else {
                errorCode = chatRoom.sendState(ElvavoMessage.MessageState.ACTIVE);
            }

            result = chatRoomUtils.fromErrorCode(errorCode);
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        return result;
    }

    /**
     * All typed send methods end up here. NO_ERROR means only that the room was found and the
     * content was handed to ElvavoChatRoom.sendMessage. An empty roomID or null content throws
     * IllegalArgumentException instead of returning an error code.
     */
    @Override
    public M800ChatRoomError sendMessage(@NonNull String roomID, @NonNull M800MessageContent messageContent) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }

        if (messageContent == null) {
            throw new IllegalArgumentException("content is null!");
        }

        final ManagedObjectContext moc = new ManagedObjectContext();
        final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(roomID, moc, getElvavoConnect());
        final M800ChatRoomError result;

        if (chatRoom != null) {
            chatRoom.sendMessage(messageContent);
            result = M800ChatRoomError.NO_ERROR;
        } else {
            result = M800ChatRoomError.INVALID_PARAMETER;
        }

        return result;
    }

    /**
     * Text and the optional location go into one content object; the roomID and null-content
     * checks happen in sendMessage.
     */
    @Override
    public M800ChatRoomError sendTextMessage(@NonNull String roomID, @NonNull String text, M800MessageLocation location) {
        return sendMessage(roomID, new M800MessageContent.Builder()
                .setText(text)
                .setLocation(location)
                .build());
    }

    /**
     * The location is the only payload here, so a null location throws before any room lookup.
     */
    @Override
    public M800ChatRoomError sendMapLocationMessage(@NonNull String roomID, M800MessageLocation location) {
        if (location == null) {
            throw new IllegalArgumentException("location cannot be null or empty!");
        }

        return sendMessage(roomID, new M800MessageContent.Builder()
                .setLocation(location)
                .build());
    }

    /**
     * Builds ephemeral content from the image source and TTL and sends it through sendMessage like
     * any other content.
     */
    @Override
    public M800ChatRoomError sendEphemeral(@NonNull String roomID, @NonNull M800Source ephemeralImageSource, @Nonnegative int TTL, @Nullable M800MessageLocation location) {
        return sendMessage(roomID, new M800EphemeralContent.Builder()
                .setImageSource(ephemeralImageSource)
                .setTTL(TTL)
                .build());
    }

    /**
     * Shared path for image, video and audio sends. The preview source may be null, which is what
     * sendImage and sendAudio pass.
     */
    @Override
    public M800ChatRoomError sendFile(@NonNull String roomID, @NonNull M800Source fileSource, @Nullable M800Source previewImageSource, @Nullable M800MessageLocation location) {
        return sendMessage(roomID, new M800FileContent.Builder()
                .setFileSource(fileSource)
                .setPreviewImageSource(previewImageSource)
                .setLocation(location)
                .build());
    }

    @Override
    public M800ChatRoomError sendImage(@NonNull String roomID, @NonNull M800Source imageSource, @Nullable M800MessageLocation location) {
        return sendFile(roomID, imageSource, null, location);
    }

    @Override
    public M800ChatRoomError sendVideo(@NonNull String roomID, @NonNull M800Source videoSource, @Nullable M800Source previewImageSource, @Nullable M800MessageLocation location) {
        return sendFile(roomID, videoSource, previewImageSource, location);
    }

    @Override
    public M800ChatRoomError sendAudio(@NonNull String roomID, @NonNull M800Source audioSource, @Nullable M800MessageLocation location) {
        return sendFile(roomID, audioSource, null, location);
    }

    /**
     * Only media messages accept a transfer callback; any other message returns false and leaves
     * the map alone. The relay is created on demand, so the callback can be set before or after
     * onOutgoingMessage creates the entry. Passing null clears the callback but keeps the relay.
     */
    @Override
    public boolean setMediaFileTransferListener(@NonNull IM800ChatMessage message, @Nullable IM800FileTransferListener listener) {
        final boolean result;

        if (!(message instanceof IM800MediaChatMessage)) {
            result = false;
        } else {
            final String messageId = message.getMessageID();

            synchronized (transferListeners) {
                if (transferListeners.get(messageId) == null) {
                    transferListeners.put(messageId, new MessageTransferListener());
                }

                transferListeners.get(messageId).setListener(listener);
            }
            result = true;
        }

        return result;
    }

    /**
     * Reads the stored message to find its room, then asks that room to resend by ID. A missing
     * message and a missing room both give RESEND_MESSAGE_NOT_FOUND. A resend exception returns
     * RESEND_INVALID_MESSAGE straight from the catch.
     */
    @Override
    public M800ChatRoomError resendChatMessage(@NonNull String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("Message id cannot be empty!");
        }

        final ElvavoMessage message = messageBuilder.fromMessageId(messageId);
        final M800ChatRoomError result;

        if (message == null) {
            result = M800ChatRoomError.RESEND_MESSAGE_NOT_FOUND;
        } else {
            final ElvavoChatRoom room = ElvavoChatRoomFactory.getChatRoom(message.getRoomId(), new ManagedObjectContext(), getElvavoConnect());

            if (room == null) {
                result = M800ChatRoomError.RESEND_MESSAGE_NOT_FOUND;
            } else {
                try {
                    room.resendMessage(messageId);
                } catch (M800ResendMessageException e) {
                    return M800ChatRoomError.RESEND_INVALID_MESSAGE;
                }

                result = M800ChatRoomError.NO_ERROR;
            }
        }

        return result;
    }

    /**
     * The message is read by ID, but the target room comes from chatRoomId, so a message can be
     * forwarded into a different room. An unknown message gives FORWARD_MESSAGE_NOT_FOUND and an
     * unknown target room gives FORWARD_CHAT_ROOM_NOT_FOUND.
     */
    @Override
    public M800ChatRoomError forwardChatMessage(String messageId, String chatRoomId) {
        if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(chatRoomId)) {
            throw new IllegalArgumentException("Null parameter!");
        }

        final ElvavoMessage message = messageBuilder.fromMessageId(messageId);
        final M800ChatRoomError result;

        if (message == null) {
            result = M800ChatRoomError.FORWARD_MESSAGE_NOT_FOUND;
        } else {
            final ElvavoChatRoom room = ElvavoChatRoomFactory.getChatRoom(chatRoomId, new ManagedObjectContext(), getElvavoConnect());

            // With Java precedence, && binds before ||. Every SYSTEM_TEAM room is rejected, and an
            // SMS room is rejected only when the message content is a media type. For example, a
            // text message forwarded to an SMS room passes, while an image does not.
            if (room == null) {
                result = M800ChatRoomError.FORWARD_CHAT_ROOM_NOT_FOUND;
            } else if (room.getType() == ElvavoChatType.SYSTEM_TEAM || room.getType() == ElvavoChatType.SMS && message.getContentType().isMediaType()) {
                result = M800ChatRoomError.FORWARD_INVALID_ROOM;
            } else {
                try {
                    room.forwardMessage(messageId);
                } catch (M800ForwardMessageException e) {
                    return M800ChatRoomError.FORWARD_INVALID_MESSAGE;
                }

                result = M800ChatRoomError.NO_ERROR;
            }
        }

        return result;
    }

    //Get data locally
    @Override
    public int getChatMessagesCount(@NonNull String roomID) {
        // Counts rows in the message table itself. A row counts when removed is NULL or "0", so
        // soft-removed messages are excluded. A null or closed cursor leaves the count at 0.
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        int result = 0;
        String sqlString = "SELECT COUNT(*) FROM " + DBChatMessage.TABLE.name() + " WHERE roomId=?"
                + " AND (removed IS NULL OR removed=?)";

        Cursor c = CursorFactory.rawQuery(sqlString, new String[]{roomID, "0"});
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }

            c.close();
        }

        return result;
    }

    /**
     * Reads the counter stored on the room row instead of counting messages. Unlike the other
     * counters, it throws for an unknown room ID rather than returning 0.
     */
    @Override
    @Deprecated
    public int getUnreadChatMessagesCount(@NonNull String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        final DBChatRoom room = ManagedObjectFactory.ChatRoom.roomWithRoomId(roomID, false, new ManagedObjectContext());
        if (room == null) {
            throw new IllegalArgumentException("Invalid roomID!");
        }

        return room.getUnreadCount();
    }

    /**
     * Counts messages in all rooms whose status equals the INCOMING_UNREAD enum name and which are
     * not soft-removed.
     */
    @Override
    public int getUnreadChatMessagesCount() {
        int result = 0;
        String sqlString = "SELECT COUNT(*) FROM " + DBChatMessage.TABLE.name() + " WHERE (removed IS NULL OR removed=?)"
                + " AND status=?";

        Cursor c = CursorFactory.rawQuery(sqlString, new String[]{"0", IM800Message.MessageStatus.INCOMING_UNREAD.name()});
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }

            c.close();
        }

        return result;
    }

    /**
     * Counts rooms, not messages. For example, three unread messages in one room and one in
     * another give 2.
     */
    @Override
    public int getUnreadChatRoomsCount() {
        int result = 0;
        String sqlString = "SELECT COUNT (DISTINCT roomId) FROM " + DBChatMessage.TABLE.name()
                + " WHERE (removed IS NULL OR removed=?)"
                + " AND status=?";

        Cursor c = CursorFactory.rawQuery(sqlString, new String[]{"0", IM800Message.MessageStatus.INCOMING_UNREAD.name()});
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }

            c.close();
        }

        return result;
    }

    /**
     * Reads the message view row, wraps it through toChatMessage, and returns null for an unknown
     * or removed ID.
     */
    @Override
    public IM800ChatMessage getChatMessage(@NonNull String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        DBChatMessageView result = null;
        String sqlString = "SELECT * FROM " + DBChatMessageView.TABLE.name() + " WHERE messageId=?"
                + " AND (removed IS NULL OR removed=?)";

        Cursor c = CursorFactory.rawQuery(sqlString, new String[]{messageID, "0"});
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                result = DBChatMessageView.fromCursor(c);
            }

            c.close();
        }

        return toChatMessage(result);
    }

    /**
     * Newest message in the room that is not removed. _id breaks ties between equal dates, so the
     * later-inserted row wins.
     */
    @Override
    public IM800ChatMessage getLastChatMessage(@NonNull String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        DBChatMessageView result = null;
        String sqlString = "SELECT * FROM " + DBChatMessageView.TABLE.name() + " WHERE roomId=?"
                + " AND (removed IS NULL OR removed=?)"
                + " ORDER BY date DESC, _id DESC LIMIT 1";

        Cursor c = CursorFactory.rawQuery(sqlString, new String[]{roomID, "0"});
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                result = DBChatMessageView.fromCursor(c);
            }

            c.close();
        }

        return toChatMessage(result);
    }

    /**
     * Same as getLastChatMessage, but skips control message types. The excluded list comes from
     * getControlMessageSelectionString and is spliced into the SQL text, not bound as an argument.
     */
    @Override
    public IM800ChatMessage getLastNonSystemChatMessage(@NonNull String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        DBChatMessageView result = null;
        String query = "SELECT * FROM " + DBChatMessageView.TABLE.name() + " WHERE roomId=?"
                + " AND (removed IS NULL OR removed=?)"
                + " AND type NOT IN " + IM800Message.MessageContentType.getControlMessageSelectionString()
                + " ORDER BY date DESC, _id DESC LIMIT 1";

        Cursor c = CursorFactory.rawQuery(query, new String[]{roomID, "0"});
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                result = DBChatMessageView.fromCursor(c);
            }
            c.close();
        }

        return toChatMessage(result);
    }

    /**
     * Synchronous read of up to limit messages from one room, with no type filter. An empty room
     * ID or a negative limit throws before any query runs.
     */
    @Override
    public List<IM800ChatMessage> getChatMessages(@NonNull String roomID, @Nonnegative int limit, boolean dateOrderDesc) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        }
        return toChatMessages(ManagedObjectFactory.ChatMessageView.getChatMessageView(roomID, limit, dateOrderDesc, null));
    }

    /**
     * Same as the plain overload, but anchored at a date; how the date bounds the page is decided
     * inside ManagedObjectFactory.
     */
    @Override
    public List<IM800ChatMessage> getChatMessages(@NonNull String roomID, @Nonnegative int limit, @NonNull Date date, boolean dateOrderDesc) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        }
        return toChatMessages(ManagedObjectFactory.ChatMessageView.getChatMessageView(roomID, limit, date, dateOrderDesc, null));
    }

    /**
     * Anchored at a message ID instead of a date; an empty ID throws like an empty room ID.
     */
    @Override
    public List<IM800ChatMessage> getChatMessages(@NonNull String roomID, @Nonnegative int limit, @NonNull String messageID, boolean dateOrderDesc) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        }

        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        return toChatMessages(ManagedObjectFactory.ChatMessageView.getChatMessageView(roomID, limit, messageID, dateOrderDesc, null));
    }

    /**
     * Unlike the synchronous overloads, roomID may be null here and is passed on as is. The query
     * runs on a background thread, and the result is posted to the main thread with a null error.
     * Chat and Call restrict the content types; any other retrieval type leaves allowedTypes null.
     */
    @Override
    public void getChatMessages(@Nullable final String roomID, @Nonnegative final int limit, @NonNull final MessageRetrievalType type, final boolean dateOrderDesc, @NonNull final RetrieveMessageCallback callback) {
        if (limit < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        }

        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                IM800Message.MessageContentType[] allowedTypes = null;

                if (type == MessageRetrievalType.Chat) {
                    allowedTypes = IM800Message.MessageContentType.getChatTypes();
                } else if (type == MessageRetrievalType.Call) {
                    allowedTypes = IM800Message.MessageContentType.getCallTypes();
                }

                final List<IM800ChatMessage> result = toChatMessages(ManagedObjectFactory.ChatMessageView.getChatMessageView(roomID, limit, dateOrderDesc, allowedTypes));
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessageRetrieved(result, null);
                    }
                });
            }
        });
    }

    /**
     * Gets the image bytes by decrypting the media item's embedded data and Base64-decoding the
     * result. A missing message, a non-ephemeral type, a missing media item or data, a null
     * decryption result or a decode error each end with a null return, not an exception.
     */
    @Override
    public byte[] getEphemeralImageBitmapArray(@NonNull String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        byte[] result = null;

        final ManagedObjectContext moc = new ManagedObjectContext();
        final DBChatMessage dbChatMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(messageID, false, moc);

        if (dbChatMessage == null) {
            Log.e(LOG_TAG, "Chat message not found!");
        } else if (dbChatMessage.getType() != IM800Message.MessageContentType.ephemeral) {
            Log.e(LOG_TAG, "Chat message is not epehemeral!");
        } else {
            final DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.getMediaItem(messageID, moc);

            if (mediaItem == null) {
                Log.e(LOG_TAG, "Media item not found!");
            } else {
                final EmbeddedData data = mediaItem.getEmbeddedData(ElvavoJson.objectMapperWithNonNull());

                if (data == null || data.getData() == null) {
                    Log.e(LOG_TAG, "Media item data not found!");
                } else {
                    final String decryptedData = ElvavoSimpleCrypto.decryptNotThrows(data.getData());
                    if (decryptedData != null) {
                        try {
                            result = Base64.decode(decryptedData, Base64.DEFAULT);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "Failed to decode ephemeral data", ex);
                        }

                    }
                }
            }
        }

        return result;
    }

    /**
     * Changes the stored TTL only for an existing ephemeral message that has a media item. The
     * return value is the save result, so false covers both a missing record and a failed save.
     */
    @Override
    public boolean setEphemeralMessageTTL(@NonNull String messageID, @Nonnegative int TTL) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        if (TTL < 0) {
            throw new IllegalArgumentException("TTL cannot be negative!");
        }

        boolean result = false;

        final ManagedObjectContext moc = new ManagedObjectContext();
        final DBChatMessage dbChatMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(messageID, false, moc);

        if (dbChatMessage != null && dbChatMessage.getType() == IM800Message.MessageContentType.ephemeral) {
            final DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.getMediaItem(messageID, moc);

            if (mediaItem != null) {
                mediaItem.setEphemeralTtl(TTL);
                result = moc.saveContext();
            }
        }

        return result;
    }

    /**
     * Clears the embedded image data of an ephemeral message's media item and saves. The message
     * row stays, and getEphemeralImageBitmapArray then finds no data for it.
     */
    @Override
    public boolean removeEphemeralMessageImage(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        boolean result = false;

        final ManagedObjectContext moc = new ManagedObjectContext();
        final DBChatMessage dbChatMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(messageID, false, moc);

        if (dbChatMessage != null && dbChatMessage.getType() == IM800Message.MessageContentType.ephemeral) {
            final DBMediaItem mediaItem = ManagedObjectFactory.MediaItem.getMediaItem(messageID, moc);

            if (mediaItem != null) {
                mediaItem.setEmbeddedData(null, ElvavoJson.objectMapperWithNonNull());
                result = moc.saveContext();
            }
        }

        return result;
    }

    /**
     * Keeps the input order, and the list is sized to the input; a null element would become a
     * null entry.
     */
    private List<IM800ChatMessage> toChatMessages(List<DBChatMessageView> messages) {
        final List<IM800ChatMessage> result = new ArrayList<>(messages.size());

        for (DBChatMessageView message : messages) {
            result.add(toChatMessage(message));
        }

        return result;
    }

    /**
     * Picks the message class from the content type. Ephemeral is tested before isMediaType, so it
     * gets its own class even if it also counts as media. Then sms and call are tested, and every
     * remaining type becomes a text message. Null input returns null.
     */
    private IM800ChatMessage toChatMessage(DBChatMessageView message) {
        final M800ChatMessageImpl result;

        if (message == null) {
            result = null;
        } else {
            final IM800Message.MessageContentType type = message.getDBChatMessage().getType();

            if (type == IM800Message.MessageContentType.ephemeral) {
                result = new M800EphemeralChatMessageImpl(message, chatRoomUtils);
            } else if (type.isMediaType()) {
                result = new M800MediaChatMessageImpl(message, chatRoomUtils, fileManager);
            } else if (type == IM800Message.MessageContentType.sms) {
                result = new M800SMSChatMessageImpl(message, chatRoomUtils);
            } else if (type == IM800Message.MessageContentType.call) {
                result = new M800CallMessageImpl(message, chatRoomUtils);
            } else {
                result = new M800TextChatMessageImpl(message, chatRoomUtils);
            }
        }

        return result;
    }

    //Read status
    @Override
    public int markChatMessageAsRead(@NonNull String messageID) {
        // An unknown message returns 0 and sends no receipt. Otherwise the update count is
        // returned, and a displayed receipt for this exact message is sent if the user preference
        // checked in sendDisplayedReceipt allows it.
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        final ManagedObjectContext moc = new ManagedObjectContext();
        final DBChatMessage chatMessage = ManagedObjectFactory.ChatMessage.getMessageWithId(messageID, false, moc);
        if (chatMessage == null) {
            return 0;
        }
        final int result = ManagedObjectFactory.ChatMessage.updateMessageAsRead(messageID, chatMessage.getRoomId());

        sendDisplayedReceipt(messageID, chatMessage.getRoomId());

        return result;
    }

    /**
     * Null as the message ID makes sendDisplayedReceipt fall back to the room's locally stored
     * last-read ID, so one receipt covers the whole room.
     */
    @Override
    public int markAllChatMessagesAsRead(@NonNull String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        final int result = ManagedObjectFactory.ChatMessage.updateAllMessageAsRead(roomID);

        sendDisplayedReceipt(null, roomID);

        return result;
    }

    /**
     * Does nothing when displayed receipts are turned off in user preferences. A missing room is
     * logged, not thrown, and a null messageId falls back to the room data's
     * getLastReadMessageIdLocal.
     */
    private void sendDisplayedReceipt(@Nullable String messageId, @NonNull String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        if (getUserPreference().isDisplayedReceiptEnabled()) {
            final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(roomId, new ManagedObjectContext(), getElvavoConnect());

            if (chatRoom == null) {
                Log.e(LOG_TAG, "Failed to send displayed receipt, cannot find room! id = " + roomId);
            } else {
                chatRoom.sendDisplayedReceipt(messageId == null ? chatRoom.getData().getLastReadMessageIdLocal() : messageId);
            }
        }
    }

    @Override
    public void resendDisplayedReceipts() {
        // The order of args must match the placeholders: readonly=0, then the three excluded room
        // types. Types are stored as enum ordinals, so reordering ElvavoChatType changes which rows
        // match. A room is selected only when its local last-read ID is set and differs from the
        // server's.
        final String[] args = new String[]{"0", String.valueOf(ElvavoChatType.SYSTEM_TEAM.ordinal()), String.valueOf(ElvavoChatType.SMS.ordinal()), String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())};
        final List<DBChatRoom> rooms = new ManagedObjectContext().objectsWithSelection(DBChatRoom.TABLE, "readonly=? AND type!=?" +
                        " AND type!=? AND type!=? AND lastReadMsgIdLocal IS NOT NULL AND lastReadMsgIdLocal!=lastReadMsgIdServer"
                , args);

        if (rooms.isEmpty()) {
            Log.i(LOG_TAG, "No need to resend displayed receipt.");
        } else {
            // Rooms come here as database rows, so makeRoom builds each room from its row instead
            // of looking it up by ID, and each room is sent its own local last-read ID.
            for (DBChatRoom room : rooms) {
                final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.makeRoom(room, getElvavoConnect());
                chatRoom.sendDisplayedReceipt(room.getLastReadMessageIdLocal());
            }
        }
    }

    @Override
    public synchronized void setCurrentChatRoomID(@Nullable String roomID) {
        // The ID is kept even without a connection, and setElvavoConnect applies it later.
        currentChatRoomId = roomID;
        // This runs under the same monitor as setElvavoConnect, so a connection set at the same
        // time either is pushed the new ID here or reads it from the field there.
        final IElvavoConnect connect = getElvavoConnect();

        if (connect != null) {
            connect.getMessageListener().setCurrentChatRoomId(currentChatRoomId);
        }
    }

    //Delete
    @Override
    public int removeMessage(@NonNull String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        // The removal notice goes to listeners of every room plus the global ones, through
        // getAllListeners. A listener registered for several rooms and globally is called once per
        // registration.
        final int result = ManagedObjectFactory.ChatMessage.removeMessage(messageID);

        notifyMessagesRemoved(new String[]{messageID});

        return result;
    }

    @Override
    public int removeMessages(@NonNull String[] messageIDs) {
        // Only the first ID is checked for emptiness; later entries are passed on as given.
        if (messageIDs == null || messageIDs.length == 0 || TextUtils.isEmpty(messageIDs[0])) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }

        final int result = ManagedObjectFactory.ChatMessage.removeMessages(messageIDs);

        notifyMessagesRemoved(messageIDs);

        return result;
    }

    /**
     * Both arguments may be null. Chat deletes everything except call messages, Call deletes only
     * call messages, and a null type passes no selection at all. With a null roomID,
     * getListeners(null) finds no room set, because addChatMessageListener never stores an empty
     * key, so only global listeners are told.
     */
    @Override
    public int removeMessages(@Nullable String roomID, @Nullable MessageRetrievalType type) {
        String selection = null;
        String[] sel_args = null;

        if (type != null) {
            switch (type) {
                case Chat:
                    selection = "type!=?";
                    sel_args = new String[]{IM800Message.MessageContentType.call.name()};
                    break;
                case Call:
                    selection = "type=?";
                    sel_args = new String[]{IM800Message.MessageContentType.call.name()};
                    break;
            }
        }

        final int result = ManagedObjectFactory.ChatMessage.deleteMessages(roomID, selection, sel_args);

        notifyAllMessagesRemoved(roomID);

        return result;
    }

    @Override
    public void deleteAllMessagesInRoom(@NonNull String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        // After the delete, the room's listeners and the global ones get onAllMessagesRemoved for
        // this room.
        ManagedObjectFactory.ChatMessage.deleteMessagesByRoom(roomID);

        notifyAllMessagesRemoved(roomID);
    }

    @Override
    public void removeAllNonSystemChatMessages(@NonNull String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }

        // Deletes only messages of non-control types; control messages stay in the room.
        ManagedObjectFactory.ChatMessage.deleteNonControlMessagesByRoom(roomID);
    }

    //Listener
    @Override
    public void addChatMessageListener(IM800ChatMessageManager.Listener listener) {
        // Null throws NullPointerException here, unlike the IllegalArgumentException used for
        // empty IDs. Adding the same listener twice has no effect, because the set keeps one copy.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (listenerLock) {
            globalListeners.add(listener);
        }
    }

    /**
     * A listener can be both global and per-room. getListeners then returns it twice, so it is
     * called twice for each event in that room.
     */
    @Override
    public void addChatMessageListener(String roomID, IM800ChatMessageManager.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        synchronized (listenerLock) {
            Set<Listener> listeners = roomListeners.get(roomID);

            if (listeners == null) {
                listeners = new HashSet<>();
                roomListeners.put(roomID, listeners);
            }

            listeners.add(listener);
        }
    }

    /**
     * Removes the listener from every room set and from the global set in one locked pass. The
     * emptied room sets stay in the map.
     */
    @Override
    public void removeChatMessageListener(IM800ChatMessageManager.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (listenerLock) {
            for (Set<Listener> listeners : roomListeners.values()) {
                listeners.remove(listener);
            }

            globalListeners.remove(listener);
        }
    }

    @Override
    public void clearChatMessageListeners() {
        synchronized (listenerLock) {
            roomListeners.clear();
            globalListeners.clear();
        }
    }

    /**
     * Chat-state listeners exist only per room; there is no global set, so onChatStateUpdated
     * reaches only listeners registered for the event's room.
     */
    @Override
    public void addChatStateListener(@NonNull String roomID, @NonNull IM800ChatMessageManager.ChatStateListener listener) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        synchronized (chatStateLock) {
            Set<ChatStateListener> listeners = chatStateListeners.get(roomID);

            if (listeners == null) {
                listeners = new HashSet<>();
                chatStateListeners.put(roomID, listeners);
            }

            listeners.add(listener);
        }
    }

    /**
     * Reads the last state DBMessageListener holds for one participant. It returns null when none
     * is recorded; otherwise the state is converted through chatRoomUtils.toChatState.
     */
    @Override
    public ChatState getChatState(@NonNull String roomId, @NonNull String participantJid) {
        final com.elvavo.chat.packet.element.ChatState chatStateResult = DBMessageListener.getInstance().getChatState(roomId, participantJid);
        return chatStateResult == null ? null : chatRoomUtils.toChatState(chatStateResult);
    }

    /**
     * Returns a Map of <JID, chatState> of a Room.
     *
     * @param roomId ChatRoomID with the partcipants.
     */
    @Override
    public Map<String, ChatState> getParticipantsChatStateMap(String roomId) {
        // Converts each entry to the public enum under the same JID key. The result is a newly
        // built ArrayMap, so later changes in DBMessageListener do not show up in it.
        Map<String, com.elvavo.chat.packet.element.ChatState> chatStateMap = DBMessageListener.getInstance().getParticipantsChatStateMap(roomId);
        Map<String, ChatState> newChatStateMap = new ArrayMap<>();
        for (String JID : chatStateMap.keySet()) {
            newChatStateMap.put(JID, chatRoomUtils.toChatState(chatStateMap.get(JID)));
        }
        return newChatStateMap;
    }

    @Override
    public void removeChatStateListener(@NonNull IM800ChatMessageManager.ChatStateListener listener) {
        // The listener is removed from every room's set, whichever room it was added under.
        synchronized (chatStateLock) {
            for (Set<ChatStateListener> listeners : chatStateListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void clearChatStateListeners() {
        synchronized (chatStateLock) {
            chatStateListeners.clear();
        }
    }

    /**
     * Copies the listeners into a new list under the lock, so callers iterate outside the lock and
     * registration changes during delivery cannot disturb the loop. Room listeners come first,
     * then global ones.
     */
    private List<IM800ChatMessageManager.Listener> getListeners(String roomId) {
        final List<Listener> result = new ArrayList<>();

        synchronized (listenerLock) {
            Set<Listener> listeners = roomListeners.get(roomId);

            if (listeners != null) {
                result.addAll(listeners);
            }

            result.addAll(globalListeners);
        }

        return result;
    }

    /**
     * Flattens every room set and the global set without removing duplicates.
     */
    private List<IM800ChatMessageManager.Listener> getAllListeners() {
        final List<Listener> result = new ArrayList<>();

        synchronized (listenerLock) {
            for (Set<Listener> listeners : roomListeners.values()) {
                result.addAll(listeners);
            }

            result.addAll(globalListeners);
        }

        return result;
    }

    /**
     * Returns a copy for the same reason as getListeners; an unknown room gives an empty list.
     */
    private List<IM800ChatMessageManager.ChatStateListener> getChatStateListeners(String roomId) {
        final List<ChatStateListener> result = new ArrayList<>();

        synchronized (chatStateLock) {
            Set<ChatStateListener> listeners = chatStateListeners.get(roomId);

            if (listeners != null) {
                result.addAll(listeners);
            }
        }

        return result;
    }

    //IMessageViewListener Implementation
    @Override
    public void onIncomingMessage(DBChatMessage message, IMessageViewListener.MessageEvent event) {
        // Removed messages and rooms without listeners are dropped first. So the displayed receipt
        // below is also skipped when nobody is listening to the room.
        if (message.isRemoved() || getListeners(message.getRoomId()).isEmpty()) {
            return;
        }

        final ElvavoConnectMassMarket connect = getElvavoConnect();
        // True when the message was created before the connection's last connect time. With no
        // connection the bound is 0, so any positive creation date gives false. For example,
        // creation 1000 and last connect 2000 give true.
        final boolean receivedBeforeConnect = message.getCreationDate() < (connect == null ? 0 : connect.getLastConnectedTime());
        final String roomId = message.getRoomId();

        // A non-control message that arrives already INCOMING_READ gets a displayed receipt for
        // its own ID. The room lookup comes before the preference check, so a missing room is
        // logged even when receipts are off.
        if (message.getStatus() == IM800Message.MessageStatus.INCOMING_READ && !message.getType().isControlMessage()) {
            final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(roomId, new ManagedObjectContext(), getElvavoConnect());
            if (chatRoom == null) {
                Log.e(LOG_TAG, "Failed to send displayed receipt, cannot find room! id = " + roomId);
            } else if (getUserPreference().isDisplayedReceiptEnabled()) {
                chatRoom.sendDisplayedReceipt(message.getMessageId());
            }
        }

        // A changed messageId is treated as a new message. Any other change becomes a Bundle of
        // the changed fields for onChatMessageDataChanged.
        if (message.isValueChanged("messageId")) {
            Log.d(LOG_TAG, "<onIncomingMessage> new message");

            // The message object and the bundle are built here on the calling thread; only
            // delivery to listeners runs on the main thread.
            final IM800ChatMessage chatMessage = createChatMessage(message);
            final boolean beforeConnect = receivedBeforeConnect;

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Listeners are looked up again at delivery time, so one removed between
                    // posting and running is not called.
                    for (IM800ChatMessageManager.Listener listener : getListeners(roomId)) {
                        listener.onNewIncomingChatMessage(chatMessage, beforeConnect);
                    }
                }
            });
        } else {
            final String messageId = message.getMessageId();
            final Bundle bundle = getChatMessageBundle(message);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800ChatMessageManager.Listener listener : getListeners(roomId)) {
                        listener.onChatMessageDataChanged(messageId, bundle);
                    }
                }
            });
        }

    }

    @Override
    public void onOutgoingMessage(DBChatMessage message, IMessageViewListener.MessageEvent event) {
        // Same filtering as onIncomingMessage. Every outgoing message reaching a listened room
        // gets a transfer relay, so its transfer events are routed even before
        // setMediaFileTransferListener attaches a callback.
        if (message.isRemoved() || getListeners(message.getRoomId()).isEmpty()) {
            return;
        }

        final String roomId = message.getRoomId();
        final String messageId = message.getMessageId();

        synchronized (transferListeners) {
            if (transferListeners.get(messageId) == null) {
                transferListeners.put(messageId, new MessageTransferListener());
            }
        }

        // As for incoming messages, a changed messageId is reported as a new message and any other
        // change as a data change.
        if (message.isValueChanged("messageId")) {
            Log.d(LOG_TAG, "<onOutgoingMessage> new message");

            final IM800ChatMessage chatMessage = createChatMessage(message);
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800ChatMessageManager.Listener listener : getListeners(roomId)) {
                        listener.onNewOutgoingChatMessage(chatMessage);
                    }
                }
            });
        } else {
            final Bundle bundle = getChatMessageBundle(message);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800ChatMessageManager.Listener listener : getListeners(roomId)) {
                        listener.onChatMessageDataChanged(messageId, bundle);
                    }
                }
            });
        }
    }

    /**
     * A media item wins over an SMS record when both are given. With neither, roomId stays null
     * and nothing is posted. The bundle holds only the fields reported as changed.
     */
    @Override
    public void onMessageViewChanged(DBMediaItem mediaItem, DBSmsMessage smsMessage) {
        final String roomId;
        final String messageId;
        final Bundle bundle;

        if (mediaItem != null) {
            roomId = mediaItem.getRoomId();
            messageId = mediaItem.getMessageId();
            bundle = getMediaItemBundle(mediaItem);
        } else if (smsMessage != null) {
            roomId = smsMessage.getRoomId();
            messageId = smsMessage.getMessageId();
            bundle = getSmsMessageBundle(smsMessage);
        } else {
            roomId = null;
            messageId = null;
            bundle = null;
        }

        if (!TextUtils.isEmpty(roomId) && !getListeners(roomId).isEmpty()) {
            final String tmpRoomId = roomId;
            final String tmpMessageId = messageId;
            final Bundle tmpBundle = bundle;

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800ChatMessageManager.Listener listener : getListeners(tmpRoomId)) {
                        listener.onChatMessageDataChanged(tmpMessageId, tmpBundle);
                    }
                }
            });
        }
    }

    /**
     * Returns before converting the state when the room has no chat-state listeners. Delivery runs
     * on the main thread against a fresh copy of that room's listeners.
     */
    @Override
    public void onChatStateUpdated(String roomID, String sender, com.elvavo.chat.packet.element.ChatState chatState) {
        Log.d(LOG_TAG, "ChatStateChanged");
        if (getChatStateListeners(roomID).isEmpty()) {
            return;
        }

        final ChatState state = chatRoomUtils.toChatState(chatState);
        Log.d(LOG_TAG, String.format("ChatStateChanged: roomId=%s, sender=%s, chatState=%s ", roomID, sender, chatState));
        final String senderId = sender;

        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800ChatMessageManager.ChatStateListener listener : getChatStateListeners(roomID)) {
                    listener.onChatStateChanged(roomID, senderId, state);
                }
            }
        });
    }

    /**
     * Turns changed database fields into ChatMessageValue keys with string values; keys not listed
     * in the switch are ignored.
     */
    private Bundle getChatMessageBundle(DBChatMessage message) {
        final Set<Map.Entry<String, Object>> changes = message.getReadOnlyChangedValues();
        final Bundle result = new Bundle();

        for (Map.Entry<String, Object> entry : changes) {
            switch (entry.getKey()) {
                // The status value is stored through toString.
                case "status":
                    result.putString(ChatMessageValue.Status.name(), entry.getValue().toString());
                    break;
                // The change value is a participant row ID, which is resolved to that
                // participant's JID. Negative IDs, unknown rows and parse errors add nothing to
                // the bundle.
                case "senderID":
                    try {
                        final long recipientId = Long.valueOf(entry.getValue().toString());

                        if (recipientId >= 0) {
                            final DBChatParticipant participant = (DBChatParticipant) new ManagedObjectContext().objectWithID(DBChatParticipant.TABLE, recipientId);

                            if (participant != null) {
                                result.putString(ChatMessageValue.SenderJID.name(), participant.getJid());
                            }
                        }
                    } catch (Exception ignore) {

                    }

                    break;
                // Resolved the same way as senderID, but stored under RecipientJID.
                case "recipientID":
                    try {
                        final long recipientId = Long.valueOf(entry.getValue().toString());

                        if (recipientId >= 0) {
                            final DBChatParticipant participant = (DBChatParticipant) new ManagedObjectContext().objectWithID(DBChatParticipant.TABLE, recipientId);

                            if (participant != null) {
                                result.putString(ChatMessageValue.RecipientJID.name(), participant.getJid());
                            }
                        }
                    } catch (Exception ignore) {

                    }

                    break;
                // The date is passed on as the change value's toString, with no formatting.
                case "date":
                    result.putString(ChatMessageValue.Date.name(), entry.getValue().toString());
                    break;
                // The recipient-read flag is exposed to listeners under the IsDisplayed key.
                case "recipientRead":
                    result.putString(ChatMessageValue.IsDisplayed.name(), entry.getValue().toString());
                    break;
            }
        }

        return result;
    }

    /**
     * Values are read from the media item's current getters rather than from the change entry, so
     * they show the item as it is now. Only the changed keys decide which values are included.
     */
    private Bundle getMediaItemBundle(DBMediaItem mediaItem) {
        final Set<Map.Entry<String, Object>> changes = mediaItem.getReadOnlyChangedValues();
        final Bundle result = new Bundle();

        for (Map.Entry<String, Object> entry : changes) {
            switch (entry.getKey()) {
                case "ephemeralTtl":
                    result.putString(ChatMessageValue.EphemeralTTL.name(), String.valueOf(mediaItem.getEphemeralTtl()));
                    break;
                case "embeddedFile":
                    final EmbeddedFile file = mediaItem.getEmbeddedFile(ElvavoJson.objectMapperWithNonNull());

                    if (file != null) {
                        result.putString(ChatMessageValue.MediaFileURL.name(), file.getUrl());
                        result.putString(ChatMessageValue.MediaFileDuration.name(), String.valueOf(file.getDuration()));
                        result.putString(ChatMessageValue.MediaFileSize.name(), String.valueOf(file.getSize()));
                    } else {
                        result.putString(ChatMessageValue.MediaFileURL.name(), null);
                        result.putString(ChatMessageValue.MediaFileDuration.name(), null);
                        result.putString(ChatMessageValue.MediaFileSize.name(), null);
                    }
                    break;
                case "thumbnail":
                    result.putString(ChatMessageValue.MediaThumbnailPath.name(), mediaItem.getThumbnail());
                    break;
                case "fileLocalPath":
                    result.putString(ChatMessageValue.MediaFileLocalPath.name(), mediaItem.getFileLocalPath());
                    break;
            }
        }

        return result;
    }

    /**
     * Maps SMS billing and delivery fields the same way; the error code is read from the SMS
     * error's mErrorCode field.
     */
    private Bundle getSmsMessageBundle(DBSmsMessage smsMessage) {
        final Set<Map.Entry<String, Object>> changes = smsMessage.getReadOnlyChangedValues();
        final Bundle result = new Bundle();

        for (Map.Entry<String, Object> entry : changes) {
            switch (entry.getKey()) {
                case "smsCost":
                    result.putString(ChatMessageValue.SMSCost.name(), String.valueOf(smsMessage.getSmsCost()));
                    break;
                case "smsCount":
                    result.putString(ChatMessageValue.SMSCount.name(), String.valueOf(smsMessage.getSmsCount()));
                    break;
                case "smsSuccessCount":
                    result.putString(ChatMessageValue.SMSSentCount.name(), String.valueOf(smsMessage.getSmsSuccessCount()));
                    break;
                case "smsErrorCode":
                    result.putString(ChatMessageValue.SMSErrorCode.name(), String.valueOf(smsMessage.getSmsError().mErrorCode));
                    break;
            }
        }

        return result;
    }

    /**
     * Builds a view object in memory from the changed DBChatMessage instead of querying the view
     * table. It attaches the media item for media types, or the call item for calls.
     */
    private IM800ChatMessage createChatMessage(DBChatMessage message) {
        final DBChatMessageView chatMessageView = new DBChatMessageView();
        chatMessageView.setDbChatMessage(message);

        final ManagedObjectContext moc = new ManagedObjectContext();

        if (message.getType().isMediaType()) {
            chatMessageView.setDBMediaItem(ManagedObjectFactory.MediaItem.getMediaItem(message.getMessageId(), moc));
        } else if (message.getType() == IM800Message.MessageContentType.call) {
            chatMessageView.setDbCallItem(ManagedObjectFactory.CallItem.getCallItemByMessageId(message.getMessageId(), false, moc));
        }

        // The cast holds because toChatMessage returns an M800ChatMessageImpl subclass for any
        // non-null view. Sender and recipient are then set from getSenderID and getRecipientID.
        final M800ChatMessageImpl result = (M800ChatMessageImpl) toChatMessage(chatMessageView);
        result.setSenderJID(message.getSenderID());
        result.setRecipientJID(message.getRecipientID());

        return result;
    }

    /**
     * Reaches the room's listeners plus the global ones on the main thread; roomID may be null, as
     * removeMessages passes it.
     */
    private void notifyAllMessagesRemoved(String roomID) {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800ChatMessageManager.Listener listener : getListeners(roomID)) {
                    listener.onAllMessagesRemoved(roomID);
                }
            }
        });
    }

    /**
     * Every listener in every room, plus the global ones, receives the same array the caller
     * passed in.
     */
    private void notifyMessagesRemoved(String[] messageIDs) {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800ChatMessageManager.Listener listener : getAllListeners()) {
                    listener.onMessagesRemoved(messageIDs);
                }
            }
        });

    }

    /**
     * Relay for one message. It forwards transfer events to the app's IM800FileTransferListener
     * and drops roomId, messageId and direction from the arguments. With no callback set, events
     * are only logged.
     */
    private class MessageTransferListener implements M800MessageFileTransferListener {
        private IM800FileTransferListener listener;

        @Override
        public void transferStarted(String roomId, String messageId, String source, long totalBytes, IM800Message.MessageDirection direction) {
            Log.d(LOG_TAG, "transferStarted:" + messageId);

            // The callback is read once into a local, so a setListener(null) on another thread
            // between the check and the call cannot cause a NullPointerException.
            final IM800FileTransferListener current = getListener();
            if (current != null) {
                current.transferStarted(source, totalBytes);
            }
        }

        @Override
        public void transferred(String roomId, String messageId, long transferredBytes, long totalBytes, IM800Message.MessageDirection direction) {
            Log.d(LOG_TAG, "transferred:" + messageId + " " + transferredBytes + "/" + totalBytes);

            final IM800FileTransferListener current = getListener();
            if (current != null) {
                current.transferred(transferredBytes, totalBytes);
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int errorCode, String destination, String source, IM800Message.MessageDirection direction) {
            Log.d(LOG_TAG, "transferFinished:" + messageId + " " + destination);

            final IM800FileTransferListener current = getListener();
            if (current != null) {
                current.transferFinished(errorCode, destination, source);
            }
        }

        @Override
        public void transferFailed(String roomId, String messageId, int errorCode, String source, IM800Message.MessageDirection direction) {
            Log.d(LOG_TAG, "transferFailed:" + messageId + " " + source);

            final IM800FileTransferListener current = getListener();
            if (current != null) {
                current.transferFailed(errorCode, source);
            }
        }

        /**
         * The synchronized getter and setter share the relay's monitor, so a callback set on one
         * thread is seen by transfer events on another.
         */
        private synchronized void setListener(IM800FileTransferListener newListener) {
            listener = newListener;
        }

        private synchronized IM800FileTransferListener getListener() {
            return listener;
        }
    }

    /**
     * The one listener registered with the file manager. It routes each event to the relay stored
     * for its message ID and drops events for messages that have no entry.
     */
    private class FileTransferListener implements M800MessageFileTransferListener {

        @Override
        public void transferStarted(String roomId, String messageId, String source, long totalBytes, IM800Message.MessageDirection direction) {
            // containsKey and get are separate steps; the shown code only ever adds entries, so a
            // get after a true containsKey finds the relay.
            if (transferListeners.containsKey(messageId)) {
                transferListeners.get(messageId).transferStarted(roomId, messageId, source, totalBytes, direction);
            }
        }

        @Override
        public void transferred(String roomId, String messageId, long transferredBytes, long totalBytes, IM800Message.MessageDirection direction) {
            if (transferListeners.containsKey(messageId)) {
                transferListeners.get(messageId).transferred(roomId, messageId, transferredBytes, totalBytes, direction);
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int errorCode, String destination, String source, IM800Message.MessageDirection direction) {
            if (transferListeners.containsKey(messageId)) {
                transferListeners.get(messageId).transferFinished(roomId, messageId, errorCode, destination, source, direction);
            }
        }

        @Override
        public void transferFailed(String roomId, String messageId, int errorCode, String source, IM800Message.MessageDirection direction) {
            if (transferListeners.containsKey(messageId)) {
                transferListeners.get(messageId).transferFailed(roomId, messageId, errorCode, source, direction);
            }
        }
    }
}
