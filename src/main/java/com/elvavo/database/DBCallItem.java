/*
 * Maps one call record attached to a chat message: its message id, room id, call type and media, a
 * duration and a numeric result. Type and media are stored as enum names. Rows are tied to the
 * chat message table by a foreign key on messageId. The getters turn missing values into null, 0
 * or -1 rather than failing.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.call.M800CallMedia;
import com.m800.sdk.call.M800CallType;
import com.elvavo.Log;

import javax.annotation.Nullable;

public class DBCallItem extends ManagedObject {
    final static String messageIdColumn = "messageId";
    final static String callTypeColumn = "callType";
    final static String callMediaColumn = "callMedia";
    final static String durationColumn = "duration";
    final static String resultColumn = "result";
    private final static String roomIdColumn = "roomId";
    private final static String tag = DBCallItem.class.getSimpleName();

    public static final ElvavoTable TABLE = ElvavoTable.CallItem;
    private final static String tableName = TABLE.getTableName();

    protected static void createTable(SQLiteDatabase db) {
        // The foreign key is checked at commit rather than per statement. ON DELETE CASCADE
        // removes a call row when its chat message row is deleted, as long as SQLite foreign key
        // enforcement is on for the connection.
        String createTable =
                "CREATE TABLE " + tableName +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + messageIdColumn + " VARCHAR,"
                        + roomIdColumn + " VARCHAR,"
                        + callTypeColumn + " VARCHAR,"
                        + callMediaColumn + " VARCHAR,"
                        + durationColumn + " INTEGER,"
                        + resultColumn + " INTEGER,"
                        + " FOREIGN KEY (" + messageIdColumn +") REFERENCES "+ElvavoTable.ChatMessage.getTableName()+"("+DBChatMessage.MESSAGE_ID+") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);";

        // Failures from creating the table or either index land in the same catch and are only
        // logged. A failed index therefore leaves the table in place and nothing is reported to
        // the caller.
        try {
            db.execSQL(createTable);

            // Create index
            createIndexes(db);

        }
        catch (Exception ex) {
            Log.e(tag, "Error on create table MediaItem", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        String createIndex_1 = ElvavoDB.sqlForCreatingIndex(tableName, "_id");
        String createIndex_2= ElvavoDB.sqlForCreatingIndex(tableName, messageIdColumn);
        db.execSQL(createIndex_1);
        db.execSQL(createIndex_2);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getRoomId() {
        return readValue(roomIdColumn);
    }

    public void setRoomId(String value) {
        writeValue(roomIdColumn, value);
    }

    public String getMessageId() {
        return readValue(messageIdColumn);
    }

    public void setMessageId(String value) {
        writeValue(messageIdColumn, value);
    }

    public M800CallType getCallType() {
        String value = readValue(callTypeColumn);
        // Null or empty text gives null. Any other text goes through Enum.valueOf, which throws
        // IllegalArgumentException when it is not a constant name.
        return TextUtils.isEmpty(value) ? null : M800CallType.valueOf(value);
    }

    public void setCallType(@NonNull M800CallType callType) {
        writeValue(callTypeColumn, callType.name());
    }

    public M800CallMedia getCallMedia() {
        String value = readValue(callMediaColumn);
        return TextUtils.isEmpty(value) ? null : M800CallMedia.valueOf(value);
    }

    public void setCallMedia(@Nullable M800CallMedia callMedia) {
        // Unlike setCallType, null is accepted here and clears the column.
        writeValue(callMediaColumn, callMedia == null ? null : callMedia.name());
    }

    public long getDuration() {
        Long result = readLongOrNull(durationColumn);
        // A missing duration reads as 0.
        return result == null ? 0L : result;
    }

    public void setDuration(long duration) {
        writeValue(durationColumn, duration);
    }

    public int getResult() {
        // -1 is passed as the default, so a call with no stored result reads as -1.
        return readInt(resultColumn, -1);
    }

    public void setResult(int result) {
        writeValue(resultColumn, result);
    }
}
