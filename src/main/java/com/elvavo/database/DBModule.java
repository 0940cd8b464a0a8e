/*
 * Tracks a version per module name in the Module table. createTable must have run before
 * getVersion or insertVersion, and the caller passes the open database to each call.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * This table stores a version number per module name.
 */
public class DBModule {
    public static final String TABLE_NAME = "Module";
    private static final String ID_COLUMN = "_id";
    private static final String NAME_COLUMN = "name";
    private static final String VERSION_COLUMN = "version";

    void createTable(SQLiteDatabase db) {
        // UNIQUE on name with ON CONFLICT REPLACE means a second insert for the same name replaces
        // the earlier row, so each name holds one version. IF NOT EXISTS lets repeated calls
        // succeed.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                                                                "," + NAME_COLUMN + " TEXT NOT NULL" +
                                                                "," + VERSION_COLUMN + " TEXT" +
                                                                ",UNIQUE (" + NAME_COLUMN + ") ON CONFLICT REPLACE" +
                                                                ");"
        );
    }

    /**
     * Returns 0 when the name has no row. The column is TEXT, but getInt converts the stored
     * value, so an inserted 3 reads back as 3.
     */
    int getVersion(SQLiteDatabase db, String name) {
        String selection = NAME_COLUMN + "=?";
        String[] selectionArgs = new String[]{name};
        Cursor cursor = db.query(TABLE_NAME, new String[]{VERSION_COLUMN}, selection, selectionArgs, null, null, null);
        int result = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    int insertVersion(SQLiteDatabase db, String name, int version) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(NAME_COLUMN, name);
        initialValues.put(VERSION_COLUMN, version);
        // Through the conflict rule this overwrites any row for the same name. The method returns
        // the given version, not the row id from insert.
        db.insert(TABLE_NAME, null, initialValues);
        return version;
    }
}
