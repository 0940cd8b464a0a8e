/*
 * Maps one row of the blocked-user table, which holds an autoincrement _id and one unique,
 * non-null jid per blocked user, read and written through ManagedObject's readValue and
 * writeValue. The static createTable and dropTable build and remove the table together with its
 * jid index, and createTable has to run before any row can be stored.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

/**
 * A class to represent SQLite table which stores local data of blocked users.
 */
public class DBBlockedUser extends ManagedObject {

    public final static ElvavoTable TABLE = ElvavoTable.BlockedUser;
    protected final static String tableName;

    static {
        tableName = TABLE.getTableName();
    }

    public final static String JID = "jid";

    protected DBBlockedUser() {
        super();
    }

    //Create DBBlockedUser table, errors are logged
    protected static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(tableName);
        sb.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(JID).append(" VARCHAR UNIQUE NOT NULL);");

        String createTable = sb.toString();
        try {
            db.execSQL(createTable);
            createJidIndex(db);
        } catch (Exception ex) {
            Log.e("Error on create DBBlockedUser", ex);
        }
    }

    //Create JID column index on table DBBlockedUser
    private static void createJidIndex(SQLiteDatabase db) {
        String createIndex = ElvavoDB.sqlForCreatingIndex(tableName, JID);
        db.execSQL(createIndex);
    }

    //Drop the index and the table DBBlockedUser, errors are logged
    protected static void dropTable(SQLiteDatabase db) {
        try {
            String dropIndex = ElvavoDB.sqlForDropIndex(tableName, JID);
            db.execSQL(dropIndex);
        } catch (Exception ex) {
            Log.e("Error on drop table index DBBlockedUser", ex);
        }

        try {
            String dropTable = ElvavoDB.sqlForDropTable(tableName);
            db.execSQL(dropTable);
        } catch (Exception ex) {
            Log.e("Error on drop table DBBlockedUser", ex);
        }
    }

    public String getJid() {
        return readValue(JID);
    }

    public void setJid(String value) {
        writeValue(JID, value);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }
}
