/*
 * Maps one row of the country table (section, name, country code, display order, calling code and
 * language) onto a ManagedObject, whose getters and setters read and write column values by name.
 * The static createTable and dropTable methods build or remove the table and its three
 * single-column indexes. The schema allows one row per country code and language pair. Dropping
 * also resets the country list version store to 0.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBCountry extends ManagedObject {
	protected DBCountry() {
		super();
	}

	/**
	 * getTable returns this constant to the managed object layer, and tableName is taken from it
	 * for every SQL statement below.
	 */
	public static final ElvavoTable TABLE = ElvavoTable.Country;
	protected static final String tableName = TABLE.getTableName();

	public static final String SECTION = "sectionName";
	public static final String NAME = "name";
	public static final String COUNTRY_CODE = "countyCode";
	public static final String COUNTRY_ORDER = "countryOrder";
	public static final String CALL_CODE = "callCode";
	public static final String LANGUAGE = "language";

	protected static void createTable(SQLiteDatabase db) {
		// Country code and language are required. UNIQUE(code, language) lets one code appear once
		// in each language, for example one row in each of two languages, but never twice in the
		// same language.
		String sql = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + SECTION + " VARCHAR," + NAME + " VARCHAR," + COUNTRY_CODE + " VARCHAR NOT NULL," + COUNTRY_ORDER + " INTEGER," + CALL_CODE + " INTEGER," + LANGUAGE + " VARCHAR NOT NULL," + "UNIQUE(" + COUNTRY_CODE + "," + LANGUAGE + ")" + ");";

		// Table and index creation share one try. A failure in either is logged and swallowed, and
		// if the CREATE TABLE fails, no index is attempted.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.e("Error on create DBElvavoRatesTable", e);
		}
	}

	/**
	 * This runs only after the table exists. Any exception here propagates to createTable's catch.
	 */
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, COUNTRY_CODE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, COUNTRY_ORDER));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, CALL_CODE));
	}

	protected static void dropTable(SQLiteDatabase db) {
		// The index drops have their own try, so a failure here does not prevent the table drop
		// below. However, the first failing index drop skips the remaining ones in this block.
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, COUNTRY_CODE));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, COUNTRY_ORDER));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, CALL_CODE));
		} catch (Exception e) {
			Log.e("Error on drop index DBCountry");
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			Log.e("Error on drop DBCountry");
		}
		// This reset runs whatever the outcome of the drops above.
		ElvavoDatabase.AppConfig.CountryListVersionStore.set(0);
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public String getSection() {
		return readValue(SECTION);
	}

	public void setSection(String section) {
		writeValue(SECTION, section);
	}

	public String getName() {
		return readValue(NAME);
	}

	public void setName(String name) {
		writeValue(NAME, name);
	}

	public String getCountryCode() {
		return readValue(COUNTRY_CODE);
	}

	public void setCountryCode(String countryCode) {
		writeValue(COUNTRY_CODE, countryCode);
	}

	/**
	 * -1 is passed as the default to readInt.
	 */
	public int getCountryOrder() {
		return readInt(COUNTRY_ORDER, -1);
	}

	public void setCountryOrder(int countryOrder) {
		writeValue(COUNTRY_ORDER, countryOrder);
	}

	public void setCallCode(int callCode) {
		writeValue(CALL_CODE, callCode);
	}

	/**
	 * -1 is passed as the default to readInt, as for the country order.
	 */
	public int getCallCode() {
		return readInt(CALL_CODE, -1);
	}

	public String getLanguage() {
		return readValue(LANGUAGE);
	}

	public void setLanguage(String language) {
		writeValue(LANGUAGE, language);
	}
}
