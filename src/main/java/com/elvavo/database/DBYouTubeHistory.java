/*
 * Keeps a history of YouTube videos, one row per youtubeId, holding title, view count, duration,
 * thumbnail URL and last view time, and creates and drops the matching SQLite table and indexes.
 * Numeric getters return boxed Long or Integer so that a column never written can read as null.
 * The numeric setters take primitives and therefore cannot clear a value.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

public class DBYouTubeHistory extends ManagedObject {

    public static final ElvavoTable TABLE = ElvavoTable.YouTubeHistory;
    private static final String tableName = TABLE.getTableName();
    public static final String YOUTUBE_ID = "youtubeId";
    public static final String TITLE = "title";
    public static final String NUM_OF_VIEWS = "numOfViews";
    public static final String DURATION = "duration";
    public static final String THUMBNAIL_URL = "thumbnailUrl";
    public static final String LAST_VIEW_TIME = "lastViewTime";

    protected DBYouTubeHistory() {
        super();
    }

    /**
     * youtubeId is UNIQUE without NOT NULL, so a repeated id is rejected, while any number of rows
     * may leave the id NULL, since SQLite counts NULLs as distinct. Errors from the CREATE or the
     * indexes are logged and swallowed, and a failed CREATE means the indexes are never attempted.
     */
    protected static void createTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(tableName);
        builder.append(" (");

        builder.append(BaseColumns._ID);
        builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        builder.append(YOUTUBE_ID);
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
            Log.e("Error on create " + DBYouTubeHistory.class.getSimpleName(), e);
        }
    }

    /**
     * Indexes youtubeId and lastViewTime, the same pair dropTable removes, so any change here
     * needs the same change there. A failure throws to createTable's catch.
     */
    private static void createIndexes(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, YOUTUBE_ID));

        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, LAST_VIEW_TIME));
    }

    /**
     * The two index drops share one try, separate from the table drop, so a failed index drop does
     * not stop the table drop. Every error is only logged.
     */
    protected static void dropTable(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(tableName, LAST_VIEW_TIME));
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(tableName, YOUTUBE_ID));
        } catch (Exception e) {
            Log.e("Error on drop index " + DBYouTubeHistory.class.getSimpleName(), e);
        }

        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop " + DBYouTubeHistory.class.getSimpleName(), e);
        }
    }

    public String getYouTubeId() {
        return readValue(YOUTUBE_ID);
    }

    public void setYouTubeId(String youTubeId) {
        writeValue(YOUTUBE_ID, youTubeId);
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
