/*
 * Maps one friend-request row (peer jid, creation time, direction and note) onto
 * ElvavoTable.AddFriendRequest through ManagedObject's readValue and writeValue. createTable
 * issues the DDL and then adds a composite index on jid and direction.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoRoster;

import java.util.Date;

public class DBAddFriendRequest extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.AddFriendRequest;
    public static final String TABLE_NAME = TABLE.name();

    public static final String JID = "jid";
    public static final String CREATION_DATE = "creationDate";
    public static final String DIRECTION = "direction";
    public static final String NOTE = "note";

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    protected static void createTable(SQLiteDatabase db) {

        StringBuilder strSql = new StringBuilder();
        strSql.append("CREATE TABLE " + TABLE_NAME + " (");
        strSql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        strSql.append(JID + " VARCHAR,");
        strSql.append(CREATION_DATE + " INTEGER,");
        strSql.append(DIRECTION + " INTEGER,");
        strSql.append(NOTE + " VARCHAR");
        // ON CONFLICT REPLACE means writing a second request with the same jid and direction
        // deletes the older row, so there is at most one row per jid and direction.
        strSql.append(",UNIQUE (" + JID + "," + DIRECTION + ") ON CONFLICT REPLACE");

        strSql.append(");");

        String formatted_ddl = null;
        // Failures are logged and swallowed, and the index step runs only if CREATE TABLE
        // succeeded.
        try {

            formatted_ddl = strSql.toString();

            db.execSQL(formatted_ddl);

            createIndex(db);

        } catch (Exception e) {
            Log.e("Error creating DBAdditional Identity", e);
        }
    }

    private static void createIndex(SQLiteDatabase db) {
        try {
            // Index failures are caught separately, so they never undo the table created just
            // before.
            String formatted_ddl = ElvavoDB.sqlForCreatingCompositeIndex(TABLE_NAME, JID, DIRECTION);
            db.execSQL(formatted_ddl);
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
    }

    /* jid */
    public void setJid(String jid) {
        writeValue(JID, jid);
    }

    public String getJid() {
        return readValue(JID);
    }

    /* creationDate */
    public void setCreationDate(Date creationDate) {
        if (creationDate == null) {
            writeValue(CREATION_DATE, null);
        } else {
            // Stored as epoch milliseconds in an INTEGER column; null clears the column, so
            // getCreationDate then returns null.
            writeValue(CREATION_DATE, creationDate.getTime());
        }
    }

    public Date getCreationDate() {
        Long creationTime = readLongOrNull(CREATION_DATE);
        return (creationTime == null) ? null : new Date(creationTime);
    }

    /* direction */
    public void setDirection(ElvavoRoster.AddFriendRequestDirection direction) {
        if (direction == null) {
            writeValue(DIRECTION, null);
        } else {
            // The enum's code() number is stored, not its name, so existing rows depend on those
            // codes staying the same.
            writeValue(DIRECTION, direction.code());
        }
    }

    public ElvavoRoster.AddFriendRequestDirection getDirection() {
        // A missing value is read as -1 before conversion; fromCode decides what -1 maps to.
        Integer directionCode = readInt(DIRECTION, -1);
        return ElvavoRoster.AddFriendRequestDirection.fromCode(directionCode);
    }

    /* note */
    public void setNote(String note) {
        writeValue(NOTE, note);
    }

    public String getNote() {
        return readValue(NOTE);
    }
}
