/*
 * Maps a row of the user table, which links an address-book contact id to a jid along with phone,
 * carrier, status, verification flag, integration raw id and subscription status. Besides column
 * access by name, it supports fast insert by exposing a fixed column list and a compiled insert
 * statement. Static methods create and drop the table, add two columns to an existing table, and
 * delete rows by jid or by jid plus contact id. The user's name is not stored here; getElvavoName
 * looks it up in the user profile by jid.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvavo.Log;
import com.elvavo.roster.ElvavoRosterItem;

public class DBElvavoUser extends ManagedObject {
	protected DBElvavoUser() {
		super();
	}

	public static final ElvavoTable TABLE = ElvavoTable.ElvavoUser;

	protected static final String tableName = TABLE.getTableName();

	public static final String CARRIER = "carrier";
	public static final String CONTACT_ID = "contactId";
	public static final String JID = "jid";
	public static final String PHONE = "phone";
	public static final String STATUS = "status";
	public static final String VERSION = "version";
	public static final String VERIFIED = "verified";
	public static final String INTEGRATION_RAW_ID = "addressBookIntegrationRawId";
	public static final String SUBSCRIPTION_STATUS = "subscriptionStatus";

	/**
	 * The same array feeds getColumns and compileInsertStatement, which keeps the fast-insert
	 * column list and the statement aligned. _id is not listed, so AUTOINCREMENT assigns it.
	 */
	private static final String[] columns = new String[] { CARRIER, CONTACT_ID, JID, PHONE, STATUS, VERSION, VERIFIED, INTEGRATION_RAW_ID, SUBSCRIPTION_STATUS };

	protected static void createTable(SQLiteDatabase db) {
		// UNIQUE(contactId, jid) lets one jid appear under several contacts and one contact hold
		// several jids, but never the same pair twice. The raw id column defaults to -1, which
		// matches getIntegrationRawId's fallback.
		String sql = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + VERSION + " INTEGER," + CARRIER + " VARCHAR," + CONTACT_ID + " INTEGER NOT NULL," + JID + " VARCHAR NOT NULL," + PHONE + " VARCHAR," + VERIFIED + " VARCHAR," + STATUS + " VARCHAR," + INTEGRATION_RAW_ID + " INTEGER DEFAULT -1 NOT NULL," + SUBSCRIPTION_STATUS + " VARCHAR," + "UNIQUE(" + CONTACT_ID + "," + JID + ")" + ");";

		// Table and index creation share one try. A failed CREATE TABLE skips the indexes, and
		// errors are only logged.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.e("Error on create DBElvavoUser", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, CONTACT_ID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, JID));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, PHONE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, VERSION));
	}

	protected static void dropTable(SQLiteDatabase db) {
		// Index drops are isolated so the table drop still runs. The first failing index drop
		// skips the remaining ones in this block.
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, CONTACT_ID));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, JID));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, PHONE));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, VERSION));

		} catch (Exception e) {
			Log.e("Error on drop index DBElvavoUser", e);
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			Log.e("Error on drop DBElvavoUser", e);
		}
	}

	/**
	 * Adds the column to a table created without it, using the same definition as createTable, so
	 * existing rows receive -1. Errors, such as the column already existing, are only logged.
	 */
	static void addIntegrationRawIdColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + INTEGRATION_RAW_ID + " INTEGER DEFAULT -1 NOT NULL");
		} catch (Exception exception) {
			Log.e("exception -- updateTable104 ", exception);
		}
	}

	/**
	 * Existing rows get NULL in the new column, which getSubscriptionStatus reads as both.
	 */
	static void addSubscriptionStatusColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + SUBSCRIPTION_STATUS + " VARCHAR");
		} catch (Exception exception) {
			Log.e("exception -- updateTable134 ", exception);
		}
	}

	/**
	 * Deletes every row with this jid, across all contacts, and returns deleteObjects' result.
	 */
	public static int deleteUser(String jid) {
		return ManagedObjectContext.deleteObjects(ElvavoTable.ElvavoUser, JID + "=?", new String[] { jid });
	}

	/**
	 * The contact id is bound as a string because selection arguments are strings. The
	 * UNIQUE(contactId, jid) constraint means at most one row matches.
	 */
	public static int deleteUser(String jid, long contactId) {
		return ManagedObjectContext.deleteObjects(ElvavoTable.ElvavoUser, JID + "=? AND " + CONTACT_ID + "=?", new String[] { jid, String.valueOf(contactId) });
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	@Override
	public String[] getColumns() {
		return columns;
	}

	@Override
	public SQLiteStatement getInsertStatement() {
		// Compiles against ElvavoDB.getDB() using the same columns array that getColumns returns.
		return compileInsertStatement(ElvavoDB.getDB(), tableName, columns);
	}

	@Override
	public boolean canFastInsert() {
		// Fast insert is available because getColumns and getInsertStatement are both provided
		// above.
		return true;
	}

	public String getCarrier() {
		return readValue(CARRIER);
	}

	public void setCarrier(String carrier) {
		writeValue(CARRIER, carrier);
	}

	public long getContactId() {
		String contactIdString = readValue(CONTACT_ID);

		// The value is read as a string and parsed; a missing value yields 0.
		return contactIdString == null ? 0l : Long.parseLong(contactIdString);
	}

	public void setContactId(long contactId) {
		writeValue(CONTACT_ID, contactId);
	}

	public String getElvavoName() {
		// This queries the user profile on every call and returns null when no profile exists for
		// the jid.
		DBUserProfile profile = ManagedObjectFactory.UserProfile.queryByJid(getJid());
		return profile == null ? null : profile.getName();
	}

	public String getJid() {
		return readValue(JID);
	}

	public void setJid(String jid) {
		writeValue(JID, jid);
	}

	public String getPhone() {
		return readValue(PHONE);
	}

	public void setPhone(String phone) {
		writeValue(PHONE, phone);
	}

	public String getStatus() {
		return readValue(STATUS);
	}

	public void setStatus(String status) {
		writeValue(STATUS, status);
	}

	public boolean isVerified() {
		String verified = readValue(VERIFIED);
		// setIsVerified stores 1 or 0. Only the string "1" counts as verified, so null and "0"
		// both give false.
		return "1".equals(verified);
	}

	public void setIsVerified(boolean isVerified) {
		writeValue(VERIFIED, isVerified ? 1 : 0);
	}

	public long getIntegrationRawId() {
		String integrationRawIdString = readValue(INTEGRATION_RAW_ID);

		// A missing value yields -1, the same as the column default.
		return integrationRawIdString == null ? -1l : Long.parseLong(integrationRawIdString);
	}

	public void setIntegrationRawId(long integrationRawId) {
		writeValue(INTEGRATION_RAW_ID, integrationRawId);
	}

	public ElvavoRosterItem.Subscription getSubscriptionStatus() {
		String subscriptionString = readValue(SUBSCRIPTION_STATUS);
		// valueOf matches the stored enum name written by setSubscriptionStatus. An unknown name
		// throws IllegalArgumentException and null throws NullPointerException; both map to both.
		// For example, a row that predates the added column has NULL and reads as both.
		try {
			return ElvavoRosterItem.Subscription.valueOf(subscriptionString);
		} catch (IllegalArgumentException e) {
			return ElvavoRosterItem.Subscription.both;
		} catch (NullPointerException e) {
			return ElvavoRosterItem.Subscription.both;
		}
	}

	public void setSubscriptionStatus(ElvavoRosterItem.Subscription subscription) {
		// The enum name is stored so that valueOf can round-trip it; null clears the column.
		writeValue(SUBSCRIPTION_STATUS, subscription == null ? null : subscription.name());
	}
}
