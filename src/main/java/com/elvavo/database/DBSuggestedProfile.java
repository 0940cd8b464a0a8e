/*
 * Holds one suggested profile per row, keyed by a unique jid. It also carries ranking and
 * promotion data and the profile details copied from a UserProfile. Static methods build the table
 * and indexes, add columns to older tables, drop the table and delete all rows. Instance accessors
 * store each field through writeValue and readValue. Booleans are kept as 0 or 1, gender as an
 * integer code and the last-update time as a millisecond string. setProfile and getProfile convert
 * between this row and a UserProfile.
 */
package com.elvavo.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.type.UserProfile;

import java.util.Date;

public class DBSuggestedProfile extends ManagedObject {

	// ****Table name****//
	public static final ElvavoTable TABLE = ElvavoTable.SuggestedProfile;
	public static final String TABLE_NAME = TABLE.getTableName();

	// ****************FIELDS************///
	public static final String REASON = "reason";
	public static final String SEQUENCE = "sequence";
	public static final String ADDITIONALINFO = "additionalInformation";
	public static final String RELATEDUSER = "relatedUsers";
	public static final String PROMOTED = "promoted";
	public static final String BIRTHDAY = "birthday";
	public static final String EMAIL = "email";
	public static final String IMAGE = "image";
	public static final String IMAGE_THUMB = "imageThumb";
	public static final String JID = "jid";
	public static final String NAME = "name";
	/**
	 * Holds the epoch-millisecond value as a decimal string, not as a date text. See getLastUpdate
	 * and setLastUpdate.
	 */
	public static final String LAST_UPDATE="lastUpdateDate";
	public static final String APP_PLATFORM = "appPlatform";
	public static final String APP_VERSION = "appVersion";
	public static final String GENDER = "gender";
	public static final String COVER_IMAGE = "coverImage";
    public static final String VIDEO = "video";
    public static final String VIDEO_THUMB = "videoThumb";
	public static final String TYPE = "type";
	public static final String VERIFIED = "verified";
	public static final String STATUS = "status";

	protected DBSuggestedProfile() {

	}

	protected static void createTable(SQLiteDatabase database) {
		// Only jid is NOT NULL and UNIQUE, so a second insert with an existing jid fails.
		// promoted, verified and gender are INTEGER columns holding the numeric codes written by
		// the setters.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" + "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + REASON + " VARCHAR,"
				+ SEQUENCE + " INTEGER," + TYPE + " VARCHAR," + ADDITIONALINFO
				+ " VARCHAR," + RELATEDUSER + " VARCHAR," + PROMOTED
				+ " INTEGER," + VERIFIED
				+ " INTEGER," + BIRTHDAY + " VARCHAR," + EMAIL + " VARCHAR,"
				+ IMAGE + " VARCHAR," + IMAGE_THUMB + " VARCHAR," + JID + " VARCHAR UNIQUE NOT NULL,"
				+ NAME + " VARCHAR," + LAST_UPDATE + " VARCHAR,"  + APP_PLATFORM + " VARCHAR," + APP_VERSION
				+ " VARCHAR," + GENDER + " INTEGER," + COVER_IMAGE + " VARCHAR," + VIDEO + " VARCHAR,"
                + VIDEO_THUMB + " VARCHAR," + STATUS + " VARCHAR" + ");";
		// If the CREATE TABLE fails, no indexes are made. Any exception is logged and swallowed.
		try {
			database.execSQL(sql);
			createIndexes(database);
		} catch (Exception e) {
			Log.e("Error on create DBSuggestedProfile", e);
		}
	}

	/**
	 * Indexes sequence, jid and promoted as well as _id.
	 */
	private static void createIndexes(SQLiteDatabase database) {
		database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, "_id"));
		database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, SEQUENCE));
		database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, JID));
		database.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, PROMOTED));
	}

	public static void dropTable(SQLiteDatabase database) {
		// The index drops share one try, so the first failing drop skips the rest. Only
		// SQLException is caught, so any other exception type propagates to the caller.
		try {
			database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, "_id"));
			database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, SEQUENCE));
			database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, JID));
			database.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, PROMOTED));
		} catch (SQLException e) {
			Log.e("Error on drop index DBSuggestedProfile", e);
		}

		try {
			database.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch (SQLException e) {
			Log.e("Error on drop DBSuggestedProfile", e);
		}
	}

	/**
	 * Each ALTER has its own try, so if one column already exists, the other is still added. Both
	 * new columns start as NULL on existing rows.
	 */
	protected static void addThumbColumns(SQLiteDatabase database) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ IMAGE_THUMB + " VARCHAR DEFAULT NULL";
			database.execSQL(sql);
			
		} catch (Exception e) {
			Log.e("Exception -- updateTable107 - ", e);
		}
		
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ VIDEO_THUMB + " VARCHAR DEFAULT NULL";
			database.execSQL(sql);
			
		} catch (Exception e) {
			Log.e("Exception -- updateTable107 - ", e);
		}

	}
	
	/**
	 * Rows that existed before this ALTER get a NULL status. The ALTER fails if the column is
	 * already present, and that failure is logged.
	 */
	protected static void addStatusColumn(SQLiteDatabase database) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ STATUS + " VARCHAR";
			database.execSQL(sql);
		} catch (Exception e) {
			Log.e("Exception -- updateTable131 - ", e);
		}
	}

	/**
	 * Delete all DBSuggestedProfiles from the table
	 */
	public static void deleteAll(SQLiteDatabase database) {
		// Passing a null where-clause to delete removes every row but keeps the table and its
		// indexes.
		try {
			database.delete(TABLE_NAME, null, null);
		} catch (SQLException e) {
			Log.e("Failure to delete table:" + TABLE_NAME + ":"
					+ e.getMessage());
		}
	}

	public String getReason() {
		return readValue(REASON);
	}

	public void setReason(String reason) {
		writeValue(REASON, reason);
	}

	/**
	 * Returns null when no sequence has been stored. The setter takes a primitive int, so once a
	 * sequence is written it cannot be set back to null through it.
	 */
	public Integer getSequence() {
		return readIntegerOrNull(SEQUENCE);
	}

	public void setSequence(int seq) {
		writeValue(SEQUENCE, seq);
	}

	public String getAdditionalInfo() {
		return readValue(ADDITIONALINFO);
	}

	public void setAdditionalInfo(String info) {
		writeValue(ADDITIONALINFO, info);
	}

	public String getRelatedUser() {
		return readValue(RELATEDUSER);
	}

	public void setRelatedUser(String user) {
		writeValue(RELATEDUSER, user);
	}

	/**
	 * Only a stored 1 counts as true. A null or any other number, for example 2, reads as false.
	 */
	public boolean getPromoted() {
		Integer integer = readIntegerOrNull(PROMOTED);
		return (integer != null && integer == 1 ? true : false);
	}

	public void setPromoted(boolean promoted) {
		writeValue(PROMOTED, (promoted ? 1 : 0));
	}

	public boolean getVerified() {
		Integer integer = readIntegerOrNull(VERIFIED);
		return (integer != null && integer == 1 ? true : false);
	}

	public void setVerified(boolean verified) {
		writeValue(VERIFIED, (verified ? 1 : 0));
	}

	public String getType() {
		return readValue(TYPE);
	}

	public void setType(String type) {
		writeValue(TYPE, type);
	}

	public String getBirthDay() {
		return readValue(BIRTHDAY);
	}

	public void setBirthDay(String birthday) {
		writeValue(BIRTHDAY, birthday);
	}

	public String getEmail() {
		return readValue(EMAIL);
	}

	public void setEmail(String email) {
		writeValue(EMAIL, email);
	}

	public String getImageTag() {
		return readValue(IMAGE);
	}

	public void setImageTag(String image) {
		writeValue(IMAGE, image);
	}
	
	public String getImageThumb() {
		return readValue(IMAGE_THUMB);
	}

	public void setImageThumb(String image) {
		writeValue(IMAGE_THUMB, image);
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
		writeValue(NAME, name);
	}

	/**
	 * Parses the stored millisecond string, for example "1000" gives a Date one second after the
	 * epoch. A missing value returns null, and a non-numeric string makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public Date getLastUpdate() {
		Date lastUpdate = null;
		final String lastUpdateString = readValue(LAST_UPDATE);
		if (lastUpdateString != null) {
			final long timestamp = Long.parseLong(lastUpdateString);
			lastUpdate = new Date(timestamp);
		}
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		writeValue(LAST_UPDATE, String.valueOf(lastUpdate));
	}

	/**
	 * A null date writes nothing, so the previously stored time stays.
	 */
	public void setLastUpdate(Date lastUpdate) {
		if (lastUpdate != null) {
			setLastUpdate(lastUpdate.getTime());
		}
	}

	public String getAppPlatform() {
		return readValue(APP_PLATFORM);
	}

	public void setAppPlatform(String platform) {
		writeValue(APP_PLATFORM, platform);
	}

	public String getAppVersion() {
		return readValue(APP_VERSION);
	}

	public void setAppVersion(String version) {
		writeValue(APP_VERSION, version);
	}

	public Integer getGender() {
		return readIntegerOrNull(GENDER);
	}

	public void setGender(int gender) {
		writeValue(GENDER, gender);
	}

	/**
	 * "male" is stored as 0 and "female" as 1, matched ignoring case, so "MALE" also becomes 0.
	 * Any other text is parsed as a number, for example "2" becomes 2. Text that is not a number,
	 * including null, is logged and leaves the stored gender unchanged.
	 */
	public void setGender(String gender) {
		if ("male".equalsIgnoreCase(gender)) {
			writeValue(GENDER, 0);
		} else if ("female".equalsIgnoreCase(gender)) {
			writeValue(GENDER, 1);
		} else {
			try {
				writeValue(GENDER, Integer.valueOf(gender));
			} catch (NumberFormatException e) {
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

    public void setVideoThumb(String video) {
        writeValue(VIDEO_THUMB, video);
    }

	public String getStatus() {
		return readValue(STATUS);
	}

	public void setStatus(String status) {
		writeValue(STATUS, status);
	}
	
	/**
	 * The email, birthday, name, sex, platform and version are written only when non-null, so a
	 * null keeps the stored value. The image, thumbnail, cover, video, video thumbnail and status
	 * are always written, so a null in the profile clears them.
	 */
	public void setProfile(UserProfile profile) {
		if (profile.getEmail() != null) {
			setEmail(profile.getEmail());
		}

		if (profile.getBirthday() != null) {
			setBirthDay(profile.getBirthday());
		}

		if (profile.getName() != null) {
			setName(profile.getName());
		}

		if (profile.getSex() != null) {
			setGender(profile.getSex());
		}

		if (profile.getPlatform() != null) {
			setAppPlatform(profile.getPlatform());
		}

		if (profile.getVersion() != null) {
			setAppVersion(profile.getVersion());
		}

		setImageTag(profile.getImageUrl());
		setImageThumb(profile.getImageThumbUrl());

		setCoverImage(profile.getCoverUrl());
        setVideo(profile.getVideoUrl());
        setVideoThumb(profile.getVideoThumbUrl());
		setStatus(profile.getStatus());
	}
	
	/**
	 * Builds a new UserProfile from the stored columns, copying only fields that are non-null.
	 * Only gender codes 0 and 1 map back to a sex. A code such as 2, stored from setGender("2"),
	 * leaves the sex unset.
	 */
	public UserProfile getProfile() {
		UserProfile userProfile = new UserProfile();

		if (getEmail() != null) {
			userProfile.setEmail(getEmail());
		}

		if (getBirthDay() != null) {
			userProfile.setBirthday(getBirthDay());
		}

		if (getName() != null) {
			userProfile.setName(getName());
		}

		if (getAppPlatform() != null) {
			userProfile.setPlatform(getAppPlatform());
		}

		if (getAppVersion() != null) {
			userProfile.setVersion(getAppVersion());
		}
		if (getStatus() != null) {
			userProfile.setStatus(getStatus());
		}

		if (getGender() != null) {
			if (getGender() == 0) {
				userProfile.setSex("male");
			} else if (getGender() == 1) {
				userProfile.setSex("female");
			}
		}

		String avatarTagUrl = getImageTag();
		// An image value without a "/" is left out of the profile. The thumbnail is copied only
		// when the main image URL passes this check.
		if (avatarTagUrl != null && avatarTagUrl.contains("/")) {
			userProfile.setImageUrl(avatarTagUrl);
			userProfile.setImageThumbUrl(getImageThumb());
		}

		String coverImageTagUrl = getCoverImage();

		if (coverImageTagUrl != null && coverImageTagUrl.contains("/")) {
			userProfile.setCoverUrl(coverImageTagUrl);
		}

		String videoUrl = getVideo();

		// The video URL gets the same "/" check, and the video thumbnail depends on it in the same
		// way.
		if (videoUrl != null && videoUrl.contains("/")) {
			userProfile.setVideoUrl(videoUrl);
			userProfile.setVideoThumbUrl(getVideoThumb());
		}

		return userProfile;
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

}
