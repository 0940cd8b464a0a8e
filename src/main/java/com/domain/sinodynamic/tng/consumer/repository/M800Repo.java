/*
 * Extends BaseRepo with instant-messaging operations. These are account sign-up, connect,
 * disconnect and sign-out, chat room and message queries, sending image, video and audio, typing
 * and read receipts, calls, last-seen lookups and push-token updates. Methods returning rx
 * Observables deliver results to subscribers, while the message queries return List or IMMessage
 * values directly.
 */
package com.domain.sinodynamic.tng.consumer.repository;

import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.model.m800.ChatStateChangeEvent;
import com.domain.sinodynamic.tng.consumer.model.m800.IMLocation;
import com.domain.sinodynamic.tng.consumer.model.m800.M800ManagementCallbackResponse;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;

import java.io.File;
import java.util.List;

import rx.Observable;

public interface M800Repo extends BaseRepo {
    Observable<M800ManagementCallbackResponse> signUpM800(String username, String password, boolean automaticallyLogin);

    Observable<M800ManagementCallbackResponse> connectM800();

    Observable<Boolean> disconnectM800();

    Boolean hasSetUpM800();

    void setUsername(String username);

    Integer getTotalMessageCount(String imId);

    /**
     * Returns a Pair, giving the caller a Boolean and an accompanying Object from one call.
     */
    Pair<Boolean, Object> setUpM800(Object options);

    Observable<List<IMChatRoom>> getAllTypeOfChatRooms();

    Observable<Boolean> signOut();

    Observable<ChatStateChangeEvent> listenChatStateChangeEvent(String uuid);

    Observable<Boolean> sendComposingEvent(String pciId, boolean composing);

    Observable<List<IMSingleUserChatRoomParticipant>> getSingleUserCharRoomParticipant(String chatRoomPeerId);

    Observable<Integer> markAllChatMessageAsRead(String chatRoomId);

    Observable<ChatMessageEvent> listenMessageEvent();

    /**
     * The most detailed of three overloads. It adds a page size, an image-only filter and a
     * message id, named as a time boundary, to the room id.
     */
    List<IMMessage> queryIMMessageByRoomId(String chatRoomId, int size, boolean onlyImage, String beforeTimeOfMessageId);

    List<IMMessage> queryIMMessageByRoomId(String chatRoomId, int size, boolean onlyImage);

    List<IMMessage> queryIMMessageByRoomId(String chatRoomId);

    /**
     * sendVideo and sendAudio carry a millis value that sendImage lacks, and each emits
     * FileTransferStatus values.
     */
    Observable<FileTransferStatus> sendVideo(String chatRoomId, File file, BitmapWrapper thumbnail, IMLocation imLocation, long millis);

    Observable<FileTransferStatus> sendAudio(String chatRoomId, File file, IMLocation imLocation, long millis);

    boolean isUserKicked();

    /**
     * This means it's not getting {@link M800ManagementCallbackResponse}
     */
    Observable<CallEvent> listenCallEvent();


    IMMessage queryGenesisIMMessageByRoomId(String chatRoomId);

    Observable<FileTransferStatus> sendImage(String chatRoomId, File file, BitmapWrapper thumbnail, IMLocation imLocation);

    Observable<Boolean> sendDisplayReceipts(String messageId);

    Observable<CallEvent> makeOnNetCall(String recipientId);

    /**
     * The boolean flag is passed with the account id to choose whether the lookup goes to the
     * server.
     */
    Observable<UserLastSeen> queryUserLastSeen(String iMUserAccountId, boolean queryFromServer);

    Observable<M800ManagementCallbackResponse> updatePushToken(String token);

    IMMessage queryMessagesByMessageID(String messageID);

    /**
     * Returns an Observable of Boolean, as signOut and sendDisplayReceipts do.
     */
    Observable<Boolean> removeAllHistory(String chatRoomId);
}
