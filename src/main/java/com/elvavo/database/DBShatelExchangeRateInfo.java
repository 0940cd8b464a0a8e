/*
 * Maps one exchange-rate detail row onto the table: the from and to currency codes, the rate, a
 * precision and two display-format strings. Typed accessors wrap readValue and writeValue. The
 * display-format getters turn absent values into an empty string, so callers can format without
 * null checks.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elvavo.Log;

/**
 * Stores the exchange rate details
 */
public class DBShatelExchangeRateInfo extends ManagedObject {

	public static final ElvavoTable TABLE = ElvavoTable.ShatelExchangeRateInfo;
	protected static final String tableName = TABLE.getTableName();

	public static final String SERVERID = "serverId";
	public static final String FROMCURRENCY = "fromCurrency";
	public static final String TOCURRENCY = "toCurrency";
	public static final String RATE = "rate";
	public static final String PRECISION = "precision";
	public static final String DISPLAYFORMATINDOLLAR = "displayFormatInDollar";
	public static final String DISPLAYFORMATINCENT = "displayFormatInCent";

	protected DBShatelExchangeRateInfo() {
		super();
	}

	/**
	 * The currency and precision columns are NOT NULL, so every insert must set them. serverId
	 * carries no UNIQUE constraint here, unlike the exchange-rate list.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sqlCreateTable = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
				SERVERID + " VARCHAR," + 
				FROMCURRENCY + " INTEGER NOT NULL," +
				TOCURRENCY + " INTEGER NOT NULL," + 
				RATE + " REAL," +
				PRECISION + " INTEGER NOT NULL," +
				DISPLAYFORMATINDOLLAR + " VARCHAR," +
				DISPLAYFORMATINCENT + " VARCHAR" + ");";
		
		try {
			db.execSQL(sqlCreateTable);
		} catch (Exception e) {
			Log.e("Error on create " + DBShatelExchangeRateInfo.class.getSimpleName(), e);
		}
	}

	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(tableName));
		} catch (Exception e) {
			Log.e("Error on drop " + DBShatelExchangeRateInfo.class.getSimpleName());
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

	/**
	 * Both currency getters pass 0 as the readInt default.
	 */
	public int getFromCurrency() {
		return readInt(FROMCURRENCY, 0);
	}
	public void setFromCurrency(int value) {
		writeValue(FROMCURRENCY, value);
	}

	public int getToCurrency() {
		return readInt(TOCURRENCY, 0);
	}
	public void setToCurrency(int value) {
		writeValue(TOCURRENCY, value);
	}

	/**
	 * Rate is a REAL column that is read as float, with 0f as the default.
	 */
	public float getRate() {
		return readFloat(RATE, 0f);
	}
	public void setRate(float value) {
		writeValue(RATE, value);
	}

	public int getPrecision() {
		return readInt(PRECISION, 0);
	}
	public void setPrecision(int value) {
		writeValue(PRECISION, value);
	}

	/**
	 * Null, empty text and the literal text "null" in any case, such as "NULL", all become "". The
	 * result is therefore never null.
	 */
	public String getDisplayFormatInDollar() {
		String result = readValue(DISPLAYFORMATINDOLLAR);
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("null"))
		{
			result = "";
		}
		return result;
	}
	
	public void setDisplayFormatInDollar(String value) {
		writeValue(DISPLAYFORMATINDOLLAR, value);
	}

	/**
	 * Normalises the cent format by the same rule as getDisplayFormatInDollar.
	 */
	public String getDisplayFormatInCent() {
		String result = readValue(DISPLAYFORMATINCENT);
		if(TextUtils.isEmpty(result) || result.equalsIgnoreCase("null"))
		{
			result = "";
		}
		return result;
	}
	
	public void setDisplayFormatInCent(String value) {
		writeValue(DISPLAYFORMATINCENT, value);
	}
}
