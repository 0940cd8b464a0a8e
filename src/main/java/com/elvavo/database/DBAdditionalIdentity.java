/*
 * Stores pairs that link a user's jid to an additional identity string, each with a creation time
 * and a graph id, in ElvavoTable.AdditionalIdentity. createTable and dropTable manage the schema
 * and its single-column indexes. The getters and setters go through ManagedObject's readValue and
 * writeValue, and convert builds instances from MUMSAdditionalIdentity transfer objects.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.management.messages.dto.MUMSAdditionalIdentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Model class to keep the relationship between main Jid and additional Id.
 */
public class DBAdditionalIdentity extends ManagedObject {

    public static final ElvavoTable TABLE = ElvavoTable.AdditionalIdentity;

    /* attribute columns */
    public static final String ADDITIONAL_ID    = "additionalId";
    public static final String JID              = "jid";
    public static final String CREATED_TIMESTAMP = "createdTimestamp";
    public static final String GRAPH_ID         = "graphId";
    
    /**
     * Shared by createTable, createIndexes and dropTable, so all DDL targets the name ElvavoTable
     * reports.
     */
    protected static final String tableName = TABLE.getTableName();

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    @Override
	public String toString() {
        // Absent columns print as "-".
        return "[DBAdditionalIdentity: id: "
                + (readValue(ADDITIONAL_ID)==null?"-":readValue(ADDITIONAL_ID))
                + ", jid: "
                + (readValue(JID)==null?"-":readValue(JID))
                + " graphId: "
                + (readValue(GRAPH_ID)==null?"-":readValue(GRAPH_ID));
	}

    protected static void createTable(SQLiteDatabase db) {
        StringBuilder strSql = new StringBuilder();

        strSql.append("CREATE TABLE " + tableName + " (");

        strSql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        strSql.append(JID + " VARCHAR,");
        strSql.append(ADDITIONAL_ID + " VARCHAR,");
        // The timestamp and graph id are kept as text; getCreatedTimestamp parses the timestamp
        // text back as milliseconds.
        strSql.append(CREATED_TIMESTAMP + " VARCHAR,");
        strSql.append(GRAPH_ID + " VARCHAR, ");
        // UNIQUE(jid, additionalId) has no conflict clause, so SQLite's default ABORT applies:
        // inserting an existing pair fails instead of replacing the row.
        strSql.append("UNIQUE(" + JID + "," + ADDITIONAL_ID + ") );");

        try {
            db.execSQL(strSql.toString());
            createIndexes(db);
        } catch (Exception e) {
            Log.e("Error creating DBAdditional Identity", e);
        }
    }
    
    /**
     * Each index gets its own try block, so a failure on one still lets the other be attempted.
     */
    private static void createIndexes(SQLiteDatabase db) {
    	try {
            db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, ADDITIONAL_ID));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
    	
    	try {
            db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, JID));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
    }

    /**
     * Every drop runs and logs on its own, covering indexes on five columns, so the table drop at
     * the end is attempted even if every index drop fails.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, ADDITIONAL_ID));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, JID));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, "name"));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, CREATED_TIMESTAMP));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, GRAPH_ID));
        } catch (Exception e) {
            Log.e("Error on drop index DBAdditionalIdentity", e);
        }        
        try {
            db.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop DBUserProfile");
        }
    }

    /* id */
    public String getAdditionalId() {
        return readValue(ADDITIONAL_ID);
    }

    public void setAdditionalId(String id) {
        writeValue(ADDITIONAL_ID, id);
    }

    /* created timestamp */
    public Date getCreatedTimestamp() {
        // A null column yields a null Date; text that is not a decimal long makes Long.parseLong
        // throw NumberFormatException.
        String value = readValue(CREATED_TIMESTAMP);
        Date date = null;
        if (value != null) {
            long unixTimestamp = Long.parseLong(value);
            // create Date object from milliseconds
            date = new Date(unixTimestamp);
        }
        return date;
    }

    /**
     * Stored as decimal text: 1000 becomes "1000" and reads back as new Date(1000).
     */
    public void setCreatedTimestamp(long value) {
        writeValue(CREATED_TIMESTAMP, String.valueOf(value));
    }

    /**
     * A null Date is ignored, so the previous timestamp is kept instead of cleared.
     */
    public void setCreatedTimestamp(Date value) {
        if (value != null) {
            long createdTimestampValue = value.getTime();
            setCreatedTimestamp(createdTimestampValue);
        }
    }

    /* jid */
    public void setJid(String jid) {
        writeValue(JID, jid);
    }

    public String getJid() {
        return readValue(JID);
    }
    
    /* graph id */
    public void setGraphId(String value) {
        writeValue(GRAPH_ID, value);
    }

    public String getGraphId() {
        return readValue(GRAPH_ID);
    }

    /**
     * The input must be non-null, and each element needs a non-null creation timestamp because
     * longValue() is called on it. The source name becomes the additional id, and the graph id is
     * stored through String.valueOf.
     */
    public static Collection<DBAdditionalIdentity> convert(
            Collection<MUMSAdditionalIdentity> muMSAdditionalIdentities) {
        Collection<DBAdditionalIdentity> dbAdditionalIdnetities = new ArrayList<>();

        for (MUMSAdditionalIdentity muMSAdditionalIdentity : muMSAdditionalIdentities) {
            DBAdditionalIdentity dBAdditionalIdentity = new DBAdditionalIdentity();
            dBAdditionalIdentity.setAdditionalId(muMSAdditionalIdentity.getName());
            dBAdditionalIdentity.setCreatedTimestamp(muMSAdditionalIdentity.getCreationTimestamp().longValue());
            dBAdditionalIdentity.setGraphId(String.valueOf(muMSAdditionalIdentity.getGraphId()));
            dBAdditionalIdentity.setJid(muMSAdditionalIdentity.getJid());
            dbAdditionalIdnetities.add(dBAdditionalIdentity);
        }

        return dbAdditionalIdnetities;
    }

}
