/*
 * Implements the group chat room manager. Each call checks its arguments, looks up the room
 * through ElvavoChatRoomFactory, and hands changes to the ElvavoMUC room object; room creation
 * instead sends a GroupCreateRequest IQ on the channel of the connection given to
 * setElvavoConnect. Callers hear back through callbacks posted to the main thread: failures to
 * check or issue a request are reported at once with the error's description, and server answers
 * arrive later through ElvavoIQCallback. Read queries for rooms, participants, icon attributes and
 * mute state go to the local database through ManagedObjectFactory. Database room events reach
 * this instance through DBChatRoomListener and are relayed to per-room and global listeners. Those
 * listeners sit in maps guarded by one lock and are copied before they are called. Icon work runs
 * on background threads: cache building waits on a latch with one slot per room, and an icon
 * change decodes, then encodes and sends, in two background steps.
 */
package com.m800.sdk.chat.impl;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.chat.muc.M800RoomNotificationStatus;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.packet.GroupCreateRequest;
import com.elvavo.chat.packet.GroupResponse;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatMember;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Serves both as the public group-room manager and as an IChatRoomListener, so the database events
 * registered for in the constructor arrive on this same instance and are relayed to the listeners
 * kept in the fields below.
 */
public class M800MultiUserChatRoomManagerImpl implements IM800MultiUserChatRoomManager, IChatRoomListener {

    private static final String LOG_TAG = M800MultiUserChatRoomManagerImpl.class.getSimpleName();

    /**
     * Default handed to GroupMaxParticipantsCount.intValue; getMaxParticipantNum returns whatever
     * that call gives back with this default.
     */
    private static final int DEFAULT_MAX_PARTICIPANTS = 100;

    /**
     * Theme IDs must be 1 to 100 characters drawn only from ASCII letters, digits and underscore.
     * changeChatRoomThemeId uses matches(), so the whole string must fit: "night_2" passes, while
     * "night-2", "" or a 101-character ID gives INVALID_PARAMETER.
     */
    private static final String THEME_ID_PATTERN = "[A-Z0-9a-z_]{1,100}";
    /**
     * 60 * 1000 = 60,000, used three ways: as the byte budget when decoding the source image, as
     * the budget handed to ImageHelper.encodeBitmap, and as the upper bound on the encoded
     * string's length checked in ChangeChatRoomIconTask.
     */
    private static final int MAX_ICON_BYTES = 60 * 1000;
    /**
     * Passed as both the width and the height bound to decodeSampledBitmapFromSource in
     * changeChatRoomIcon.
     */
    private static final int ICON_MAX_DIMENSION = 768;

    /**
     * Maps a room ID to the listeners for that room only. A room's set is created on first
     * registration; removeChatRoomListener only empties it and never removes it, while
     * clearChatRoomListeners drops the whole map. All access goes through lock.
     */
    private Map<String, Set<IM800MultiUserChatRoomListener>> roomListenersById = new HashMap<>();
    /**
     * Listeners that get events for every group room; getRoomListeners appends them after the
     * room-specific ones whenever an event is dispatched.
     */
    private Set<IM800MultiUserChatRoomListener> globalRoomListeners = new HashSet<>();
    /**
     * Maps a room ID to the listeners told when setRoomNotificationStatus succeeds for that room.
     * Like the smart-notification map below, clearChatRoomListeners leaves it untouched.
     */
    private Map<String, Set<OnRoomNotificationStatusChangedListener>> roomNotificationListeners = new HashMap<>();
    /**
     * Maps a room ID to the listeners told when setSmartNotificationEnabled succeeds for that
     * room; guarded by lock.
     */
    private Map<String, Set<OnSmartNotificationChangedListener>> smartNotificationListeners = new HashMap<>();
    /**
     * Single monitor for all four listener collections. It is distinct from the instance monitor
     * taken by setElvavoConnect and getElvavoConnect, so listener changes never wait on connection
     * access.
     */
    private final Object lock = new Object();

    /**
     * Null until setElvavoConnect is called. While it is null, sendIq reports
     * NOT_CONNECTED_SERVER, and the null is passed as is to every
     * ElvavoChatRoomFactory.getChatRoom lookup.
     */
    private ElvavoConnectMassMarket elvavoConnect;

    /**
     * Translates integer codes from issuing requests (fromErrorCode) and server packet errors
     * (toChatRoomError) into M800ChatRoomError values, and lists stored rooms by type for
     * getChatRooms.
     */
    private final M800ChatRoomUtils chatRoomUtils = new M800ChatRoomUtils();

    public M800MultiUserChatRoomManagerImpl() {
        // Registers this instance for database room events, which come back through the
        // IChatRoomListener methods at the end of this class and are relayed to registered
        // listeners.
        DBChatRoomListener.getInstance().addChatRoomListener(null, this);
    }

    /**
     * Synchronized together with getElvavoConnect, so a connection set on one thread is seen by
     * the background tasks and callbacks that read it later.
     */
    public synchronized void setElvavoConnect(final ElvavoConnectMassMarket elvavoConnect) {
        this.elvavoConnect = elvavoConnect;
    }

    /**
     * All reads go through here rather than the field so they take the same monitor as the setter;
     * it may return null before a connection is set.
     */
    private synchronized ElvavoConnectMassMarket getElvavoConnect() {
        return elvavoConnect;
    }

    @Override
    public void addChatRoomListener(IM800MultiUserChatRoomListener listener) {
        // A null listener is rejected at registration, so it can never sit in a set and fail later
        // during dispatch on the main thread.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            globalRoomListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomId, IM800MultiUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        // TextUtils.isEmpty covers both null and "", so neither can become a key of
        // roomListenersById.
        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        synchronized (lock) {
            // Fetches or lazily creates the set for this room. Because it is a HashSet,
            // registering the same listener twice for one room still delivers each event only once
            // from this set.
            Set<IM800MultiUserChatRoomListener> list = roomListenersById.get(roomId);
            if (list == null) {
                list = new HashSet<>();
                roomListenersById.put(roomId, list);
            }

            list.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800MultiUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Removes the listener from every room's set as well as from the global set, so one
            // call undoes all of its registrations; emptied room sets stay in the map.
            for (Set<IM800MultiUserChatRoomListener> listeners : roomListenersById.values()) {
                listeners.remove(listener);
            }

            globalRoomListeners.remove(listener);
        }
    }

    @Override
    public void clearChatRoomListeners() {
        // Only the room-event listeners are cleared; notification-status and smart-notification
        // listeners stay registered.
        synchronized (lock) {
            roomListenersById.clear();
            globalRoomListeners.clear();
        }
    }

    @Override
    public void createChatRoom(@NonNull final String title, @NonNull final String[] jids, @Nullable final CreateMultiUserChatRoomCallback callback) {
        M800ChatRoomError chatRoomError;
        // Checked before anything is built or sent. On failure no request goes out, and the
        // callback, if any, gets INVALID_PARAMETER below.
        if (!validateCreateParams(title, jids)) {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;

        } else {
            // Build the group create request
            ChatGroup chatGroup = new ChatGroup();
            chatGroup.setSubject(title);

            // Each given JID becomes one ChatMember in the request, in array order; duplicates are
            // passed on unchanged.
            for (String jid : jids) {
                ChatMember chatMember = new ChatMember();
                chatMember.setJid(jid);
                chatGroup.addMember(chatMember);
            }

            // sendIq returns at once with the code for issuing the request; the server's answer
            // arrives later on this callback.
            int errorCode = sendIq(new GroupCreateRequest(chatGroup), new ElvavoIQCallback() {
                @Override
                public void complete(String packetId, final ElvavoIQ response) {
                    if (callback != null) {
                        // A success response that is not a GroupResponse yields a null room ID,
                        // and the caller's complete still runs with that null.
                        final String roomId = response instanceof GroupResponse ? ((GroupResponse)response).getId() : null;
                        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.complete(roomId, title, jids);
                            }
                        });
                    }
                }

                @Override
                public void error(final ElvavoIQ response) {
                    if (callback != null) {
                        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The packet error may be absent; the message is then null and
                                // toChatRoomError receives null.
                                ElvavoPacketError packetError = response.getPacketError();
                                String errorMessage = packetError == null ? null : packetError.getMessage();
                                callback.error(title, jids,
                                        chatRoomUtils.toChatRoomError(packetError),
                                        errorMessage);
                            }
                        });
                    }
                }
            });

            // NO_ERROR here only means the IQ was handed to the channel. With no connection, for
            // example, sendIq gives NOT_CONNECTED_SERVER's code, which is mapped here and reported
            // just below.
            chatRoomError = chatRoomUtils.fromErrorCode(errorCode);
        }

        // Only failures to issue the request are reported here. On NO_ERROR the caller hears only
        // from the IQ callback above, so a request that fails validation or sending never reaches
        // complete.
        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(title, jids, error, error.getDescription());
                }
            });
        }
    }

    /**
     * The title must be non-empty and at least two JIDs are required: ("Team", {"a","b"}) passes,
     * while ("Team", {"a"}) and a null array fail. The JIDs themselves are not checked, so
     * {"a","a"} or {"",""} passes.
     */
    private boolean validateCreateParams(String title, String[] jids) {
        boolean titleIsValid = !TextUtils.isEmpty(title);
        return titleIsValid && jids != null && jids.length >= 2;
    }

    @Override
    public IM800MultiUserChatRoom getChatRoomById(@Nonnull String roomId) {
        // A null or empty ID returns null without a lookup.
        if (!TextUtils.isEmpty(roomId)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(roomId, new ManagedObjectContext(), getElvavoConnect());
            // Rooms of other chat types are not exposed through this manager; they return null
            // just like unknown IDs.
            if (chatRoom != null && chatRoom.getType() == ElvavoChatType.GROUP) {
                return wrapChatRoom(chatRoom.getData());
            }
        }
        return null;
    }

    @NonNull
    @Override
    public List<IM800MultiUserChatRoom> getChatRooms() {
        // Builds one wrapper per stored GROUP room, in the order chatRoomUtils returns them; each
        // wrapper costs its own attribute query in wrapChatRoom.
        List<IM800MultiUserChatRoom> rooms = new ArrayList<>();
        List<DBChatRoom> DBRooms = chatRoomUtils.getChatRooms(ElvavoChatType.GROUP);

        for (DBChatRoom DBChatRoom : DBRooms) {
            rooms.add(wrapChatRoom(DBChatRoom));
        }

        return rooms;
    }

    @Override
    public boolean deleteRoom(String roomId) {
        // Make sure that user is no longer an active participant of the room
        boolean isAnyActiveParticipant = ManagedObjectFactory.ChatParticipant.isParticipantActive(
                ElvavoDatabase.User.getUserJid(), ElvavoChatType.GROUP, roomId, new ManagedObjectContext()
        );

        // Deletion is local only and is allowed only once the current user is no longer an active
        // participant. It returns true only when removeChatRoom reports a count above zero, and
        // false while the user is still active.
        if (!isAnyActiveParticipant) {
            return ElvavoChatRoomFactory.removeChatRoom(roomId, ElvavoChatType.GROUP) > 0;
        }

        return false;
    }

    /**
     * Reads all "room_property" attributes stored for the room and hands them, with the database
     * row, to the wrapper, so the wrapper reflects the properties as of this call.
     */
    private IM800MultiUserChatRoom wrapChatRoom(DBChatRoom room) {
        Map<String, String> properties = ManagedObjectFactory.Attribute.getAttributes(
                "room_property", room.getRoomId());

        return new M800MultiUserChatRoomImpl(room, properties);
    }

    @Override
    public IM800MultiUserChatRoomParticipant findParticipant(@Nonnull String roomId, @Nonnull String jid) {
        // An empty room ID or JID returns null without a query; a JID with no stored participant
        // row in that room also gives null.
        if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(roomId)) {
            DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(
                    jid, roomId, false, new ManagedObjectContext()
            );
            if (participant != null) {
                return new M800MultiUserChatRoomParticipantImpl(participant);
            }
        }
        return null;
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId) {
        List<IM800MultiUserChatRoomParticipant> participants = new ArrayList<>();
        // The room ID goes to the query without an emptiness check; each stored row becomes one
        // participant wrapper.
        List<DBChatParticipant> roomParticipants = ManagedObjectFactory.ChatParticipant.getParticipantsWithRoomId(roomId, new ManagedObjectContext());
        for (DBChatParticipant roomParticipant : roomParticipants) {
            participants.add(new M800MultiUserChatRoomParticipantImpl(roomParticipant));
        }

        return participants;
    }

    @Override
    public IM800MultiUserChatRoomParticipant getCreator(String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            // Unlike getChatRoomById, this does not check the room's type. The owner JID is
            // resolved through findParticipant, which returns null for an empty owner JID or one
            // with no participant row.
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(roomId, new ManagedObjectContext(), getElvavoConnect());
            if (chatRoom != null) {
                return findParticipant(roomId, chatRoom.getOwnerJid());
            }
        }
        return null;
    }

    @Override
    public boolean hasCustomChatRoomIcon(@Nonnull String roomId) {
        // True only when the room ID is non-empty and a non-empty groupImage attribute is stored;
        // no file or cache is consulted.
        return !TextUtils.isEmpty(roomId) &&
                !TextUtils.isEmpty(ManagedObjectFactory.Attribute.getAttribute(
                        "room_property", ElvavoChatRoomProperty.groupImage.getPropertyName(), roomId));
    }

    @Override
    public File getCustomChatRoomIconCacheFile(@Nonnull String roomId, boolean thumbnail) {
        File imageFile = null;

        // The cache file is located through the groupImageToken attribute, not the groupImage data
        // checked in hasCustomChatRoomIcon, so the two answers can disagree.
        String token = ManagedObjectFactory.Attribute.getAttribute(
                "room_property",
                ElvavoChatRoomProperty.groupImageToken.getPropertyName(),
                roomId
        );

        // Without a token the result is null. With one, thumbnail selects the MICRO cache type and
        // otherwise FULL. Whether the file exists is not checked here; buildChatRoomIconCacheFile
        // is what fills the cache.
        if (!TextUtils.isEmpty(token)) {
            ImageHelper.ImageCacheType cacheType = thumbnail ? ImageHelper.ImageCacheType.MICRO : ImageHelper.ImageCacheType.FULL;
            imageFile = ImageHelper.getImageFileByBase64DataToken(token, cacheType);
        }

        return imageFile;
    }

    @Override
    public void buildChatRoomIconCacheFile(String[] roomIds, BuildChatRoomIconCacheFileCallback callback) {
        // Runs off the caller's thread. It decodes the stored image of each distinct room, waits
        // on a latch until every room has counted down, then posts the success and failure lists
        // to the callback on the main thread.
        class BuildCacheTask implements Runnable {
            /**
             * One instance per room with image data; it records that room's outcome and releases
             * its latch slot.
             */
            private class MyDecodeImageDataCallback implements ImageHelper.DecodeImageDataCallback {

                private String roomId;

                private MyDecodeImageDataCallback(String roomId) {
                    this.roomId = roomId;
                }

                @Override
                public boolean onComplete(boolean success, String token, Map<ImageHelper.ImageCacheType, File> imageFileMap, boolean handledByWeakReference) {
                    // Each room that reports back lands in exactly one of the two queues.
                    if (success) {
                        successRoomIds.add(roomId);
                    } else {
                        failedRoomIds.add(roomId);
                    }

                    // Must run for every outcome; a missing countDown would leave run blocked in
                    // latch.await forever.
                    latch.countDown();
                    // Hands back the flag it was given, unchanged.
                    return handledByWeakReference;
                }

                @Override
                public boolean isWeakReference() {
                    return false;
                }
            }

            String[] roomIds;
            BuildChatRoomIconCacheFileCallback callback;

            /**
             * Created in run with one count per distinct room ID, empty ones included, and counted
             * down once per room whether or not decoding starts.
             */
            private CountDownLatch latch;
            /**
             * Concurrent queues, because decode callbacks may add to them from other threads while
             * run is waiting. They are created in run, so each run starts with empty results.
             */
            private ConcurrentLinkedQueue<String> successRoomIds;
            private ConcurrentLinkedQueue<String> failedRoomIds;

            private BuildCacheTask(String[] roomIds, BuildChatRoomIconCacheFileCallback callback) {
                this.roomIds = roomIds;
                this.callback = callback;
            }


            @Override
            public void run() {
                List<String> roomIdList = new ArrayList<>();
                successRoomIds = new ConcurrentLinkedQueue<>();
                failedRoomIds = new ConcurrentLinkedQueue<>();

                // Removes duplicates while keeping first-seen order. For example, {"a","a","","b"}
                // becomes ["a","","b"], so the latch counts 3, and "" is counted down at once.
                if (roomIds != null) {
                    for (String roomId : roomIds) {
                        if (!roomIdList.contains(roomId)) {
                            roomIdList.add(roomId);
                        }
                    }
                }

                // A null or empty array skips the latch entirely, and the callback gets two empty
                // arrays.
                int queueSize = roomIdList.size();

                if (queueSize > 0) {
                    latch = new CountDownLatch(queueSize);

                    for (String roomId : roomIdList) {
                        if (!TextUtils.isEmpty(roomId)) {
                            String groupImageBase64 = ManagedObjectFactory.Attribute.getAttribute(
                                    "room_property",
                                    ElvavoChatRoomProperty.groupImage.getPropertyName(),
                                    roomId
                            );
                            // A room with no stored image is counted down without decoding and
                            // appears in neither result array. In the example, if "a" has no image
                            // and "b" decodes, the result is success ["b"] and failed [].
                            if (!TextUtils.isEmpty(groupImageBase64)) {
                                MyDecodeImageDataCallback myCallback = new MyDecodeImageDataCallback(roomId);
                                ImageHelper.processBase64ImageData(groupImageBase64, myCallback);
                            } else {
                                // Nothing to decode, release this room's slot in the latch
                                latch.countDown();
                            }
                        } else {
                            // Empty IDs keep their slot in the latch count, so they must release
                            // it here too.
                            latch.countDown();
                        }
                    }

                    try {
                        // Blocks this background thread until every room has reported. Decode
                        // failures also count down, so only a decode callback that never fires
                        // keeps it waiting.
                        latch.await();
                    } catch (InterruptedException e) {
                        // On interruption the wait ends early, and the callback below still runs
                        // with whatever outcomes are recorded by the time the main thread runs it.
                        Log.e(LOG_TAG, "BuildChatRoomIconCacheFileTask Interrupted");
                    }
                }

                // toArray copies the queues inside the posted runnable, so the arrays reflect the
                // queues as they stand when the main thread runs it.
                if (callback != null) {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(
                                    successRoomIds.toArray(new String[successRoomIds.size()]),
                                    failedRoomIds.toArray(new String[failedRoomIds.size()])
                            );
                        }
                    });
                }
            }
        }

        // Returns to the caller immediately; all work, including the database reads, happens in
        // BuildCacheTask on a background thread.
        ElvavoServiceExecutor.submitToBackgroundThread(new BuildCacheTask(roomIds, callback));
    }

    @Override
    public void inviteMembers(@Nonnull final String roomId, @Nonnull final String[] jids, @Nullable final InviteMembersCallback callback) {
        M800ChatRoomError chatRoomError;

        // At least one JID is needed; the JID values themselves are not checked here.
        if (!TextUtils.isEmpty(roomId) && jids.length >= 1) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            // Every mutating operation requires a ElvavoMUC room that is not read-only. Anything
            // else, including an unknown room, gives INVALID_PARAMETER.
            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // The room sends the invitation. The return value is only the code for issuing it;
                // the server's answer comes back on this callback.
                int errorCode = ((ElvavoMUC) chatRoom).inviteMembers(jids, new ElvavoIQCallback() {
                    @Override
                    public void complete(String packetId, ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.complete(roomId, jids);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(final ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ElvavoPacketError packetError = response.getPacketError();
                                    String errorMessage = packetError == null ? null : packetError.getMessage();
                                    callback.error(roomId, jids,
                                            chatRoomUtils.toChatRoomError(packetError),
                                            errorMessage);
                                }
                            });
                        }
                    }
                });
                // Follows the same pattern as the other IQ-based changes: NO_ERROR means sent, and
                // only a non-NO_ERROR code is reported synchronously below.
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }

        } else {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, jids, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void kickMember(@Nonnull final String roomId, @Nonnull final String jid, @Nullable final KickMemberCallback callback) {
        M800ChatRoomError chatRoomError;

        // The current user's own JID is refused, so kicking oneself gives INVALID_PARAMETER;
        // leaveRoom is the path for leaving.
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(jid)
                && !TextUtils.equals(ElvavoDatabase.User.getUserJid(), jid)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // Wraps the single JID into a one-element array for kickMembers.
                int errorCode = ((ElvavoMUC) chatRoom).kickMembers(new String[]{jid}, new ElvavoIQCallback() {
                    @Override
                    public void complete(String packetId, ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.complete(roomId, jid);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(final ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ElvavoPacketError packetError = response.getPacketError();
                                    String errorMessage = packetError == null ? null : packetError.getMessage();
                                    callback.error(roomId, jid,
                                            chatRoomUtils.toChatRoomError(packetError),
                                            errorMessage);
                                }
                            });
                        }
                    }
                });
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }

        } else {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, jid, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void leaveRoom(@Nonnull final String roomId, @Nullable final LeaveRoomCallback callback) {
        M800ChatRoomError chatRoomError;

        if (TextUtils.isEmpty(roomId)) {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;

        } else {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            // Leaving also requires a writable ElvavoMUC room; an unknown or read-only room gives
            // INVALID_PARAMETER and no request is sent.
            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                int errorCode = ((ElvavoMUC) chatRoom).leaveRoom(new ElvavoIQCallback() {
                    @Override
                    public void complete(String packetId, ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.complete(roomId);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(final ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ElvavoPacketError packetError = response.getPacketError();
                                    String errorMessage = packetError == null ? null : packetError.getMessage();
                                    callback.error(roomId, chatRoomUtils.toChatRoomError(packetError),
                                            errorMessage);
                                }
                            });
                        }
                    }
                });
                // NO_ERROR means the leave request was issued; completion comes from the IQ
                // callback above.
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }
        }

        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void promoteMember(@Nonnull final String roomId, @Nonnull final String jid, @Nullable final PromoteMemberCallback callback) {
        M800ChatRoomError chatRoomError;

        // Unlike kickMember, this does not refuse the current user's own JID.
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(jid)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // The server's result comes through the callback; the return value is only the
                // code for issuing the request.
                int errorCode = ((ElvavoMUC) chatRoom).promoteMemberToAdmin(
                        jid, new ElvavoIQCallback() {
                    @Override
                    public void complete(String packetId, ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.complete(roomId, jid);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(final ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ElvavoPacketError packetError = response.getPacketError();
                                    String errorMessage = packetError == null ? null : packetError.getMessage();
                                    callback.error(roomId, jid,
                                            chatRoomUtils.toChatRoomError(packetError),
                                            errorMessage);
                                }
                            });
                        }
                    }
                });
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }

        } else {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, jid, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void demoteAdministrator(@Nonnull final String roomId, @Nonnull final String jid, @Nullable final DemoteAdministratorCallback callback) {
        M800ChatRoomError chatRoomError;

        // Uses the same checks as promoteMember, and likewise does not refuse the current user's
        // JID.
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(jid)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // Issuing errors come back as this code; server-side errors reach the caller
                // through error above.
                int errorCode = ((ElvavoMUC) chatRoom).demoteAdminToMember(
                        jid, new ElvavoIQCallback() {
                    @Override
                    public void complete(String packetId, ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.complete(roomId, jid);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(final ElvavoIQ response) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ElvavoPacketError packetError = response.getPacketError();
                                    String errorMessage = packetError == null ? null : packetError.getMessage();
                                    callback.error(roomId, jid,
                                            chatRoomUtils.toChatRoomError(packetError),
                                            errorMessage);
                                }
                            });
                        }
                    }
                });

                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }

        } else {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, jid, error, error.getDescription());
                }
            });
        }
    }

    @Override
    public void changeChatRoomName(@Nonnull final String roomId, @Nonnull final String title, @Nullable final ChangeChatRoomNameCallback callback) {
        M800ChatRoomError chatRoomError;

        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(title)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // changeGroupName takes no IQ callback, so only the code for issuing the request
                // is known here.
                int errorCode = ((ElvavoMUC) chatRoom).changeGroupName(title);
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }

        } else {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
        }

        // Unlike the IQ-based operations, the callback is told on every path without waiting for
        // the server's reply: complete when the request was issued with NO_ERROR, error otherwise.
        if (callback != null) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (error == M800ChatRoomError.NO_ERROR) {
                        callback.complete(roomId, title);
                    } else {
                        callback.error(roomId, title, error, error.getDescription());
                    }
                }
            });
        }
    }

    @Override
    public void changeChatRoomIcon(@Nonnull final String roomId, @Nonnull final M800Source source,
                                   @Nullable final ChangeChatRoomIconCallback callback) {
        // The whole method runs in the background, including the file-existence check and the
        // bitmap decoding, so the caller returns at once and every outcome arrives on the
        // callback.
        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                M800ChatRoomError chatRoomError;

                // A null source, or a source whose file is missing, gives INVALID_PARAMETER before
                // any decoding.
                if (!TextUtils.isEmpty(roomId) && source != null && source.getFile().exists()) {
                    // Generate icon bitmap
                    Bitmap iconBitmap = new M800BitmapHelper().decodeSampledBitmapFromSource(source, ICON_MAX_DIMENSION, ICON_MAX_DIMENSION, MAX_ICON_BYTES);

                    // The image is decoded before the room is looked up, so an unknown or
                    // read-only room is only detected after decoding.
                    ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                            roomId, new ManagedObjectContext(), getElvavoConnect()
                    );

                    // A failed decode (null bitmap) and an unusable room both give
                    // INVALID_PARAMETER.
                    if (iconBitmap != null && chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                        // NO_ERROR only marks the handoff. ChangeChatRoomIconTask reports success
                        // or failure to the callback itself, so nothing is posted from here on
                        // this path.
                        chatRoomError = M800ChatRoomError.NO_ERROR;

                        ElvavoServiceExecutor.submitToBackgroundThread(
                                new ChangeChatRoomIconTask((ElvavoMUC) chatRoom, iconBitmap, callback)
                        );

                    } else {
                        chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
                    }

                } else {
                    chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
                }

                if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
                    final M800ChatRoomError error = chatRoomError;
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(roomId, error, error.getDescription());
                        }
                    });
                }
            }
        });
    }

    /**
     * Second background step of changeChatRoomIcon: encodes the decoded bitmap, checks its size,
     * sends it to the room and posts the outcome to the callback on the main thread.
     */
    private class ChangeChatRoomIconTask implements Runnable {

        private ElvavoMUC chatRoom;
        private Bitmap iconBitmap;
        private ChangeChatRoomIconCallback callback;

        private ChangeChatRoomIconTask(@Nonnull ElvavoMUC chatRoom, @Nonnull Bitmap iconBitmap,
                                       @Nullable ChangeChatRoomIconCallback callback) {
            this.chatRoom = chatRoom;
            this.iconBitmap = iconBitmap;
            this.callback = callback;
        }

        @Override
        public void run() {
            // encode icon bitmap
            String encodedIcon = ImageHelper.encodeBitmap(iconBitmap, MAX_ICON_BYTES, 0);
            // Recycled straight after encoding, whatever the result. The bitmap must not be used
            // after this line, so any new use of it has to come before.
            iconBitmap.recycle();

            M800ChatRoomError chatRoomError;

            // A null encoding gives INVALID_PARAMETER. An encoding longer than 60,000 characters
            // gives IMAGE_FILE_TOO_LARGE: 60,001 fails, while exactly 60,000 is sent.
            if (encodedIcon == null) {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            } else if (encodedIcon.length() > MAX_ICON_BYTES) {
                chatRoomError = M800ChatRoomError.IMAGE_FILE_TOO_LARGE;
            } else {
                // Like changeGroupName, changeGroupIcon takes no IQ callback, so success here
                // means only that the request was issued.
                int errorCode = chatRoom.changeGroupIcon(encodedIcon);
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);
            }

            if (callback != null) {
                final M800ChatRoomError error = chatRoomError;
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The room ID is read from the room object, not taken from the caller's
                        // argument.
                        String roomId = chatRoom.getRoomId();
                        if (error == M800ChatRoomError.NO_ERROR) {
                            callback.complete(roomId);
                        } else {
                            callback.error(roomId, error, error.getDescription());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void changeChatRoomThemeId(@Nonnull final String roomId, @Nonnull final String themeId,
                                      @Nullable final ChangeChatRoomThemeIdCallback callback) {
        M800ChatRoomError chatRoomError;

        // The pattern is compiled on each call; THEME_ID_PATTERN defines what passes.
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(themeId)
                && Pattern.compile(THEME_ID_PATTERN).matcher(themeId).matches()) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // This is the issuing result only; as in changeChatRoomName, the callback below
                // gets complete or error on every path.
                int errorCode = ((ElvavoMUC) chatRoom).changeGroupTheme(themeId);
                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }

        } else {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
        }

        if (callback != null) {
            final M800ChatRoomError error = chatRoomError;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (error == M800ChatRoomError.NO_ERROR) {
                        callback.complete(roomId, themeId);
                    } else {
                        callback.error(roomId, themeId, error, error.getDescription());
                    }
                }
            });
        }
    }

    @Override
    public void setRoomNotificationStatus(@Nonnull final String roomId,
                                          final M800RoomNotificationStatus mucNotificationStatus,
                                          @Nullable final SetRoomNotificationStatusCallback callback) {
        // The enum's string value is what gets stored as the room's notification property.
        String value = mucNotificationStatus.getValue();

        // changeRoomProperty returns only the result of issuing the request; the server's answer
        // arrives on this callback.
        final M800ChatRoomError chatRoomError = changeRoomProperty(roomId, ElvavoChatRoomProperty.notification.getPropertyName(), value, new ElvavoIQCallback() {
            @Override
            public void complete(String packetId, ElvavoIQ response) {
                if (callback != null) {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.complete(roomId, mucNotificationStatus);
                        }
                    });
                }

                // Runs only after the server confirms, and whether or not a callback was given;
                // the notification listeners for this room are then told on the main thread.
                notifyRoomNotificationStatusChanged(roomId, mucNotificationStatus);
            }

            @Override
            public void error(final ElvavoIQ response) {
                if (callback != null) {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ElvavoPacketError packetError = response.getPacketError();
                            String errorMessage = packetError == null ? null : packetError.getMessage();
                            callback.error(roomId, chatRoomUtils.toChatRoomError(packetError), errorMessage);
                        }
                    });
                }
            }
        });

        // Only an issuing failure is reported here. In that case no request went out, so listeners
        // are not notified.
        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, chatRoomError, chatRoomError.getDescription());
                }
            });
        }
    }

    @Override
    public boolean isMuteModeEnabled(@Nonnull String roomId) {
        // True only when the stored notification attribute equals OFF's value; a missing attribute
        // or any other value gives false. It reads the local attribute and does not ask the
        // server.
        return !TextUtils.isEmpty(roomId) &&
                M800RoomNotificationStatus.OFF.getValue().equals(ManagedObjectFactory.Attribute.getAttribute(
                        "room_property", ElvavoChatRoomProperty.notification.getPropertyName(), roomId));
    }

    @Override
    public void setSmartNotificationEnabled(@Nonnull final String roomId, final boolean enable,
                                            final SetSmartNotificationCallback callback) {
        // Smart notification is stored with ElvavoMUC.NotificationStatus values rather than
        // M800RoomNotificationStatus: true maps to ON's value and false to OFF's.
        String value = enable ? ElvavoMUC.NotificationStatus.ON.getValue() : ElvavoMUC.NotificationStatus.OFF.getValue();

        final M800ChatRoomError chatRoomError = changeRoomProperty(
                roomId, ElvavoChatRoomProperty.smartNotification.getPropertyName(), value, new ElvavoIQCallback() {
            @Override
            public void complete(String packetId, ElvavoIQ response) {
                if (callback != null) {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.complete(roomId, enable);
                        }
                    });
                }

                // As with the notification status, listeners are told only after the server
                // confirms, even when no callback was given.
                notifySmartNotificationChanged(roomId, enable);
            }

            @Override
            public void error(final ElvavoIQ response) {
                if (callback != null) {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ElvavoPacketError packetError = response.getPacketError();
                            String errorMessage = packetError == null ? null : packetError.getMessage();
                            callback.error(roomId, chatRoomUtils.toChatRoomError(packetError), errorMessage);
                        }
                    });
                }
            }
        });

        // Issuing failures only; on NO_ERROR the outcome comes from the IQ callback above.
        if (callback != null && chatRoomError != M800ChatRoomError.NO_ERROR) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(roomId, chatRoomError, chatRoomError.getDescription());
                }
            });
        }
    }

    @Override
    public boolean isSmartNotificationEnabled(@Nonnull String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            // Read from the room object rather than the stored attribute. False for empty IDs and
            // for rooms that are not ElvavoMUC.
            return (chatRoom instanceof ElvavoMUC) && ((ElvavoMUC) chatRoom).isSmartNotificationEnabled();
        }

        return false;
    }

    @Override
    public int getMaxParticipantNum() {
        // Delegates to the stored setting, passing DEFAULT_MAX_PARTICIPANTS as the default.
        return ElvavoDatabase.Chat.GroupMaxParticipantsCount.intValue(DEFAULT_MAX_PARTICIPANTS);
    }

    @Override
    public void addOnRoomNotificationStatusChangedListener(@NonNull String roomId, @NonNull OnRoomNotificationStatusChangedListener listener) {
        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("RoomId is empty!");
        }

        synchronized (lock) {
            // The set is created on first use; registering one listener twice for the same room
            // keeps a single entry.
            Set<OnRoomNotificationStatusChangedListener> set = roomNotificationListeners.get(roomId);

            if (set == null) {
                set = new HashSet<>();
                roomNotificationListeners.put(roomId, set);
            }

            set.add(listener);
        }
    }

    /**
     * Returns a copy made under lock, so listeners are called outside the lock and can register or
     * remove listeners during dispatch without touching the set being iterated.
     */
    private List<OnRoomNotificationStatusChangedListener> getRoomNotificationListeners(String roomId) {
        List<OnRoomNotificationStatusChangedListener> list = new ArrayList<>();

        synchronized (lock) {
            Set<OnRoomNotificationStatusChangedListener> listeners = roomNotificationListeners.get(roomId);
            if (listeners != null) {
                list.addAll(listeners);
            }
        }

        return list;
    }

    @Override
    public void removeRoomNotificationStatusChangedListener(OnRoomNotificationStatusChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Removes the listener from every room's set; emptied sets stay in the map.
            for (Set<OnRoomNotificationStatusChangedListener> listeners : roomNotificationListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void removeRoomNotificationStatusChangedListener(@NonNull String roomId, OnRoomNotificationStatusChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Only this room's set is touched; an unknown room ID does nothing.
            Set<OnRoomNotificationStatusChangedListener> listeners = roomNotificationListeners.get(roomId);

            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * The snapshot is taken on the main thread when the runnable runs, so a listener added or
     * removed between posting and running is already reflected. The room events below snapshot
     * before posting instead.
     */
    private void notifyRoomNotificationStatusChanged(final String roomId, final M800RoomNotificationStatus status) {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnRoomNotificationStatusChangedListener listener : getRoomNotificationListeners(roomId)) {
                    listener.onRoomNotificationStatusChanged(roomId, status);
                }
            }
        });
    }

    @Override
    public void addSmartNotificationStateChangedListener(@NonNull String roomId, @NonNull OnSmartNotificationChangedListener listener) {
        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("RoomId is empty!");
        }

        synchronized (lock) {
            Set<OnSmartNotificationChangedListener> set = smartNotificationListeners.get(roomId);

            if (set == null) {
                set = new HashSet<>();
                smartNotificationListeners.put(roomId, set);
            }

            set.add(listener);
        }
    }

    /**
     * Uses the same copy-under-lock approach as getRoomNotificationListeners.
     */
    private List<OnSmartNotificationChangedListener> getSmartNotificationListeners(String roomId) {
        List<OnSmartNotificationChangedListener> result = new ArrayList<>();

        synchronized (lock) {
            Set<OnSmartNotificationChangedListener> listeners = smartNotificationListeners.get(roomId);
            if (listeners != null) {
                result.addAll(listeners);
            }
        }

        return result;
    }

    @Override
    public void removeSmartNotificationStateChangedListener(OnSmartNotificationChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Removes the listener from every room's set; emptied sets stay in the map.
            for (Set<OnSmartNotificationChangedListener> listeners : smartNotificationListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void removeSmartNotificationStateChangedListener(@NonNull String roomId, OnSmartNotificationChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Only this room's set is touched; an unknown room ID does nothing.
            Set<OnSmartNotificationChangedListener> listeners = smartNotificationListeners.get(roomId);

            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Like notifyRoomNotificationStatusChanged, it takes the snapshot at run time on the main
     * thread.
     */
    private void notifySmartNotificationChanged(final String roomId, final boolean enabled) {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnSmartNotificationChangedListener listener : getSmartNotificationListeners(roomId)) {
                    listener.onSmartNotificationChanged(roomId, enabled);
                }
            }
        });
    }

    @Override
    public void onChatRoomCreated(final String roomId, ElvavoChatType chatType) {
        // Only GROUP events are relayed; other chat types are ignored.
        if (chatType == ElvavoChatType.GROUP) {
            // Listeners are copied on the thread delivering the event, before posting, so a
            // listener removed after this point still receives this event.
            final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onChatRoomCreated(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, ElvavoChatType chatType) {
        // Only group rooms are relayed; the same copy-before-posting rule applies.
        if (chatType == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onChatRoomRemoved(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onLastUpdateTimeChanged(final String roomId, ElvavoChatType chatType, final Date lastUpdateTime) {
        if (chatType == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onLastUpdateTimeChanged(roomId, lastUpdateTime);
                    }
                }
            });
        }
    }

    /**
     * Custom attribute changes are not relayed to any listener.
     */
    @Override
    public void onCustomAttributeChanged(String roomId, String attribute, String value) {

    }

    @Override
    public void groupNameChanged(final String roomId, final String newName) {
        // There is no chat-type filter here. This callback, like groupImageChanged,
        // groupThemeChanged, onRoleChanged and onCurrentUserLeft, receives no type, so events are
        // relayed for any room ID.
        final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupNameChanged(roomId, newName);
                }
            }
        });
    }

    @Override
    public void groupImageChanged(final String roomId) {
        final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupImageChanged(roomId);
                }
            }
        });
    }

    @Override
    public void groupThemeChanged(final String roomId, final String newThemeId) {
        final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onGroupThemeChanged(roomId, newThemeId);
                }
            }
        });
    }

    @Override
    public void onMemberJoined(final String roomId, ElvavoChatType chatType, DBChatParticipant joinedMember) {
        if (chatType == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
            // The database row is wrapped before posting, on the thread delivering the event.
            final IM800MultiUserChatRoomParticipant participant = new M800MultiUserChatRoomParticipantImpl(joinedMember);
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onMemberJoined(roomId, participant);
                    }
                }
            });
        }
    }

    @Override
    public void onMemberLeft(final String roomId, ElvavoChatType chatType, DBChatParticipant leftMember) {
        if (chatType == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
            // The departing member's row is wrapped before posting, so listeners see it as it was
            // when the event arrived.
            final IM800MultiUserChatRoomParticipant participant = new M800MultiUserChatRoomParticipantImpl(leftMember);
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onMemberLeft(roomId, participant);
                    }
                }
            });
        }
    }

    @Override
    public void onRoleChanged(final String roomId, DBChatParticipant member) {
        final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);
        final IM800MultiUserChatRoomParticipant participant = new M800MultiUserChatRoomParticipantImpl(member);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onRoleChanged(roomId, participant);
                }
            }
        });
    }

    @Override
    public void onCurrentUserLeft(final String roomId) {
        final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);

        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (IM800MultiUserChatRoomListener listener : listeners) {
                    listener.onCurrentUserLeft(roomId);
                }
            }
        });
    }

    @Override
    public void onUnreadCountChanged(final String roomId, ElvavoChatType chatType, final int unreadCount) {
        // Only GROUP unread-count changes are relayed.
        if (chatType == ElvavoChatType.GROUP) {
            final List<IM800MultiUserChatRoomListener> listeners = getRoomListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800MultiUserChatRoomListener listener : listeners) {
                        listener.onUnreadCountChanged(roomId, unreadCount);
                    }
                }
            });
        }
    }

    /**
     * Sends a one-entry personal property map. The return value covers only issuing the request;
     * the server's answer goes to callback. An empty room ID, or a room that is not a writable
     * ElvavoMUC, gives INVALID_PARAMETER and nothing is sent.
     */
    private M800ChatRoomError changeRoomProperty(String roomId,
                                            String propertyName, String propertyValue, ElvavoIQCallback callback) {
        M800ChatRoomError chatRoomError;

        if (TextUtils.isEmpty(roomId)) {
            chatRoomError = M800ChatRoomError.INVALID_PARAMETER;

        } else {
            ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.getChatRoom(
                    roomId, new ManagedObjectContext(), getElvavoConnect()
            );

            if (chatRoom instanceof ElvavoMUC && !chatRoom.isReadOnly()) {
                // A fresh single-entry map per call, so each request changes exactly one personal
                // property.
                Map<String, String> properties = new HashMap<>();
                properties.put(propertyName, propertyValue);

                int errorCode = ((ElvavoMUC) chatRoom).changePersonalProperties(
                        properties, callback);

                chatRoomError = chatRoomUtils.fromErrorCode(errorCode);

            } else {
                chatRoomError = M800ChatRoomError.INVALID_PARAMETER;
            }
        }

        return chatRoomError;
    }

    /**
     * Room-specific listeners come first, then global ones. A listener registered both for the
     * room and globally appears twice and is called twice per event.
     */
    private List<IM800MultiUserChatRoomListener> getRoomListeners(String roomId) {
        List<IM800MultiUserChatRoomListener> listeners = new ArrayList<>();

        synchronized (lock) {
            Set<IM800MultiUserChatRoomListener> roomListeners = roomListenersById.get(roomId);
            if (roomListeners != null) {
                listeners.addAll(roomListeners);
            }

            listeners.addAll(globalRoomListeners);
        }

        return listeners;
    }

    private int sendIq(@NonNull ElvavoIQ elvavoIQ, @Nullable ElvavoIQCallback callback) {
        // Starts from NOT_CONNECTED_SERVER's code, so a missing connection or channel is reported
        // as not connected, and the callback is then never handed to any channel.
        int errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
        ElvavoConnectMassMarket elvavoConnect = getElvavoConnect();
        ElvavoChannel channel = elvavoConnect == null ? null : elvavoConnect.getChannel();
        if (channel != null) {
            // With a channel present, the channel's own code is returned.
            errorCode = channel.sendIQ(elvavoIQ, callback);
        }
        return errorCode;
    }

}
