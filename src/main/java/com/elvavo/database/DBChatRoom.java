/*
 * Maps one chat-room row to typed accessors, defines its table and indexes, and holds the schema
 * migrations that add and backfill columns. Values go through the inherited readValue/writeValue:
 * dates are stored as epoch milliseconds, the room type as its enum ordinal, and the flag columns
 * as integers. Migration methods must run in upgrade order, because each ALTER TABLE must come
 * before any UPDATE that fills the new column. DBChatRoomView selects this table's columns by name
 * through columnNames, and fromView copies those columns back into a writable DBChatRoom.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Writable model of a single row in the chat room table; the getters fall back to defaults for
 * columns that older rows never filled.
 */
public class DBChatRoom extends ManagedObject {

    public static final String ROOM_ID = "roomId";
    public static final String ROOM_NAME = "roomName";
    public static final String CREATION_DATE = "creationDate";
    public static final String LAST_UPDATE = "lastUpdate";
    public static final String READONLY = "readonly";
    public static final String TYPE = "type";
    public static final String LAST_MESSAGE = "lastMessage";
    public static final String OWNER = "owner";
    public static final String VERSION = "version";
    public static final String SMART_NOTIFICATION_STATUS = "smartNotificationStatus";
    public static final String LOCATION = "location";
    public static final String LAST_READ_MSG_ID_LOCAL = "lastReadMsgIdLocal";
    public static final String LAST_READ_MSG_ID_SERVER = "lastReadMsgIdServer";
    public static final String UNREAD_COUNT = "unreadCount";
    public static final String MESSAGE_DRAFT = "messageDraft";
    public static final String PROPERTIES_SYNCED = "propertiesSynced";

    public static final ElvavoTable TABLE = ElvavoTable.ChatRoom;
    private static final String tableName = TABLE.getTableName();
    /**
     * Column order used both when the view selects room columns and when fromView copies them
     * back. A column added to the table but not listed here is missing from the view and from
     * copied objects.
     */
    protected static final String[] columnNames = new String[]{
            "_id", ROOM_ID, CREATION_DATE, LAST_UPDATE, READONLY, TYPE, LAST_MESSAGE, OWNER, ROOM_NAME, MESSAGE_DRAFT,
            VERSION, SMART_NOTIFICATION_STATUS, LOCATION, LAST_READ_MSG_ID_LOCAL, LAST_READ_MSG_ID_SERVER, UNREAD_COUNT,
            PROPERTIES_SYNCED};

    protected DBChatRoom() {
        super();
    }

    /**
     * roomId is UNIQUE NOT NULL, so inserting a second row with the same room ID fails.
     * propertiesSynced defaults to 1, which matches the default isPropertiesSynced uses when the
     * value is missing.
     */
    protected static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ROOM_ID + " VARCHAR UNIQUE NOT NULL,"
                + CREATION_DATE + " INTEGER,"
                + LAST_UPDATE + " INTEGER,"
                + READONLY + " VARCHAR,"
                + TYPE + " VARCHAR,"
                + LAST_MESSAGE + " VARCHAR,"
                + OWNER + " VARCHAR,"
                + ROOM_NAME + " VARCHAR,"
                + MESSAGE_DRAFT + " VARCHAR,"
                + VERSION + " INTEGER,"
                + SMART_NOTIFICATION_STATUS + " INTEGER,"
                + LOCATION + " INTEGER,"
                + LAST_READ_MSG_ID_LOCAL + " VARCHAR,"
                + LAST_READ_MSG_ID_SERVER + " VARCHAR,"
                + UNREAD_COUNT + " INTEGER,"
                + PROPERTIES_SYNCED + " INTEGER DEFAULT 1"
                + ");");

        // Indexes are created after CREATE TABLE because they refer to the table's columns.
        createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, ROOM_ID));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, CREATION_DATE));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, LAST_UPDATE));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, TYPE));
    }

    protected static void dropTable(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForDropTable(tableName));
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    /**
     * Rows that existed before this migration get NULL in both new columns, which getVersion reads
     * as 0. Running it a second time fails, because SQLite rejects a duplicate ADD COLUMN.
     */
    static void addVersionAndSmartNotificationColumns(SQLiteDatabase db) {
        final String versionStatement = "ALTER TABLE " + tableName + " ADD COLUMN " + VERSION + " INTEGER";
        final String smartNotificationStatement =
                "ALTER TABLE " + TABLE.getTableName() + " ADD COLUMN " + SMART_NOTIFICATION_STATUS + " INTEGER";
        db.execSQL(versionStatement);
        db.execSQL(smartNotificationStatement);
    }

    static void addLocationColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + LOCATION + " INTEGER");
    }

    /**
     * For every room whose type is not GROUP, INVALID or BROADCAST_INVISIBLE, sets owner to the
     * participant _id in that room whose jid differs from the current user's jid in the settings
     * table. Types are compared as quoted ordinal strings. A room with no such participant gets
     * NULL, because an empty scalar subquery yields NULL.
     */
    static void updateOwnerToParticipantId(SQLiteDatabase db) {
        final String participantTableName = DBChatParticipant.TABLE.name();
        final String sqlStatement =
                "UPDATE " + tableName + " SET " + OWNER + " = ( SELECT _id FROM " +
                        participantTableName + " WHERE " +
                        participantTableName + ".roomId = " + tableName + "." + ROOM_ID +
                        " AND " +
                        participantTableName +
                        ".jid != ( SELECT value FROM " +
                        DBSetting.TABLE.name() +
                        " WHERE key = 'com.elvavo.user.current.user')) WHERE " + TYPE + " != '" +
                        ElvavoChatType.GROUP.ordinal() + "' AND " +
                        TYPE +
                        " != '" + ElvavoChatType.INVALID.ordinal() + "' AND " + TYPE + " != '"
                        + ElvavoChatType.BROADCAST_INVISIBLE.ordinal() + "'";
        db.execSQL(sqlStatement);
    }

    static void addLastReadMessageIdColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + LAST_READ_MSG_ID_LOCAL + " VARCHAR");
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + LAST_READ_MSG_ID_SERVER + " VARCHAR");
    }

    /**
     * The steps run in order: add the column, count unread messages, set the last message ID, then
     * set owner. The UPDATEs need the new column to exist first. Messages with removed NULL or '0'
     * count as not removed. For example, a room with three INCOMING_UNREAD messages, one of them
     * with removed='1', gets unreadCount 2. A room with no messages gets 0, since COUNT(*) returns
     * 0.
     */
    static void addUnreadCountColumn(SQLiteDatabase db) {
        final String chatMessageTableName = DBChatMessage.TABLE.name();

        // Add column
        db.execSQL(
                "ALTER TABLE " + tableName + " ADD COLUMN " + UNREAD_COUNT + " INTEGER");

        // Update unread count
        String sqlStatement =
                "UPDATE " + tableName + " SET " +
                        UNREAD_COUNT + " = (SELECT COUNT(*) FROM " +    // Count of message
                        chatMessageTableName + " WHERE " +
                        chatMessageTableName + ".roomId = " + tableName + "." + ROOM_ID + " AND (" +
                        chatMessageTableName + ".removed IS NULL OR " + chatMessageTableName + ".removed='0') AND " +
                        chatMessageTableName + ".status='" + IM800Message.MessageStatus.INCOMING_UNREAD.name() + "')";
        db.execSQL(sqlStatement);

        // Update last message ID
        sqlStatement =
                "UPDATE " + tableName + " SET " +
                        LAST_MESSAGE + " = (SELECT " +  // Last message ID
                        "messageId FROM " +
                        chatMessageTableName + " WHERE " +
                        chatMessageTableName + ".roomId = " + tableName + "." + ROOM_ID + " AND (" +
                        chatMessageTableName + ".removed IS NULL OR " + chatMessageTableName + ".removed='0') ORDER BY " +
                        chatMessageTableName + ".date DESC, " +
                        chatMessageTableName + "._id DESC LIMIT 1)";
        // Picks the newest non-removed message by date, with the higher _id breaking ties on equal
        // dates. A room with no such message gets NULL in lastMessage.
        db.execSQL(sqlStatement);

        // Update owner to Jid
        String participantTableName = DBChatParticipant.TABLE.name();
        // This UPDATE has no WHERE clause, so every room's owner becomes the jid of its
        // Creator-role participant, or NULL when there is none.
        sqlStatement =
                "UPDATE " + tableName + " SET " +
                        OWNER + " = (SELECT " +
                        "jid FROM " +
                        participantTableName + " WHERE " +
                        participantTableName + ".roomId = " + tableName + "." + ROOM_ID + " AND " +
                        participantTableName + ".role=" + ElvavoChatMemberRole.Creator.getCode() + ")";
        db.execSQL(sqlStatement);

    }

    static void addPropertiesSyncedColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + PROPERTIES_SYNCED + " INTEGER DEFAULT 1");
    }

    /**
     * Same room selection as updateOwnerToParticipantId, but stores the other participant's jid
     * instead of their _id.
     */
    static void updateOwnerToJid(SQLiteDatabase db) {
        final String participantTableName = DBChatParticipant.TABLE.name();
        final String sqlStatement =
                "UPDATE " + tableName + " SET " + OWNER + " = ( SELECT jid FROM " +
                        participantTableName + " WHERE " +
                        participantTableName + ".roomId = " + tableName + "." + ROOM_ID +
                        " AND " +
                        participantTableName +
                        ".jid != ( SELECT value FROM " +
                        DBSetting.TABLE.name() +
                        " WHERE key = 'com.elvavo.user.current.user')) WHERE " + TYPE + " != '" +
                        ElvavoChatType.GROUP.ordinal() + "' AND " +
                        TYPE +
                        " != '" + ElvavoChatType.INVALID.ordinal() + "' AND " + TYPE + " != '"
                        + ElvavoChatType.BROADCAST_INVISIBLE.ordinal() + "'";
        db.execSQL(sqlStatement);
    }

    public Date getCreateDate() {
        // A null or non-numeric stored value makes Long.parseLong throw NumberFormatException.
        long timestamp = Long.parseLong(readValue(CREATION_DATE));
        return new Date(timestamp);
    }

    public void setCreateDate(Date createDate) {
        writeValue(CREATION_DATE, createDate.getTime());
    }

    public Date getLastUpdate() {
        long timestamp = Long.parseLong(readValue(LAST_UPDATE));
        return new Date(timestamp);
    }

    public void setLastUpdate(Date lastUpdate) {
        // Stores milliseconds since the epoch, the same form getLastUpdate parses back.
        setLastUpdateMillis(lastUpdate.getTime());
    }

    private void setLastUpdateMillis(long time) {
        writeValue(LAST_UPDATE, time);
    }

    public boolean isReadOnly() {
        // A missing value reads as false, and any nonzero integer reads as true, so a stored 2 is
        // also true. A non-numeric value makes parseInt throw.
        String str = readValue(READONLY);
        if (str != null) {
            return Integer.parseInt(str) != 0;
        } else return false;
    }

    public void setReadOnly(boolean readOnly) {
        writeValue(READONLY, readOnly);
    }

    public String getRoomId() {
        return readValue(ROOM_ID);
    }

    public void setRoomId(String roomId) {
        writeValue(ROOM_ID, roomId);
    }

    public ElvavoChatType getType() {
        // Reverses setType, which stores the ordinal: the stored number is parsed and passed to
        // ElvavoChatType.valueOf(int).
        return ElvavoChatType.valueOf(Integer.parseInt(readValue(TYPE)));
    }

    public void setType(ElvavoChatType type) {
        writeValue(TYPE, type.ordinal());
    }

    public String getOwnerID() {
        return readValue(OWNER);
    }

    public void setOwnerID(String ownerID) {
        writeValue(OWNER, ownerID);
    }

    public String getRoomName() {
        return readValue(ROOM_NAME);
    }

    public void setRoomName(String roomName) {
        writeValue(ROOM_NAME, roomName);
    }

    public void clearRoomName() {
        // Writes null so the column is cleared when the row is saved. An empty string would be
        // stored as a value instead.
        writeValue(ROOM_NAME, null);
    }

    public void setMessageDraft(@Nullable String draftMessage) {
        writeValue(MESSAGE_DRAFT, draftMessage);
    }

    @Nullable
    public String getMessageDraft() {
        return readValue(MESSAGE_DRAFT);
    }

    public void setVersion(long version) {
        writeValue(VERSION, version);
    }

    public long getVersion() {
        Long version = readLongOrNull(VERSION);
        // Rows that predate the version column hold NULL, which is reported as version 0.
        return (version == null) ? 0 : version;
    }

    public void setLocationStatus(boolean enable) {
        writeValue(LOCATION, (enable) ? 1 : 0);
    }

    public boolean getLocationStatus() {
        // Only a stored 1 means enabled. A missing value defaults to 0, so it reads as disabled.
        int locationStatus = readInt(LOCATION, 0);
        return (locationStatus == 1);
    }

    public String getLastMessageId() {
        return readValue(LAST_MESSAGE);
    }

    public void setLastMessageId(String lastMessageId) {
        writeValue(LAST_MESSAGE, lastMessageId);
    }

    public void setLastReadMessageIdLocal(String messageId) {
        writeValue(LAST_READ_MSG_ID_LOCAL, messageId);
    }

    public String getLastReadMessageIdLocal() {
        return readValue(LAST_READ_MSG_ID_LOCAL);
    }

    public void setLastReadMessageIdServer(String messageId) {
        writeValue(LAST_READ_MSG_ID_SERVER, messageId);
    }

    public String getLastReadMessageIdServer() {
        return readValue(LAST_READ_MSG_ID_SERVER);
    }

    public int getUnreadCount() {
        // Rows where the unread count was never set read as 0.
        return readInt(UNREAD_COUNT, 0);
    }

    public void setUnreadCount(int unreadCount) {
        writeValue(UNREAD_COUNT, unreadCount);
    }

    public void setPropertiesSynced(boolean synced) {
        writeValue(PROPERTIES_SYNCED, synced ? 1 : 0);
    }

    public boolean isPropertiesSynced() {
        // A missing value defaults to 1, matching the column default, so rows are treated as
        // synced unless 0 was written.
        return readInt(PROPERTIES_SYNCED, 1) == 1;
    }

    /**
     * Internal use: Create DBChatRoom object from a DBChatRoomView, to prevent from writing back to the
     * VIEW, which should not be implemented
     */
    static DBChatRoom fromView(DBChatRoomView chatRoomView) {
        // Each column in columnNames is copied into originalValues, so the new object holds the
        // same row state as the view but belongs to the real table. View-only columns such as
        // theme or block status are not copied.
        final DBChatRoom chatRoom = new DBChatRoom();

        for (String key : columnNames) {
            chatRoom.originalValues.put(key, chatRoomView.readValue(key));
        }

        return chatRoom;
    }
}
