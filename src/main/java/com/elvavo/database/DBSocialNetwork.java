/*
 * Stores one row per social network account, identified by the pair of social id and network type,
 * which the table keeps unique. DBSocialContact rows point to these rows through their _id.
 * createTable adds one index on each of the two columns, and dropTable removes the indexes before
 * the table, logging errors from each stage separately. The type is written as the enum constant's
 * name and read back through SocialNetworkType.valueOf.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.management.messages.enums.SocialNetworkType;

public class DBSocialNetwork extends ManagedObject {

	public final static ElvavoTable TABLE = ElvavoTable.SocialNetwork;
	public static final String TABLE_NAME = TABLE.getTableName();

	public static final String SOCIAL_ID = "socialId";
	public static final String SOCIAL_TYPE = "socialType";
	
	protected DBSocialNetwork() {
        super();
	}

	protected static void createTable(SQLiteDatabase db) {
		// There is no IF NOT EXISTS, so running this against an existing table throws, the error
		// is logged, and the indexes are skipped.
		String sql = "CREATE TABLE " + TABLE_NAME + "(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
				SOCIAL_ID + " VARCHAR NOT NULL" + "," +
				SOCIAL_TYPE + " INTEGER NOT NULL" +
				",UNIQUE("+SOCIAL_ID + "," + SOCIAL_TYPE + ")"+
				");";
		
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			Log.e("Error on create DBSocialNetwork", ex);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, SOCIAL_TYPE));
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, SOCIAL_ID));
	}

	protected static void dropTable(SQLiteDatabase db) {
		// Both index drops share one try, but the table drop below runs in its own try and is
		// attempted even if an index drop fails.
		try {
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, SOCIAL_TYPE));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, SOCIAL_ID));
		} catch (Exception ex) {
			Log.e("Error on drop index DBSocialNetwork", ex);
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch (Exception ex) {
			Log.e("Error on drop DBSocialNetwork", ex);
		}
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public String getSocialId() {
		return readValue(SOCIAL_ID);
	}

	public void setSocialId(String socialId) {
		writeValue(SOCIAL_ID, socialId);
	}
	
	public SocialNetworkType getSocialType() {
		// The stored value must be an exact constant name as written by setSocialType; anything
		// else makes Enum.valueOf throw.
		return SocialNetworkType.valueOf(readValue(SOCIAL_TYPE));
	}

	public void setSocialType(SocialNetworkType socialType) {
		writeValue(SOCIAL_TYPE, socialType.name());
	}

}
