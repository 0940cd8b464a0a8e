/*
 * Finds or creates chat rooms by room id and removes them, together with their participants and
 * messages. Each create method first looks for an existing row through getChatRoom and inserts a
 * new DBChatRoom only when there is none, so repeated calls reuse the same room. makeRoom picks
 * the room class from the row's stored type. createChatRoom and createOneToOneChatRoom never call
 * saveContext themselves; getElvavoTeamRoom does save, after marking its room read-only.
 */
package com.elvavo.chat.room;

import com.elvavo.Log;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.custom.ElvavoCustomChatRoom;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.sms.ElvavoSMSChatRoom;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoChatRoomFactory {

    private static final String LOG_TAG = ElvavoChatRoomFactory.class.getSimpleName();

    public static ElvavoChatRoom createChatRoom(@Nonnull String roomId,
                                               @Nonnull ElvavoChatType chatType,
                                               @Nonnull ManagedObjectContext context,
                                               @Nullable IElvavoConnect elvavoConnect) {
        // A null date makes the overload below use the current time.
        return createChatRoom(roomId, chatType, context, elvavoConnect, null);
    }

    public static ElvavoChatRoom createChatRoom(@Nonnull String roomId,
                                               @Nonnull ElvavoChatType chatType,
                                               @Nonnull ManagedObjectContext context,
                                               @Nullable IElvavoConnect elvavoConnect,
                                               @Nullable Date createDate) {
        // When a room already exists, chatType and createDate are ignored, and the stored row's
        // type decides the class makeRoom returns.
        ElvavoChatRoom room;
        room = getChatRoom(roomId, context, elvavoConnect);

        if (room == null) {
            DBChatRoom dbChatRoom = (DBChatRoom) context.insertObject(ElvavoTable.ChatRoom);
            // Creation time and last-update time are set to the same value. For example, a null
            // date gives both fields the same new Date.
            if (createDate == null) createDate = new Date();
            dbChatRoom.setCreateDate(createDate);
            dbChatRoom.setLastUpdate(createDate);
            dbChatRoom.setReadOnly(false);
            dbChatRoom.setRoomId(roomId);

            dbChatRoom.setType(chatType);
            dbChatRoom.setVersion(-1L);

            room = makeRoom(dbChatRoom, elvavoConnect);
        }
        return room;
    }

    public static ElvavoChatRoom createOneToOneChatRoom(@Nonnull String ownerId,
                                                       @Nonnull ElvavoChatType chatType,
                                                       @Nonnull ManagedObjectContext context,
                                                       @Nullable IElvavoConnect elvavoConnect) {
        // The id is derived from the owner and the type, so each owner and type pair maps to a
        // single room.
        String roomId = ChatConstant.generateRoomId(ownerId, chatType);

        Log.d(LOG_TAG, "Get one to one chat room: id = " + roomId);

        ElvavoChatRoom room = null;
        room = getChatRoom(roomId, context, elvavoConnect);

        if (room == null) {
            Log.d(LOG_TAG, "Insert new one to one chat room: id=" + roomId);

            DBChatRoom dbChatRoom = (DBChatRoom) context.insertObject(ElvavoTable.ChatRoom);
            Date now = new Date();
            dbChatRoom.setCreateDate(now);
            dbChatRoom.setLastUpdate(now);
            // Only SYSTEM_TEAM rooms start read-only.
            dbChatRoom.setReadOnly(chatType == ElvavoChatType.SYSTEM_TEAM);
            dbChatRoom.setRoomId(roomId);
            dbChatRoom.setType(chatType);
            dbChatRoom.setOwnerID(ownerId);

            // Participants are added only when the room is new. Both the owner and the current
            // user join as active Members.
            addParticipant(ownerId, roomId, chatType, context);
            addParticipant(ElvavoDatabase.User.getUserJid(), roomId, chatType, context);

            room = makeRoom(dbChatRoom, elvavoConnect);
        }
        return room;

    }

    private static void addParticipant(String jid, String roomId, ElvavoChatType type, ManagedObjectContext context) {
        // Passing true lets the lookup create the participant. If it still returns null, only an
        // error is logged, and the room is created anyway.
        DBChatParticipant p = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(jid, roomId, true, context);

        if (p != null) {
            p.setType(type);
            p.setRole(ElvavoChatMemberRole.Member);
            p.setActive(true);

            Log.d(LOG_TAG, "Insert chat participant: jid=" + jid + " roomId=" + roomId);
        } else {
            Log.e(LOG_TAG, "Failed to insert chat participant! jid=" + jid + " roomId=" + roomId);
        }
    }

    public static ElvavoChatRoom getElvavoTeamRoom() {
        // Uses a fresh context. Even when the team room already exists, it is set read-only and
        // saved again.
        ManagedObjectContext context = new ManagedObjectContext();
        String roomId = ChatConstant.generateRoomId(ChatConstant.getSystemTeamJid(), ElvavoChatType.SYSTEM_TEAM);
        ElvavoChatRoom room = ElvavoChatRoomFactory.createChatRoom(roomId, ElvavoChatType.SYSTEM_TEAM, context, null);
        if (room != null) {
            room.setReadOnly(true);
            context.saveContext();
        }
        return room;
    }

    @Nullable
    public static ElvavoChatRoom getChatRoom(@Nonnull String roomId,
                                            @Nonnull ManagedObjectContext context,
                                            @Nullable IElvavoConnect elvavoConnect) {
        // Passing false means the lookup never creates a row, so an unknown id returns null.
        DBChatRoom dbRoom = ManagedObjectFactory.ChatRoom.roomWithRoomId(roomId, false, context);

        if (dbRoom != null) {
            return makeRoom(dbRoom, elvavoConnect);
        }

        return null;
    }

    public static int removeChatRoom(@Nonnull String roomId,
                                     @Nonnull ElvavoChatType chatType) {
        int rowsAffected = ManagedObjectFactory.ChatRoom.deleteChatRoom(roomId, chatType);

        // Participants and messages are deleted only when the room delete removed at least one
        // row. The returned count is 0 when no room matched.
        if (rowsAffected > 0) {
            ManagedObjectFactory.ChatParticipant.deleteChatParticipants(roomId);
            ManagedObjectFactory.ChatMessage.deleteMessagesByRoom(roomId);
        }
        return  rowsAffected;
    }

    @Nonnull
    public static ElvavoChatRoom makeRoom(@Nonnull DBChatRoom dbRoom, IElvavoConnect elvavoConnect) {
        ElvavoChatRoom room;

        // GROUP, SMS and CUSTOM get their own subclasses. Every other type, including SYSTEM_TEAM
        // and INVALID, gets the base ElvavoChatRoom.
        switch (dbRoom.getType()) {
            case GROUP:
                room = new ElvavoMUC(dbRoom, elvavoConnect);
                break;
            case SMS:
                room = new ElvavoSMSChatRoom(dbRoom, elvavoConnect);
                break;
            case CUSTOM:
                room = new ElvavoCustomChatRoom(dbRoom, elvavoConnect);
                break;
            default:
                room = new ElvavoChatRoom(dbRoom, elvavoConnect);
                break;
        }
        return room;
    }
}
