/*
 * Specializes a chat room for inquiry-based conversations: outgoing messages are tagged with, and
 * addressed to, the room's active inquiry id, which is kept in the room's property store in the
 * custom_room_property table. Inserting a message hands an InsertMUCMessageToDB task to the
 * scheduler's background thread. There, agent-joined and inquiry-terminated elements update
 * participant rows and the active inquiry, and then the message itself is saved. The insert
 * callback, when one is given, runs at the end of that background task rather than on the calling
 * thread.
 */
package com.elvavo.chat.custom;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoScheduler;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoCustomChatRoom extends ElvavoChatRoom {
    private static final String logTag = ElvavoCustomChatRoom.class.getSimpleName();

    /**
     * Create an instance of the room with the given room data.
     * @param roomData the room data
     * @param elvavoConnect Elvavo connect interface
     */
    public ElvavoCustomChatRoom(@Nonnull DBChatRoom roomData, IElvavoConnect elvavoConnect) {
        super(roomData, elvavoConnect);
    }

    public ElvavoCustomChatRoom(@Nonnull DBChatRoom roomData, @Nullable IElvavoConnect elvavoConnect, @Nonnull ChatRoomModule chatRoomModule) {
        super(roomData, elvavoConnect, chatRoomModule);
    }

    /**
     * Runs before a message is inserted, so each stored message carries whichever inquiry is
     * active at that moment. When there is no active id, null is written.
     */
    @Override
    public void onPrepareInsertMessage(ElvavoMessage m) {
        // Tag the message with the active inquiry id
        m.getData().setInquiryId(getActiveInquiryId());
    }

    /**
     * Outgoing messages go to the active inquiry, not to the room id. After a termination message
     * clears the property, this returns null.
     */
    @Override
    public String getRecipientId() {
        return getActiveInquiryId();
    }

    @Override
    public void insertElvavoMessage(@Nonnull ElvavoMessage message, @Nullable InsertMessageCallback callback, @Nonnull ElvavoScheduler scheduler) {
        InsertMUCMessageToDB insertTask = new InsertMUCMessageToDB();
        insertTask.message = message;
        insertTask.callback = callback;

        scheduler.submitToBackgroundThread(insertTask);
    }

    /**
     * Looked up through getProperty on every call instead of being cached in a field, so a clear
     * made by the insert task is seen at once.
     */
    public String getActiveInquiryId(){
        return getProperty(ElvavoChatRoomProperty.activeInquiryId.getPropertyName());
    }

    @Override
    protected String getPropertyTable() {
        return "custom_room_property";
    }

    /**
     * Reads by room id without an instance, using the same table name that getPropertyTable
     * returns. The two literals must stay identical, or the static lookup reads a different table.
     */
    public static Map<String, String> getAllProperties(String roomId) {
        return ManagedObjectFactory.Attribute.getAttributes("custom_room_property", roomId);
    }

    /**
     * insertElvavoMessage builds a fresh task for each message and assigns its fields before
     * submission, so tasks never share message or callback state.
     */
    private class InsertMUCMessageToDB implements Runnable {
        private ElvavoMessage message;
        private InsertMessageCallback callback;

        @Override
        public void run() {
            ManagedObjectContext context = message.getManagedObjectContext();

            CustomJoined customJoined = message.getCustomJoined();

            // For a joined agent, the participant row for that JID in this room is marked CUSTOM
            // and stores the joined element's value in attribute1. It is made active only when the
            // message came from the current active inquiry, and TextUtils.equals treats two nulls
            // as equal.
            if (customJoined != null) {

                String participantJID = customJoined.getJid();
                DBChatParticipant agent = getChatRoomHelper().getDBChatParticipant(participantJID, getRoomId(), true, context);
                String fromInquiry = message.getFrom();
                // Read before the termination branch below, so a message carrying both elements
                // judges the joining agent against the inquiry that is about to be cleared.
                String activeInquiryId = getActiveInquiryId();
                agent.setType(ElvavoChatType.CUSTOM);
                agent.setActive(TextUtils.equals(fromInquiry, activeInquiryId));
                agent.setAttribute1(customJoined.getValue());

                Log.d(logTag, "New agent joined! room=" + getRoomId() + " agent=" + participantJID + " inquiry=" + fromInquiry);
            }

            // Ends the inquiry by clearing the active id and deactivating every active participant
            // except the current user, whose own row keeps its active flag.
            if (message.getInquiryTerminated() != null) {
                setProperty(ElvavoChatRoomProperty.activeInquiryId.getPropertyName(), null);
                List<DBChatParticipant> agents = getChatRoomHelper().getDBChatParticipants(getRoomId(), context);
                String selfJID = getChatRoomHelper().getCurrentUserJid();
                for (DBChatParticipant agent : agents) {
                    if (agent.isActive() && !TextUtils.equals(agent.getJid(), selfJID)) {
                        agent.setActive(false);
                    }
                }
                Log.d(logTag, "Inquiry terminated! room=" + getRoomId());
            }

            if (message.needSaveAsLastMessage()) {
                // The count rises by one, for example from 3 to 4, only when messageId is among
                // the changed values and the status is INCOMING_UNREAD. Re-saving a message whose
                // messageId is unchanged therefore does not count it twice.
                if (message.getData().isValueChanged("messageId")
                        && message.getStatus() == IM800Message.MessageStatus.INCOMING_UNREAD) {
                    int unreadCount = getData().getUnreadCount() + 1;
                    getData().setUnreadCount(unreadCount);
                }

                dbManager.updateLastReadMessage(message, roomData);
                dbManager.updateLastMessage(message, roomData);

                // Adds the room row to the message's managed object context, so the unread count
                // and last-message changes go through the same context as the message insert that
                // follows.
                message.getManagedObjectContext().addManagedObject(getData());
                message.insertIntoDatabase();
            }

            // Runs on the background thread after the steps above, whether or not the message was
            // saved, and receives the same message object.
            if (callback != null) {
                callback.setMessage(message);
                callback.run();
            }
        }
    }
}
