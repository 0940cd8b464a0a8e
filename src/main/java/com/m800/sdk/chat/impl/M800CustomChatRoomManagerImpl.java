/*
 * Exposes custom-type chat rooms kept in the local database and relays database room events to
 * listeners registered by the app. Create, lookup and list calls each open a fresh
 * ManagedObjectContext and wrap each DBChatRoom with its property map in an
 * M800CustomChatRoomImpl. The constructor subscribes the manager to DBChatRoomListener, and the
 * callbacks below filter for the CUSTOM type themselves. Global and per-room listener sets share
 * one lock. Each event copies both sets under that lock and then delivers to the copy on the main
 * thread, so changes to the listener sets after the copy do not affect a delivery already posted.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.custom.IM800CustomChatRoom;
import com.m800.sdk.chat.custom.IM800CustomChatRoomListener;
import com.m800.sdk.chat.custom.IM800CustomChatRoomManager;
import com.m800.sdk.chat.custom.IM800CustomChatRoomParticipant;
import com.elvavo.chat.custom.ElvavoCustomChatRoom;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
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

import javax.annotation.Nonnull;

public class M800CustomChatRoomManagerImpl implements IM800CustomChatRoomManager, IChatRoomListener {

    /**
     * Per-room listener sets keyed by room id. A set is created on first registration for a room
     * and is never removed from the map, even after removeChatRoomListener empties it.
     */
    private Map<String, Set<IM800CustomChatRoomListener>> listenersByRoomId = new HashMap<>();
    /**
     * Listeners told about events for any room id; guarded by lock together with
     * listenersByRoomId.
     */
    private Set<IM800CustomChatRoomListener> globalListeners = new HashSet<>();
    private final Object lock = new Object();
    private final M800ChatRoomUtils chatRoomUtils = new M800ChatRoomUtils();

    public M800CustomChatRoomManagerImpl() {
        // Passes null as the room id argument; the CUSTOM type checks in the callbacks below are
        // what limit delivery to custom rooms.
        DBChatRoomListener.getInstance().addChatRoomListener(null, this);
    }

    @Override
    public IM800CustomChatRoom createChatRoom(String roomId) {

        // TextUtils.isEmpty is true for both null and "", so either fails before any database work
        // is done.
        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("RoomId is null or empty!");
        }

        // The new room and the participant change below share this context, so the single
        // saveContext call persists both together.
        ManagedObjectContext context = new ManagedObjectContext();
        // The cast relies on the factory returning a ElvavoCustomChatRoom for the CUSTOM type; any
        // other type throws ClassCastException.
        ElvavoCustomChatRoom dbCustomChatRoom = (ElvavoCustomChatRoom) ElvavoChatRoomFactory.createChatRoom(roomId, ElvavoChatType.CUSTOM, context, null);

        // Add current user to participants table as an active member
        DBChatParticipant dbChatParticipant = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(
                ElvavoDatabase.User.getUserJid(), roomId, true, context);
        // If no participant row comes back, the room is still saved, but without the current user
        // as a member.
        if (dbChatParticipant != null) {
            dbChatParticipant.setRole(ElvavoChatMemberRole.Member);
            dbChatParticipant.setActive(true);
        }
        // Nothing done through this context is persisted until this call.
        context.saveContext();

        Map<String, String> attributes = ElvavoCustomChatRoom.getAllProperties(roomId);
        // Wraps the data object from the factory's room rather than doing a fresh DBChatRoom
        // lookup.
        return new M800CustomChatRoomImpl(dbCustomChatRoom.getData(), attributes);
    }

    @Override
    public IM800CustomChatRoom getChatRoomById(String roomId) {

        M800CustomChatRoomImpl ret = null;

        // A null or empty id returns null here instead of throwing, unlike createChatRoom.
        if (!TextUtils.isEmpty(roomId)) {
            ManagedObjectContext context = new ManagedObjectContext();
            DBChatRoom dbChatRoom = ManagedObjectFactory.ChatRoom.roomWithRoomId(roomId, false, context);

            // A room that exists but has another chat type also gives null, so a caller cannot
            // tell a missing room from a room of the wrong type.
            if (dbChatRoom != null && dbChatRoom.getType() == ElvavoChatType.CUSTOM) {

                Map<String, String> attributes = ElvavoCustomChatRoom.getAllProperties(roomId);
                ret = new M800CustomChatRoomImpl(dbChatRoom, attributes);
            }
        }

        return ret;
    }

    @Override
    @Nonnull
    public List<IM800CustomChatRoom> getChatRooms() {
        // Each room costs one extra property lookup, so the work grows with the number of custom
        // rooms.
        List<DBChatRoom> dbChatRoomList = chatRoomUtils.getChatRooms(ElvavoChatType.CUSTOM);

        List<IM800CustomChatRoom> multiUserChatRooms = new ArrayList<>();
        for (DBChatRoom dbChatRoom : dbChatRoomList) {
            Map<String, String> attributes = ElvavoCustomChatRoom.getAllProperties(dbChatRoom.getRoomId());
            multiUserChatRooms.add(new M800CustomChatRoomImpl(dbChatRoom, attributes));
        }

        return multiUserChatRooms;
    }

    @Override
    public boolean deleteRoom(String roomId) {

        if (TextUtils.isEmpty(roomId)) {
            return false;
        }

        // Succeeds only when the factory reports more than zero removals. For example, an unknown
        // id that yields 0 returns false.
        int result = ElvavoChatRoomFactory.removeChatRoom(roomId, ElvavoChatType.CUSTOM);
        return result > 0;
    }

    @Override
    @Nonnull
    public List<IM800CustomChatRoomParticipant> getParticipants(String roomId) {
        // roomId is not checked here; whatever the participant query returns for it is wrapped as
        // is.
        ManagedObjectContext context = new ManagedObjectContext();
        List<DBChatParticipant> dbParticipants = ManagedObjectFactory.ChatParticipant.getParticipantsWithRoomId(roomId, context);

        List<IM800CustomChatRoomParticipant> participants = new ArrayList<>();
        for (DBChatParticipant participant : dbParticipants) {
            // Attributes are fetched per participant by database ID, which is one lookup for each
            // participant.
            Map<String, String> attributes = ManagedObjectFactory.ChatParticipant.getAllAttribute(participant.getID());
            participants.add(new M800CustomChatRoomParticipantImpl(participant, attributes));
        }
        return participants;
    }

    @Override
    public void addChatRoomListener(IM800CustomChatRoomListener listener) {
        // A null listener raises NullPointerException, while a bad room id elsewhere raises
        // IllegalArgumentException.
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Set semantics: adding the same listener twice keeps one entry, and a single remove
            // call detaches it.
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomId, IM800CustomChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        // Creating the set and adding the listener are done under one lock, so two threads
        // registering for a new room cannot overwrite each other's set.
        synchronized (lock) {
            Set<IM800CustomChatRoomListener> listeners = listenersByRoomId.get(roomId);

            if (listeners == null) {
                listeners = new HashSet<>();
                listenersByRoomId.put(roomId, listeners);
            }

            listeners.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800CustomChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // Clears the listener from every room set and from the global set; no call removes a
            // listener from only one room.
            for (Set<IM800CustomChatRoomListener> listeners : listenersByRoomId.values()) {
                listeners.remove(listener);
            }

            globalListeners.remove(listener);
        }
    }

    @Override
    public void onChatRoomCreated(final String roomId, ElvavoChatType type) {
        if (type == ElvavoChatType.CUSTOM) {
            // The snapshot is taken on the calling thread before posting, so the lock is not held
            // while listener code runs on the main thread.
            final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800CustomChatRoomListener listener : listeners) {
                        listener.onChatRoomCreated(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, ElvavoChatType type) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800CustomChatRoomListener listener : listeners) {
                        listener.onChatRoomRemoved(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onLastUpdateTimeChanged(final String roomId, ElvavoChatType type, final Date lastUpdateTime) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800CustomChatRoomListener listener : listeners) {
                        listener.onLastUpdateTimeChanged(roomId, lastUpdateTime);
                    }
                }
            });
        }
    }

    @Override
    public void onMemberJoined(final String roomId, ElvavoChatType type, final DBChatParticipant joinedMember) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);
            // The participant wrapper and its attributes are built on the calling thread; only the
            // delivery to listeners moves to the main thread.
            final IM800CustomChatRoomParticipant participant = new M800CustomChatRoomParticipantImpl(
                    joinedMember,
                    ManagedObjectFactory.ChatParticipant.getAllAttribute(joinedMember.getID())
            );

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800CustomChatRoomListener listener : listeners) {
                        // getAttribute1 is read from the database object when the runnable runs,
                        // not when the event arrived.
                        listener.onMemberJoined(roomId, participant, joinedMember.getAttribute1());
                    }
                }
            });
        }
    }

    @Override
    public void onMemberLeft(final String roomId, ElvavoChatType type, final DBChatParticipant leftMember) {

        if (type == ElvavoChatType.CUSTOM) {
            final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);
            final IM800CustomChatRoomParticipant participant = new M800CustomChatRoomParticipantImpl(
                    leftMember,
                    ManagedObjectFactory.ChatParticipant.getAllAttribute(leftMember.getID())
            );

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800CustomChatRoomListener listener : listeners) {
                        listener.onMemberLeft(roomId, participant);
                    }
                }
            });
        }
    }

    @Override
    public void onCustomAttributeChanged(final String roomId, final String name, final String attribute) {
        // Unlike the other callbacks, this one has no chat type check. An attribute change for a
        // room of any type reaches the listeners for that id and all global listeners.
        final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);

        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {

                for (IM800CustomChatRoomListener listener : listeners) {
                    listener.onAttributeChanged(roomId, name, attribute);
                }
            }
        });
    }

    @Override
    public void onUnreadCountChanged(final String roomId, ElvavoChatType type, final int unreadMessageCount) {
        if (type == ElvavoChatType.CUSTOM) {
            final List<IM800CustomChatRoomListener> listeners = getListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800CustomChatRoomListener listener : listeners) {
                        listener.onUnreadCountChanged(roomId, unreadMessageCount);
                    }
                }
            });
        }
    }

    /**
     * Group name, image, theme, role and current-user-left events are received but produce no
     * notification for custom rooms.
     */
    @Override
    public void groupNameChanged(String roomId, String newGroupName) {

    }

    @Override
    public void groupImageChanged(String roomId) {

    }

    @Override
    public void groupThemeChanged(String roomId, String newChatTheme) {

    }

    @Override
    public void onRoleChanged(String roomId, DBChatParticipant changedParticipant) {

    }

    @Override
    public void onCurrentUserLeft(String roomId) {

    }

    /**
     * Returns a new list with the room's listeners first and the global ones after. A listener
     * registered both globally and for this room appears twice, so it is called twice for each
     * event.
     */
    private List<IM800CustomChatRoomListener> getListeners(String roomId) {
        List<IM800CustomChatRoomListener> listenersCopy = new ArrayList<>();

        synchronized (lock) {
            Set<IM800CustomChatRoomListener> listeners = listenersByRoomId.get(roomId);

            if (listeners != null) {
                listenersCopy.addAll(listeners);
            }

            listenersCopy.addAll(globalListeners);
        }

        return listenersCopy;
    }
}
