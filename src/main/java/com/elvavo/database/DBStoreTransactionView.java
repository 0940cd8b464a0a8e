/*
 * Defines a SQL view that joins the transaction table to the transaction-category link table on
 * transactionId. Each row of the view carries a transaction plus one of its category ids. Because
 * of the LEFT JOIN, a transaction with no category still appears once with a null categoryId. A
 * transaction with three categories appears three times.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

class DBStoreTransactionView extends DBStoreTransaction {
    public static final ElvavoTable TABLE = ElvavoTable.StoreTransactionView;
    public static final String TABLE_NAME = TABLE.getTableName();

    public static final String CATEGORY_ID = "categoryId";

    private DBStoreTransactionView() {
        super(true);
    }

    /**
     * Builds the view from the table names of DBStoreTransaction and DBStoreTransactionCategory.
     * Those tables should exist before this runs.
     */
    protected static void createView(SQLiteDatabase database) {
        String query = "CREATE VIEW IF NOT EXISTS " + TABLE_NAME
                + " AS SELECT "
                + " * "
                + " FROM " + DBStoreTransaction.TABLE_NAME + " A2"
                + " LEFT JOIN " + DBStoreTransactionCategory.TABLE_NAME + " A1"
                + " USING (" + DBStoreTransactionCategory.TRANSACTION_ID + ") ";
        // A failure is only logged, so a missing view shows up later when it is queried.
        try {
            database.execSQL(query);
        } catch (Exception e) {
            Log.e("Error on create DBStoreTransactionView", e);
        }
    }

    protected static void dropView(SQLiteDatabase database) {
        String query = "DROP VIEW IF EXISTS " + TABLE_NAME;
        try {
            database.execSQL(query);
        } catch (Exception e) {
            Log.e("Error on drop DBStoreTransactionView", e);
        }
    }

    /**
     * The drop has to come first: createView uses IF NOT EXISTS and would otherwise keep an
     * existing view unchanged.
     */
    public static void recreateTable(SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }

}
