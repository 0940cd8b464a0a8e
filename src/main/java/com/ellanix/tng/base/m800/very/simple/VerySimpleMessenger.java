package com.ellanix.tng.base.m800.very.simple;

import android.os.Bundle;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.model.m800.ChatStateChangeEvent;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;
import com.domain.sinodynamic.tng.consumer.net.http.block.DownloadProgress;
import com.domain.sinodynamic.tng.consumer.servant.Servant;

import java.util.List;

import rx.Observable;

/**
 * Messaging facade in which almost every operation reports its outcome through the returned rx
 * Observable rather than a direct value.
 */
public interface VerySimpleMessenger extends Servant {
    /**
     * Lifecycle states the messenger reports through getStatus.
     */
    enum MessengerStatus{
        ZYGOTE, INITIATED, CONNECTED, SIGNED_UP
    }
    Observable<Boolean> connectSimply();
    Observable<Boolean> deactivateACSimply();
    Observable<Boolean> markAllChatMessageAsRead(final String roomID);
    Observable<Boolean> sendDisplayReceipts(String packetID);
    Observable<Boolean> removeChatHistoryByRoomId(String roomID);
    Observable<Boolean> removeChatHistoryByTngId(String roomID);
    Observable<List<IMSingleUserChatRoomParticipant>> getSingleUserChatRoomParticipants(String roomID);

    void setUsername(String username);
    String getUsrID();
    String getTngIDSignedUp();

    Observable<CallEvent> makeOnNetCall(String target);

    /**
     * Observable results emit messages one at a time, whereas queryAllMessages hands them back
     * together.
     */
    Observable<IMMessage> queryMessages(String roomID);

    Observable<IMMessage> queryGenesisMessage(String roomID);
    /**
     * Async query messages of a room.
     *
     * @param roomId the roomID
     * @param batchSize the expected number of messages you want to receive.
     * @param showToastIfNoMoreMessage if false, then no toast for showing "no more messages"
     * @param messageId if you want query the messages after/before a given messageID, set this value, otherwise null
     * @return the queried messages
     */
    Observable<IMMessage> queryMessageRoomBased(String roomId, int batchSize, boolean showToastIfNoMoreMessage, String messageId);
    /**
     * Returns a plain List, so the whole result is built before the call returns, on the caller's
     * thread.
     */
    List<IMMessage> queryAllMessages(String roomID);

    /**
     * Query 1 message
     * @param messageID the message you want to query
     */
    IMMessage queryMessagesByMessageID(String messageID);

    /**
     * Takes the same kind of paging arguments as queryMessageRoomBased: room, batch size, toast
     * flag and a message ID.
     */
    Observable<IMMessage> queryMessageByLastMessageID(final String roomID, int batchSize, boolean showNoMoreMessageToast, String lastMessageIDFromDB);

    /**
     * for the given Username, query the last seen.
     * @param username may be remote or local user
     * @param clearCache if should clear cache and update
     * @return status of user
     */
    Observable<UserLastSeen> queryLastSeen(String username, boolean clearCache);
    boolean isIncomingCallNotification(Bundle notificationData);
    String getCallIDFromNotification(Bundle notificationData);
    void handlePushNotification(Bundle extras);
    String getSingleUserRoomIDByRecipient(String myTngID);
    String getConstantDownloadPath(IMMessage message);
    String getConstantDownloadUri(IMMessage message);
    boolean localFileExist(IMMessage message);
    String getRoomID(String tngID);
    String extractIDFromJid(String fromTngID);
    Observable<Integer> getTotalMessageCount(String roomID);


    /**
     * Streams of incoming call and chat message events.
     */
    Observable<CallEvent> getNewIMCallEventObs();
    Observable<ChatMessageEvent> getNewIMMessageEventObs();

    Observable<List<IMChatRoom>> getChatRooms();

    Observable<FileTransferStatus> observeFileTransferStatus(String packetID);

    Observable<DownloadProgress> downloadIMMedia(IMMediaMessage sourceMessage);

    Observable<Boolean> sendComposingEvent(String roomID, boolean state);

    Observable<ChatStateChangeEvent> listenChatStateChangeEvent(String roomID);

    Observable<Boolean> signUpSimply(String username, String password, boolean isRestoringAccount);

    Observable<Boolean> init();

    /**
     * The Uri parameter is the http.block Uri type, not android.net.Uri.
     */
    Observable<FileTransferStatus> sendImage(String roomID, com.domain.sinodynamic.tng.consumer.net.http.block.Uri sourceUri, String thumbnailCachePath, String caption);
    Observable<FileTransferStatus> sendAudio(String roomID, String wavFilePath, String amrFilePath);
    /**
     * Same Uri type as sendImage, not android.net.Uri.
     */
    Observable<FileTransferStatus> sendVideo(String roomID, com.domain.sinodynamic.tng.consumer.net.http.block.Uri sourceUri, String androidVideoThumbnailPath, String amrFilePath);
    Observable<Boolean> sendMessageSimply(String messageBody, String roomID);
    void userGoOnline();
    void userGoOffline();
    String getIDByTngID(String jid);

    Observable<Boolean> refreshPushService();

    MessengerStatus getStatus();
}
