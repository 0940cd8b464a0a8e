/*
 * Manages SMS chat rooms: it checks and normalizes phone numbers, checks that an SMS rate exists
 * before creating a room on a background thread, and looks rooms up by id or number, lists them,
 * deletes them and reads participants. The constructor registers it with DBChatRoomListener for
 * all rooms. Room events of SMS type are then forwarded on the main thread to listeners registered
 * for that room and to global listeners. Both listener collections are guarded by one lock, and
 * collectListeners copies them, so callbacks run without holding it. Each outcome of
 * createChatRoom, including rejected input, reaches the callback later on the main thread.
 */
package com.m800.sdk.chat.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.sms.IM800SMSChatRoomListener;
import com.m800.sdk.chat.sms.IM800SMSChatRoomManager;
import com.m800.sdk.chat.sms.IM800SMSChatRoomParticipant;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.RateTableManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class M800SMSChatRoomManagerImpl implements IM800SMSChatRoomManager, IChatRoomListener {
    /**
     * Allows an optional leading "+" followed by one or more digits: "+85212345678" and "12345678"
     * match, while "852-1234", "12 34" and "+" do not.
     */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+?[0-9]+$");

    /**
     * Per-room listener sets keyed by room id. A set is created on the first registration and
     * stays in the map, even when emptied, until clearChatRoomListeners runs.
     */
    private Map<String, Set<IM800SMSChatRoomListener>> roomListenersById = new HashMap<String, Set<IM800SMSChatRoomListener>>();
    /**
     * Listeners that receive events for every SMS room; being a set, adding the same listener
     * twice has no effect.
     */
    private Set<IM800SMSChatRoomListener> globalListeners = new HashSet<IM800SMSChatRoomListener>();
    /**
     * Guards both listener collections; every read and write of them in this class holds it.
     */
    private final Object lock = new Object();
    private final M800ChatRoomUtils chatRoomUtils  = new M800ChatRoomUtils();

    public M800SMSChatRoomManagerImpl() {
        // Registered for every room. Each callback below filters on ElvavoChatType.SMS.
        DBChatRoomListener.getInstance().addChatRoomListener(null, this);
    }

    @Override
    public void addChatRoomListener(IM800SMSChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    @Override
    public void addChatRoomListener(String roomId, IM800SMSChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        } else if (TextUtils.isEmpty(roomId)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }

        // The get-then-put runs under the lock, so two threads registering for a new room cannot
        // each create a separate set.
        synchronized (lock) {
            Set<IM800SMSChatRoomListener> listeners = roomListenersById.get(roomId);
            if (listeners == null) {
                listeners = new HashSet<IM800SMSChatRoomListener>();
                roomListenersById.put(roomId, listeners);
            }

            listeners.add(listener);
        }
    }

    @Override
    public void removeChatRoomListener(IM800SMSChatRoomListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        synchronized (lock) {
            // A listener is removed from every room and from the global set in one call; there is
            // no removal for a single room.
            for (Set<IM800SMSChatRoomListener> listeners : roomListenersById.values()) {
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
    public void createChatRoom(final String phoneNumber, final CreateSMSChatRoomCallback callback) {
        // Rejected numbers, including null and empty ones, are still reported asynchronously on
        // the main thread, with null in place of the number.
        if (TextUtils.isEmpty(phoneNumber) || !PHONE_NUMBER_PATTERN.matcher(phoneNumber).matches()) {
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
                    // Numbers without "+" get "+" and the current user's call code in front, e.g.
                    // call code 1 and "5551234" give "+15551234"; getChatRoomByPhoneNumber applies
                    // the same step so it finds the same room.
                    String formattedNumber = phoneNumber;
                    if (!phoneNumber.startsWith("+")) {
                        formattedNumber = "+" + ElvavoDatabase.User.getCurrentUserCallCode() + phoneNumber;
                    }

                    // A negative first rate value means there is no SMS rate for the destination;
                    // then SMS_NO_RATE is reported and no room is created.
                    float rateValues[] = RateTableManager.getRateValues(formattedNumber, RateTableManager.ChargingRateType.SMS);
                    if (rateValues[0] < 0.0F) {
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    M800ChatRoomError error = M800ChatRoomError.SMS_NO_RATE;
                                    callback.error(phoneNumber, error, error.getDescription());
                                }
                            });
                        }
                    } else {
                        // The room is created in a fresh context and saved before its id is read
                        // and posted, so it is stored by the time complete runs.
                        final ManagedObjectContext ctx = new ManagedObjectContext();
                        final ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.createOneToOneChatRoom(formattedNumber, ElvavoChatType.SMS, ctx, null);
                        ctx.saveContext();

                        final String roomId = chatRoom.getRoomId();
                        if (callback != null) {
                            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The callback gets the caller's original number, not the
                                    // formatted one.
                                    callback.complete(roomId, phoneNumber);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public IM800ChatRoom getChatRoomById(String roomId) {
        M800ChatRoomImpl chatRoom = null;
        if (!TextUtils.isEmpty(roomId)) {
            // Reads through a new context; rooms of any other type give null, so an id of a single
            // user room is not returned here.
            DBChatRoom dbChatRoom = ManagedObjectFactory.ChatRoom.roomWithRoomId(roomId, false, new ManagedObjectContext());
            if (dbChatRoom != null && dbChatRoom.getType() == ElvavoChatType.SMS) {
                chatRoom = new M800ChatRoomImpl(dbChatRoom);
            }
        }

        return chatRoom;
    }

    @Override
    public IM800ChatRoom getChatRoomByPhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            String formattedNumber = phoneNumber;
            if (!phoneNumber.startsWith("+")) {
                // A "+" is added here, as in createChatRoom. With call code 852, "12345678" becomes
                // "+85212345678" before the room id is generated.
                formattedNumber = "+" + ElvavoDatabase.User.getCurrentUserCallCode() + phoneNumber;
            }

            // The room id is generated from the normalized number and the SMS type, then resolved
            // by getChatRoomById, which also checks that the room is an SMS room.
            String roomId = ChatConstant.generateRoomId(formattedNumber, ElvavoChatType.SMS);
            return getChatRoomById(roomId);
        } else {
            return null;
        }
    }

    @Override
    public @NonNull List<IM800ChatRoom> getChatRooms() {
        List<IM800ChatRoom> chatRooms = new ArrayList<IM800ChatRoom>();
        // Each SMS room is wrapped as a plain M800ChatRoomImpl; with no rooms the result is an
        // empty list, never null.
        for(DBChatRoom dbChatRoom : chatRoomUtils.getChatRooms(ElvavoChatType.SMS)) {
            chatRooms.add(new M800ChatRoomImpl(dbChatRoom));
        }

        return chatRooms;
    }

    @Override
    public boolean deleteRoom(String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            // Returns true only when the removal count is above zero; an empty id returns false
            // without touching storage.
            return ElvavoChatRoomFactory.removeChatRoom(roomId, ElvavoChatType.SMS) > 0;
        }

        return false;
    }

    @Override
    public @NonNull List<IM800SMSChatRoomParticipant> getParticipants(String roomId) {
        List<IM800SMSChatRoomParticipant> participants = new ArrayList<IM800SMSChatRoomParticipant>();
        ManagedObjectContext ctx = new ManagedObjectContext();
        for (DBChatParticipant participant : ManagedObjectFactory.ChatParticipant.getParticipantsWithRoomId(roomId, ctx)) {
            // Participants whose JID contains "@sms" are left out; the rest are wrapped, and each
            // one's phone number comes from its JID.
            if (!participant.getJid().contains("@sms")) {
                participants.add(new M800SMSChatParticipantImpl(participant));
            }
        }

        return participants;
    }

    @Override
    public void onChatRoomCreated(final String roomId, ElvavoChatType type) {
        // The listener is registered for all rooms, so events of any other chat type are dropped
        // here.
        if (type == ElvavoChatType.SMS) {
            // The listener list is copied on the calling thread before posting, so listeners added
            // or removed after this point do not change this delivery.
            final List<IM800SMSChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SMSChatRoomListener roomListener : listeners) {
                        roomListener.onChatRoomCreated(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onChatRoomRemoved(final String roomId, ElvavoChatType type) {
        if (type == ElvavoChatType.SMS) {
            // Same copy-then-post pattern as onChatRoomCreated, for removal.
            final List<IM800SMSChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SMSChatRoomListener roomListener : listeners) {
                        roomListener.onChatRoomRemoved(roomId);
                    }
                }
            });
        }
    }

    @Override
    public void onLastUpdateTimeChanged(final String roomId, ElvavoChatType type, final Date lastUpdateTime) {
        if (type == ElvavoChatType.SMS) {
            // Same pattern; the time passed on is the Date given by the caller.
            final List<IM800SMSChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SMSChatRoomListener roomListener : listeners) {
                        roomListener.onLastUpdateTimeChanged(roomId, lastUpdateTime);
                    }
                }
            });
        }
    }

    @Override
    public void onUnreadCountChanged(final String roomId, ElvavoChatType type, final int unreadCount) {
        if (type == ElvavoChatType.SMS) {
            // Same pattern; the unread count is captured as a final int for the posted task.
            final List<IM800SMSChatRoomListener> listeners = collectListeners(roomId);

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800SMSChatRoomListener roomListener : listeners) {
                        roomListener.onUnreadCountChanged(roomId, unreadCount);
                    }
                }
            });
        }
    }

    /**
     * Room-specific listeners come first, then global ones; the result is a list, so a listener
     * registered both ways is called twice.
     */
    private List<IM800SMSChatRoomListener> collectListeners(String roomId) {
        List<IM800SMSChatRoomListener> listeners = new ArrayList<IM800SMSChatRoomListener>();
        synchronized (lock) {
            Set<IM800SMSChatRoomListener> roomSpecificListeners = roomListenersById.get(roomId);
            if (roomSpecificListeners != null) {
                listeners.addAll(roomSpecificListeners);
            }
            listeners.addAll(globalListeners);
        }

        return listeners;
    }

    // Not used for SMS chat room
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
