/*
 * Represents one row of the user-identity table: an identifier, a type, a country code, a primary
 * flag and a verified flag. The static methods build the table and seed the primary identity from
 * the settings table. They also add the verified column and fill it in from the settings table.
 * Both the seeding and the backfill read settings rows by key and take the "value" column of the
 * first match. Instance accessors read and write single fields through ManagedObject.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.google.common.annotations.VisibleForTesting;
import com.elvavo.Log;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.utils.ElvavoStringUtils;

/**
 * <p>
 * Represents a single entry in the UserIdentity table.
 * </p>
 */
public class DBUserIdentity extends ManagedObject {
	
	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}
	
	public static final ElvavoTable TABLE = ElvavoTable.UserIdentity;
	private static final String TABLE_NAME = TABLE.getTableName();

	static final String IDENTIFIER = "identifier";
	static final String COUNTRY_CODE = "countryCode";
	public static final String TYPE = "type";
	public static final String PRIMARY = "isPrimary";
	@VisibleForTesting
    static final String IS_VERIFIED = "isVerified";


	protected static void createTable(SQLiteDatabase database) {
		// ON CONFLICT IGNORE makes an insert that repeats an identifier, type and country-code
		// triple a silent no-op. SQLite treats NULLs in a UNIQUE constraint as distinct, so rows
		// whose country code is null are not deduplicated this way. This CREATE has no try, so a
		// failure reaches the caller.
		database.execSQL("CREATE TABLE " + TABLE_NAME + " (" + "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + IDENTIFIER
				+ " VARCHAR," + TYPE + " VARCHAR," + COUNTRY_CODE + " VARCHAR,"
				+ PRIMARY + " INTEGER," + IS_VERIFIED + " INTEGER, " + "UNIQUE (" + IDENTIFIER
				+ "," + TYPE + "," + COUNTRY_CODE + ") ON CONFLICT IGNORE)");
	}

	/**
	 * Creates the table first with a plain CREATE TABLE, so it has to run when the table does not
	 * yet exist. It reads the current user setting and parses it with parseName to get the
	 * identifier. If that identifier is empty, nothing is inserted. A stored phone number makes
	 * the type PHONE_NUMBER and also causes the country code to be read. Without a phone number
	 * the type is SDK and the country code stays null.
	 */
	static void insertPrimaryIdentity(SQLiteDatabase database) {
		createTable(database);

		String identifier = null;
		String countryCode = null;
		IdentityType type;

		// get the current user as the primary identifier
		String[] projection = { "value" };
		Cursor cursor = database.query(
                DBSetting.TABLE.getTableName(),
                projection,
                "key=?",
				new String[] { "com.elvavo.user.current.user" },
                null,
                null,
                null
        );

		// Only the first matching settings row is used.
		if (cursor.moveToFirst()) {
			String userName = cursor.getString(0);
			identifier = ElvavoStringUtils.parseName(userName);
		}
		cursor.close();

		// If user name is set, then we populate a UserIdentity
		if (!TextUtils.isEmpty(identifier)) {
			// get the stored phone number, if any
			String phoneNumberStr = null;
			cursor = database.query(
                    DBSetting.TABLE.getTableName(),
                    projection,
                    "key=?",
					new String[] { "com.elvavo.user.current.user.phoneNumber" },
                    null,
                    null,
                    null
            );
			if (cursor.moveToFirst()) {
				phoneNumberStr = cursor.getString(0);
			}
			cursor.close();

            type = IdentityType.SDK;
			// Set the type if there is a phone number
			if (!TextUtils.isEmpty(phoneNumberStr)) {
                type = IdentityType.PHONE_NUMBER;

				// get countrycode
                projection = new String[]{"value"};
				cursor = database.query(
                        DBSetting.TABLE.getTableName(),
                        projection,
                        "key=?",
						new String[] { "com.elvavo.user.iso.country.code" },
                        null,
                        null,
                        null
                );
				if (cursor.moveToFirst()) {
					countryCode = cursor.getString(0);
				}
				cursor.close();
			}

			// insert new record

			ContentValues values = new ContentValues();
			values.put(IDENTIFIER, identifier);
            values.put(TYPE, type.name());
			values.put(COUNTRY_CODE, countryCode);
			values.put(PRIMARY, 1);
			// The verified flag comes from the settings table, so the new primary row matches the
			// stored verification state.
			values.put(IS_VERIFIED, readVerifiedSetting(database));

			database.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * If the ALTER fails, for example because the column already exists, the backfill below is
	 * skipped too and the exception is dropped without a log. The backfill sets isVerified from
	 * the settings table only on rows whose isPrimary is 1.
	 */
	static void addVerifiedColumn(SQLiteDatabase database) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IS_VERIFIED + " INTEGER";
			database.execSQL(sql);

			boolean verified = readVerifiedSetting(database);
			ContentValues values = new ContentValues();
			values.put(IS_VERIFIED, verified ? 1 : 0);
			database.update(TABLE_NAME, values, PRIMARY + "=?", new String[] { "1" });
		} catch (SQLiteException ex){}
	}

	/**
	 * Returns true only when the setting's first row holds the integer 1. A missing setting or any
	 * other value gives false.
	 */
	private static boolean readVerifiedSetting(SQLiteDatabase database){
		boolean verified = false;
		String[] projection = { "value" };
		Cursor cursor = database.query(
                DBSetting.TABLE.getTableName(),
                projection,
                "key=?",
				new String[] { "com.elvavo.user.verified" },
                null,
                null,
                null
        );
		if (cursor.moveToFirst()){
			int i = cursor.getInt(0);
			verified = i == 1;
		}
		cursor.close();
		return verified;
	}

	public String getIdentifier() {
		return readValue(IDENTIFIER);
	}

	public void setIdentifier(String id) {
		writeValue(IDENTIFIER, id);
	}

    /**
     * Returns null both when no type is stored and when the stored text is not an IdentityType
     * name. An unknown name is also logged as a warning.
     */
    public IdentityType getType() {
		String type = readValue(TYPE);
        IdentityType result = null;

		if (type != null) {
            try {
                result = IdentityType.valueOf(type);
            } catch (final IllegalArgumentException e) {
                Log.w("Unknown type: " + type);
            }
		}
		return result;
	}

	/**
	 * The string is stored unchecked, so a value that is not an IdentityType name later reads back
	 * as null from getType.
	 */
	public void setType(String type) {
		writeValue(TYPE, type);
	}

	public String getCountryCode() {
		return readValue(COUNTRY_CODE);
	}

	public void setCountryCode(String countryCode) {
		writeValue(COUNTRY_CODE, countryCode);
	}

	public void setPrimary(boolean primary) {
		writeValue(PRIMARY, (primary ? 1 : 0));
	}

	/**
	 * Only a stored 1 counts as primary. A null or any other value reads as false, and isVerified
	 * follows the same rule.
	 */
	public boolean isPrimary() {
		Integer primary = readIntegerOrNull(PRIMARY);
		return (primary != null && primary == 1 ? true : false);
	}

	public void setVerified(boolean verified) {
		writeValue(IS_VERIFIED, (verified ? 1 : 0));
	}

	public boolean isVerified() {
		Integer primary = readIntegerOrNull(IS_VERIFIED);
		return (primary != null && primary == 1 ? true : false);
	}
}
