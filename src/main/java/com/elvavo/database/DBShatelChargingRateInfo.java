/*
 * Maps one charging-rate detail row onto the table through typed accessors built on readValue and
 * writeValue. A row covers a destination's country code, prefixes, connection fee, rate and
 * blocked flag. Unlike the rate list, serverId has no UNIQUE constraint here, so several rows may
 * share one server id. createTable and dropTable manage the schema and log failures instead of
 * throwing them.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

/**
 * Stores the charging rate details
 */
public class DBShatelChargingRateInfo extends ManagedObject {

	public static final ElvavoTable TABLE = ElvavoTable.ShatelChargingRateInfo;
	protected static final String tableName = TABLE.getTableName();

	public static final String SERVERID = "serverId";
	public static final String DESTINATIONCOUNTRYCODE = "destinationCountryCode";
	public static final String NAME = "name";
	public static final String PACKAGEID = "packageId";
	public static final String HOMEAREA = "homeArea";
	public static final String ORIGINAREA = "originArea";
	public static final String DESTINATIONPREFIXS = "destinationPrefixs";
	public static final String CONNECTIONFEE = "connectionFee";
	public static final String RATE = "rate";
	public static final String RATEUNIT = "rateUnit";
	public static final String BLOCKED = "blocked";

	protected DBShatelChargingRateInfo() {
		super();
	}

	/**
	 * Fee and rate are REAL columns that are read back as float. blocked is the only NOT NULL
	 * column, so every insert must set it.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateTable = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
				SERVERID + " VARCHAR," + 
				DESTINATIONCOUNTRYCODE + " VARCHAR," + 
				NAME + " VARCHAR," + 
				PACKAGEID + " VARCHAR," +
				HOMEAREA + " VARCHAR,"+
				ORIGINAREA + " VARCHAR,"+
				DESTINATIONPREFIXS + " VARCHAR,"+
				CONNECTIONFEE + " REAL,"+
				RATE + " REAL,"+
				RATEUNIT + " VARCHAR,"+
				BLOCKED + " INTEGER NOT NULL" + ");";
		
		try {
			db.execSQL(sqlCreateTable);
		} catch (Exception e) {
			Log.e("Error on create ShatelChargingRateInfo", e);
		}
	}

	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			Log.e("Error on drop ShatelChargingRateInfo");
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

	public String getDestinationCountryCode() {
		return readValue(DESTINATIONCOUNTRYCODE);
	}
	public void setDestinationCountryCode(String value) {
		writeValue(DESTINATIONCOUNTRYCODE, value);
	}

	public String getName() {
		return readValue(NAME);
	}
	public void setName(String value) {
		writeValue(NAME, value);
	}

	public String getPackageId() {
		return readValue(PACKAGEID);
	}
	public void setPackageId(String value) {
		writeValue(PACKAGEID, value);
	}

	public String getHomeArea() {
		return readValue(HOMEAREA);
	}
	public void setHomeArea(String value) {
		writeValue(HOMEAREA, value);
	}

	public String getOriginArea() {
		return readValue(ORIGINAREA);
	}
	public void setOriginArea(String value) {
		writeValue(ORIGINAREA, value);
	}

	public String getDestinationPrefixs() {
		return readValue(DESTINATIONPREFIXS);
	}
	public void setDestinationPrefixs(String value) {
		writeValue(DESTINATIONPREFIXS, value);
	}

	/**
	 * A missing fee reads as 0f through the readFloat default; getRate behaves the same way.
	 */
	public float getConnectionFee() {
		return readFloat(CONNECTIONFEE, 0f);
	}
	public void setConnectionFee(float value) {
		writeValue(CONNECTIONFEE, value);
	}

	public float getRate() {
		return readFloat(RATE, 0f);
	}
	public void setRate(float value) {
		writeValue(RATE, value);
	}

	public String getRateUnit() {
		return readValue(RATEUNIT);
	}
	public void setRateUnit(String value) {
		writeValue(RATEUNIT, value);
	}

	/**
	 * Only the stored value 1 counts as blocked. setBlocked writes 1 or 0, so any other integer in
	 * the column reads as not blocked.
	 */
	public boolean isBlocked() {
		return readInt(BLOCKED, 0) == 1;
	}
	public void setBlocked(boolean value) {
		writeValue(BLOCKED, value ? 1 : 0);
	}
	
}
