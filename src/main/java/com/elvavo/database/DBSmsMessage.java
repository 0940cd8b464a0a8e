/*
 * Records SMS delivery data for a chat message: the message and room ids, cost, part count,
 * success count and an error code. Rows reference the chat message table by messageId through a
 * deferred, cascading foreign key. addRoomIdColumn and rebuildTable are upgrade steps that alter
 * an existing table in place. SmsError turns the stored integer code into an enum and falls back
 * to Unknown for any code it does not register.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class DBSmsMessage extends ManagedObject {
	public static final ElvavoTable TABLE = ElvavoTable.SmsMessage;

	public static final String ROOM_ID = "roomId";
	public static final String MESSAGE_ID = "messageId";
	public static final String SMS_COST = "smsCost";
	public static final String SMS_COUNT = "smsCount";
	public static final String SMS_SUCCESS_COUNT = "smsSuccessCount";
	public static final String SMS_ERROR_CODE = "smsErrorCode";

	private static final String tableName = TABLE.getTableName();
	/**
	 * Filled by each SmsError constant's constructor and read by SmsError.fromCode.
	 */
	private static final Map<Integer, SmsError> errorsByCode = Maps.newHashMap();

	protected DBSmsMessage() {
		super();
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	/**
	 * When SQLite foreign-key enforcement is on, deleting a chat message removes its SMS rows.
	 * DEFERRABLE INITIALLY DEFERRED postpones the reference check to commit, so both rows can be
	 * written in either order inside one transaction. A row inserted without an error code gets
	 * -1.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateTable = "CREATE TABLE " + tableName + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				MESSAGE_ID + " VARCHAR," +
				ROOM_ID + " VARCHAR," +
				SMS_COST + " REAL," +
				SMS_COUNT + " INTEGER," +
				SMS_SUCCESS_COUNT + " INTEGER," +
				SMS_ERROR_CODE + " INTEGER DEFAULT -1, " +
				"FOREIGN KEY " +
				"(" + MESSAGE_ID + ")" +
				" REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(" + MESSAGE_ID + ")" +
				" ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED" +
				");";

		try {
			db.execSQL(sqlCreateTable);
			createIndexes(db);
		} catch (Exception e) {
			Log.e("Error on create " + DBSmsMessage.class.getSimpleName(), e);
		}

	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, BaseColumns._ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, MESSAGE_ID));
	}

	protected static void dropTable(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForDropTable(tableName));
	}

	/**
	 * Rows already in the table get NULL in the new roomId column.
	 */
	static void addRoomIdColumn(SQLiteDatabase db) {
		SQLiteStatement stmt = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + ROOM_ID + " VARCHAR");
		stmt.execute();
	}

	/**
	 * Creates a temporary table with the current schema and copies in only the SMS rows whose
	 * messageId matches a row of the joined chat message table. It then drops the old table and
	 * renames the copy into place, so rows without a matching chat message are discarded. Indexes
	 * are recreated last because dropping the old table also removed its indexes.
	 */
	static void rebuildTable(SQLiteDatabase db) {
		final String tmpTable = tableName + "_tmp";

		String sqlCreateTempTable = "CREATE TABLE " + tmpTable + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				MESSAGE_ID + " VARCHAR," +
				ROOM_ID + " VARCHAR," +
				SMS_COST + " REAL," +
				SMS_COUNT + " INTEGER," +
				SMS_SUCCESS_COUNT + " INTEGER," +
				SMS_ERROR_CODE + " INTEGER DEFAULT -1, " +
				"FOREIGN KEY " +
				"(" + MESSAGE_ID + ")" +
				" REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(" + MESSAGE_ID + ")" +
				" ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED" +
				");";
		
		db.execSQL(sqlCreateTempTable);

		String chatMessageTable = DBChatMessage.TABLE.name();

		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO ").append(tmpTable).append(" SELECT ");

		String[] columns = { BaseColumns._ID, MESSAGE_ID, ROOM_ID, SMS_COST, SMS_COUNT, SMS_SUCCESS_COUNT, SMS_ERROR_CODE };

		// Each column is qualified with the SMS table name, so the SELECT takes this table's
		// values and not a same-named column of the joined table.
		for (String column : columns) {
			builder.append(tableName).append('.').append(column).append(" AS ").append(column).append(',');
		}

		// Removes the comma left after the last column.
		builder.deleteCharAt(builder.length() - 1);
		builder.append(" FROM (").append(tableName);

		builder.append(" INNER JOIN ").append(chatMessageTable);
		builder.append(" USING (").append(MESSAGE_ID).append("))");

		db.execSQL(builder.toString());

		dropTable(db);

		db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO " + tableName);

		createIndexes(db);
	}

	public void setMessageId(@Nonnull String messageId) {
		writeValue(MESSAGE_ID, messageId);
	}

	public String getMessageId() {
		return readValue(MESSAGE_ID);
	}

	public void setRoomId(@NonNull String roomId) {
		writeValue(ROOM_ID, roomId);
	}

	public String getRoomId() {
		return readValue(ROOM_ID);
	}

	public void setSmsCost(@Nonnegative double cost) {
		writeValue(SMS_COST, cost);
	}

	@Nonnegative
	public double getSmsCost() {
		return readDouble(SMS_COST, 0.0);
	}

	public void setSmsCount(@Nonnegative int count) {
		writeValue(SMS_COUNT, count);
	}

	@Nonnegative
	public int getSmsCount() {
		// Falls back to 1 part when the count is absent.
		return readInt(SMS_COUNT, 1);
	}

	public void setSmsSuccessCount(@Nonnegative int count) {
		writeValue(SMS_SUCCESS_COUNT, count);
	}

	@Nonnegative
	public int getSmsSuccessCount() {
		return readInt(SMS_SUCCESS_COUNT, 0);
	}

	public void setErrorCode(@Nonnegative int errorCode) {
		writeValue(SMS_ERROR_CODE, errorCode);
	}

	/**
	 * An absent value reads as 0, which getSmsError maps to NoError.
	 */
	public int getErrorCode() {
		return readInt(SMS_ERROR_CODE, 0);
	}

	@Nonnull
	public SmsError getSmsError() {
		return SmsError.fromCode(getErrorCode());
	}

	/**
	 * fromCode looks up the registered code, so 3 gives PartiallyFailed and an unregistered code
	 * such as 7 gives Unknown.
	 */
	public enum SmsError {
		NotEnoughMoney(1),
		PartiallyFailed(3),
		NotYetResponse(-1),
		NoError(0),
		Unknown(-2);

		public final int mErrorCode;

		SmsError(int errorCode) {
			mErrorCode = errorCode;

			// Each constant registers its code in errorsByCode as it is constructed. If a code is
			// already present, Log.wtf records it, and the later constant replaces the earlier one
			// in the map.
			if (errorsByCode.put(errorCode, SmsError.this) != null) {
				Log.wtf("Duplicated SMS error code!!!");
			}
		}

		@Nonnull
		public static SmsError fromCode(int errorCode) {
			final SmsError error = errorsByCode.get(errorCode);
			return error == null ? Unknown : error;
		}
	}
}
