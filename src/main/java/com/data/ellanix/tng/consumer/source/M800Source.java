/*
 * Adapts the M800 messaging SDK to the app's repository interfaces. A lazily created singleton
 * sets up the SDK, the verification client and the call session manager, then offers sign-up,
 * connection, chat message, call, presence, chat state and file sending operations. Synchronous
 * SDK queries are wrapped with Observable.fromCallable, so they run when subscribed. SDK listeners
 * and one-shot callbacks are bridged through Observable.fromEmitter with buffered backpressure,
 * and the listener streams remove their listener on cancellation. SDK objects are turned into
 * domain models through M800MessageMapper and the wrapper classes. The other methods call
 * M800SDK.getInstance() or M800CallSessionManager.getInstance() directly, so they assume setUpM800
 * has already run.
 */
package com.data.ellanix.tng.consumer.source;

import android.content.Context;
import android.os.Bundle;

import com.data.ellanix.tng.consumer.entity.mapper.M800MessageMapper;
import com.data.ellanix.tng.consumer.model.BundleWrapper;
import com.data.ellanix.tng.consumer.model.M800ErrorWrapperImpl;
import com.data.ellanix.tng.consumer.model.m800.M800IMCallSessionWrapper;
import com.data.ellanix.tng.consumer.model.m800.M800IMChatRoomWrapper;
import com.data.ellanix.tng.consumer.model.m800.M800IMSingleUserChatRoomParticipantWrapper;
import com.data.ellanix.tng.consumer.model.m800.M800IMSingleUserChatRoomWrapper;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.data.ellanix.tng.consumer.util.Tools;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferFailedStatus;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferFinishedStatus;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStartedStatus;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferredStatus;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.model.m800.ChatStateChangeEvent;
import com.domain.sinodynamic.tng.consumer.model.m800.IMLocation;
import com.domain.sinodynamic.tng.consumer.model.m800.M800ManagementCallbackResponse;
import com.domain.sinodynamic.tng.consumer.model.m800.MessengerConfig;
import com.domain.sinodynamic.tng.consumer.model.m800.MessengerConfigurations;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;
import com.domain.sinodynamic.tng.consumer.model.m800.UserPresence;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800ApplicationPlatform;
import com.m800.sdk.M800Error;
import com.m800.sdk.user.IM800UserManager;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.M800PendingCallInfo;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomParticipant;
import com.m800.sdk.common.IM800FileTransferListener;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.verification.M800VerificationClient;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationManager;
import com.elvavo.chat.outgoing.file.M800FileContent;
import com.elvavo.chat.outgoing.file.M800FileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Cancellable;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Obtained only through getInstance. Its own state is just the setup flag; every operation reads
 * the SDK and call manager singletons afresh.
 */
public class M800Source extends BaseSource implements BaseRepo, M800Repo {
    /**
     * Written only by setUpM800. It is true only when the SDK instance and the call session
     * manager were both obtained. The AtomicBoolean makes the value visible to whichever thread
     * reads it next.
     */
    private AtomicBoolean m800SetUp = new AtomicBoolean(false);

    /**
     * Private so that the holder class is the only place an instance is created.
     */
    private M800Source() {

    }

    /**
     * Initialization-on-demand holder. The JVM initializes this nested class, and so creates the
     * instance, the first time getInstance reads it. Class initialization guarantees a single
     * instance without explicit locking.
     */
    private static class M800SourceHolder {
        private static M800Source instance = new M800Source();
    }

    /**
     * Every caller gets the same instance. Construction does nothing, so calling this does not set
     * up the SDK.
     */
    public static M800Source getInstance() {
        return M800SourceHolder.instance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Basic generic methods.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Boolean hasSetUpM800() {
        // Reports the cached flag only, without asking the SDK again, so it can stay true after
        // the SDK has become unusable until setUpM800 notices.
        return m800SetUp.get();
    }

    /**
     * Returns a pair of the combined readiness flag and the SDK object, which may be null. Steps
     * run in a fixed order: configuration is built and set, verification is configured from that
     * configuration, the SDK is initialized and fetched, the connection listener is added, and
     * then the call manager is initialized. For example, if the SDK is obtained but the call
     * manager lookup throws, the result is (false, sdk) and the flag stays false.
     */
    @Override
    public Pair<Boolean, Object> setUpM800(Object connectionDelegate) {
        // Fast path for a repeat call. If the SDK instance can still be fetched, the existing
        // instance is returned without reconfiguring anything.
        if (m800SetUp.get()) {
            try {
                return new Pair<>(true, M800SDK.getInstance());
            } catch (Exception e) {
                // Clearing the flag lets execution fall through to a full reinitialization when
                // the SDK instance can no longer be fetched.
                m800SetUp.set(false);
            }
        }

        // The SDK settings come from the static MessengerConfigurations.mMessengerConfig and the
        // context held by RefSingleton, so both must be filled before setup.
        M800SDKConfiguration configuration = createSdkConfiguration(RefSingleton.getInstance().getContext(), MessengerConfigurations.mMessengerConfig);

        // The configuration is handed to the SDK before initialize is called below.
        M800SDK.setConfiguration(configuration);

        // Verification reads its keys back from the configuration built above, so it has to come
        // after createSdkConfiguration.
        initVerification(configuration, MessengerConfigurations.mMessengerConfig);

        M800SDK.initialize();
        M800SDK sdk = null;
        boolean ready = false;

        // A failure here is only printed. sdk stays null, which leaves ready false and stops the
        // listener registration below.
        try {
            sdk = M800SDK.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sdk != null) {
            ready = true;
        }

        // The delegate is cast to the SDK's connection listener type. Passing any other non-null
        // object throws ClassCastException, and setup stops before the call manager is
        // initialized.
        if (ready && connectionDelegate != null) {
            sdk.getManagement().addConnectionListener((IM800Management.M800ManagementConnectionListener) connectionDelegate);
        }

        // Runs even when the SDK could not be obtained, so the call manager is initialized on
        // every full setup pass.
        initCallSessionManager();

        // Stays false if the call session manager cannot be obtained
        boolean callReady = false;
        try {
            // The non-short-circuit & still calls M800CallSessionManager.getInstance() when ready
            // is false. If that lookup throws, the catch leaves callReady false.
            callReady = ready & M800CallSessionManager.getInstance() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag stores the combined SDK and call manager result, not SDK readiness alone.
        m800SetUp.set(callReady);

        // When the call manager is missing, the pair can hold false together with a non-null SDK,
        // so callers should check the flag rather than the object.
        return new Pair<>(callReady, sdk);
    }

    @Override
    public Observable<M800ManagementCallbackResponse> signUpM800(final String phoneNumberOrUserName, final String countryCodeWithPlus, final boolean isPhoneNumber) {
        // The SDK is fetched when this method is called rather than when the Observable is
        // subscribed, so setup must precede the call itself.
        final M800SDK sdk = M800SDK.getInstance();

        return Observable.<M800ManagementCallbackResponse>fromEmitter(new Action1<Emitter<M800ManagementCallbackResponse>>() {

            @Override
            public void call(final Emitter<M800ManagementCallbackResponse> m800ManagementCallbackResponseEmitter) {
                Timber.d("signUpM800 start, %s, %s, %s", phoneNumberOrUserName, countryCodeWithPlus, isPhoneNumber);
                sdk
                        .getManagement()
                        .signup(
                                new M800UserIdentity(
                                        phoneNumberOrUserName,
                                        countryCodeWithPlus,
                                        isPhoneNumber
                                                ? M800UserIdentity.Type.PhoneNumber
                                                : M800UserIdentity.Type.SourceNetwork
                                ),
                                null,
                                IM800Management.M800Language.M800LanguageEnglish,
                                new IM800Management.M800ManagementCallback() {
                                    @Override
                                    public void complete(boolean success, M800Error m800Error, Bundle bundle) {
                                        Timber.d("signUpM800 complete %s %s %s", success, m800Error, bundle);
                                        m800ManagementCallbackResponseEmitter.onNext(
                                                new M800ManagementCallbackResponse(success, new M800ErrorWrapperImpl(m800Error), new BundleWrapper(bundle))
                                        );
                                        m800ManagementCallbackResponseEmitter.onCompleted();
                                    }
                                }
                        )
                ;
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * connect() runs on the subscribing thread when subscribed, and its boolean becomes the
     * response's success flag with no error or bundle. The start log and the SDK lookup happen at
     * call time, while the connection happens only on subscription.
     */
    @Override
    public Observable<M800ManagementCallbackResponse> connectM800() {
        final M800SDK sdk = M800SDK.getInstance();
        Timber.d("connectM800 start");

        return Observable.fromCallable(
                new Callable<M800ManagementCallbackResponse>() {
                    @Override
                    public M800ManagementCallbackResponse call() throws Exception {
                        boolean result = sdk.getManagement().connect();
                        Timber.d("connectM800 complete: %s", result);
                        return new M800ManagementCallbackResponse(result, null, null);
                    }
                }
        );
    }

    /**
     * Emits true whenever disconnect returns without throwing. Any exception reaches the
     * subscriber as onError through fromCallable.
     */
    @Override
    public Observable<Boolean> disconnectM800() {
        final M800SDK sdk = M800SDK.getInstance();
        return Observable.fromCallable(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Timber.d("sdk.getManagement().disconnect()");
                        sdk.getManagement().disconnect();
                        return true;
                    }
                }
        );
    }

    /**
     * Unlike connect and disconnect, the SDK is looked up inside the callable, so the lookup
     * happens at subscription time. The emitted value is the SDK's own signout result.
     */
    @Override
    public Observable<Boolean> signOut() {
        return Observable.fromCallable(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return M800SDK.getInstance().getManagement().signout();
                    }
                }
        );
    }

    /**
     * Registers the token with the GCM push type and uses the same one-shot pattern as sign-up:
     * one response, then completion, with failure carried inside the response.
     */
    @Override
    public Observable<M800ManagementCallbackResponse> updatePushToken(final String pushToken) {
        return Observable.fromEmitter(new Action1<Emitter<M800ManagementCallbackResponse>>() {
            @Override
            public void call(final Emitter<M800ManagementCallbackResponse> m800ManagementCallbackResponseEmitter) {
                M800SDK.getInstance()
                        .getManagement()
                        .updatePushToken(
                                pushToken,
                                IM800Management.PushType.GCM,
                                new IM800Management.M800ManagementCallback() {
                                    @Override
                                    public void complete(boolean success, M800Error m800Error, Bundle bundle) {
                                        m800ManagementCallbackResponseEmitter.onNext(
                                                new M800ManagementCallbackResponse(success, new M800ErrorWrapperImpl(m800Error), new BundleWrapper(bundle))
                                        );
                                        m800ManagementCallbackResponseEmitter.onCompleted();
                                    }
                                });
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // ChatMessage
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Observable<ChatMessageEvent> listenMessageEvent() {
        // Each subscription registers its own SDK listener, and the stream never completes on its
        // own. Events keep flowing until the subscriber unsubscribes, which removes that listener.
        Timber.d("listenMessageEvent Init");
        return Observable.fromEmitter(new Action1<Emitter<ChatMessageEvent>>() {

            @Override
            public void call(final Emitter<ChatMessageEvent> eventEmitter) {
                // The manager is captured once so that the same object is used to register the
                // listener, look up changed messages, and remove the listener.
                final IM800ChatMessageManager chatMessageManager = M800SDK.getInstance().getChatMessageManager();
                final IM800ChatMessageManager.Listener listener = new IM800ChatMessageManager.Listener() {
                    @Override
                    public void onNewIncomingChatMessage(IM800ChatMessage im800ChatMessage, boolean b) {
                        // The boolean argument from the SDK is not used, and every incoming
                        // message is emitted as NEW_INCOMING.
                        Timber.d("listenMessageEvent onNewIncomingChatMessage: %s", im800ChatMessage.getMessageID());
                        eventEmitter.onNext(new ChatMessageEvent(ChatMessageEvent.EventType.NEW_INCOMING, M800MessageMapper.turn(im800ChatMessage)));
                    }

                    @Override
                    public void onNewOutgoingChatMessage(IM800ChatMessage im800ChatMessage) {
                        Timber.d("listenMessageEvent onNewOutgoingChatMessage %s", im800ChatMessage.getMessageID());
                        eventEmitter.onNext(new ChatMessageEvent(ChatMessageEvent.EventType.NEW_OUTGOING, M800MessageMapper.turn(im800ChatMessage)));
                    }

                    @Override
                    public void onChatMessageDataChanged(String messageId, Bundle bundle) {
                        Timber.d("listenMessageEvent onChatMessageDataChanged %s :%s", messageId, bundle);
                        // The changed message is looked up again by its id, so the event carries
                        // the current stored state rather than the bundle.
                        eventEmitter.onNext(new ChatMessageEvent(ChatMessageEvent.EventType.CHAT_MSG_DATA_CHANGED, M800MessageMapper.turn(chatMessageManager.getChatMessage(messageId))));
                    }

                    // Removal callbacks are only logged. No event is emitted, so subscribers are
                    // not told about deleted messages through this stream.
                    @Override
                    public void onMessagesRemoved(String[] strings) {
                        Timber.d("listenMessageEvent onAllMessagesRemoved");
                    }

                    @Override
                    public void onAllMessagesRemoved(String s) {
                        Timber.d("listenMessageEvent onAllMessagesRemoved");
                    }
                };

                // The listener is added before the cancellation is set. Unsubscribing afterwards
                // always removes exactly the listener this subscription added.
                chatMessageManager.addChatMessageListener(listener);
                eventEmitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        chatMessageManager.removeChatMessageListener(listener);
                    }
                });
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Call
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Observable<CallEvent> listenCallEvent() {
        // Bridges call callbacks into CallEvents until the subscriber unsubscribes. A failed call
        // creation produces no event. Outgoing and incoming calls carry a wrapped session. Missed
        // calls and missing permissions carry a null session.
        return Observable.fromEmitter(new Action1<Emitter<CallEvent>>() {

            @Override
            public void call(final Emitter<CallEvent> eventEmitter) {
                final M800CallListener callListener =
                        new M800CallListener() {
                            @Override
                            public void onCreateCallFailed(int i, String s, String s1, IM800CallSession.Direction direction) {

                            }

                            @Override
                            public void onOutgoingCall(IM800CallSession im800CallSession) {
                                Timber.d("listenCallEvent onOutgoingCall :%s", im800CallSession.getCallID());
                                eventEmitter.onNext(new CallEvent(CallEvent.EventType.NEW_OUTGOING, M800IMCallSessionWrapper.turn(im800CallSession)));
                            }

                            @Override
                            public void onIncomingCall(IM800CallSession im800CallSession) {
                                Timber.d("listenCallEvent onIncomingCall :%s", im800CallSession.getCallID());
                                eventEmitter.onNext(new CallEvent(CallEvent.EventType.NEW_INCOMING, M800IMCallSessionWrapper.turn(im800CallSession)));
                            }

                            @Override
                            public void onMissedCall(String s, String s1, Set<IM800CallSession.Media> set) {
                                Timber.d("listenCallEvent onMissedCall");
                                // The two strings from the SDK are passed through in order, and
                                // the media set is not used.
                                eventEmitter.onNext(new CallEvent(CallEvent.EventType.NEW_MISSED, null, s, s1));
                            }

                            @Override
                            public void onMissAppPermissions(M800PendingCallInfo m800PendingCallInfo, String[] strings) {
                                Timber.d("onMissAppPermissions :%s :%s", m800PendingCallInfo.toString(), strings.toString());
                                // Missing permissions become a NO_PERMISSION event with a null
                                // session and empty strings. The pending call info and permission
                                // names appear only in the log.
                                eventEmitter.onNext(new CallEvent(CallEvent.EventType.NO_PERMISSION, null, "", ""));
                            }
                        };
                // Assumes initCallSessionManager has already run, since getInstance is called
                // while subscribing.
                M800CallSessionManager.getInstance().addCallListener(callListener);
                eventEmitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        // The manager is fetched again at cancellation time, and the same listener
                        // instance is removed.
                        M800CallSessionManager.getInstance().removeCallListener(callListener);
                    }
                });
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Runs synchronously on the caller's thread. The mapper converts the SDK message into the
     * domain model.
     */
    @Override
    public IMMessage queryMessagesByMessageID(String messageID) {
        IM800ChatMessage im800ChatMessage = M800SDK.getInstance().getChatMessageManager().getChatMessage(messageID);
        return M800MessageMapper.turn(im800ChatMessage);
    }

    @Override
    public Integer getTotalMessageCount(String roomID) {
        // Boxes the SDK's count for the room into an Integer.
        return new Integer(M800SDK.getInstance().getChatMessageManager().getChatMessagesCount(roomID));
    }

    @Override
    public List<IMMessage> queryIMMessageByRoomId(String roomID) {
        // Integer.MAX_VALUE as the amount asks for every message in the room, newest first.
        return queryIMMessageByRoomId(roomID, Integer.MAX_VALUE, true);
    }

    @Override
    public List<IMMessage> queryIMMessageByRoomId(String roomID, int amount, boolean newestFirst) {
        // Each SDK message is mapped one by one, and the list keeps the order the SDK returned.
        List<IM800ChatMessage> result =
                M800SDK.getInstance().getChatMessageManager().getChatMessages(roomID, amount, newestFirst);
        Timber.d("queryIMMessageByRoomId roomId: %s amount: %s newestFirst: %s result.size: %s", roomID, amount, newestFirst, result.size());
        List<IMMessage> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(M800MessageMapper.turn(result.get(i)));
        }
        return list;
    }

    @Override
    public List<IMMessage> queryIMMessageByRoomId(String roomID, int amount, boolean newestFirst, String nextQueryMsgId) {
        // Paging variant. The SDK takes the cursor message id before the ordering flag, which is
        // the reverse of this method's parameters. The mapping loop matches the non-paged
        // overload.
        List<IM800ChatMessage> result =
                M800SDK.getInstance().getChatMessageManager().getChatMessages(roomID, amount, nextQueryMsgId, newestFirst);
        List<IMMessage> list = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            list.add(M800MessageMapper.turn(result.get(i)));
        }
        return list;
    }

    @Override
    public IMMessage queryGenesisIMMessageByRoomId(String roomID) {
        // Asking for one message with newestFirst false returns the oldest message in the room.
        // For an empty room the list is empty and the method returns null.
        List<IMMessage> list = queryIMMessageByRoomId(roomID, 1, false);
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    public boolean isUserKicked() {
        // True whenever the SDK reports no signed-up user, so it is also true before the first
        // signup.
        return !M800SDK.getInstance().hasUserSignedUp();
    }

    @Override
    public void setUsername(String mUsername) {
        // Both callbacks are empty, so the caller receives neither completion nor the packet
        // error.
        M800SDK.getInstance().getAccountManager().setName(mUsername, new IM800AccountManager.UpdateUserProfileCallback() {
            @Override
            public void complete() {

            }

            @Override
            public void error(M800PacketError m800PacketError, String s) {

            }
        });
    }

    @Override
    public Observable<UserLastSeen> queryUserLastSeen(final String userId, final boolean useCache) {
        // With useCache, a user whose presence is already known online is answered without asking
        // the server; otherwise the SDK queries last_seen and the callback emits one value.
        return Observable.<UserLastSeen>fromEmitter(new Action1<Emitter<UserLastSeen>>() {
            @Override
            public void call(final Emitter<UserLastSeen> emitter) {
                IM800UserManager userManager = M800SDK.getInstance().getUserManager();
                if (useCache && userManager.isUserOnline(userId)) {
                    // The cached answer has no last-seen time and is passed as null.
                    emitter.onNext(new UserLastSeen(UserPresence.Online, null));
                    emitter.onCompleted();
                    return;
                }
                userManager.queryLastSeen(userId, new IM800UserManager.QueryLastSeenCallback() {
                    @Override
                    public void onComplete(String jid, IM800UserManager.UserPresence presence, Date lastSeen) {
                        // The SDK presence is mapped by enum constant name. The domain
                        // UserPresence must have a constant for every SDK name, or valueOf throws
                        // IllegalArgumentException inside the callback.
                        emitter.onNext(new UserLastSeen(UserPresence.valueOf(presence.name()), lastSeen));
                        emitter.onCompleted();
                    }

                    @Override
                    public void onError(String jid, M800Error error) {
                        // The error becomes onError with the jid and the SDK error text in the
                        // message.
                        emitter.onError(new IllegalStateException("queryLastSeen " + jid + ": " + error));
                    }
                });
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Send Messages
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Observable<FileTransferStatus> sendImage(final String roomId, final File imageFile, BitmapWrapper thumbnail, IMLocation imLocation) {
        // The file is sent as image/jpeg content on subscription. The emitter only ever receives
        // an error, when the SDK refuses the message. With NO_ERROR the stream stays open with no
        // values. The log call dereferences imageFile, so a null file throws before the Observable
        // is built.
        Timber.d("sendImage roomId: %s exists: %s imageFile: %s thumbnail: %s", roomId, imageFile.exists(), imageFile, thumbnail != null ? thumbnail.getBitmapObject() : null);
        return Observable.fromEmitter(new Action1<Emitter<FileTransferStatus>>() {
            @Override
            public void call(Emitter<FileTransferStatus> chatRoomErrorEmitter) {
                // The MIME type is fixed to image/jpeg whatever the file actually contains.
                M800ChatRoomError result = M800SDK
                        .getInstance()
                        .getChatMessageManager()
                        .sendMessage(
                                roomId,
                                new M800FileContent.Builder()
                                        .setMimeType("image/jpeg")
                                        .setFileSource(new M800FileSource(imageFile))
                                        .build()
                        );
                failSendIfRefused(chatRoomErrorEmitter, result);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public Observable<FileTransferStatus> sendVideo(final String roomId, final File videoFile, BitmapWrapper thumbnail, IMLocation imLocation, final long videoDuration) {
        // Built like sendImage, but no MIME type is set on the content. On subscription the result
        // only matters if the SDK refuses the message.
        Timber.d("sendVideo videoFile: %s exists: %s bitmap: %s videoDuration: %s", videoFile, videoFile.exists(), thumbnail, videoDuration);
        return Observable.fromEmitter(new Action1<Emitter<FileTransferStatus>>() {
            @Override
            public void call(Emitter<FileTransferStatus> chatRoomErrorEmitter) {
                M800ChatRoomError result = M800SDK
                        .getInstance()
                        .getChatMessageManager()
                        .sendMessage(
                                roomId,
                                new M800FileContent.Builder()
                                        .setFileSource(new M800FileSource(videoFile))
                                .build()
                        );
                failSendIfRefused(chatRoomErrorEmitter, result);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public Observable<FileTransferStatus> sendAudio(final String roomId, final File audioFile, IMLocation imLocation, final long audioDuration) {
        // The content is sent with the fixed MIME type audio/mp4a-latm. The result description is
        // logged before the refusal check.
        Timber.d("sendAudio roomId: %s exists: %s audioFile: %s audioDuration: %s", roomId, audioFile.exists(), audioFile, audioDuration);
        return Observable.fromEmitter(new Action1<Emitter<FileTransferStatus>>() {
            @Override
            public void call(Emitter<FileTransferStatus> chatRoomErrorEmitter) {
                M800ChatRoomError result = M800SDK
                        .getInstance()
                        .getChatMessageManager()
                        .sendMessage(
                                roomId,
                                new M800FileContent.Builder()
                                        .setMimeType("audio/mp4a-latm")
                                        .setFileSource(new M800FileSource(audioFile))
                                        .build()
                        );
                Timber.d("sendAudio result: %s", result.getDescription());
                failSendIfRefused(chatRoomErrorEmitter, result);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public Observable<List<IMChatRoom>> getAllTypeOfChatRooms() {

        // The SDK is captured at call time. The three room lookups below run on subscription, and
        // a failure in any one of them fails the whole Observable.
        final M800SDK sdk = M800SDK.getInstance();

        // Single-user rooms get the single-user wrapper, while multi-user and SMS rooms share the
        // generic M800IMChatRoomWrapper. Each source's list is flattened into items, the items are
        // merged, and toList gathers them into one list. All sources are synchronous callables, so
        // on a single thread the list holds single-user, then multi-user, then SMS rooms.
        return Observable.fromCallable(
                new Callable<List<IM800SingleUserChatRoom>>() {
                    @Override
                    public List<IM800SingleUserChatRoom> call() throws Exception {
                        return sdk.getSingleUserChatRoomManager().getChatRooms();
                    }
                }).flatMapIterable(
                new Func1<List<IM800SingleUserChatRoom>, Iterable<IM800SingleUserChatRoom>>() {
                    @Override
                    public Iterable<IM800SingleUserChatRoom> call(List<IM800SingleUserChatRoom> im800SingleUserChatRooms) {
                        return im800SingleUserChatRooms;
                    }
                }).map(
                new Func1<IM800SingleUserChatRoom, IMChatRoom>() {
                    @Override
                    public IMChatRoom call(IM800SingleUserChatRoom im800SingleUserChatRoom) {
                        return new M800IMSingleUserChatRoomWrapper(im800SingleUserChatRoom);
                    }
                }
        ).mergeWith(
                Observable.fromCallable(
                        new Callable<List<? extends IM800ChatRoom>>() {
                            @Override
                            public List<? extends IM800ChatRoom> call() throws Exception {
                                return sdk.getMultiUserChatRoomManager().getChatRooms();
                            }
                        }
                ).mergeWith(
                        Observable.fromCallable(
                                new Callable<List<? extends IM800ChatRoom>>() {
                                    @Override
                                    public List<? extends IM800ChatRoom> call() throws Exception {
                                        return sdk.getSMSChatRoomManager().getChatRooms();
                                    }
                                }
                        )
                ).flatMapIterable(
                        new Func1<List<? extends IM800ChatRoom>, Iterable<? extends IM800ChatRoom>>() {
                            @Override
                            public Iterable<? extends IM800ChatRoom> call(List<? extends IM800ChatRoom> im800ChatRooms) {
                                return im800ChatRooms;
                            }
                        }
                ).map(
                        new Func1<IM800ChatRoom, IMChatRoom>() {
                            @Override
                            public IMChatRoom call(IM800ChatRoom im800ChatRoom) {
                                return new M800IMChatRoomWrapper(im800ChatRoom);
                            }
                        }
                )
        ).toList();
    }

    @Override
    public Observable<List<IMSingleUserChatRoomParticipant>> getSingleUserCharRoomParticipant(final String roomId) {
        // Looks up the room's participants on subscription, wraps each one, and emits them as a
        // single list. A room with no participants emits an empty list.
        return Observable.fromCallable(
                new Callable<List<IM800SingleUserChatRoomParticipant>>() {
                    @Override
                    public List<IM800SingleUserChatRoomParticipant> call() throws Exception {
                        return M800SDK.getInstance().getSingleUserChatRoomManager().getParticipants(roomId);
                    }
                }
        ).flatMapIterable(
                new Func1<List<IM800SingleUserChatRoomParticipant>, Iterable<IM800SingleUserChatRoomParticipant>>() {
                    @Override
                    public Iterable<IM800SingleUserChatRoomParticipant> call(List<IM800SingleUserChatRoomParticipant> im800SingleUserChatRoomParticipants) {
                        return im800SingleUserChatRoomParticipants;
                    }
                }
        ).map(
                new Func1<IM800SingleUserChatRoomParticipant, IMSingleUserChatRoomParticipant>() {
                    @Override
                    public IMSingleUserChatRoomParticipant call(IM800SingleUserChatRoomParticipant im800SingleUserChatRoomParticipant) {
                        return new M800IMSingleUserChatRoomParticipantWrapper(im800SingleUserChatRoomParticipant);
                    }
                }
        ).toList();
    }

    @Override
    public Observable<Integer> markAllChatMessageAsRead(final String roomId) {
        // Emits the integer the SDK returns from marking the room's messages read.
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return M800SDK.getInstance().getChatMessageManager().markAllChatMessagesAsRead(roomId);
            }
        });
    }

    @Override
    public Observable<Boolean> sendDisplayReceipts(final String displayChatRoomId) {

        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public Observable<ChatStateChangeEvent> listenChatStateChangeEvent(final String roomId) {

        // Each subscription adds a chat state listener scoped to roomId. The SDK state is mapped
        // by enum name to IMMessage.ChatState, so the two enums must share constant names.
        return Observable.fromEmitter(new Action1<Emitter<ChatStateChangeEvent>>() {

            @Override
            public void call(final Emitter<ChatStateChangeEvent> chatStateChangeEventEmitter) {
                final IM800ChatMessageManager.ChatStateListener chatStateListener = new IM800ChatMessageManager.ChatStateListener() {
                    @Override
                    public void onChatStateChanged(String roomId, String jid, IM800ChatMessageManager.ChatState chatState) {
                        Timber.d("onChatStateChanged: roomId: %s jid: %s chatState: %s", roomId, jid, chatState);
                        chatStateChangeEventEmitter.onNext(new ChatStateChangeEvent(IMMessage.ChatState.valueOf(chatState.name()), jid, roomId));
                    }
                };

                // The cancellation is registered before the listener is added, so unsubscribing
                // removes this listener instance.
                chatStateChangeEventEmitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        M800SDK.getInstance().getChatMessageManager().removeChatStateListener(chatStateListener);
                    }
                });

                Timber.d("addChatStateListener: roomId: %s", roomId);
                M800SDK.getInstance().getChatMessageManager().addChatStateListener(roomId, chatStateListener);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    @Override
    public Observable<Boolean> sendComposingEvent(final String roomId, final boolean composing) {
        // true sends Composing and false sends StopComposing. The stream emits true only when the
        // SDK answers NO_ERROR.
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                M800ChatRoomError error = M800SDK.getInstance().getChatMessageManager()
                        .sendChatState(roomId, composing ? IM800ChatMessageManager.ChatState.Composing : IM800ChatMessageManager.ChatState.StopComposing);
                Timber.d("sendComposingEvent: roomId: %s composing: %s error: %s", roomId, composing, error);
                return error.equals(M800ChatRoomError.NO_ERROR);
            }
        });
    }

    @Override
    public Observable<Boolean> removeAllHistory(final String roomId) {
        // Emits TRUE whenever the delete call returns without throwing. An exception surfaces as
        // onError.
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Timber.d("deleteAllMessagesInRoom  roomId:%s", roomId);
                M800SDK.getInstance().getChatMessageManager().deleteAllMessagesInRoom(roomId);
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public Observable<CallEvent> makeOnNetCall(final String jid) {
        Timber.d("makeOnNetCall jid:%s", jid);
        // Every subscription places a new audio-only on-net call, reads the manager's current
        // session, emits it as NEW_OUTGOING and completes. It assumes makeOnnetCall has made that
        // session current by the time it returns.
        return Observable.create(new Observable.OnSubscribe<CallEvent>() {
            @Override
            public void call(Subscriber<? super CallEvent> subscriber) {
                M800CallSessionManager manager = M800CallSessionManager.getInstance();
                manager.makeOnnetCall(jid, IM800CallSession.Media.AUDIO);
                IM800CallSession callSession = manager.getCurrentCallSession();
                Timber.d("makeOnNetCall callSession:%s", callSession.getCallID());
                subscriber.onNext(new CallEvent(CallEvent.EventType.NEW_OUTGOING, M800IMCallSessionWrapper.turn(callSession)));
                subscriber.onCompleted();
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // File Transfer Listener
    //////////////////////////////////////////////////////////////////////////////////////////////////

    // NO_ERROR only means the SDK queued the message; the upload runs later, and callers delete
    // the sent file on completion, so success does not complete the stream here.
    private static void failSendIfRefused(Emitter<FileTransferStatus> emitter, M800ChatRoomError result) {
        // The constant is on the left, so a null result also counts as refused. For example, null
        // yields onError with the message "sendMessage: null".
        if (!M800ChatRoomError.NO_ERROR.equals(result)) {
            emitter.onError(new IllegalStateException("sendMessage: " + result));
        }
    }

    /**
     * Turns the SDK's transfer callbacks into FileTransferStatus values: STARTED with path and
     * size, TRANSFERRING with progress, FINISHED with code, URL and local path, and FAILED with
     * code and path. Both finishing and failing complete the stream, so a failed transfer arrives
     * as a value, not as onError.
     */
    private IM800FileTransferListener createFileTransferListener(final Emitter<FileTransferStatus> emitter) {
        return new IM800FileTransferListener() {
            @Override
            public void transferStarted(String filePath, long fileSize) {
                Timber.d("transferStarted filePath: %s fileSize: %s", filePath, fileSize);
                emitter.onNext(new FileTransferStartedStatus(FileTransferStatus.Status.STARTED, filePath, fileSize));
            }

            @Override
            public void transferred(long transferredBytes, long fileSize) {
                Timber.d("transferred transferredBytes: %s fileSize: %s", transferredBytes, fileSize);
                // Progress is passed as raw byte counts. For example, transferred(512, 2048) emits
                // TRANSFERRING with 512 of 2048 bytes, and consumers compute any percentage.
                emitter.onNext(new FileTransferredStatus(FileTransferStatus.Status.TRANSFERRING, transferredBytes, fileSize));
            }

            @Override
            public void transferFinished(int code, String url, String localPath) {
                Timber.d("transferFinished code: %s url: %s localPath: %s", code, url, localPath);
                emitter.onNext(new FileTransferFinishedStatus(FileTransferStatus.Status.FINISHED, code, url, localPath));
                emitter.onCompleted();
            }

            @Override
            public void transferFailed(int code, String localPath) {
                Timber.d("transferFailed code: %s localPath: %s", code, localPath);
                emitter.onNext(new FileTransferFailedStatus(FileTransferStatus.Status.FAILED, code, localPath));
                emitter.onCompleted();
            }
        };
    }

    /**
     * Copies every identifying, authentication, host and capability value from the messenger
     * config into the SDK builder. The application context is used so the SDK does not keep a
     * shorter-lived Context.
     */
    private static M800SDKConfiguration createSdkConfiguration(Context context, MessengerConfig messengerConfig) {
        M800SDKConfiguration.Builder builder = new M800SDKConfiguration.Builder();

        builder.setApplicationContext(context.getApplicationContext());

        // Use application context
        builder.setApplicationContext(context.getApplicationContext());

        // Application identifier used to identify the application.
        builder.setApplicationIdentifier(messengerConfig.getApplicationIdentifier());

        // Application key for authentication from server.
        builder.setApplicationKey(messengerConfig.getApplicationKey());

        // Application secret for authentication from server.
        builder.setApplicationSecret(messengerConfig.getApplicationSecret());

        // Platform the SDK runs on.
        builder.setApplicationPlatform(M800ApplicationPlatform.AndroidPhone);

        // The version of the application.
        builder.setApplicationVersion(messengerConfig.getApplicationVersion());

        // Developer key for authentication from server.
        builder.setDeveloperKey(messengerConfig.getDeveloperKey());

        // Carrier ID
        builder.setCarrier(messengerConfig.getCarrier());

        // User capabilities for this application
        builder.setCapabilities(messengerConfig.getCapabilities());

        // Days until the server token is renewed.
        builder.setExpiration(messengerConfig.getExpiration());

        // Certificate needed to establish the IM connection.
        builder.setCertificateForIM(messengerConfig.getCertificateForIM());

        // Default IM hosts
        builder.setDefaultIMHosts(messengerConfig.getDefaultIMHosts());

        // Default HTTPS signup hosts
        builder.setHTTPSignupHosts(messengerConfig.getHttpsSignupHosts());

        // Native contact sync is always turned off, whatever the messenger config holds.
        builder.setNativeContactSyncDisabled(true);

        return builder.build();
    }

    /**
     * Reuses the application key, app secret and developer key already placed in the SDK
     * configuration. The developer secret and verification hosts come from the messenger config.
     * The host array is copied into a mutable ArrayList for the builder.
     */
    private static void initVerification(M800SDKConfiguration config, MessengerConfig messengerConfig) {
        String developerSecret = messengerConfig.getDeveloperSecret();
        String[] defaultHTTPSignupHosts = messengerConfig.getDefaultVerificationHosts();
        M800VerificationConfiguration.Builder builder = new M800VerificationConfiguration.Builder()
                .applicationKey(config.getApplicationKey())
                .appSecret(config.getApplicationSecret())
                .developerKey(config.getDeveloperKey())
                .devSecret(developerSecret)
                .hosts(new ArrayList<>(Arrays.asList(defaultHTTPSignupHosts)));

        // Set the verification client logging level.
        M800VerificationClient.setLogLevel(1);

        // The verification manager is obtained with the RefSingleton context, configured, and then
        // asked to load phone number info under the new configuration.
        M800VerificationManager verificationManager = M800VerificationClient.getVerificationManager(RefSingleton.getInstance().getContext());
        verificationManager.setConfiguration(builder.build());
        verificationManager.loadPhoneNumberInfo();
    }

    /**
     * The three assets are copied into the cache folder because the call configuration takes File
     * objects rather than asset streams. Video call support is disabled, which matches
     * makeOnNetCall requesting audio only. Every full pass of setUpM800 calls this again.
     */
    private void initCallSessionManager() {
        Context context = RefSingleton.getInstance().getContext();
        File cacert = Tools.copyAssetToCacheFolder(context, "cacert.crt");
        File hold_tone = Tools.copyAssetToCacheFolder(context, "hold_tone.raw");
        File ringback = Tools.copyAssetToCacheFolder(context, "bell_ringback.raw");

        M800CallSessionManager.init(context,
                new M800CallConfiguration.Builder()
                        .certificate(cacert)
                        .holdTone(hold_tone)
                        .ringbackTone(ringback)
                        .setVideoCallSupportEnabled(false)
                        .build());
    }
}
