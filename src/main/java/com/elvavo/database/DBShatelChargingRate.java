/*
 * Maps one charging-rate list entry onto a table row. It holds the column-name constants, creates
 * and drops the schema, and offers typed accessors built on the inherited readValue and
 * writeValue. Rows are keyed by a unique serverId, and the start date, end date and currency
 * columns are declared NOT NULL, so inserts must set all three.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

/**
 * Stores the charging rate list
 */
public class DBShatelChargingRate extends ManagedObject {

	public static final ElvavoTable TABLE = ElvavoTable.ShatelChargingRate;
	protected static final String tableName = TABLE.getTableName();

	public static final String SERVERID = "serverId";
	public static final String CARRIER = "carrier";
	public static final String STARTDATE = "startDate";
	public static final String ENDDATE = "endDate";
	public static final String TABLETYPE = "tableType";
	public static final String CURRENCY = "currency";
	
	protected DBShatelChargingRate() {
		super();
	}

	/**
	 * IF NOT EXISTS makes a repeated call harmless, and the UNIQUE serverId rejects a second row
	 * for the same server entry. Any failure is logged rather than thrown.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateTable = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
				SERVERID + " VARCHAR," + 
				CARRIER + " VARCHAR," + 
				STARTDATE + " INTEGER NOT NULL," + 
				ENDDATE + " INTEGER NOT NULL," + 
				TABLETYPE + " VARCHAR," +
				CURRENCY + " INTEGER NOT NULL," + 
				"UNIQUE (" + SERVERID + ")" + ");";
		
		try {
			db.execSQL(sqlCreateTable);
		} catch (Exception e) {
			Log.e("Error on create " + DBShatelChargingRate.class.getSimpleName(), e);
		}
	}

	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			// The drop failure is logged without the exception itself.
			Log.e("Error on drop " + DBShatelChargingRate.class.getSimpleName());
		}
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}
	
	public String getServerId() {
		return readValue(SERVERID);
	}

	public void setServerId(String value) {
		writeValue(SERVERID, value);
	}

	public String getCarrier() {
		return readValue(CARRIER);
	}

	public void setCarrier(String value) {
		writeValue(CARRIER, value);
	}
	
	/**
	 * Returns a boxed Long rather than a primitive, so callers that unbox it must allow for null;
	 * getEndDate follows the same rule.
	 */
	public Long getStartDate() {
		return readLongOrNull(STARTDATE);
	}
	
	public void setStartDate(long startdate) {
		writeValue(STARTDATE, startdate);
	}

	public Long getEndDate() {
		return readLongOrNull(ENDDATE);
	}

	public void setEndDate(long enddate) {
		writeValue(ENDDATE, enddate);
	}

	public String getType() {
		return readValue(TABLETYPE);
	}

	public void setType(String value) {
		writeValue(TABLETYPE, value);
	}
	
	/**
	 * Passes -1 as the readInt default, whereas the exchange-rate currency getters pass 0.
	 */
	public int getCurrency() {
		return readInt(CURRENCY, -1);
	}

	public void setCurrency(int value) {
		writeValue(CURRENCY, value);
	}
	
}
