/*
 * Keeps named text parameters for social alerts in their own table, one row per name/value pair,
 * with both columns required and each indexed. createTable builds the table only if it is absent
 * and then adds the indexes. clearTable drops and rebuilds the table on the shared database, which
 * discards every row. Instances read and write their two columns through the inherited
 * readValue/writeValue.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

/**
 * Stores key-value parameters for social alerts.
 */
public class DBSocialAlert extends ManagedObject {

    public final static ElvavoTable TABLE = ElvavoTable.SocialAlert;
	public static final String TABLE_NAME = TABLE.getTableName();

	public static final String PARAM_NAME = "paramName";
	public static final String PARAM_VALUE = "paramValue";

    protected DBSocialAlert() {
        super();
    }

	protected static void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing table and its rows untouched, and createIndexes still
		// runs afterwards.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                PARAM_NAME + " VARCHAR NOT NULL" + "," +
                PARAM_VALUE + " VARCHAR NOT NULL" +
                ");";

		// A failure in the table or index statements is only logged, so callers get no signal that
		// the table is missing.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			Log.e("Error on create DBSocialAlert", ex);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, PARAM_NAME));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, PARAM_VALUE));
	}

	protected static void dropTable(SQLiteDatabase db) {
		// Both index drops share one try, so a failure on the first skips the second, but the
		// table drop below still runs in its own try.
		try {
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, PARAM_NAME));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, PARAM_VALUE));
		} catch (Exception ex) {
			Log.e("Error on drop index DBSocialAlert", ex);
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch (Exception ex) {
			Log.e("Error on drop DBSocialAlert", ex);
		}
	}

	/**
	 * Dropping before creating is what empties the table; in the other order, IF NOT EXISTS would
	 * keep the old rows.
	 */
	public static void clearTable() {
		SQLiteDatabase db = ElvavoDB.getDB();
		dropTable(db);
		createTable(db);
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

    public String getParamName() {
        return readValue(PARAM_NAME);
    }

    public void setParamName(String paramName) {
        writeValue(PARAM_NAME, paramName);
    }

    public String getParamValue() {
        return readValue(PARAM_VALUE);
    }

    public void setParamValue(String paramValue) {
        writeValue(PARAM_VALUE, paramValue);
    }
}
