/*
 * Represents one row of the rate table: for a country code, a calling code plus SMS, land-line and
 * mobile rates. Getters and setters delegate to ManagedObject's column reads and writes by name.
 * The static createTable and dropTable manage the table together with indexes on country code and
 * call code. Here the country code alone is unique, so there is at most one rate row per country.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Database object representing rate table data
 *
 */
public class DBElvavoRateTable extends ManagedObject {
	public final static ElvavoTable TABLE = ElvavoTable.ElvavoRateTable;
	protected final static String tableName = TABLE.getTableName();

	public static final String COUNTRY_CODE = "countryCode";
	public static final String CALL_CODE = "callCode";
	public static final String SMS_RATE = "smsRate";
	public static final String LAND_RATE = "landRate";
	public static final String MOBILE_RATE = "mobileRate";

	/**
	 * This is the fallback passed to every readFloat call. The rate setters are annotated
	 * non-negative, so -1 cannot be confused with a rate that was set.
	 */
	private static final int unsetValue = -1;

	protected DBElvavoRateTable() {
		super();
	}

	protected static void createTable(SQLiteDatabase db) {
		// countryCode is INTEGER UNIQUE NOT NULL, so inserting a second row with an existing code
		// violates the constraint.
		String sql = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + COUNTRY_CODE + " INTEGER UNIQUE NOT NULL," + CALL_CODE + " INTEGER," + SMS_RATE + " REAL," + LAND_RATE + " REAL," + MOBILE_RATE + " REAL" + ");";
		// Table and index creation share one try. If the table fails to be created, no index is
		// attempted, and any error is only logged.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.e("Error on create DBElvavoRatesTable", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, COUNTRY_CODE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, CALL_CODE));
	}

	protected static void dropTable(SQLiteDatabase db) {
		// The index drops are isolated so the table drop below still runs. The first failing index
		// drop skips the rest of this block.
		try {
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, COUNTRY_CODE));
			db.execSQL(ElvavoDB.sqlForDropIndex(tableName, CALL_CODE));
		} catch (Exception e) {
			Log.e("Error on drop index DBElvavoRatesTable");
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			Log.e("Error on drop DBElvavoRatesTable");
		}
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public String getCountryCode() {
		return readValue(COUNTRY_CODE);
	}

	public void setCountryCode(@Nonnull final String countryCode) {
		writeValue(COUNTRY_CODE, countryCode);
	}

	/**
	 * The call code uses readIntegerOrNull, so an unset value comes back as null rather than a
	 * numeric sentinel like the rates.
	 */
	@Nullable
	public Integer getCallCode() {
		return readIntegerOrNull(CALL_CODE);
	}

	public void setCallCode(@Nonnegative final int callCode) {
		writeValue(CALL_CODE, callCode);
	}

	public float getSmsRate() {
		return readFloat(SMS_RATE, unsetValue);
	}

	public void setSmsRate(@Nonnegative final float rate) {
		writeValue(SMS_RATE, rate);
	}

	public float getLandRate() {
		return readFloat(LAND_RATE, unsetValue);
	}

	public void setLandRate(@Nonnegative final float rate) {
		writeValue(LAND_RATE, rate);
	}

	public float getMobileRate() {
		return readFloat(MOBILE_RATE, unsetValue);
	}

	public void setMobileRate(@Nonnegative final float rate) {
		writeValue(MOBILE_RATE, rate);
	}
}
