/*
 * Manages single user (NATIVE type) chat rooms keyed by JID: it creates rooms on a background
 * thread, looks them up by id or JID, lists and deletes them, and reads participants. The
 * constructor registers it with DBChatRoomListener for all rooms. NATIVE room events are forwarded
 * on the main thread to per-room and global listeners. One lock guards both listener collections,
 * and collectListeners copies them before each delivery. Unlike the SMS manager, the JID gets no
 * format check, normalization or rate check.
 */
package com.m800.sdk.chat.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomListener;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomParticipant;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class M800SingleUserChatRoomManagerImpl implements IM800SingleUserChatRoomManager, IChatRoomListener {
    /**
     * Per-room listener sets keyed by room id; a set is created on first registration and stays,
     * even empty, until clearChatRoomListeners.
     */
    private Map<String, Set<IM800SingleUserChatRoomListener>> roomListenersById = new HashMap<String, Set<IM800SingleUserChatRoomListener>>();
    /**
     * Listeners that get events for every NATIVE room; being a set, duplicates are ignored.
     */
    private Set<IM800SingleUserChatRoomListener> globalListeners = new HashSet<IM800SingleUserChatRoomListener>();
    /**
     * Guards roomListenersById and globalListeners; every access in this class holds it.
     */
    private final Object lock = new Object();
    private final M800ChatRoomUtils chatRoomUtils  = new M800ChatRoomUtils();

    public M800SingleUserChatRoomManagerImpl() {
        // Registered for every room. Each callback below filters on ElvavoChatType.NATIVE.
        DBChatRoomListener.getInstance().addChatRoomListener(null, this);
    }

    @Override
    public void addChatRoomListener(IM800SingleUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomId, IM800SingleUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        } else if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        // The lookup and creation happen under one lock, so concurrent first registrations for a
        // room share one set.
        synchronized (lock) {
            Set<IM800SingleUserChatRoomListener> listeners = roomListenersById.get(roomId);
            if (listeners == null) {
                listeners = new HashSet<IM800SingleUserChatRoomListener>();
                roomListenersById.put(roomId, listeners);
            }

            listeners.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800SingleUserChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        // Removes the listener from all rooms and the global set at once.
        synchronized (lock) {
            for (Set<IM800SingleUserChatRoomListener> listeners : roomListenersById.values()) {
                listeners.remove(listener);
            }

            globalListeners.remove(listener);
        }
    }

    @Override
    public void clearChatRoomListeners() {
        synchronized (lock) {
            roomListenersById.clear();
            globalListeners.clear();
        }
    }

    @Override
    public void createChatRoom(final String jid, final CreateSingleUserChatRoomCallback callback) {
        // Only a null or empty JID is rejected, and that too is reported later on the main thread
        // with null as the JID.
        if (TextUtils.isEmpty(jid)) {
            final M800ChatRoomError error = M800ChatRoomError.INVALID_PARAMETER;
            if (callback != null) {
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(null, error, error.getDescription());
                    }
                });
            }
        } else {
            ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    // The room is created and saved on a background thread before its id is posted
                    // to complete along with the JID as given.
                    final ManagedObjectContext ctx = new ManagedObjectContext();
                    final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.createOneToOneChatRoom(jid, ElvavoChatType.NATIVE, ctx, null);
                    ctx.saveContext();

                    final String roomId = chatRoom.getRoomId();
                    if (callback != null) {
                        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.complete(roomId, jid);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public IM800SingleUserChatRoom getChatRoomById(String roomId) {
        IM800SingleUserChatRoom chatRoom = null;
        if (!TextUtils.isEmpty(roomId)) {
            // Rooms of other types, such as SMS rooms, give null for their ids here.
            DBChatRoom dbChatRoom = ManagedObjectFactory.ChatRoom.roomWithRoomId(roomId, false, new ManagedObjectContext());
            if (dbChatRoom != null && dbChatRoom.getType() == ElvavoChatType.NATIVE) {
                // Wraps the record as M800SingleUserChatRoomImpl, which copies the location flag
                // and owner id at this moment.
                chatRoom = new M800SingleUserChatRoomImpl(dbChatRoom);
            }
        }

        return chatRoom;
    }

    @Override
    public IM800SingleUserChatRoom getChatRoomByJID(String jid) {
        if (!TextUtils.isEmpty(jid)) {
            // The room id is derived from the JID exactly as passed and the NATIVE type, with no
            // normalization here.
            String roomId = ChatConstant.generateRoomId(jid, ElvavoChatType.NATIVE);
            return getChatRoomById(roomId);
        } else {
            return null;
        }
    }

    @Override
    public @NonNull List<IM800SingleUserChatRoom> getChatRooms() {
        List<IM800SingleUserChatRoom> chatRooms = new ArrayList<IM800SingleUserChatRoom>();
        // Each NATIVE room becomes an M800SingleUserChatRoomImpl; with no rooms the list is empty,
        // never null.
        for(DBChatRoom dbChatRoom : chatRoomUtils.getChatRooms(ElvavoChatType.NATIVE)) {
            chatRooms.add(new M800SingleUserChatRoomImpl(dbChatRoom));
        }

        return chatRooms;
    }

    @Override
    public boolean deleteRoom(String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            // True only when at least one room was removed; an empty id returns false without
            // touching storage.
            return ElvavoChatRoomFactory.removeChatRoom(roomId, ElvavoChatType.NATIVE) > 0;
        }

        return false;
    }

    @Override
    public @NonNull List<IM800SingleUserChatRoomParticipant> getParticipants(String roomId) {
        List<IM800SingleUserChatRoomParticipant> participants = new ArrayList<IM800SingleUserChatRoomParticipant>();
        ManagedObjectContext ctx = new ManagedObjectContext();
        // Every participant of the room is returned, with no filtering by JID, unlike the SMS
        // manager.
        for (DBChatParticipant participant : ManagedObjectFactory.ChatParticipant.getParticipantsWithRoomId(roomId, ctx)) {
            participants.add(new M800SingleUserChatRoomParticipantImpl(participant));
        }

        return participants;
    }

    @Override
    public void onChatRoomCreated(final String roomId, ElvavoChatType type) {
        // Events for other chat types are ignored, since the registration covers all rooms.
        if (type == ElvavoChatType.NATIVE) {
            // The listeners are copied before posting, so later registration changes do not affect
            // this delivery.
            final List<IM800SingleUserChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SingleUserChatRoomListener roomListener : listeners) {
                        roomListener.onChatRoomCreated(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, ElvavoChatType type) {
        // Same copy-then-post pattern, for removal.
        if (type == ElvavoChatType.NATIVE) {
            final List<IM800SingleUserChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SingleUserChatRoomListener roomListener : listeners) {
                        roomListener.onChatRoomRemoved(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onLastUpdateTimeChanged(final String roomId, ElvavoChatType type, final Date lastUpdateTime) {
        // Same pattern, passing the given update time.
        if (type == ElvavoChatType.NATIVE) {
            final List<IM800SingleUserChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SingleUserChatRoomListener roomListener : listeners) {
                        roomListener.onLastUpdateTimeChanged(roomId, lastUpdateTime);
                    }
                }
            });
        }
    }

    @Override
    public void onUnreadCountChanged(final String roomId, ElvavoChatType type, final int unreadCount) {
        // Same pattern, passing the unread count.
        if (type == ElvavoChatType.NATIVE) {
            final List<IM800SingleUserChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SingleUserChatRoomListener roomListener : listeners) {
                        roomListener.onUnreadCountChanged(roomId, unreadCount);
                    }
                }
            });
        }
    }

    /**
     * Room-specific listeners first, then global ones, in a list, so a listener registered both
     * ways receives each event twice.
     */
    private List<IM800SingleUserChatRoomListener> collectListeners(String roomId) {
        List<IM800SingleUserChatRoomListener> listeners = new ArrayList<IM800SingleUserChatRoomListener>();
        synchronized (lock) {
            Set<IM800SingleUserChatRoomListener> roomSpecificListeners = roomListenersById.get(roomId);
            if (roomSpecificListeners != null) {
                listeners.addAll(roomSpecificListeners);
            }
            listeners.addAll(globalListeners);
        }

        return listeners;
    }

    // Not used for single user chat room
    @Override
    public void groupNameChanged(String localRoomId, String roomName) { /* no-op */ }

    @Override
    public void groupImageChanged(String localRoomId) { /* no-op */ }

    @Override
    public void groupThemeChanged(String localRoomId, String themeId) { /* no-op */ }

    @Override
    public void onMemberJoined(String localRoomId, ElvavoChatType chatType, DBChatParticipant member) { /* no-op */ }

    @Override
    public void onMemberLeft(String localRoomId, ElvavoChatType chatType, DBChatParticipant member) { /* no-op */ }

    @Override
    public void onRoleChanged(String localRoomId, DBChatParticipant newMember) { /* no-op */ }

    @Override
    public void onCurrentUserLeft(String localRoomId) { /* no-op */ }

    @Override
    public void onCustomAttributeChanged(String localRoomId, String name, String value) { /* no-op */ }
}
