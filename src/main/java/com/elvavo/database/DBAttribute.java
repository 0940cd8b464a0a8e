/*
 * Generic attribute store: each row holds a value in a BLOB column, keyed by name, type and an
 * extra1 qualifier, and the TYPE_* constants name the kinds in use. Besides accessors over
 * ManagedObject's readValue and writeValue, the class holds schema code. createTable and dropTable
 * create and remove the table. recreateTable rebuilds an existing table under the unique
 * constraint. migrateNotificationData moves room notification settings into attribute rows.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBAttribute extends ManagedObject {

    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String EXTRA1 = "extra1";

    public static final ElvavoTable TABLE = ElvavoTable.Attribute;

    public static final String TYPE_USER_NICKNAME = "nickname";
    public static final String TYPE_PARTICIPANT_PROPERTY = "participant_property";
    public static final String TYPE_ROOM_PROPERTY = "room_property";
    public static final String TYPE_CUSTOM_ROOM_PROPERTY = "custom_room_property";

    private static final String tableName = TABLE.getTableName();

    protected static void createTable(SQLiteDatabase db) {

        StringBuilder strSql = new StringBuilder();
        strSql.append("CREATE TABLE " + tableName + " (");
        /* header */
        strSql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        /* columns */
        strSql.append(NAME + " VARCHAR,");
        strSql.append(VALUE + " BLOB,");
        strSql.append(TYPE + " VARCHAR,");
        strSql.append(EXTRA1 + " VARCHAR, ");
        // ON CONFLICT REPLACE means writing a row with an existing (name, type, extra1) replaces
        // the old row. SQLite treats NULLs as distinct here, so rows with a NULL in any of the
        // three never collide.
        strSql.append("UNIQUE (" + NAME + "," + TYPE + "," + EXTRA1 + ") ON CONFLICT REPLACE");
        strSql.append(");");

        try {
            db.execSQL(strSql.toString());
            createIndexes(db);
        } catch (Exception e) {
            Log.e("Error on create DBAttribute", e);
        }
    }

    /**
     * The three statements share no guard, so the first failure skips the rest and propagates to
     * the caller's try block.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, NAME));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, TYPE));
        db.execSQL(ElvavoDB.sqlForCreatingCompositeIndex(tableName, TYPE, NAME, EXTRA1));
    }

    /**
     * All index drops share one try block, so one failed drop skips the remaining index drops; the
     * table drop has its own block and is still attempted.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, NAME));
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, TYPE));
            db.execSQL(ElvavoDB.sqlForDropCompositeIndex(tableName, TYPE, NAME, EXTRA1));
        } catch (Exception e) {
            Log.e("Error on drop index DBAttribute", e);
        }

        try {
            db.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop DBAttribute", e);
        }
    }

    // Recreate table and add unique constraint for extra1, type and name
    protected static void recreateTable(SQLiteDatabase db) {
        // Steps run in order: create attribute_tmp with the constraint, copy every row, drop the
        // old table and its indexes, rename the copy, then rebuild the indexes. If creating or
        // filling the copy fails, the method returns before dropTable, so the original table is
        // left as it was.
        String tempTableName = "attribute_tmp";
        StringBuilder strSql = new StringBuilder();
        strSql.append("CREATE TABLE " + tempTableName + " (");
        /* header */
        strSql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        /* columns */
        strSql.append(NAME + " VARCHAR,");
        strSql.append(VALUE + " BLOB,");
        strSql.append(TYPE + " VARCHAR,");
        strSql.append(EXTRA1 + " VARCHAR,");
        strSql.append("UNIQUE (" + NAME + "," + TYPE + "," + EXTRA1 + ") ON CONFLICT REPLACE");
        strSql.append(");");

        try {
            db.execSQL(strSql.toString());
        } catch (Exception e) {
            Log.e("Error on creating tmp table", e);
            return;
        }

        strSql.setLength(0);

        strSql.append("INSERT INTO ");
        strSql.append(tempTableName);
        // SELECT * relies on the old table having the same five columns, in the same order, as
        // attribute_tmp. Duplicates on (name, type, extra1) collapse during the copy, and the row
        // copied last wins.
        strSql.append(" SELECT * FROM ");
        strSql.append(tableName);

        try {
            db.execSQL(strSql.toString());
        } catch (Exception e) {
            Log.e("Error on inserting tmp table", e);
            return;
        }

        try {
            dropTable(db);

            strSql.setLength(0);
            strSql.append("ALTER TABLE ");
            strSql.append(tempTableName);
            strSql.append(" RENAME TO ");
            strSql.append(tableName);

            db.execSQL(strSql.toString());
            createIndexes(db);
        } catch (Exception e) {
            Log.e("Error on rename tmp table", e);
        }
    }

    // Migrate smart notification and chat notification from table room into table attribute
    protected static void migrateNotificationData(SQLiteDatabase db) {
        String roomTable = DBChatRoom.TABLE.name();

        // Existing 'notification' rows: '1' becomes 'silent' and any other value becomes 'on'.
        String chatNotification = new StringBuilder()
                .append("UPDATE ")
                .append(tableName).append(" SET ").append(VALUE)
                .append(" = (CASE ").append(VALUE).append(" WHEN '1' THEN 'silent' ELSE 'on' END)")
                .append(" WHERE ").append(NAME).append(" = 'notification'")
                .toString();

        // Copies each room with a non-null smartNotificationStatus into a new row whose extra1 is
        // the roomId. name and type stay NULL, which is how the next statement finds these rows.
        String smartNotification = new StringBuilder()
                .append("INSERT INTO ").append(tableName).append(" (").append(VALUE).append(", ").append(EXTRA1).append(")")
                .append(" SELECT ")
                .append(roomTable).append(".smartNotificationStatus").append(", ").append(roomTable).append(".roomId")
                .append(" FROM ").append(roomTable)
                .append(" WHERE ").append(roomTable).append(".smartNotificationStatus").append(" IS NOT NULL")
                .toString();

        // Also relabels any existing row whose name and type were both NULL.
        String updateSmartNotification = new StringBuilder()
                .append("UPDATE ").append(tableName).append(" SET ")
                .append(NAME).append(" = 'smartNotification'").append(", ")
                .append(TYPE).append(" = 'room_property'")
                .append(" WHERE ").append(NAME).append(" IS NULL")
                .append(" AND ").append(TYPE).append(" IS NULL")
                .toString();

        String updateSmartNotificationStatus = new StringBuilder()
                .append("UPDATE ").append(tableName)
                .append(" SET ").append(VALUE)
                .append(" = (CASE ").append(VALUE).append(" WHEN '1' THEN 'on' ELSE 'off' END)")
                .append(" WHERE ").append(NAME).append(" = 'smartNotification'")
                .toString();

        // Order matters: the relabel must follow the copy and come before the status mapping,
        // which selects rows by name. Nothing here is caught, so a failure propagates to the
        // caller. A room with status '1' and roomId 'r1' ends as name smartNotification, type
        // room_property, value 'on', extra1 'r1'.
        db.execSQL(chatNotification);
        db.execSQL(smartNotification);
        db.execSQL(updateSmartNotification);
        db.execSQL(updateSmartNotificationStatus);
    }

    /**
     * Protected, so instances are created only within this package or by subclasses.
     */
    protected DBAttribute() {

    }

    /* attribute type */
    public String getType() {
        return readValue(TYPE);
    }

    public void setType(String value) {
        writeValue(TYPE, value);
    }

    /* name */
    public String getName() {
        return readValue(NAME);
    }

    public void setName(String value) {
        writeValue(NAME, value);
    }

    /* value */
    public String getValue() {
        return readValue(VALUE);
    }

    public void setValue(String value) {
        writeValue(VALUE, value);
    }

    /**
     * Writes raw bytes into the same value column that getValue reads back as a String.
     */
    public void setValueWithByteArray(byte[] value) {
        writeValue(VALUE, value);
    }

    /* extra1 */
    public String getExtra1() {
        return readValue(EXTRA1);
    }

    public void setExtra1(String value) {
        writeValue(EXTRA1, value);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }
}
