/*
 * Persists contact records keyed by a unique contactId in the NativeContact table, and creates,
 * drops and upgrades that table. Accessors read and write columns through ManagedObject, parsing
 * numeric columns from text and mapping missing values to -1 or false. Phone and email sets are
 * flattened into single strings joined by SET_SEPARATOR. Each phone entry carries a number and a
 * flag, so the stored phone string alternates number and flag. Inserts can reuse one statement
 * compiled against ElvavoDB.getDB().
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class DBNativeContact extends ManagedObject {

    /**
     * Separates set elements and also, inside each phone entry, the number from its flag. It
     * contains no regex metacharacters, so String.split treats it literally.
     */
    private static final String SET_SEPARATOR = "__,,,,__";

    public static final ElvavoTable TABLE = ElvavoTable.NativeContact;
    protected static final String tableName = TABLE.getTableName();

    // Columns
    public static final String VERSION = "version";
    public static final String IS_ELVAVO_USER = "isElvavoUser";
    public static final String CONTACT_ID = "contactId";
    public static final String PIN_YIN_NAME = "pinYinName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String PHONE_SET_VERSION = "phoneSetVersion";
    public static final String EMAIL_SET_VERSION = "emailSetVersion";
    public static final String PHONE_SET = "phoneNumberSet";
    public static final String EMAIL_SET = "emailSet";

    /**
     * These columns, in this order, are the ones bound by the compiled insert statement; _id is
     * not among them.
     */
    public static final String[] TABLE_COLUMNS = {
        VERSION,
        IS_ELVAVO_USER,
        CONTACT_ID,
        PIN_YIN_NAME,
        DISPLAY_NAME,
        PHONE_SET_VERSION,
        EMAIL_SET_VERSION,
        PHONE_SET,
        EMAIL_SET};

    /**
     * Shared by all instances and compiled lazily against ElvavoDB.getDB(). resetInsertStatement
     * clears it so the next call recompiles.
     */
    protected static SQLiteStatement insertStatement = null;

    protected DBNativeContact() {
        super();
    }

    protected static void createTable(SQLiteDatabase db) {
        // version defaults to -1, the same value getVersion returns for a missing value. contactId
        // is UNIQUE and NOT NULL, so a contact has at most one row.
        String sql = "CREATE TABLE " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + VERSION + " INTEGER DEFAULT -1"
                + "," + IS_ELVAVO_USER + " INTEGER"
                + "," + CONTACT_ID + " INTEGER UNIQUE NOT NULL"
                + "," + PIN_YIN_NAME + " VARCHAR"
                + "," + DISPLAY_NAME + " VARCHAR"
                + "," + PHONE_SET_VERSION + " VARCHAR"
                + "," + EMAIL_SET_VERSION + " VARCHAR"
                + "," + PHONE_SET + " VARCHAR"
                + "," + EMAIL_SET + " VARCHAR"
                + ");";

        Log.i(tableName, "sql:" + sql);

        // Failures are logged and swallowed, so the caller gets no exception even when the table
        // was not created.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            Log.e("Error on create DBNativeContact", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        //Create index for contactId
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, CONTACT_ID));
        // A composite index over displayName, phoneSetVersion and emailSetVersion, the same one
        // updateTable131 creates.
        db.execSQL(ElvavoDB.sqlForCreatingCompositeIndex(tableName, DISPLAY_NAME, PHONE_SET_VERSION, EMAIL_SET_VERSION));
    }

    protected static void dropTable(SQLiteDatabase db) {
        // The index drops have their own try, so a failure there still lets the table drop run.
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(tableName, CONTACT_ID));
            db.execSQL(ElvavoDB.sqlForDropCompositeIndex(tableName, DISPLAY_NAME, PHONE_SET_VERSION, EMAIL_SET_VERSION));
        } catch (Exception e) {
            Log.e("Error on drop index DBNativeContact", e);
        }

        try {
            db.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop DBNativeContact", e);
        }
    }

    public static void updateTable111(SQLiteDatabase db) {
        // Each column is added in its own try, so if one already exists the other is still added.
        try {
            db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + PHONE_SET_VERSION + " VARCHAR").execute();
        } catch (Exception e) {
            Log.e("Exception -- updateTable111 - ", e);
        }

        try {
            db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + EMAIL_SET_VERSION + " VARCHAR").execute();
        } catch (Exception e) {
            Log.e("Exception -- updateTable111 - ", e);
        }
    }

    /**
     * Add columns to store the phone numbers of a contact and the associated e-mail addresses.
     */
    public static void updateTable127(SQLiteDatabase db) {
        // Both ALTERs share one try, so if the first fails the email column is not attempted.
        try {
            db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + PHONE_SET + " VARCHAR").execute();
            db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + EMAIL_SET + " VARCHAR").execute();
        } catch (Exception e) {
            Log.e("Exception -- updateTable127 - ", e);
        }
    }

    public static void updateTable131(SQLiteDatabase db) {
        // No try here, so a failure propagates to the caller.
        db.execSQL(ElvavoDB.sqlForDropIndex(tableName, VERSION));
        db.execSQL(ElvavoDB.sqlForCreatingCompositeIndex(tableName, DISPLAY_NAME, PHONE_SET_VERSION, EMAIL_SET_VERSION));
    }

    /**
     * Deletes rows whose contactId matches the given value and returns the count from
     * deleteObjects.
     */
    public static int delete(String contactId) {
        String whereClause = CONTACT_ID + "=?";
        String[] whereArgs = new String[]{contactId};
        return ManagedObjectContext.deleteObjects(TABLE, whereClause, whereArgs);
    }

    public int delete() {
        String whereClause = CONTACT_ID + "=?";
        // Uses this object's contactId; an unset id reads as -1 and is passed as "-1".
        String[] whereArgs = new String[]{String.valueOf(getContactId())};
        return ManagedObjectContext.deleteObjects(TABLE, whereClause, whereArgs);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    @Override
    public String[] getColumns() {
        return TABLE_COLUMNS;
    }

    @Override
    public void resetInsertStatement() {
        insertStatement = null;
    }

    @Override
    public SQLiteStatement getInsertStatement() {
        // The statement is compiled against whatever database ElvavoDB.getDB() returns at that
        // moment, and binds TABLE_COLUMNS in order.
        if (insertStatement == null) {
            insertStatement = compileInsertStatement(ElvavoDB.getDB(), tableName, TABLE_COLUMNS);
        }

        return insertStatement;
    }

    @Override
    public boolean canFastInsert() {
        return true;
    }

    public boolean isElvavoUser() {
        String result = readValue(IS_ELVAVO_USER);
        // NULL or a stored 0 reads as false, and any other integer reads as true. Non-numeric text
        // makes parseInt throw.
        return !(result == null || Integer.parseInt(result) == 0);
    }

    public void setIsElvavoUser(boolean isElvavoUser) {
        writeValue(IS_ELVAVO_USER, isElvavoUser);
    }

    public long getContactId() {
        String result = readValue(CONTACT_ID);
        // A missing id reads as -1.
        return result != null ? Long.parseLong(result) : -1;
    }

    public void setContactId(long contactId) {
        writeValue(CONTACT_ID, contactId);
    }

    public int getVersion() {
        String versionString = readValue(VERSION);
        int version = -1;

        // NULL and unparseable text both leave the -1 default, the same value the column DEFAULT
        // gives new rows.
        try {
            if (versionString != null) {
                version = Integer.parseInt(versionString);
            }
        } catch (NumberFormatException ex) {
            Log.e("Failed parsing contact version with value " + versionString);
        }

        return version;
    }

    public void setVersion(int version) {
        writeValue(VERSION, version);
    }

    public String getPhoneSetVersion() {
        return readValue(PHONE_SET_VERSION);
    }

    public void setPhoneSetVersion(String phoneVersion) {
        writeValue(PHONE_SET_VERSION, phoneVersion);
    }

    public String getEmailSetVersion() {
        return readValue(EMAIL_SET_VERSION);
    }

    public void setEmailSetVersion(String emailVersion) {
        writeValue(EMAIL_SET_VERSION, emailVersion);
    }

    public String getPinYinName() {
        return readValue(PIN_YIN_NAME);
    }

    /**
     * Private, so the pin yin column changes only through setDisplayName and stays in step with
     * the display name.
     */
    private void setPinYinName(String pinYinName) {
        writeValue(PIN_YIN_NAME, pinYinName);
    }

    public String getDisplayName() {
        return readValue(DISPLAY_NAME);
    }

    public void setDisplayName(String displayName) {
        writeValue(DISPLAY_NAME, displayName);

        // Also store the pin yin form of the name.
        setPinYinName(NativeContactHelper.getPinYinForDB(displayName));
    }

    public void setPhoneSet(Set<DBNativeContactPhone> phoneSet) {
        // A null or empty set is stored as an empty string, which getPhoneSet reads back as an
        // empty set.
        if (phoneSet == null || phoneSet.isEmpty()) {
            writeValue(PHONE_SET, "");
            return;
        }

        // join calls toString on each entry, so two phones are stored as number1, true, number2,
        // false, each separated by SET_SEPARATOR.
        writeValue(PHONE_SET, TextUtils.join(SET_SEPARATOR, phoneSet));
    }

    /**
     * Always returns a new set, empty when the column is NULL or empty.
     */
    @Nonnull
    public Set<DBNativeContactPhone> getPhoneSet() {
        Set<DBNativeContactPhone> phoneSet = new HashSet<>();

        String data = readValue(PHONE_SET);
        if (!TextUtils.isEmpty(data)) {
            // Contact phone is made of phone number and whether it is a Elvavo user.
            List<String> splitSet = Arrays.asList(data.split(SET_SEPARATOR));
            // Iterate the data pair by pair.
            for (int i = 0; i < splitSet.size(); i += 2) {
                try {
                    // Reads tokens two at a time: with four tokens, i is 0 and then 2. An odd
                    // count makes get(i + 1) throw for the last number, and that pair is logged
                    // and skipped while earlier pairs are kept. The flag is true only for the
                    // exact text "true".
                    phoneSet.add(new DBNativeContactPhone(splitSet.get(i), TextUtils.equals("true", splitSet.get(i + 1))));
                } catch (Exception ex) {
                    Log.e(tableName, "Failed to get phone set", ex);
                }
            }
        }

        return phoneSet;
    }

    public void setEmailSet(Set<String> emailSet) {
        if (emailSet == null || emailSet.isEmpty()) {
            writeValue(EMAIL_SET, "");
            return;
        }

        writeValue(EMAIL_SET, TextUtils.join(SET_SEPARATOR, emailSet));
    }

    @Nonnull
    public Set<String> getEmailSet() {
        Set<String> emailSet = new HashSet<>();

        String data = readValue(EMAIL_SET);
        if (!TextUtils.isEmpty(data)) {
            // Each separated piece becomes one address, and repeated pieces collapse in the
            // HashSet.
            emailSet.addAll(Arrays.asList(data.split(SET_SEPARATOR)));
        }

        return emailSet;
    }

    /**
     * Its toString is the storage format that getPhoneSet parses back. equals and hashCode are not
     * overridden, so sets hold these entries by identity.
     */
    public static class DBNativeContactPhone {
        public final String phoneNumber;
        public boolean isElvavoUser;

        public DBNativeContactPhone(String phoneNumber, boolean isElvavoUser) {
            this.phoneNumber = phoneNumber;
            this.isElvavoUser = isElvavoUser;
        }

        @Override
        public String toString() {
            return phoneNumber + SET_SEPARATOR + (isElvavoUser ? "true" : "false");
        }
    }
}
