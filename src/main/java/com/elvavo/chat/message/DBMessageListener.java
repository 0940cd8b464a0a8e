/*
 * Turns database changes to chat messages, media items and SMS messages into callbacks on message
 * view listeners, and keeps the latest chat state for each room participant. The single instance
 * registers itself for those three tables when the class is loaded and receives each changed
 * object through onManagedObjectChanged. Listeners are kept per room id, and the null key holds
 * global listeners that hear every room. Each notification works on a copy of the listeners taken
 * under the instance lock, so callbacks run without holding it.
 */
package com.elvavo.chat.message;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class DBMessageListener implements ManagedObjectContext.ManagedObjectListener {
    private final static String logTag = DBMessageListener.class.getSimpleName();

    private final static DBMessageListener instance = new DBMessageListener();
    private final Map<String, Set<IMessageViewListener>> messageViewListeners = Maps.newHashMap();
    /**
     * Touched only inside methods or blocks synchronized on this instance, because the storage has
     * no locking of its own.
     */
    private ElvavoChatStateStorage chatStateStorage = new ElvavoChatStateStorage();

    //Register all managed objects which DBMessageListener is interested to here
    static {
        ManagedObjectContext.registerManagedObjectListener(ElvavoTable.ChatMessage, instance);
        ManagedObjectContext.registerManagedObjectListener(ElvavoTable.MediaItem, instance);
        ManagedObjectContext.registerManagedObjectListener(ElvavoTable.SmsMessage, instance);
    }

    public static DBMessageListener getInstance() {
        return instance;
    }

    private DBMessageListener() {
    }

    public synchronized void resetChatStateStorage() {
        chatStateStorage.reset();
    }

    /**
     * A null room id registers a global listener: the listener is first removed from every room
     * set, then falls through and is stored under the null key. A non-null id adds it to that
     * room's set, and one listener may sit in several rooms at once.
     */
    public synchronized void addMessageViewListener(@Nonnull IMessageViewListener listener, @Nullable String roomId) {
        if (roomId == null) {
            removeMessageViewListener(listener);
        }

        Set<IMessageViewListener> set = messageViewListeners.get(roomId);

        if (set == null) {
            set = new HashSet<>();
            messageViewListeners.put(roomId, set);
        }

        set.add(listener);
    }

    /**
     * Emptied sets stay in the map, and a listener that is registered nowhere is ignored.
     */
    public synchronized void removeMessageViewListener(@Nonnull IMessageViewListener listener) {
        for (Set<IMessageViewListener> set : messageViewListeners.values()) {
            set.remove(listener);
        }
    }

    @Override
    public void onManagedObjectChanged(ManagedObject managedObject) {
        // Every chat message change notifies listeners. The event is StatusChanged when the change
        // touches status alone, or recipientRead alone or with one other field. For example,
        // status plus body is two fields without recipientRead, so the event is Normal.
        if (managedObject instanceof DBChatMessage) {
            DBChatMessage dbMessage = (DBChatMessage) managedObject;

            IMessageViewListener.MessageEvent messageEvent = IMessageViewListener.MessageEvent.Normal;

            if (isStatusChanged(dbMessage) || isReadStatusChanged(dbMessage)) {
                Log.d(logTag, "message status changed");
                messageEvent = IMessageViewListener.MessageEvent.StatusChanged;
            }

            notifyListeners(dbMessage, null, null, messageEvent, dbMessage.getRoomId());
        } else if (managedObject instanceof DBMediaItem) {
            DBMediaItem dbMediaItem = (DBMediaItem) managedObject;

            // Media items and SMS rows notify only when messageId is not among their changed
            // fields.
            if (!dbMediaItem.isValueChanged("messageId")) {
                notifyListeners(null, dbMediaItem, null, null, dbMediaItem.getRoomId());
            }
        } else if (managedObject instanceof DBSmsMessage) {
            DBSmsMessage dbSmsMessage = (DBSmsMessage) managedObject;

            if (!dbSmsMessage.isValueChanged("messageId")) {
                notifyListeners(null, null, dbSmsMessage, null, dbSmsMessage.getRoomId());
            }
        }
    }

    /**
     * A status change together with any other field fails this test and is left to
     * isReadStatusChanged.
     */
    private boolean isStatusChanged(DBChatMessage chatMessage) {
        return chatMessage.getNumberOfValuesChanged() == 1
                && chatMessage.isValueChanged("status");
    }

    /**
     * Matches a two-field change that includes recipientRead, or a change touching recipientRead
     * alone.
     */
    private boolean isReadStatusChanged(DBChatMessage chatMessage) {
        return (chatMessage.getNumberOfValuesChanged() == 2
                && chatMessage.isValueChanged("recipientRead"))
                || (chatMessage.getNumberOfValuesChanged() == 1
                && chatMessage.isValueChanged("recipientRead"));
    }

    private void notifyListeners(DBChatMessage message, DBMediaItem item, DBSmsMessage smsMessage, IMessageViewListener.MessageEvent messageEvent, String rid) {
        Set<IMessageViewListener> set = copyListeners(rid);

        if (set == null) {
            return;
        }

        for (IMessageViewListener listener : set) {
            // A null event marks a media or SMS change, where message is null and only
            // onMessageViewChanged is called. Otherwise the message's direction selects the
            // incoming or outgoing callback.
            if (messageEvent == null) {
                listener.onMessageViewChanged(item, smsMessage);
                continue;
            }

            if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
                listener.onIncomingMessage(message, messageEvent);
            } else {
                listener.onOutgoingMessage(message, messageEvent);
            }
        }
    }

    /**
     * Ignores an empty room id or a message with no chat state. The state is stored only when at
     * least one room or global listener exists, because the method returns before storing
     * otherwise. Listeners are called after the lock is released.
     */
    void notifyChatState(ElvavoMessage message, String rid) {
        ChatState chatState = message.getChatState();
        if (TextUtils.isEmpty(rid) || chatState == null) {
            return;
        }

        Set<IMessageViewListener> set = copyListeners(rid);

        if (set == null) {
            return;
        }

        synchronized (this) {
            chatStateStorage.setChatState(rid, message.getFrom(), chatState);
        }
        for (IMessageViewListener listener : set) {
            listener.onChatStateUpdated(rid, message.getFrom(), chatState);
        }
    }

    /**
     * A copy of the room's listeners together with the global ones, taken under the lock, or null
     * when there are none.
     */
    private synchronized Set<IMessageViewListener> copyListeners(String rid) {
        Set<IMessageViewListener> set = messageViewListeners.get(rid);
        Set<IMessageViewListener> globalListeners = messageViewListeners.get(null);

        // The copy lets listeners add or remove themselves during a callback without disturbing
        // the loop over the set.
        if (set != null) {
            set = new HashSet<>(set);
            if (globalListeners != null) {
                set.addAll(globalListeners);
            }
        } else if (globalListeners != null) {
            set = new HashSet<>(globalListeners);
        }
        return set;
    }

    /**
     * Returns null when no state has been recorded for that room and JID.
     */
    public synchronized ChatState getChatState(String rid, String jid) {
        return chatStateStorage.getChatState(rid, jid);
    }

    public synchronized Map<String, ChatState> getParticipantsChatStateMap(String rid) {
        return chatStateStorage.getParticipantsChatStateMap(rid);
    }
}
