/*
 * Exposes social contacts through an SQL view that adds each contact's user status and a blocked
 * flag. The class is read-only: it passes true to the parent constructor and reuses
 * DBSocialContact's column accessors. Despite its name, createIndexes is the method that builds
 * the view, and recreateTable drops and rebuilds it. DBSocialContact.addNameColumn calls the same
 * two steps after changing the contact table.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBSocialContactView extends DBSocialContact {

	public final static ElvavoTable TABLE = ElvavoTable.SocialContactView;
	public static final String TABLE_NAME = TABLE.getTableName();
	// Supplement Columns
	public static final String STATUS = "status";
	public static final String BLOCKED = "blocked";
    /**
     * This redeclares the parent's column name with the same text, so the view's column and the
     * contact table's column resolve identically.
     */
    public static final String IS_ELVAVO_USER = "isElvavoUser";

    protected DBSocialContactView() {
        super(true);
    }

	/**
	 * A2 merges two row sets. The first has every user row with its status, and blocked is true
	 * when a blocked row shares its JID. The second has blocked JIDs with no user row, with status
	 * '' and blocked 1. The LEFT JOIN keeps contacts with no match, leaving their status NULL, and
	 * COALESCE turns their blocked value into 0. GROUP BY jid collapses contacts sharing a JID
	 * into one row, and SQLite puts all NULL-JID contacts into a single group. SQLite takes the
	 * non-aggregated columns of each group from one of its rows.
	 */
	protected static void createIndexes(SQLiteDatabase db) {
        // Social contacts joined with user status and block state, including blocked users without a user row
        String sql = "CREATE VIEW IF NOT EXISTS " + TABLE_NAME +
                     " AS SELECT A1._id _id," +
                            "A1." + VERSION + " " + VERSION + "," +
                            "A1." + IS_ELVAVO_USER + " " + IS_ELVAVO_USER + "," +
                            "A1." + JID + " " + JID + "," +
                            "A1." + TYPE + " " + TYPE + "," +
                            "A1." + EMAIL + " " + EMAIL + "," +
                            "A1." + NAME + " " + NAME + "," +
                            "A1." + PICTURE_URL + " " + PICTURE_URL + "," +
                            "A1." + PROFILE_URL + " " + PROFILE_URL + "," +
                            "A1." + COVER_URL + " " + COVER_URL + "," +
                            "A1." + SEX + " " + SEX + "," +
                            "A1." + SOCIAL_ID + " " + SOCIAL_ID + "," +
                            "A1." + SOCIAL_TYPE + " " + SOCIAL_TYPE + "," +
                            "A1." + SOCIAL_NAME + " " + SOCIAL_NAME + "," +
                            "A1." + SOCIAL_NETWORK_ID + " " + SOCIAL_NETWORK_ID + "," +
                            "A2." + STATUS + " " + STATUS + "," +
                            "COALESCE( A2." + BLOCKED + " , 0 ) " + BLOCKED +
                     " FROM " + DBSocialContact.TABLE_NAME + " A1" +
                     " LEFT JOIN ( " +
                          "SELECT " + DBElvavoUser.tableName + "." + JID + "," +
                                 DBElvavoUser.tableName + "." + STATUS + "," +
                                 "(" + DBBlockedUser.tableName + "._id IS NOT NULL) " + BLOCKED +
                          " FROM " + DBElvavoUser.tableName +
                          " LEFT JOIN " + DBBlockedUser.tableName +
                          " USING (" + JID + ")" +
                          " UNION ALL " +
                          "SELECT " + DBBlockedUser.tableName + "." + JID + " " + JID + ", " +
                                "'' " + STATUS + ", " +
                                 "1 " + BLOCKED +
                          " FROM " + DBBlockedUser.tableName +
                          " LEFT JOIN " + DBElvavoUser.tableName +
                          " USING (" + JID + ")" +
                          " WHERE " + DBElvavoUser.tableName + "." + JID + " IS NULL" +
                     " ) A2 USING ( " + JID + " ) " +
                     " GROUP BY " + JID;

        try {
            // CREATE VIEW IF NOT EXISTS does not replace an old definition, which is why callers
            // drop the view first when its columns must change.
            db.execSQL(sql);
        } catch (Exception ex) {
            Log.e("Error on create DBSocialContactView", ex);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            Log.e("Small problem on drop DBSocialContactView", ex);
        }
    }

    /**
     * The drop must come first, or IF NOT EXISTS would keep the stale view definition.
     */
    public static void recreateTable(SQLiteDatabase db) {
        dropView(db);
        createIndexes(db);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getStatus() {
        return readValue(STATUS);
    }

    public boolean getIsBlocked() {
        // A NULL blocked value counts as not blocked, and any nonzero value counts as blocked.
        Integer count = readIntegerOrNull(BLOCKED);
        return count != null && count != 0;
    }
}
