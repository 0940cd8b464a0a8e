/*
 * Maps one user profile row, keyed by a unique jid, onto getters and setters that read and write
 * named columns through the inherited readValue and writeValue. It also builds, drops and migrates
 * the backing SQLite table. createTable builds the full current schema for a fresh database, while
 * upgradeTo102, upgradeTo107 and upgradeTo131 add columns to an older table one ALTER at a time.
 * The name, featured order and pinYinName columns are kept in step: a non-empty order puts a '*'
 * in front of the stored pinyin, and isFeaturedFriend reads that marker back. fillUserProfile and
 * toUserProfile copy the stored fields into a UserProfile, passing on media values only when they
 * contain a slash.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;
import com.elvavo.type.UserProfile;

import java.util.Date;

import javax.annotation.Nullable;

public class DBUserProfile extends ManagedObject {

    public static final ElvavoTable TABLE = ElvavoTable.UserProfile;
    public static final String TABLE_NAME = TABLE.getTableName();
    public static final String COVER_IMAGE = "coverImage";
    public static final String VIDEO = "video";
    public static final String VIDEO_THUMB = "videoThumb";
    public static final String JID = "jid";
    public static final String BIRTHDAY = "birthday";
    public static final String EMAIL = "email";
    public static final String IMAGE = "image";
    public static final String IMAGE_THUMB = "imageThumb";
    public static final String NAME = "name";
    public static final String PIN_YIN_NAME = "pinYinName";
    public static final String APP_PLATFORM = "appPlatform";
    public static final String APP_VERSION = "appVersion";
    public static final String GENDER = "gender";
    public static final String LAST_UPDATE = "lastUpdateDate";
    public static final String STATUS = "status";
    public static final String ORDER = "featuredOrder";
    /**
     * Leading marker on pinYinName for rows that have a non-empty featured order. isFeaturedFriend
     * tests only this character, not the order column.
     */
    public static final char FEATURED_FRIENDS_PREFIX = '*';

    protected DBUserProfile() {
        super();
    }

    protected DBUserProfile(boolean readonly) {
        super(readonly);
    }

    /**
     * Creates the table with every current column, so a fresh table needs none of the upgradeTo
     * steps. jid is UNIQUE NOT NULL, so two rows never share a jid and a row without a jid cannot
     * be inserted. Any error from the CREATE or the indexes is logged and swallowed, and the
     * caller gets no signal. If the CREATE fails, the indexes are not attempted.
     */
    protected static void createTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(TABLE_NAME);
        builder.append(" (");

        builder.append(BaseColumns._ID);
        builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        builder.append(BIRTHDAY);
        builder.append(" VARCHAR,");

        builder.append(EMAIL);
        builder.append(" VARCHAR,");

        builder.append(IMAGE);
        builder.append(" VARCHAR,");

        builder.append(IMAGE_THUMB);
        builder.append(" VARCHAR,");

        builder.append(JID);
        builder.append(" VARCHAR UNIQUE NOT NULL,");

        builder.append(NAME);
        builder.append(" VARCHAR,");

        builder.append(LAST_UPDATE);
        builder.append(" VARCHAR,");

        builder.append(PIN_YIN_NAME);
        builder.append(" VARCHAR,");

        builder.append(APP_PLATFORM);
        builder.append(" VARCHAR,");

        builder.append(APP_VERSION);
        builder.append(" VARCHAR,");

        builder.append(GENDER);
        builder.append(" INTEGER,");

        builder.append(COVER_IMAGE);
        builder.append(" VARCHAR,");

        builder.append(VIDEO);
        builder.append(" VARCHAR,");

        builder.append(VIDEO_THUMB);
        builder.append(" VARCHAR,");

        builder.append(ORDER);
        builder.append(" VARCHAR,");
        
        builder.append(STATUS);
        builder.append(" VARCHAR);");

        try {
            sqLiteDatabase.execSQL(builder.toString());
            createIndexes(sqLiteDatabase);
        } catch (Exception e) {
            Log.e("Error on creating " + DBUserProfile.class.getSimpleName(), e);
        }
    }

    /**
     * Indexes jid, name, email and lastUpdateDate, the same four that dropTable removes, so the
     * two lists must change together. The statements run in order, and the first failure throws
     * out to createTable's catch, which skips the rest.
     */
    private static void createIndexes(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, JID));
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, NAME));
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, EMAIL));
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, LAST_UPDATE));
    }

    /**
     * The index drops and the table drop sit in separate try blocks, so a failed index drop still
     * lets the table drop run. Within the first block, one failed drop skips the index drops after
     * it. All errors are only logged.
     */
    protected static void dropTable(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, JID));
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, NAME));
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, EMAIL));
            sqLiteDatabase.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, LAST_UPDATE));
        } catch (Exception e) {
            Log.e("Error on dropping index " + DBUserProfile.class.getSimpleName(), e);
        }

        try {
            String sqlStatement = ElvavoDB.sqlForDropTable(TABLE_NAME);
            sqLiteDatabase.execSQL(sqlStatement);
        } catch (Exception e) {
            Log.e("Error on dropping " + DBUserProfile.class.getSimpleName(), e);
        }
    }

    /**
     * Each column is added in its own try, so a failure on one, such as the column already being
     * there, is logged and the remaining ALTERs still run. gender gets DEFAULT -1, so rows that
     * existed before this step hold -1 where a row in a freshly created table holds NULL. The
     * thumbnail columns and status are not added here; upgradeTo107 and upgradeTo131 add them.
     */
    protected static void upgradeTo102(SQLiteDatabase db) {
        try {
            String newPinYinField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PIN_YIN_NAME + " VARCHAR DEFAULT NULL";
            db.execSQL(newPinYinField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }

        try {
            String newAppPlatformField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + APP_PLATFORM + " VARCHAR DEFAULT NULL";
            db.execSQL(newAppPlatformField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }

        try {
            String newAppVersionField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + APP_VERSION + " VARCHAR DEFAULT NULL";
            db.execSQL(newAppVersionField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }

        try {
            String newGenderField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + GENDER + " INTEGER DEFAULT -1";
            db.execSQL(newGenderField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }

        try {
            String newCoverImageField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COVER_IMAGE + " VARCHAR DEFAULT NULL";
            db.execSQL(newCoverImageField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }

        try {
            String newVideoField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEO + " VARCHAR DEFAULT NULL";
            db.execSQL(newVideoField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }

        try {
            String newOrderField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ORDER + " VARCHAR DEFAULT NULL";
            db.execSQL(newOrderField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable102 - ", e);
        }
    }

    /**
     * Adds imageThumb and videoThumb, each in its own try, so one failure does not stop the other.
     */
    protected static void upgradeTo107(SQLiteDatabase db) {
        try {
            String newImageThumbField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IMAGE_THUMB + " VARCHAR DEFAULT NULL";
            db.execSQL(newImageThumbField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable107 - ", e);
        }

        try {
            String newVideoThumbField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEO_THUMB + " VARCHAR DEFAULT NULL";
            db.execSQL(newVideoThumbField);
        } catch (Exception e) {
            Log.e("Exception -- updateTable107 - ", e);
        }
    }

    /**
     * Unlike the earlier steps, the ALTER and the copy share one try. If adding status fails, the
     * copy from DBElvavoUser is skipped as well.
     */
    protected static void upgradeTo131(SQLiteDatabase db) {
        try {
            String newStatusField = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + STATUS + " VARCHAR";
            db.execSQL(newStatusField);

            // Copies status from the DBElvavoUser row with the same jid. The EXISTS guard touches
            // only rows with a matching user, and the rest keep NULL.
            String updateProfileStatus = "UPDATE " + TABLE_NAME + " SET " + STATUS + " = (SELECT " +
                    DBElvavoUser.tableName + "." + "status" + " FROM " + DBElvavoUser.tableName + " WHERE " + TABLE_NAME + "." + JID + " = " + DBElvavoUser.tableName + "." + "jid" + ")" +
                    " WHERE EXISTS (SELECT * FROM " + DBElvavoUser.tableName + " WHERE " + TABLE_NAME + "." + JID + " = " + DBElvavoUser.tableName + "." + "jid" + ")";
            db.execSQL(updateProfileStatus);

        } catch (Exception e) {
            Log.e("Exception -- updateTable131 - ", e);
        }
    }

    public String getBirthDay() {
        return readValue(BIRTHDAY);
    }

    public void setBirthDay(String birthDay) {
        writeValue(BIRTHDAY, birthDay);
    }

    public String getEmail() {
        return readValue(EMAIL);
    }

    public void setEmail(String email) {
        writeValue(EMAIL, email);
    }

    /**
     * @return fileTag of image
     */
    public String getImageTag() {
        return readValue(IMAGE);
    }

    public void setImageTag(String imageTag) {
        writeValue(IMAGE, imageTag);
    }

    /**
     * @return fileTag of image thumbnail
     */
    public String getImageThumb() {
        return readValue(IMAGE_THUMB);
    }

    public void setImageThumb(String imageThumb) {
        writeValue(IMAGE_THUMB, imageThumb);
    }

    public String getJid() {
        return readValue(JID);
    }

    public void setJid(String jid) {
        writeValue(JID, jid);
    }

    public String getName() {
        return readValue(NAME);
    }

    public void setName(String name) {
        setName(name, null);
    }

    /**
     * Writes the name, then rebuilds pinYinName from it with NativeContactHelper.getPinYinForDB,
     * so the pinyin always follows the latest name. A non-null order is stored first through
     * setFeaturedOrder. The '*' prefix is then decided by whatever order is stored afterwards, so
     * a null order keeps an earlier featured order and its marker. For example, with "3" as order
     * the stored pinyin becomes '*' followed by the helper's result, and passing "" clears the
     * order so the result has no prefix. setFeaturedOrder's own edit to pinYinName is replaced by
     * the value written at the end.
     */
    public void setName(String name, @Nullable String order) {
        writeValue(NAME, name);
        StringBuilder pinYinBuilder = new StringBuilder(NativeContactHelper.getPinYinForDB(name));
        if (order != null) {
            setFeaturedOrder(order);
        }
        if (!TextUtils.isEmpty(getOrder())) {
            pinYinBuilder.insert(0, FEATURED_FRIENDS_PREFIX);
        }
        setPinYinName(pinYinBuilder.toString());
    }

    /**
     * True only when the stored pinyin starts with '*'. Null or empty pinyin gives false before
     * charAt is reached.
     */
    public boolean isFeaturedFriend(){
        String data = getPinYinName();
        return !TextUtils.isEmpty(data) && data.charAt(0) == FEATURED_FRIENDS_PREFIX;
    }

    /**
     * Writes the order and adjusts the currently stored pinyin to match. A null or empty order
     * strips one leading '*', and a non-empty one adds '*' if it is not already there. For
     * example, stored "*li" with order "" becomes "li", and a null pinyin with order "2" becomes
     * "*".
     */
    private void setFeaturedOrder(@Nullable String order) {
        writeValue(ORDER, order);
        String data = getPinYinName();
        if (TextUtils.isEmpty(order)) {
            if (!TextUtils.isEmpty(data) && data.charAt(0) == FEATURED_FRIENDS_PREFIX) {
                setPinYinName(data.substring(1));
            }
        } else {
            if (TextUtils.isEmpty(data) || data.charAt(0) != FEATURED_FRIENDS_PREFIX) {
                setPinYinName(FEATURED_FRIENDS_PREFIX + (data== null? "":data));
            }
        }
    }

    public String getOrder() {
        return readValue(ORDER);
    }

    public String getPinYinName() {
        return readValue(PIN_YIN_NAME);
    }

    private void setPinYinName(String pinYinName) {
        writeValue(PIN_YIN_NAME, pinYinName);
    }

    /**
     * Returns null when no value is stored. Otherwise the text is parsed as a millisecond count,
     * so a stored "1000" gives new Date(1000). A stored value that is not a decimal long makes
     * Long.parseLong throw NumberFormatException.
     */
    public Date getLastUpdate() {
        Date returnValue = null;
        String lastUpdate = readValue(LAST_UPDATE);
        if (lastUpdate != null) {
            long time = Long.parseLong(lastUpdate);
            returnValue = new Date(time);
        }
        return returnValue;
    }

    /**
     * Stores the millisecond count as decimal text, the form getLastUpdate parses back.
     */
    public void setLastUpdate(long time) {
        writeValue(LAST_UPDATE, String.valueOf(time));
    }

    /**
     * A null Date writes nothing, leaving any earlier value in place.
     */
    public void setLastUpdate(Date lastUpdate) {
        if (lastUpdate != null) {
            setLastUpdate(lastUpdate.getTime());
        }
    }

    public String getAppPlatform() {
        return readValue(APP_PLATFORM);
    }

    public void setAppPlatform(String appPlatform) {
        writeValue(APP_PLATFORM, appPlatform);
    }

    public String getAppVersion() {
        return readValue(APP_VERSION);
    }

    public void setAppVersion(String appVersion) {
        writeValue(APP_VERSION, appVersion);
    }

    /**
     * @return the stored gender value, or null if none is stored
     */
    public Integer getGender() {
        return readIntegerOrNull(GENDER);
    }

    /**
     * @param gender the gender value to store
     */
    public void setGender(int gender) {
        writeValue(GENDER, gender);
    }

    /**
     * Stores "male" as 0, "female" as 1, or else the number in the given String.
     * An empty String clears the value.
     *
     * @param gender "male", "female" or a numeric String
     */
    public void setGender(String gender) {
        if (TextUtils.isEmpty(gender)) {
            writeValue(GENDER, null);
        } else if ("male".equalsIgnoreCase(gender)) {
            writeValue(GENDER, 0);
        } else if ("female".equalsIgnoreCase(gender)) {
            writeValue(GENDER, 1);
        } else {
            try {
                int value = Integer.valueOf(gender);
                writeValue(GENDER, value);
            } catch (NumberFormatException e) {
                // A value that is not "male", "female" or an integer is only logged, and the
                // stored gender stays as it was.
                Log.e("DBUserProfile.setGender(" + gender + ")", e);
            }
        }
    }

    public String getCoverImage() {
        return readValue(COVER_IMAGE);
    }

    public void setCoverImage(String coverImage) {
        writeValue(COVER_IMAGE, coverImage);
    }

    public String getVideo() {
        return readValue(VIDEO);
    }

    public void setVideo(String video) {
        writeValue(VIDEO, video);
    }

    public String getVideoThumb() {
        return readValue(VIDEO_THUMB);
    }

    public void setVideoThumb(String videoThumb) {
        writeValue(VIDEO_THUMB, videoThumb);
    }

    public String getStatus() {
        return readValue(STATUS);
    }

    public void setStatus(String status) {
        writeValue(STATUS, status);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    /**
     * Copies the plain fields as stored, then treats the three media fields alike. A null value
     * clears the profile's field, a value containing "/" is copied, and any other value, such as a
     * bare tag like "abc", leaves the profile's field untouched. The video thumbnail is copied
     * only together with a video that contains "/", and imageThumb is never copied.
     */
    void fillUserProfile(UserProfile profile) {
        profile.setName(getName());
        profile.setBirthday(getBirthDay());
        profile.setSex(getGender());
        profile.setPlatform(getAppPlatform());
        profile.setVersion(getAppVersion());
        profile.setEmail(getEmail());
        profile.setStatus(getStatus());

        String imageId = getImageTag();
        if (imageId == null) {
            profile.setImageUrl(null);
        } else if (imageId.contains("/")) {
            profile.setImageUrl(imageId);
        }

        imageId = getVideo();
        if (imageId == null) {
            profile.setVideoUrl(null);
            profile.setVideoThumbUrl(null);
        } else if (imageId.contains("/")) {
            profile.setVideoUrl(imageId);
            profile.setVideoThumbUrl(getVideoThumb());
        }

        imageId = getCoverImage();
        if (imageId == null) {
            profile.setCoverUrl(null);
        } else if (imageId.contains("/")) {
            profile.setCoverUrl(imageId);
        }
    }

    /**
     * Starts from a new UserProfile, so any field that fillUserProfile leaves untouched keeps
     * whatever a new UserProfile holds.
     */
    public UserProfile toUserProfile() {
        UserProfile userProfile = new UserProfile();
        fillUserProfile(userProfile);
        return userProfile;
    }
}
