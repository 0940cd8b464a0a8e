/*
 * Maps one exchange-rate list entry, a server id and a carrier, onto a table row, with schema
 * creation, dropping and string accessors. createTable uses IF NOT EXISTS and a UNIQUE serverId,
 * so repeated creation is harmless and duplicate server ids are rejected. Failures in either
 * schema call are logged, not thrown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

/**
 * Stores the exchange rate list
 */
public class DBShatelExchangeRate extends ManagedObject {

	public static final ElvavoTable TABLE = ElvavoTable.ShatelExchangeRate;
	protected static final String tableName = TABLE.getTableName();

	public static final String SERVERID = "serverId";
	public static final String CARRIER = "carrier";

	protected DBShatelExchangeRate() {
		super();
	}

	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateTable = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
				SERVERID + " VARCHAR," + 
				CARRIER + " VARCHAR," + 
				"UNIQUE (" + SERVERID + ")" + ");";
		
		try {
			db.execSQL(sqlCreateTable);
		} catch (Exception e) {
			Log.e("Error on create " + DBShatelExchangeRate.class.getSimpleName(), e);
		}
	}

	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			// The drop failure is logged without the exception itself.
			Log.e("Error on drop " + DBShatelExchangeRate.class.getSimpleName());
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
	
}
