/*
 * Stores application settings as key/value string rows, with one row per unique key. The static
 * set overloads turn numbers and booleans into strings and save them through a fresh
 * ManagedObjectContext. get and the getAs helpers read the string back and parse it.
 * storeRegionAndCallCode works directly on a given SQLiteDatabase, deriving two further settings
 * from the stored phone number.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBSetting extends ManagedObject {
	public static final ElvavoTable TABLE = ElvavoTable.Setting;
	public static final String KEY = "key";

	public static final String KEY_USER_CURRENT_USER = "com.elvavo.user.current.user";
	static final String PHONE_NUMBER_KEY = KEY_USER_CURRENT_USER + ".phoneNumber";
	static final String COUNTRY_CODE_KEY = "com.elvavo.user.iso.country.code";
	static final String CALL_CODE_KEY = PHONE_NUMBER_KEY + ".callCode";

	static final String VALUE_COLUMN = "value";

	private static final String tableName = TABLE.getTableName();

	/**
	 * Shared concurrent map that dropTable empties, so no entry outlives the table.
	 */
	static final Map<String, DBSetting> settingCache = Maps.newConcurrentMap();

	DBSetting() {
		super();
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateSetting = "CREATE TABLE " + tableName + "(" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				KEY + " VARCHAR UNIQUE," +
				VALUE_COLUMN + " VARCHAR" +
				")";

		db.execSQL(sqlCreateSetting);
		createIndex(db);
	}

	private static void createIndex(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, KEY));
	}

	protected static void dropTable(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForDropIndex(tableName, KEY));

		db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		
		settingCache.clear();
	}

	/**
	 * The number is parsed with no default region, so it must carry its own country calling code.
	 * If parsing fails, neither setting is written. Each insert uses CONFLICT_REPLACE, which
	 * relies on the UNIQUE key to overwrite any existing row with the same key.
	 */
	static void storeRegionAndCallCode(SQLiteDatabase db) {
		String phoneNumber = null;

		Cursor cursor = db.query(tableName, new String[] { VALUE_COLUMN }, KEY + "=?",
				new String[] { PHONE_NUMBER_KEY }, null, null, null);

		if (cursor.moveToFirst()) {
			phoneNumber = cursor.getString(0);
		}

		cursor.close();

		if (!TextUtils.isEmpty(phoneNumber)) {
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, null);
				String regionCode = phoneUtil.getRegionCodeForNumber(number);

				ContentValues values = new ContentValues();
				values.put(KEY, COUNTRY_CODE_KEY);
				values.put(VALUE_COLUMN, regionCode);

				db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

				// For a number whose country calling code is 44, this stores the string "44".
				String callCode = String.valueOf(number.getCountryCode());

				values = new ContentValues();
				values.put(KEY, CALL_CODE_KEY);
				values.put(VALUE_COLUMN, callCode);

				db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (NumberParseException e) {
			}
		}
	}

	public void setValue(String value) {
		writeValue(VALUE_COLUMN, value);
	}

	public String getValue() {
		return readValue(VALUE_COLUMN);
	}

	public void setKey(String key) {
		writeValue(KEY, key);
	}

	public String getKey() {
		return readValue(KEY);
	}

	/**
	 * Synchronized on the class, so concurrent calls run lookup, write and save one at a time.
	 * Returns the setting's row id after saving.
	 */
	public static synchronized long set(@Nonnull String key, @Nullable String value) {
		ManagedObjectContext context = new ManagedObjectContext();
		DBSetting setting = ManagedObjectFactory.Setting.getSetting(key, context);
		setting.setValue(value);
		
		context.saveContext(true);
		return setting.getID();
	}

	public static long set(String key, int value) {
		return set(key, String.valueOf(value));
	}

	public static long set(String key, long value) {
		return set(key, String.valueOf(value));
	}

	public static long set(String key, double value) {
		return set(key, String.valueOf(value));
	}

	/**
	 * Stored as "1" or "0", which getAsBoolean reads back through its integer path.
	 */
	public static long set(String key, boolean value) {
		return set(key, value ? 1 : 0);
	}

	/**
	 * Only String, Boolean, Integer, Long and Double are stored. Any other type, including null,
	 * writes nothing and returns 0.
	 */
	public static long setObject(String key, Object object) {
		if (object instanceof String) {
			return set(key, (String) object);
		} else if (object instanceof Boolean) {
			return set(key, ((Boolean) object).booleanValue());
		} else if (object instanceof Integer) {
			return set(key, ((Integer) object).intValue());
		} else if (object instanceof Long) {
			return set(key, ((Long) object).longValue());
		} else if (object instanceof Double) {
			return set(key, ((Double) object).doubleValue());
		}

		return 0;
	}

	public static String get(@Nonnull String key) {
		ManagedObjectContext context = new ManagedObjectContext();
		DBSetting setting = ManagedObjectFactory.Setting.getSetting(key, context);
		return setting.getValue();
	}

	public static long getAsLong(String key) {
		String value = get(key);

		// A missing value reads as 0; non-numeric text makes parseLong throw
		// NumberFormatException.
		return (value == null) ? 0 : Long.parseLong(value);
	}

	public static int getAsInt(String key) {
		String value = get(key);
		
		// Same rule as getAsLong: null gives 0 and non-numeric text throws.
		return (value == null) ? 0 : Integer.parseInt(value);
	}

	/**
	 * Integer text gives true when it is non-zero, so "1" is true and "0" is false. Other text,
	 * such as "true", fails parseInt and falls back to Boolean.parseBoolean. If the key has no
	 * value or any other exception occurs, defValue is returned unchanged.
	 */
	static boolean getAsBoolean(String key, boolean defValue) {
		String value = null;

		try {
			try {
				value = get(key);
				
				if (value != null)
					defValue = Integer.parseInt(value) != 0;
			} catch (NumberFormatException e) {
				defValue = Boolean.parseBoolean(value);
			}
		} catch (Exception e) {
			
		}

		return defValue;
	}
}
