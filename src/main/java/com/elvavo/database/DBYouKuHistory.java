/*
 * Keeps a history of YouKu videos, one row per youkuId, with title, view count, duration,
 * thumbnail URL and last view time, and creates and drops its SQLite table and indexes. Getters
 * return boxed Long or Integer so that an unset numeric column can come back as null. The numeric
 * setters take primitives and so cannot write null.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

public class DBYouKuHistory extends ManagedObject {

    public static final ElvavoTable TABLE = ElvavoTable.YouKuHistory;
    private static final String tableName = TABLE.getTableName();
    public static final String YOUKU_ID = "youkuId";
    public static final String TITLE = "title";
    public static final String NUM_OF_VIEWS = "numOfViews";
    public static final String DURATION = "duration";
    public static final String THUMBNAIL_URL = "thumbnailUrl";
    public static final String LAST_VIEW_TIME = "lastViewTime";

    protected DBYouKuHistory() {
        super();
    }

    /**
     * youkuId is UNIQUE but may be NULL, so two rows cannot share an id, yet several rows without
     * an id can exist, because SQLite treats NULLs as distinct under UNIQUE. Errors from the
     * CREATE or the indexes are logged and not rethrown, and a failed CREATE skips the indexes.
     */
    protected static void createTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(tableName);
        builder.append(" (");

        builder.append(BaseColumns._ID);
        builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        builder.append(YOUKU_ID);
        builder.append(" VARCHAR UNIQUE,");

        builder.append(TITLE);
        builder.append(" VARCHAR,");

        builder.append(NUM_OF_VIEWS);
        builder.append(" INTEGER,");

        builder.append(DURATION);
        builder.append(" INTEGER,");

        builder.append(THUMBNAIL_URL);
        builder.append(" VARCHAR,");

        builder.append(LAST_VIEW_TIME);
        builder.append(" INTEGER");

        builder.append(");");

        try {
            sqLiteDatabase.execSQL(builder.toString());
            createIndexes(sqLiteDatabase);
        } catch (Exception e) {
            Log.e("Error on create " + DBYouKuHistory.class.getSimpleName(), e);
        }
    }

    /**
     * Indexes youkuId and lastViewTime. dropTable removes the same two, so both lists must change
     * together. The first failing statement throws out to createTable's catch.
     */
    private static void createIndexes(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, YOUKU_ID));

        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, LAST_VIEW_TIME));
    }

    /**
     * The index drops run in reverse order of creation and in their own try, so a failed index
     * drop still lets the table drop be tried. All errors are only logged.
     */
    protected static void dropTable(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(tableName, LAST_VIEW_TIME));
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(tableName, YOUKU_ID));
        } catch (Exception e) {
            Log.e("Error on drop index " + DBYouKuHistory.class.getSimpleName(), e);
        }

        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop " + DBYouKuHistory.class.getSimpleName(), e);
        }
    }

    public String getYouKuId() {
        return readValue(YOUKU_ID);
    }

    public void setYouKuId(String youKuId) {
        writeValue(YOUKU_ID, youKuId);
    }

    public String getTitle() {
        return readValue(TITLE);
    }

    public void setTitle(String title) {
        writeValue(TITLE, title);
    }

    public Long getNumOfViews() {
        return readLongOrNull(NUM_OF_VIEWS);
    }

    public void setNumOfViews(long numOfViews) {
        writeValue(NUM_OF_VIEWS, numOfViews);
    }

    public Integer getDuration() {
        return readIntegerOrNull(DURATION);
    }

    public void setDuration(int duration) {
        writeValue(DURATION, duration);
    }

    public String getThumbnailUrl() {
        return readValue(THUMBNAIL_URL);
    }

    public void setThumbnailUrl(String thumbNailUrl) {
        writeValue(THUMBNAIL_URL, thumbNailUrl);
    }

    public Long getLastViewTime() {
        return readLongOrNull(LAST_VIEW_TIME);
    }

    public void setLastViewTime(long lastViewTime) {
        writeValue(LAST_VIEW_TIME, lastViewTime);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }
}
