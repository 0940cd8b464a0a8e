/*
 * Maps one typed link between two row ids onto a row of the relationship table, with the type
 * stored as its enum ordinal. Static createTable and dropTable manage the schema and its three
 * single-column indexes. getSelection and getSelectionArgs together build a query for rows on
 * either side of a link, so the two must be used as a pair because their placeholders and
 * arguments share one order.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

public class DBRelationship extends ManagedObject {
	public static final ElvavoTable TABLE = ElvavoTable.Relationship;

	public static final String RELATIONSHIP = "relastionship";
	public static final String ROW_ID1 = "rowId1";
	public static final String ROW_ID2 = "rowId2";

	private static final String tableName = TABLE.getTableName();

	protected DBRelationship() {
		super();
	}

	/**
	 * The UNIQUE constraint rejects a second row with the same type and the same two ids. Errors
	 * are logged, not thrown, and if the table statement fails the indexes are never attempted.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateTable = "CREATE TABLE " + tableName + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				RELATIONSHIP + " INTEGER," +
				ROW_ID1 + " INTEGER," +
				ROW_ID2 + " INTEGER," +
				"UNIQUE(" + RELATIONSHIP + "," + ROW_ID1 + "," + ROW_ID2 + ")" +
				");";

		try {
			db.execSQL(sqlCreateTable);
			createIndexes(db);
		} catch (Exception e) {
			Log.e("Error on create DBRelationship", e);
		}

	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, RELATIONSHIP));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, ROW_ID1));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, ROW_ID2));
	}

	protected static void dropTable(SQLiteDatabase db) {
		// Index drops and the table drop sit in separate try blocks, so a failed index drop still
		// lets the table be dropped.
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, RELATIONSHIP));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, ROW_ID1));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, ROW_ID2));
		} catch (Exception e) {
			Log.e("Error on drop index DBRelationship", e);
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			Log.e("Error on drop DBRelationship", e);
		}

	}

	public static String getSelection(boolean isFirstId) {
		return (isFirstId ? ROW_ID1 : ROW_ID2) + "=? AND " + RELATIONSHIP + "=?";
	}

	/**
	 * Gives the id first and the ordinal second to match getSelection's placeholders; for
	 * CHATROOM_CHATPARTICIPANT and id 42 this yields {"42", "1"}.
	 */
	public static String[] getSelectionArgs(RelationshipType type, long id) {
		return new String[] { String.valueOf(id), String.valueOf(type.ordinal()) };
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	/**
	 * Rows store the ordinal, so reordering or inserting constants changes the meaning of rows
	 * already saved.
	 */
	public enum RelationshipType {
		INVALID, CHATROOM_CHATPARTICIPANT;

		/**
		 * Any out-of-range ordinal, such as -1 or 2, maps to INVALID instead of throwing.
		 */
		public static RelationshipType valueOf(int i) {
			if (i < 0 || i >= values().length)
				return INVALID;

			return values()[i];
		}
	}

	public RelationshipType getType() {
		// Expects the column to hold integer text; Integer.parseInt throws NumberFormatException
		// otherwise.
		return RelationshipType.valueOf(Integer.parseInt(readValue(RELATIONSHIP)));
	}

	public void setType(RelationshipType type) {
		writeValue(RELATIONSHIP, type.ordinal());
	}

	public long getFirstID() {
		return Long.parseLong(readValue(ROW_ID1));
	}

	public void setFirstID(long id) {
		writeValue(ROW_ID1, id);
	}

	public long getSecondID() {
		return Long.parseLong(readValue(ROW_ID2));
	}

	public void setSecondID(long id) {
		writeValue(ROW_ID2, id);
	}
}
