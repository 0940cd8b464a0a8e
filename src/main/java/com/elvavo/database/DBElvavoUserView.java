/*
 * Exposes, through getters only, rows of an SQL view that gives one row per jid from the user
 * table, joined with its block state, profile fields and native contact names. createView builds
 * the view, and recreateTable drops and rebuilds it so its definition is replaced. The display
 * name and pinyin name columns are computed in SQL, with fallbacks across the native contact, the
 * profile and fixed defaults.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.roster.ElvavoRosterItem;

import java.util.Date;

public class DBElvavoUserView extends ManagedObject {
	public DBElvavoUserView() {
		super(true);
	}

	public final static ElvavoTable TABLE = ElvavoTable.ElvavoUserView;
	public final static String TABLE_NAME = TABLE.getTableName();

	public static final String CONTACT_ID = "contactId";
	public static final String JID = "jid";
	public static final String PHONE = "phone";
	public static final String STATUS = "status";
	public static final String BLOCKED = "blocked";

	public static final String GENDER = "gender";
	public static final String APP_PLATFORM = "appPlatform";
	public static final String APP_VERSION = "appVersion";
	public static final String IMAGE = "image";
	public static final String COVER_IMAGE = "coverImage";
	public static final String VIDEO = "video";
	public static final String VIDEO_THUMB = "videoThumb";
	public static final String BIRTHDAY = "birthday";
	public static final String EMAIL = "email";
	public static final String LAST_UPDATE = "lastUpdateDate";
	public static final String ELVAVO_NAME = "elvavoName";
	public static final String ELVAVO_PINYIN_NAME = "elvavoPinYinName";
	public static final String DISPLAY_NAME = "displayName";
	public static final String PIN_YIN_NAME = "pinYinName";
	public static final String SUBSCRIPTION_STATUS = "subscriptionStatus";

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	protected static void createView(SQLiteDatabase db) {
		// Grouping by jid yields one row per jid. Because of MIN(contactId), SQLite takes the bare
		// columns (_id, contactId, phone, subscription) from the row with the smallest contact id.
		// For example, a jid stored under contacts 7 and 3 shows contact 3's row.
		String subQuery = "SELECT _id, MIN (" + DBElvavoUser.CONTACT_ID + "), " + DBElvavoUser.CONTACT_ID + ", " + DBElvavoUser.JID + ", " + DBElvavoUser.PHONE + ", " + DBElvavoUser.SUBSCRIPTION_STATUS + " FROM " + DBElvavoUser.tableName + " GROUP BY " + DBElvavoUser.JID;

		// The LEFT JOINs keep users with no blocked, profile or contact row; their joined columns
		// are NULL. blocked is 1 when a blocked-user row shares the jid, otherwise 0. displayName
		// falls back from the contact's name to the profile name to ''. The pinyin name falls back
		// to '~', which sorts after letters, and is lowercased.
		String sql = "CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS " +

				"SELECT A._id _id, A." + DBElvavoUser.CONTACT_ID + " " + CONTACT_ID + ", " + "A." + DBElvavoUser.JID + " " + JID + ", " + "A." + DBElvavoUser.PHONE + " " + PHONE + ", " + "A." + DBElvavoUser.SUBSCRIPTION_STATUS + " " + SUBSCRIPTION_STATUS + ", " + "(B._id IS NOT NULL) " + BLOCKED + ", " +
				"C.gender " + GENDER + ", " + "C.appPlatform " + APP_PLATFORM + ", " + "C.appVersion " + APP_VERSION + ", " + "C.coverImage " + COVER_IMAGE + ", " + "C.video " + VIDEO + ", " + "C.videoThumb " + VIDEO_THUMB + ", " + "C.birthday " + BIRTHDAY + ", " + "C.image " + IMAGE + ", " + "C.email " + EMAIL + ", " + "C.lastUpdateDate " + LAST_UPDATE + ", " + "C.status " + STATUS + ", " + "C.name " + ELVAVO_NAME + ", " + "C.pinYinName " + ELVAVO_PINYIN_NAME + ", " + "COALESCE (D.displayName, " + "C.name, '') " + DISPLAY_NAME + ", " + "LOWER (COALESCE (D.pinYinName, " + "C.pinYinName, '~')) " + PIN_YIN_NAME +

				" FROM (" + subQuery + ") A " + "LEFT JOIN " + DBBlockedUser.tableName + " B USING (" + JID + ") " + "LEFT JOIN " + DBUserProfile.TABLE_NAME + " C USING (" + JID + ") " + "LEFT JOIN " + DBNativeContact.tableName + " D USING (" + CONTACT_ID + ")";

		try {
			// CREATE VIEW IF NOT EXISTS leaves an existing view untouched, so changing the
			// definition requires dropView first.
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e("Error on create DBElvavoUserView", e);
		}
	}

	protected static void dropView(SQLiteDatabase db) {
		try {
			db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
		} catch (Exception e) {
			Log.e("Small problem on recreate DBElvavoUserView", e);
		}
	}

	public static void recreateTable(SQLiteDatabase db) {
		// The drop must come before the create; otherwise IF NOT EXISTS would keep the old view
		// definition.
		dropView(db);
		createView(db);
	}

	public long getContactId() {
		String contactIdString = readValue(CONTACT_ID);

		// A missing contact id yields 0; otherwise the string is parsed.
		return contactIdString == null ? 0l : Long.parseLong(contactIdString);
	}

	public String getJid() {
		return readValue(JID);
	}

	public String getPhone() {
		return readValue(PHONE);
	}

	public String getStatus() {
		return readValue(STATUS);
	}

	public boolean isBlocked() {
		// The column is (B._id IS NOT NULL), so it is 0 or 1. A null value is also treated as not
		// blocked.
		Integer blocked = readIntegerOrNull(BLOCKED);
		return blocked != null && blocked != 0;
	}

	public Integer getGender() {
		// This is null when the jid has no profile row, because of the LEFT JOIN.
		return readIntegerOrNull(GENDER);
	}

	public String getAppPlatform() {
		return readValue(APP_PLATFORM);
	}

	public String getAppVersion() {
		return readValue(APP_VERSION);
	}

	public String getImageTag() {
		return readValue(IMAGE);
	}

	public String getCoverImage() {
		return readValue(COVER_IMAGE);
	}

	public String getVideo() {
		return readValue(VIDEO);
	}

	public String getVideoThumb() {
		return readValue(VIDEO_THUMB);
	}

	public String getBirthDay() {
		return readValue(BIRTHDAY);
	}

	public String getEmail() {
		return readValue(EMAIL);
	}

	public Date getLastUpdate() {
		// The stored value is parsed as epoch milliseconds for Date. The result is null when there
		// is no value, for example when no profile row exists.
		String dateValue = readValue(LAST_UPDATE);

		Date date = null;
		if (dateValue != null) {
			long time = Long.parseLong(dateValue);
			date = new Date(time);
		}

		return date;
	}

	public String getElvavoName() {
		return readValue(ELVAVO_NAME);
	}

	public String getElvavoPinyinName() {
		return readValue(ELVAVO_PINYIN_NAME);
	}

	public String getDisplayName() {
		return readValue(DISPLAY_NAME);
	}

	public String getPinYinName() {
		return readValue(PIN_YIN_NAME);
	}

	public ElvavoRosterItem.Subscription getSubscriptionStatus() {
		String subscriptionString = readValue(SUBSCRIPTION_STATUS);
		// Unknown names and NULL both map to both, mirroring DBElvavoUser.
		try {
			return ElvavoRosterItem.Subscription.valueOf(subscriptionString);
		} catch (IllegalArgumentException e) {
			return ElvavoRosterItem.Subscription.both;
		} catch (NullPointerException nulle) {
			return ElvavoRosterItem.Subscription.both;
		}
	}
}
