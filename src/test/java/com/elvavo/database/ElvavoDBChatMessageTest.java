package com.elvavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's SQLite store (app.db) as the SDK opens it: schema from the core module, rows written
 * and read through ManagedObjectContext and ManagedObjectFactory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElvavoDBChatMessageTest {

    @Before
    public void openDatabase() {
        M800DBModuleManager modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(RuntimeEnvironment.getApplication(), modules);
    }

    @After
    public void closeDatabase() {
        ElvavoDB.getDB().close();
    }

    private static DBChatMessage message(ManagedObjectContext context, String id, String room, IM800Message.MessageStatus status) {
        DBChatMessage message = ManagedObjectFactory.ChatMessage.getMessageWithId(id, true, context);
        message.setRoomId(room);
        message.setRoomType(ElvavoChatType.NATIVE);
        message.setDirection(IM800Message.MessageDirection.INCOMING);
        message.setType(IM800Message.MessageContentType.normal);
        message.setStatus(status);
        message.setSenderID(room);
        message.setCreationDate(1000L);
        return message;
    }

    @Test
    public void createsEveryTableAndView() {
        Cursor c = ElvavoDB.getDB().rawQuery(
                "SELECT type, COUNT(*) FROM sqlite_master WHERE type IN ('table','view') AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' GROUP BY type ORDER BY type", null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("table", c.getString(0));
            assertEquals(37, c.getInt(1)); // 36 SDK tables and the module table
            assertTrue(c.moveToNext());
            assertEquals("view", c.getString(0));
            assertEquals(7, c.getInt(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void unreadCountIsPerRoomNotPerMessage() {
        ManagedObjectContext context = new ManagedObjectContext();
        message(context, "a-1", "a@carrier", IM800Message.MessageStatus.INCOMING_UNREAD);
        message(context, "a-2", "a@carrier", IM800Message.MessageStatus.INCOMING_UNREAD);
        message(context, "b-1", "b@carrier", IM800Message.MessageStatus.INCOMING_UNREAD);
        message(context, "c-1", "c@carrier", IM800Message.MessageStatus.INCOMING_READ);
        assertTrue(context.saveContext());

        assertEquals(2, ManagedObjectFactory.ChatMessage.getNumberOfUnreadChatroom());
    }

    @Test
    public void valueClearedThenSetBackIsSavedAsSetBack() {
        ManagedObjectContext context = new ManagedObjectContext();
        message(context, "a-1", "a@carrier", IM800Message.MessageStatus.INCOMING_READ);
        assertTrue(context.saveContext());

        DBChatMessage message = ManagedObjectFactory.ChatMessage.getMessageWithId("a-1", false, context);
        message.setSenderID(null);
        message.setSenderID("a@carrier");
        assertTrue(context.saveContext());

        assertEquals("a@carrier", ManagedObjectFactory.ChatMessage.getMessageWithId("a-1", false, new ManagedObjectContext()).getSenderID());
    }

    @Test
    public void firstReadMessageOfARoomBecomesItsLastRead() {
        ManagedObjectContext context = new ManagedObjectContext();
        ElvavoMessage read = new ElvavoMessage(context, new ObjectMapper());
        read.setData(message(context, "a-1", "a@carrier", IM800Message.MessageStatus.INCOMING_READ));
        DBChatRoom room = ManagedObjectFactory.ChatRoom.roomWithRoomId("a@carrier", true, context);

        new SendMessageDbManager(context, null).updateLastReadMessage(read, room);

        assertEquals("a-1", room.getLastReadMessageIdLocal());
    }

    @Test
    public void participantRebuildKeepsRowsWithoutRole() {
        SQLiteDatabase db = ElvavoDB.getDB();
        ContentValues member = new ContentValues();
        member.put(DBChatParticipant.JID, "bob@carrier");
        member.put(DBChatParticipant.ROOM_ID, "room-1");
        member.putNull(DBChatParticipant.ROLE); // as the role column migration leaves older rows
        db.insert(DBChatParticipant.TABLE.getTableName(), null, member);
        ContentValues creator = new ContentValues();
        creator.put(DBChatParticipant.JID, "carol@carrier");
        creator.put(DBChatParticipant.ROOM_ID, "room-1");
        creator.put(DBChatParticipant.ROLE, ElvavoChatMemberRole.Creator.getCode());
        db.insert(DBChatParticipant.TABLE.getTableName(), null, creator);

        DBChatParticipant.rebuildExcludingCreators(db);

        Cursor c = db.rawQuery("SELECT " + DBChatParticipant.JID + " FROM " + DBChatParticipant.TABLE.getTableName(), null);
        try {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("bob@carrier", c.getString(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void failedModuleUpgradeRecreatesTheDatabaseOnFirstOpen() {
        SQLiteDatabase db = ElvavoDB.getDB();
        db.execSQL("UPDATE Module SET version = ? WHERE name = ?", new Object[]{99, M800SDKCoreModule.NAME}); // no upgrade path from 99
        db.execSQL("PRAGMA user_version = 100");
        db.close();

        M800DBModuleManager modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB helper = new ElvavoDB(RuntimeEnvironment.getApplication(), modules.totalVersion(1), modules);
        try {
            db = helper.getWritableDatabase();
            assertEquals(new M800SDKCoreModule().getVersion(), new DBModule().getVersion(db, M800SDKCoreModule.NAME));
        } finally {
            helper.close();
        }
    }
}
