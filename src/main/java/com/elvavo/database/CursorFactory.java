/*
 * Runs SELECTs against the database returned by ElvavoDB.getDB() and turns IllegalStateException
 * and SQLiteException into a logged null. The eight-argument query and rawQuery are the only
 * methods that touch the database. Every other overload forwards to query with fixed defaults: all
 * columns when none are given, ascending _id order, and a limit of "1" for first and last.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvavo.Log;

import javax.annotation.Nullable;

/**
 * Query helpers over ElvavoDB. Every method may return null, so callers must check the result
 * before use.
 */
public class CursorFactory {
    private static final String TAG = CursorFactory.class.getSimpleName();

    public static Cursor query(@NonNull M800Table table,
                               @Nullable String[] columns,
                               @Nullable String selection,
                               @Nullable String[] selectionArgs,
                               @Nullable String groupBy,
                               @Nullable String having,
                               @Nullable String orderBy,
                               @Nullable String limit) {
        Cursor cursor;
        SQLiteDatabase db = ElvavoDB.getDB();

        // Only these two exception types are caught; any other runtime exception reaches the
        // caller.
        try {
            cursor = db.query(table.getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (IllegalStateException | SQLiteException e) {
            Log.e(TAG, "Failed to query db!", e);
            cursor = null;
        }

        return cursor;
    }

    /**
     * sql is run as given, with selectionArgs bound to its ? placeholders in order.
     */
    public static Cursor rawQuery(@Nullable String sql, @Nullable String[] selectionArgs) {
        Cursor cursor;
        SQLiteDatabase db = ElvavoDB.getDB();

        try {
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (IllegalStateException | SQLiteException e) {
            Log.e(TAG, "Failed to query db!", e);
            cursor = null;
        }

        return cursor;
    }

    public static Cursor query(M800Table table, String selection, String[] selectionArgs) {
        return query(table, null, selection, selectionArgs, null, null, "_id ASC", null);
    }

    /**
     * A null or empty orderByStatement falls back to "_id ASC"; anything else goes verbatim into
     * the ORDER BY clause.
     */
    public static Cursor query(M800Table table, String selection, String[] selectionArgs, String orderByStatement) {
        if (TextUtils.isEmpty(orderByStatement)) {
            orderByStatement = "_id ASC";
            return query(table, null, selection, selectionArgs, null, null, orderByStatement, null);
        } else {
            return query(table, null, selection, selectionArgs, null, null, orderByStatement, null);
        }

    }

    /**
     * Ascending _id with limit "1" yields at most the matching row with the smallest _id.
     */
    public static Cursor first(M800Table table, String selection, String[] selectionArgs) {
        return query(table, null, selection, selectionArgs, null, null, "_id ASC", "1");
    }

    /**
     * Descending _id with limit "1" yields at most the matching row with the largest _id.
     */
    public static Cursor last(M800Table table, String selection, String[] selectionArgs) {
        return query(table, null, selection, selectionArgs, null, null, "_id DESC", "1");
    }

    public static Cursor query(M800Table table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null, null, "_id ASC", null);
    }

    public static Cursor first(M800Table table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null, null, "_id ASC", "1");
    }

    public static Cursor last(M800Table table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null, null, "_id DESC", "1");
    }

    /**
     * Package-private single-row lookup by primary key, using the where clause and arguments built
     * by ManagedObject.
     */
    static Cursor queryById(M800Table table, long id) {
        return query(table, null, ManagedObject.idWhereClause(), ManagedObject.idWhereArgs(id), null, null, "_id ASC", null);
    }
}
