/*
 * Stores links between transaction ids and category ids in their own table. It also creates, drops
 * and resets that table and its indexes. Instances read and write the two columns through
 * ManagedObject's writeValue and readValue, keyed by the column-name constants. Each column-name
 * constant doubles as the key used by the accessors and as the SQL column name.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

import javax.annotation.Nonnull;

public class DBStoreTransactionCategory extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.StoreTransactionCategory;
    public static final String TABLE_NAME = TABLE.getTableName();

    public static final String TRANSACTION_ID = "transactionId";
    public static final String CATEGORY_ID = "categoryId";

    protected static void createTable(SQLiteDatabase database) {
        // Both ids are NOT NULL, and the UNIQUE pair lets one transaction carry several categories
        // while storing each category-transaction pair only once.
        String query = "CREATE TABLE " + TABLE_NAME
                + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CATEGORY_ID + " VARCHAR NOT NULL,"
                + TRANSACTION_ID + " VARCHAR NOT NULL,"
                + "UNIQUE(" + CATEGORY_ID + "," + TRANSACTION_ID + ")"
                + ");";

        // If the CREATE TABLE fails, the index statements are skipped. Any failure is only logged,
        // so the caller is not told that the table or its indexes may be missing.
        try {
            database.execSQL(query);
            createIndexes(database);
        } catch (Exception e) {
            Log.e("Error on create DBStoreTransactionCategory", e);
        }
    }

    private static void createIndexes(SQLiteDatabase database) {
        database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, "_id"));
        database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, TRANSACTION_ID));
        database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, CATEGORY_ID));
    }

    protected static void dropTableAndIndexes(SQLiteDatabase database) {
        // The three index drops share one try, so if one throws, the drops after it are skipped.
        // The table drop below still runs because it has its own try.
        try {
            database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, "_id"));
            database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, TRANSACTION_ID));
            database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, CATEGORY_ID));
        } catch (Exception e) {
            Log.e("Error on drop index DBStoreTransactionCategory", e);
        }

        try {
            database.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
        } catch (Exception e) {
            Log.e("Error on drop DBStoreTransactionCategory", e);
        }
    }

    /**
     * Empties the table by dropping and recreating it rather than deleting rows, so every stored
     * link is lost and the indexes are rebuilt.
     */
    public static void clearTable(SQLiteDatabase db) {
        dropTableAndIndexes(db);
        createTable(db);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public void setTransactionId(@Nonnull String transactionId) {
        writeValue(TRANSACTION_ID, transactionId);
    }

    public String getTransactionId() {
        return readValue(TRANSACTION_ID);
    }

    public void setCategoryId(@Nonnull String categoryId) {
        writeValue(CATEGORY_ID, categoryId);
    }

    public String getCategoryId() {
        return readValue(CATEGORY_ID);
    }
}
