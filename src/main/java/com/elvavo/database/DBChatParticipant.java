/*
 * Defines the chat participant table, which allows one row per pair of jid and roomId, and wraps a
 * row as a ManagedObject with typed accessors. The static methods manage the schema: creating the
 * table and its indexes, dropping it, and upgrade steps that add the version and role columns or
 * rebuild the table without Creator rows. Role is stored as its integer code, type as the enum
 * constant name, and the active flag as 1 or 0 in the status column.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;

public class DBChatParticipant extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.ChatParticipant;

    private static final String tableName = TABLE.getTableName();

    public static final String JID = "jid";
    public static final String ROOM_ID = "roomId";
    public static final String VERSION = "version";
    public static final String ROLE = "role";
    public static final String TYPE = "identity_type";
    public static final String STATUS = "status";
    public static final String JOINED_ON = "JoinedOn";
    public static final String ATTRIBUTE1 = "attribute1";
    public static final String ATTRIBUTE2 = "attribute2";
    public static final String ATTRIBUTE3 = "attribute3";

    protected static void createTable(final SQLiteDatabase db) {

        // The UNIQUE pair makes a second row for the same jid in the same room a constraint
        // conflict, while one jid may appear in many rooms.
        final String sqlStr = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + JID + " VARCHAR,"
                + ROOM_ID + " VARCHAR,"
                + TYPE + " VARCHAR,"
                + STATUS + " INTEGER DEFAULT 1,"
                + JOINED_ON + " VARCHAR,"
                + ROLE + " INTEGER DEFAULT 0,"
                + VERSION + " INTEGER DEFAULT 0,"
                + ATTRIBUTE1 + " VARCHAR,"
                + ATTRIBUTE2 + " VARCHAR,"
                + ATTRIBUTE3 + " VARCHAR,"
                + "UNIQUE(" + JID + "," + ROOM_ID + ")"
                + ");";

        db.execSQL(sqlStr);

        createIndexes(db);
    }

    /**
     * Separate single-column indexes on jid and roomId; the rebuild reuses this method because the
     * rebuilt table starts without indexes.
     */
    private static void createIndexes(final SQLiteDatabase db) {
        final String IDX_JID = ElvavoDB.sqlForCreatingIndex(tableName, JID);
        db.execSQL(IDX_JID);
        final String IDX_ROOM_ID = ElvavoDB.sqlForCreatingIndex(tableName, ROOM_ID);
        db.execSQL(IDX_ROOM_ID);
    }

    protected static void dropTable(final SQLiteDatabase db) {
        String sqlStr = ElvavoDB.sqlForDropTable(tableName);
        db.execSQL(sqlStr);
    }

    /**
     * Existing rows receive version 0 through the column DEFAULT.
     */
    static void addVersionColumn(final SQLiteDatabase db) {
        final String addVersionColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + VERSION + " INTEGER DEFAULT 0";
        db.execSQL(addVersionColumn);
    }

    /**
     * The role column is added without a DEFAULT, so rows that already exist get NULL. The two
     * DBSetting writes then set UserMembershipSynced to false and UserMembershipLastSyncTime to 0.
     */
    static void addRoleColumn(final SQLiteDatabase db) {
        final StringBuilder creatingRoleString = new StringBuilder();
        creatingRoleString.append("ALTER TABLE ").append(tableName);
        creatingRoleString.append(" ADD COLUMN ").append(ROLE).append(" INTEGER");
        db.execSQL(creatingRoleString.toString());

        ContentValues values = new ContentValues();
        values.put("key", ElvavoDatabase.Chat.UserMembershipSynced.key());
        values.put("value", false);
        // With CONFLICT_REPLACE, a setting row that conflicts on a unique constraint is replaced
        // rather than making the insert fail; the returned row id is only logged.
        long newValueId = db.insertWithOnConflict(DBSetting.TABLE.getTableName(),
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("Updated UserMembershipSynced : " + newValueId);

        ContentValues values2 = new ContentValues();
        values2.put("key", ElvavoDatabase.Chat.UserMembershipLastSyncTime.key());
        values2.put("value", 0L);
        newValueId = db.insertWithOnConflict(DBSetting.TABLE.getTableName(),
                null, values2, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("Updated UserMembershipLastSyncTime : " + newValueId);
    }

    /**
     * Rebuilds the table without Creator rows: create the temp table, copy, drop the original,
     * rename, and then recreate the indexes. Dropping the original also drops its indexes, so step
     * 5 is required. Rows with a NULL role, as addRoleColumn leaves older rows, read as Member
     * and are kept.
     */
    static void rebuildExcludingCreators(final SQLiteDatabase db) {
        // 1. Create temp table
        final String tmpTableName = tableName + "_tmp";

        // The temp schema must match createTable's, because the renamed table takes its place with
        // this definition.
        final String sqlStr = "CREATE TABLE " + tmpTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + JID + " VARCHAR,"
                + ROOM_ID + " VARCHAR,"
                + TYPE + " VARCHAR,"
                + STATUS + " INTEGER DEFAULT 1,"
                + JOINED_ON + " VARCHAR,"
                + ROLE + " INTEGER DEFAULT 0,"
                + VERSION + " INTEGER DEFAULT 0,"
                + ATTRIBUTE1 + " VARCHAR,"
                + ATTRIBUTE2 + " VARCHAR,"
                + ATTRIBUTE3 + " VARCHAR,"
                + "UNIQUE(" + JID + "," + ROOM_ID + ")"
                + ");";
        db.execSQL(sqlStr);

        // 2. Copy data to temp table
        final String[] columns = {"_id", JID, ROOM_ID, TYPE, STATUS, JOINED_ON, ROLE, VERSION,
                ATTRIBUTE1, ATTRIBUTE2, ATTRIBUTE3};
        StringBuilder insertToTempTableBuilder = new StringBuilder();
        insertToTempTableBuilder.append("INSERT INTO ").append(tmpTableName).append(" SELECT ");
        for (String column : columns) {
            insertToTempTableBuilder.append(tableName).append('.').append(column).append(" AS ").append(column).append(',');
        }
        // Removes the trailing comma left by the loop.
        insertToTempTableBuilder.deleteCharAt(insertToTempTableBuilder.length() - 1);
        insertToTempTableBuilder.append(" FROM ").append(tableName);

        insertToTempTableBuilder.append(" WHERE ");
        // IS NULL is needed because, in SQL, role != code evaluates to NULL for a NULL role, and
        // the WHERE clause would drop those rows.
        insertToTempTableBuilder.append(ROLE).append(" IS NULL OR ");
        insertToTempTableBuilder.append(ROLE).append(" != ");
        insertToTempTableBuilder.append(ElvavoChatMemberRole.Creator.getCode());

        db.execSQL(insertToTempTableBuilder.toString());

        // 3. Drop origin table
        dropTable(db);

        // 4. Rename temp table to origin name
        db.execSQL("ALTER TABLE " + tmpTableName + " RENAME TO " + tableName);

        // 5. Create indexes
        createIndexes(db);
    }

    /**
     * Protected so rows are built through this package or subclasses rather than created freely by
     * outside code.
     */
    protected DBChatParticipant() {
        super();
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getJid() {
        return readValue(JID);
    }

    public void setJid(final String jid) {
        writeValue(JID, jid);
    }

    public String getRoomId() {
        return readValue(ROOM_ID);
    }

    public void setRoomId(final String roomId) {
        writeValue(ROOM_ID, roomId);
    }

    public void setRole(final ElvavoChatMemberRole role) {
        // Stores the role's integer code; a null role would throw on getCode.
        writeValue(ROLE, role.getCode());
    }

    public ElvavoChatMemberRole getRole() {
        // A NULL or missing role is read as code 0 before mapping through fromCode.
        return ElvavoChatMemberRole.fromCode(readInt(ROLE, 0));
    }

    public void setVersion(long version) {
        writeValue(VERSION, version);
    }

    public long getVersion() {
        return readInt(VERSION, 0);
    }

    public void setType(@NonNull ElvavoChatType network) {
        // Stores the constant's name, which getType turns back into the enum with valueOf.
        writeValue(TYPE, network.name());
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ElvavoChatType constant.
     */
    public ElvavoChatType getType() {
        final String network = readValue(TYPE);
        return network == null ? null : ElvavoChatType.valueOf(network);
    }

    public boolean isActive() {
        // Missing status counts as active (fallback 1); any stored value other than 1 counts as
        // inactive.
        return readInt(STATUS, 1) == 1;
    }

    public void setActive(boolean isActive) {
        writeValue(STATUS, isActive ? 1 : 0);
    }

    public String getJoinedOn() {
        return readValue(JOINED_ON);
    }

    public void setJoinedOn(final String joinedOn) {
        writeValue(JOINED_ON, joinedOn);
    }

    public String getAttribute1() {
        return readValue(ATTRIBUTE1);
    }

    public void setAttribute1(String value) {
        writeValue(ATTRIBUTE1, value);
    }
}
