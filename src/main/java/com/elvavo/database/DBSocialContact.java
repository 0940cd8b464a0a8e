/*
 * Persists contacts found on social networks: one row per contact, linked to a DBSocialNetwork row
 * by its _id and unique on the combination of social id, network row and JID. Static methods
 * create, drop, clear and migrate the table. The migration that adds the name column backfills it
 * from the deprecated name-part columns and then rebuilds DBSocialContactView, because that view
 * selects the name column. Instance accessors map columns to typed values, turning stored enum
 * names back into SocialUserType and SocialNetworkType. The read-only constructor exists for the
 * view subclass, which reuses these accessors.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

public class DBSocialContact extends ManagedObject {

	public final static ElvavoTable TABLE = ElvavoTable.SocialContact;
	public static final String TABLE_NAME = TABLE.getTableName();

    /**
     * User JID
     */
	public static final String JID = "jid";

	public static final String VERSION = "version";
	
	/**
	 * Indicator if the social contact is a registered user
	 */
	public static final String IS_ELVAVO_USER = "isElvavoUser";

	/**
	 * One of {@link SocialUserType}
	 */
	public static final String TYPE = "type";
	
	/**
	 * The e-mail address
	 */
	public static final String EMAIL = "email";

    /**
     * The name of contact
     */
    public static final String NAME = "name";

    /**
     * These deprecated column names are not created by createTable; they are kept only so
     * addNameColumn can read the old name parts during migration.
     */
    @Deprecated
	private static final String firstNameOrFullName = "firstNameOrFullName";

    @Deprecated
	private static final String middleName = "middleName";

    @Deprecated
	private static final String lastName = "lastName";
	
	/**
	 * The image file url
	 */
	public static final String PICTURE_URL = "pictureUrl";
	
	public static final String PROFILE_URL = "profileUrl";

    public static final String COVER_URL = "coverUrl";
	
	public static final String SEX = "sex";
	
	/**
	 * ID known by social network
	 */
	public static final String SOCIAL_ID = "socialId";
	
	/**
	 * A string given by {@link SocialNetworkType}.
	 */
	public static final String SOCIAL_TYPE = "socialType";
	
	public static final String SOCIAL_NAME = "socialName";
	
	/**
	 * Row _id of a social network.
	 */
	public static final String SOCIAL_NETWORK_ID = "socialNetworkId";

    protected DBSocialContact() {
        super();
    }

    protected DBSocialContact(boolean readOnly) {
        super(readOnly);
    }
	
	/**
	 * Without IF NOT EXISTS, running this on an existing table throws inside the try below, so the
	 * error is logged and the indexes are not created.
	 */
	protected static void createTable(SQLiteDatabase db) {
		// SQLite treats NULLs as distinct in a UNIQUE constraint, so rows whose JID or network id
		// is NULL never conflict with each other, even when their other values are equal.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
				VERSION + " VARCHAR" + "," +
				IS_ELVAVO_USER + " INTEGER" + "," +
				JID + " VARCHAR" + "," +
				TYPE + " VARCHAR NOT NULL" + "," +
				EMAIL + " VARCHAR" + "," +
                NAME + " VARCHAR" + "," +
				PICTURE_URL + " VARCHAR" + "," + 
				PROFILE_URL + " VARCHAR" + "," +
                COVER_URL + " VARCHAR" + "," +
				SEX + " VARCHAR" + "," +
				SOCIAL_ID + " VARCHAR NOT NULL" +"," +
				SOCIAL_TYPE + " VARCHAR" +"," +
				SOCIAL_NAME + " VARCHAR" + "," +
				SOCIAL_NETWORK_ID + " INTEGER REFERENCES " + DBSocialNetwork.TABLE_NAME + "(_id)" +
				",UNIQUE("+SOCIAL_ID + "," + SOCIAL_NETWORK_ID + "," + JID +")"+
				");";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			Log.e("Error on create DBSocialContact!", ex);
		}
	}
	
	/**
	 * Seven single-column indexes are created in sequence. If one fails, the rest are skipped, and
	 * createTable's catch logs the error.
	 */
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, SOCIAL_ID));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, JID));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, TYPE));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, SOCIAL_NETWORK_ID));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, IS_ELVAVO_USER));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, VERSION));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, SOCIAL_TYPE));
	}
	
	protected static void dropTable(SQLiteDatabase db) {
		// All index drops share one try, so the first failure skips the remaining drops, but the
		// table drop still runs in its own try.
		try {
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, SOCIAL_ID));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, JID));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, TYPE));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, SOCIAL_NETWORK_ID));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, IS_ELVAVO_USER));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, VERSION));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, SOCIAL_TYPE));
		} catch (Exception ex) {
			
			Log.e("Failed to drop DB table index SocialContact.", ex);
		}
		try {
			db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
		} catch (Exception ex) {
			Log.e("Failed to drop DB table SocialContact.", ex);
		}
	}

    /**
     * Discards every row; the DBSocialContactView view is not rebuilt here.
     */
    protected static void recreateTable(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    protected static void addCoverUrlColumn(SQLiteDatabase db) {
        try {
            // Existing rows get NULL for the new column. If the column already exists, the
            // statement fails and only a log line results.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COVER_URL + " VARCHAR DEFAULT NULL");
        } catch (Exception e) {
            Log.e("DBSocialContact", "cannot alter table for " + COVER_URL);
        }
    }

    /**
     * Adds the name column, fills it from the old name parts and rebuilds the contact view.
     */
    protected static void addNameColumn(SQLiteDatabase db) {
        // The whole migration shares one try: if the ALTER fails (for example, because the column
        // already exists), the backfill and the view rebuild are skipped.
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + NAME + " VARCHAR");

            String[] columns = new String[] { "_id", firstNameOrFullName, middleName, lastName };
            // The query needs all three deprecated columns; if any is absent it throws, and the
            // new name column stays NULL for every row.
            Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null, null);

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        // Each row's parts are joined with single spaces, e.g. "Ann", NULL, "Lee"
                        // becomes "Ann Lee", and the result is written back to that same row by
                        // _id.
                        String displayName = joinNames(cursor.getString(cursor.getColumnIndex(firstNameOrFullName)),
                                                        cursor.getString(cursor.getColumnIndex(middleName)),
                                                        cursor.getString(cursor.getColumnIndex(lastName)));
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        ContentValues values = new ContentValues();
                        values.put(NAME, displayName);
                        db.update(TABLE_NAME, values, "_id=?", new String[] { String.valueOf(id) });
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // The view copies A1.name, so it is dropped and recreated after the column exists;
            // createIndexes is the method that creates the view.
            DBSocialContactView.dropView(db);
            DBSocialContactView.createIndexes(db);
        } catch (Exception e) {
            Log.e("DBSocialContact", "cannot alter table for " + NAME);
        }
    }

    /**
     * Null or empty parts are skipped, and a space is added only when text already precedes the
     * part. So ("", "Bo", "Li") gives "Bo Li", and three empty parts give "".
     */
    private static String joinNames(String firstName, String middleName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            sb.append(firstName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            if (sb.length() > 0) { sb.append(" "); }
            sb.append(middleName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (sb.length() > 0) { sb.append(" "); }
            sb.append(lastName);
        }
        return sb.toString();
    }

	/**
	 * Uses the shared database from ElvavoDB; the drop must come first because createTable has no
	 * IF NOT EXISTS.
	 */
	public static void clearTable() {
		SQLiteDatabase db = ElvavoDB.getDB();
		dropTable(db);
		createTable(db);
	}

    /**
     * A row is removed only when all four columns equal the given values. An SQL equality never
     * matches NULL, so rows with a NULL JID cannot be selected this way. The count from
     * ManagedObjectContext.deleteObjects is passed through.
     */
    public static int deleteEntries(String jid, String type, String socialId, int socialNetworkRowId) {

        String selection =  JID  + "=?" + " AND " +
                            TYPE + "=?" + " AND " +
                            SOCIAL_ID + "=?" + " AND " +
                            SOCIAL_NETWORK_ID + "=?";

        String[] selectionArgs = {
                jid,
                type,
                socialId,
                String.valueOf(socialNetworkRowId)
        };

        return ManagedObjectContext.deleteObjects(TABLE, selection, selectionArgs);
    }
	
	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

    public boolean isElvavoUser() {
        // An unset column reads as null and counts as false; otherwise the stored text is parsed
        // as an integer, and any nonzero value means true.
        String value = readValue(IS_ELVAVO_USER);
        return value != null && Integer.parseInt(value) != 0;
    }

    public void setElvavoUser(boolean isElvavoUser) {
        writeValue(IS_ELVAVO_USER, isElvavoUser);
    }

    public String getJid() {
        return readValue(JID);
    }

    public void setJid(String jid) {
        writeValue(JID, jid);
    }

    public SocialUserType getType() {
		// The stored text must be an exact SocialUserType constant name, as written by setType;
		// any other name makes Enum.valueOf throw.
		return SocialUserType.valueOf(readValue(TYPE));
	}

	public void setType(SocialUserType type) {
		writeValue(TYPE, type.name());
	}
	
	public String getEmail() {
		return readValue(EMAIL);
	}

	public void setEmail(String email) {
		writeValue(EMAIL, email);
	}

    /**
     * Display name of the social contact.
     *
     * @return Display name of social contact
     */
    public String getDisplayName() {
        // Reads the name column, filled by setName or by the addNameColumn backfill.
        return readValue(NAME);
    }

    public void setName(String name) {
        writeValue(NAME, name);
    }

	/**
	 * Returns the first character of the pinyin form of the display name, or '~' when that form is
	 * null or empty. '~' has a higher char value than ASCII letters and digits, so such contacts
	 * sort after them in a char comparison.
	 */
	public char getAlphabeticalOrder() {
		char alphabet;

		String pinYin = NativeContactHelper.getPinYinForDB(getDisplayName());

		if(TextUtils.isEmpty(pinYin)) {
			alphabet = '~';
		} else {
			alphabet = pinYin.charAt(0);
		}

		return alphabet;
	}
	
	public String getPictureUrl() {
		return readValue(PICTURE_URL);
	}

	public void setPictureUrl(String pictureUrl) {
		writeValue(PICTURE_URL, pictureUrl);
	}
	
	public String getProfileUrl() {
		return readValue(PROFILE_URL);
	}

	public void setProfileUrl(String profileUrl) {
		writeValue(PROFILE_URL, profileUrl);
	}

    public String getCoverUrl() {
        return readValue(COVER_URL);
    }

    public void setCoverUrl(String url) {
        writeValue(COVER_URL, url);
    }

	public String getSex() {
		return readValue(SEX);
	}

	public void setSex(String sex) {
		writeValue(SEX, sex);
	}
	
	public String getSocialId() {
		return readValue(SOCIAL_ID);
	}

	public void setSocialId(String socialId) {
		writeValue(SOCIAL_ID, socialId);
	}
	
	public SocialNetworkType getSocialType() {
		// socialType is nullable, so an unset value makes Enum.valueOf throw rather than return
		// null.
		return SocialNetworkType.valueOf(readValue(SOCIAL_TYPE));
	}

	public void setSocialType(SocialNetworkType socialType) {
		writeValue(SOCIAL_TYPE, socialType.name());
	}
	
	protected String getSocialName() {
		return readValue(SOCIAL_NAME);
	}

	protected void setSocialName(String value) {
		writeValue(SOCIAL_NAME, value);
	}

	public long getSocialNetworkId() {
		// An unset network id makes Long.parseLong throw NumberFormatException, so only call this
		// on rows that reference a network.
		return Long.parseLong(readValue(SOCIAL_NETWORK_ID));
	}

	public void setSocialNetworkId(long socialNetworkId) {
		writeValue(SOCIAL_NETWORK_ID, socialNetworkId);
	}

	public String getVersion() {
		return readValue(VERSION);
	}

	public void setVersion(String version) {
		writeValue(VERSION, version);
	}
}
