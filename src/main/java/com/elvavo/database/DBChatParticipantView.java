/*
 * Builds and wraps a SQLite view that gives each chat participant row its display details: block
 * state, social contact, native contact, user or suggested profile, nickname attribute and user
 * status. Most joins match the participant's jid directly. The users table is reached through a
 * grouped subquery aliased B, and the native contact is reached through B's contactId. Every
 * selected column is renamed to one of the COLUMNS names, and the getters read those names.
 * getDisplayName picks a name from these columns according to the participant's chat type.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;

public class DBChatParticipantView extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.ChatParticipantView;

    private static final String tableName = TABLE.getTableName();

    public static final String CHAT_PARTICIPANT_ID = "chatParticipantId";
    public static final String CHAT_PARTICIPANT_ROOM_ID = "chatParticipantRoomId";
    public static final String CHAT_PARTICIPANT_IS_ACTIVE = "chatParticipantIsActive";
    public static final String CHAT_PARTICIPANT_ROLE = "chatParticipantRole";
    public static final String TYPE = "chatParticipantType";
    public static final String BLOCK = "block";
    public static final String ELVAVO_STATUS = "elvavoStatus";
    public static final String SOCIAL_CONTACT_ID = "socialContactId";
    public static final String SOCIAL_PROFILE_URL = "socialProfileUrl";
    public static final String NATIVE_CONTACT_ID = "nativeContactId";
    public static final String ELVAVO_PROFILE_URL = "elvavoProfileUrl";
    public static final String ELVAVO_GENDER = "elvavoGender";
    public static final String SOCIAL_NAME = "socialName";
    public static final String NATIVE_CONTACT_NAME = "nativeContactName";
    public static final String ELVAVO_NAME = "elvavoName";
    public static final String NICK_NAME = "nickName";

    /**
     * The same 17 aliases that createView selects, though listed here in a different order than in
     * the SELECT.
     */
    public static final String[] COLUMNS = {
            "_id",
            CHAT_PARTICIPANT_ID,
            CHAT_PARTICIPANT_ROOM_ID,
            CHAT_PARTICIPANT_IS_ACTIVE,
            CHAT_PARTICIPANT_ROLE,
            TYPE,
            BLOCK,
            ELVAVO_STATUS,
            SOCIAL_CONTACT_ID,
            SOCIAL_PROFILE_URL,
            NATIVE_CONTACT_ID,
            ELVAVO_PROFILE_URL,
            ELVAVO_GENDER,
            SOCIAL_NAME,
            NATIVE_CONTACT_NAME,
            ELVAVO_NAME,
            NICK_NAME
    };

    protected DBChatParticipantView() {

    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    @Override
    public String[] getColumns() {
        return COLUMNS;
    }

    protected static void createView(final SQLiteDatabase db) {

        final String DB_CHAT_PARTICIPANT_TABLE = DBChatParticipant.TABLE.name();
        final String USERS_TABLE = DBElvavoUser.TABLE.name();
        final String SOCIAL_CONTACT_TABLE = DBSocialContact.TABLE.name();
        final String NATIVE_CONTACT_TABLE = DBNativeContact.TABLE.name();
        final String USER_PROFILE_TABLE = DBUserProfile.TABLE.name();
        final String SUGGESTED_PROFILE_TABLE = DBSuggestedProfile.TABLE.name();
        final String ATTRIBUTE_TABLE = DBAttribute.TABLE.name();
        final String BLOCK_TABLE = DBBlockedUser.TABLE.name();

        final StringBuilder builder = new StringBuilder();

        builder.append("CREATE VIEW IF NOT EXISTS ").append(tableName);
        builder.append(" AS SELECT ");
        builder.append(DB_CHAT_PARTICIPANT_TABLE).append(".").append("_id").append(" AS ").append("_id");
        builder.append(",").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID).append(" AS ").append(CHAT_PARTICIPANT_ID);
        builder.append(",").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.ROOM_ID).append(" AS ").append(CHAT_PARTICIPANT_ROOM_ID);
        builder.append(",").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.TYPE).append(" AS ").append(TYPE);
        builder.append(",").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.STATUS).append(" AS ").append(CHAT_PARTICIPANT_IS_ACTIVE);
        builder.append(",").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.ROLE).append(" AS ").append(CHAT_PARTICIPANT_ROLE);

        // Selects a comparison rather than a column: it is 1 when a block row matched this jid and
        // 0 otherwise, which isBlocked tests for.
        builder.append(",(").append(BLOCK_TABLE).append(".").append("_id").append(" IS NOT NULL) AS ").append(BLOCK);
        builder.append(",B.status AS ").append(ELVAVO_STATUS);

        builder.append(",").append(SOCIAL_CONTACT_TABLE).append(".").append("name").append(" AS ").append(SOCIAL_NAME);
        builder.append(",").append(NATIVE_CONTACT_TABLE).append(".").append("displayName").append(" AS ").append(NATIVE_CONTACT_NAME);
        // Prefers the user profile name and uses the suggested profile name only when the first is
        // NULL; both NULL gives a NULL elvavoName.
        builder.append(",COALESCE (")
                .append(USER_PROFILE_TABLE).append(".").append("name")
                .append(",")
                .append(SUGGESTED_PROFILE_TABLE).append(".").append("name")
                .append(") AS ").append(ELVAVO_NAME);
        // The nickname comes from the attribute row whose name equals the participant jid and
        // whose type is 'nickname'.
        builder.append(",").append(ATTRIBUTE_TABLE).append(".").append("value").append(" AS ").append(NICK_NAME);

        builder.append(",").append(SOCIAL_CONTACT_TABLE).append(".").append("socialId").append(" AS ").append(SOCIAL_CONTACT_ID);
        builder.append(",").append(SOCIAL_CONTACT_TABLE).append(".").append("pictureUrl").append(" AS ").append(SOCIAL_PROFILE_URL);
        builder.append(",").append(NATIVE_CONTACT_TABLE).append(".").append("contactId").append(" AS ").append(NATIVE_CONTACT_ID);
        // Same preference order as the name: user profile image first, then the suggested profile
        // image.
        builder.append(",COALESCE (")
                .append(USER_PROFILE_TABLE).append(".").append("image")
                .append(",")
                .append(SUGGESTED_PROFILE_TABLE).append(".").append("image")
                .append(") AS ").append(ELVAVO_PROFILE_URL);
        builder.append(",").append(USER_PROFILE_TABLE).append(".").append("gender").append(" AS ").append(ELVAVO_GENDER);

        builder.append(" FROM ").append(DB_CHAT_PARTICIPANT_TABLE);
        builder.append(" LEFT JOIN ").append(BLOCK_TABLE);
        builder.append(" ON ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        builder.append(" = ").append(BLOCK_TABLE).append(".").append("jid");
        builder.append(" LEFT JOIN ").append(SOCIAL_CONTACT_TABLE);
        builder.append(" ON ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        builder.append(" = ").append(SOCIAL_CONTACT_TABLE).append(".").append("jid");
        builder.append(" LEFT JOIN ").append(USER_PROFILE_TABLE);
        builder.append(" ON ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        builder.append(" = ").append(USER_PROFILE_TABLE).append(".").append("jid");
        builder.append(" LEFT JOIN ").append(SUGGESTED_PROFILE_TABLE);
        builder.append(" ON ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        builder.append(" = ").append(SUGGESTED_PROFILE_TABLE).append(".").append("jid");
        builder.append(" LEFT JOIN ").append(ATTRIBUTE_TABLE);
        builder.append(" ON ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        builder.append(" = ").append(ATTRIBUTE_TABLE).append(".").append("name").append(" AND ");
        builder.append(ATTRIBUTE_TABLE).append(".").append("type").append("=").append("'").append("nickname").append("'");

        // Subquery B matches users whose jid or phone equals a participant jid. GROUP BY collapses
        // it to one row per jid, so the outer LEFT JOIN cannot multiply participant rows. When
        // several users match, SQLite takes the bare contactId and status from one of the grouped
        // rows.
        builder.append(" LEFT JOIN (");

        final StringBuilder contactsWorkAround = new StringBuilder();
        contactsWorkAround.append("SELECT ").append(USERS_TABLE).append(".").append("contactId").append(" AS ").append("contactId").append(",");
        contactsWorkAround.append(USERS_TABLE).append(".").append("status").append(" AS ").append("status").append(",");
        contactsWorkAround.append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID).append(" AS ").append("jid");
        contactsWorkAround.append(" FROM ").append(USERS_TABLE).append(",").append(DB_CHAT_PARTICIPANT_TABLE);
        contactsWorkAround.append(" WHERE ").append(USERS_TABLE).append(".").append("jid").append(" = ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        contactsWorkAround.append(" OR ").append(USERS_TABLE).append(".").append("phone").append(" = ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);
        contactsWorkAround.append(" GROUP BY ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID);

        builder.append(contactsWorkAround);

        builder.append(") AS B");
        builder.append(" ON ").append(DB_CHAT_PARTICIPANT_TABLE).append(".").append(DBChatParticipant.JID).append(" = B.").append("jid");

        // The native contact is found through B's contactId, so a participant with no matching
        // user also gets NULL native contact columns.
        builder.append(" LEFT JOIN ").append(NATIVE_CONTACT_TABLE);
        builder.append(" ON B.").append("contactId");
        builder.append(" = ").append(NATIVE_CONTACT_TABLE).append(".").append("contactId");

        // A failed CREATE is logged through both loggers and not rethrown, leaving callers without
        // the view and without an exception.
        try {
            db.execSQL(builder.toString());
        } catch (Exception e) {
            Log.e("Error on create DBChatParticipantView", e);

            android.util.Log.e("db", "", e);
        }
    }

    protected static void dropView(final SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + tableName);
        } catch (Exception e) {
            Log.e("Error on drop DBChatParticipantView", e);
        }
    }

    /**
     * Drop before create, because CREATE VIEW IF NOT EXISTS would otherwise keep an older
     * definition.
     */
    public static void recreateTable(final SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }

    public static DBChatParticipantView fromCursor(Cursor cursor) {
        DBChatParticipantView data = new DBChatParticipantView();
        data.fromCurrentCursor(cursor);
        return data;
    }

    public String getJid() {
        return readValue(CHAT_PARTICIPANT_ID);
    }

    public String getRoomId() {
        return readValue(CHAT_PARTICIPANT_ROOM_ID);
    }

    /**
     * A null type is ignored and leaves any existing value in place.
     */
    public void setType(final ElvavoChatType type) {
        if (type != null) {
            writeValue(TYPE, type.name());
        }
    }

    public ElvavoChatType getType() {
        final String type = readValue(TYPE);
        // valueOf throws IllegalArgumentException if the stored name is not a ElvavoChatType
        // constant.
        return type == null ? null : ElvavoChatType.valueOf(type);
    }

    public boolean isBlocked() {
        // True only when the block comparison produced 1, that is, when a block row matched this
        // jid.
        return readInt(BLOCK, 0) == 1;
    }

    public boolean isActive() {
        // Unlike DBChatParticipant.isActive, a missing value here falls back to 0, so a NULL
        // status reads as inactive.
        return readInt(CHAT_PARTICIPANT_IS_ACTIVE, 0) == 1;
    }

    public ElvavoChatMemberRole getRole() {
        // A NULL role column maps through fromCode(0), the same fallback that
        // DBChatParticipant.getRole uses.
        return ElvavoChatMemberRole.fromCode(readInt(CHAT_PARTICIPANT_ROLE, 0));
    }

    public String getElvavoStatus() {
        return readValue(ELVAVO_STATUS);
    }

    public String getSocialContactId() {
        return readValue(SOCIAL_CONTACT_ID);
    }

    public String getSocialProfileUrl() {
        return readValue(SOCIAL_PROFILE_URL);
    }

    public String getNativeContactId() {
        return readValue(NATIVE_CONTACT_ID);
    }

    public String getElvavoProfileUrl() {
        return readValue(ELVAVO_PROFILE_URL);
    }

    public Integer getElvavoGender() {
        // Null when no user profile row matched or when its gender is NULL, instead of defaulting
        // to 0.
        return readIntegerOrNull(ELVAVO_GENDER);
    }

    /**
     * Fallback order by type. SMS uses the native contact name, then the raw jid. Social types use
     * the social name, NATIVE uses the native contact name, and every non-SMS type then falls back
     * to the Elvavo name and then the nickname. Empty strings count as missing. A null type returns
     * null.
     */
    public String getDisplayName() {
        String username = null;

        ElvavoChatType type = getType();
        if (type != null) {
            if (type == ElvavoChatType.SMS) {
                username = getNativeContactName();
                if (TextUtils.isEmpty(username)) {
                    // For example, an SMS participant with no native contact name shows its
                    // participant id string as stored.
                    username = getChatParticipantId();
                }
            } else {
                if (type.isSocialType()) {
                    username = getSocialName();
                } else if (type == ElvavoChatType.NATIVE) {
                    username = getNativeContactName();
                }

                if (TextUtils.isEmpty(username)) {
                    username = getElvavoName();
                }

                if (TextUtils.isEmpty(username)) {
                    username = getNickName();
                }
            }
        }

        return username;
    }

    /**
     * Reads the same column as getJid; getDisplayName uses it only as the SMS fallback.
     */
    private String getChatParticipantId() {
        return readValue(CHAT_PARTICIPANT_ID);
    }

    public String getSocialName() {
        return readValue(SOCIAL_NAME);
    }

    private String getNativeContactName() {
        return readValue(NATIVE_CONTACT_NAME);
    }

    private String getElvavoName() {
        return readValue(ELVAVO_NAME);
    }

    private String getNickName() {
        return readValue(NICK_NAME);
    }
}
