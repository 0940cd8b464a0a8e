/*
 * Keeps a history of iTunes tracks, one row per trackLink, with title, artist name, thumbnail and
 * preview URLs and last view time, and creates and drops the SQLite table and its indexes. All
 * columns except lastViewTime are text. lastViewTime reads back as a nullable Long but is written
 * from a primitive long.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elvavo.Log;

public class DBiTunesHistory extends ManagedObject {

    public static final ElvavoTable TABLE = ElvavoTable.iTunesHistory;
    private static final String tableName = TABLE.getTableName();
    public static final String TRACK_LINK = "trackLink";
    public static final String TITLE = "title";
    public static final String ARTIST_NAME = "artistName";
    public static final String THUMBNAIL_URL = "thumbnailUrl";
    /**
     * The column is spelled previewURL, unlike thumbnailUrl, so code outside should use this
     * constant rather than retyping the name.
     */
    public static final String PREVIEW_URL = "previewURL";
    public static final String LAST_VIEW_TIME = "lastViewTime";

    protected DBiTunesHistory() {
        super();
    }

    /**
     * trackLink is UNIQUE but nullable, so a repeated link is rejected while rows without a link
     * are allowed. SQLite backs that constraint with its own automatic index. Errors are logged
     * and swallowed, and a failed CREATE skips createIndexes.
     */
    protected static void createTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(tableName);
        builder.append(" (");

        builder.append(BaseColumns._ID);
        builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        builder.append(TRACK_LINK);
        builder.append(" VARCHAR UNIQUE,");

        builder.append(TITLE);
        builder.append(" VARCHAR,");

        builder.append(ARTIST_NAME);
        builder.append(" VARCHAR,");

        builder.append(THUMBNAIL_URL);
        builder.append(" VARCHAR,");

        builder.append(PREVIEW_URL);
        builder.append(" VARCHAR,");

        builder.append(LAST_VIEW_TIME);
        builder.append(" INTEGER");

        builder.append(");");

        try {
            sqLiteDatabase.execSQL(builder.toString());
            createIndexes(sqLiteDatabase);
        } catch (Exception e) {
            Log.e("Error on create " + DBiTunesHistory.class.getSimpleName(), e);
        }
    }

    /**
     * Indexes artistName and lastViewTime rather than trackLink, whose UNIQUE constraint already
     * gives it an index. dropTable removes the same two, so both lists must change together.
     */
    private static void createIndexes(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, ARTIST_NAME));

        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, LAST_VIEW_TIME));
    }

    /**
     * The index drops share one try, separate from the table drop, so a failed index drop still
     * lets the table drop run. All errors are only logged.
     */
    protected static void dropTable(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(tableName, LAST_VIEW_TIME));
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(tableName, ARTIST_NAME));
        } catch (Exception e) {
            Log.e("Error on drop index " + DBiTunesHistory.class.getSimpleName(), e);
        }

        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropTable(tableName));
        } catch (Exception e) {
            Log.e("Error on drop " + DBiTunesHistory.class.getSimpleName(), e);
        }
    }

    public String getTrackLink() {
        return readValue(TRACK_LINK);
    }

    public void setTrackLink(String trackLink) {
        writeValue(TRACK_LINK, trackLink);
    }

    public String getArtistName() {
        return readValue(ARTIST_NAME);
    }

    public void setArtistName(String artistName) {
        writeValue(ARTIST_NAME, artistName);
    }

    public String getTitle() {
        return readValue(TITLE);
    }

    public void setTitle(String title) {
        writeValue(TITLE, title);
    }

    public String getThumbnailUrl() {
        return readValue(THUMBNAIL_URL);
    }

    public void setThumbnailUrl(String thumbNailUrl) {
        writeValue(THUMBNAIL_URL, thumbNailUrl);
    }

    public String getPreviewUrl() {
        return readValue(PREVIEW_URL);
    }

    public void setPreviewUrl(String previewUrl) {
        writeValue(PREVIEW_URL, previewUrl);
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
