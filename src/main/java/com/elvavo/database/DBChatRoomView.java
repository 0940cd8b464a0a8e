/*
 * Read-side model over an SQL view that joins each chat room row with its theme and group-icon
 * room properties and, for non-group rooms, the matching participant's profile fields. createView
 * builds the CREATE VIEW statement from DBChatRoom.columnNames plus aliased columns from three
 * LEFT JOINs, and logs failures instead of throwing them. Instances are built from cursor rows.
 * getDBChatRoom copies the room columns into a writable DBChatRoom once and caches it. Room and
 * sender names are resolved lazily from the participant columns and cached. Last-message fields
 * are not selected by the view; they only exist after setLastMessageInfo writes them.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;

/**
 * Each instance wraps one row of the view; the extra fields hold lazily computed or
 * caller-supplied display strings.
 */
public class DBChatRoomView extends ManagedObject {

    public static final String ATTRIBUTE_MULTI_CHAT_THEME_ID = "attribute_multiChatThemeId";
    public static final String ATTRIBUTE_MULTI_CHAT_ICON_TOKEN = "attribute_multiChatIconToken";
    public static final String ATTRIBUTE_SINGLE_CHAT_BLOCK = "attribute_singleChatBlock";
    public static final String LAST_MESSAGE_CONTENT = "lastMessage_content";
    public static final String LAST_MESSAGE_DATE = "lastMessage_date";
    public static final String LAST_MESSAGE_TYPE = "lastMessage_type";
    public static final String LAST_MESSAGE_SENDER_TYPE = "lastMessage_senderType";
    public static final String LAST_MESSAGE_SENDER_SOCIAL_NAME = "lastMessage_senderSocialName";
    public static final String LAST_MESSAGE_SENDER_NATIVE_NAME = "lastMessage_senderNativeName";
    public static final String LAST_MESSAGE_SENDER_ELVAVO_NAME = "lastMessage_senderElvavoName";
    public static final String LAST_MESSAGE_SENDER_NICK_NAME = "lastMessage_senderNickName";
    public static final String LAST_MESSAGE_SENDER_JID = "lastMessage_senderJid";

    // ChatParticipant attributes of SingleChat
    private static final String singleChatParticipantIdKey = "attribute_singleChatParticipantId";
    private static final String singleChatParticipantTypeKey = "attribute_singleChatParticipantType";
    private static final String singleChatSocialIdKey = "attribute_singleChatSocialId";
    private static final String singleChatSocialUrlKey = "attribute_singleChatSocialUrl";
    private static final String singleChatNativeContactIdKey = "attribute_singleChatNativeContactId";
    private static final String singleChatElvavoUrlKey = "attribute_singleChatElvavoUrl";
    private static final String singleChatElvavoGenderKey = "attribute_singleChatElvavoGender";
    private static final String singleChatSocialNameKey = "attribute_singleChatSocialName";
    private static final String singleChatNativeNameKey = "attribute_singleChatNativeName";
    private static final String singleChatElvavoNameKey = "attribute_singleChatElvavoName";
    private static final String singleChatNickNameKey = "attribute_singleChatNickName";

    public static final ElvavoTable TABLE = ElvavoTable.ChatRoomView;
    private static final String viewName = TABLE.getTableName();
    /**
     * null means not yet computed. Because a computed null is never cached, SYSTEM_TEAM rooms are
     * recomputed on every call.
     */
    private String roomNameCache;
    /**
     * Set only by callers through setDisplayRoomName; getRoomName never reads or fills it.
     */
    private String displayRoomName;
    private String lastMessageSenderNameCache;
    /**
     * Built on the first getDBChatRoom call and then reused; later writes to this view object are
     * not copied into it.
     */
    private DBChatRoom cachedChatRoom;
    private String displayLastMessageContent;

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    /**
     * This method creates a Managed View - a virtual view of the chat room table joined with room properties and
     * single chat participant information
     *
     * @param db SQLiteDatabase
     */
    protected static void createView(SQLiteDatabase db) {
        // Table names come from enum name() and feed into the SELECT, the three join subqueries
        // and their ON clauses.
        final String roomTableName = DBChatRoom.TABLE.name();
        final String messageTableName = DBChatMessage.TABLE.name();
        final String attributeTableName = DBAttribute.TABLE.name();
        final String participantViewTableName = DBChatParticipantView.TABLE.name();

        StringBuilder stringBuilder = new StringBuilder();

        // Start
        stringBuilder.append("CREATE VIEW IF NOT EXISTS ").append(viewName).append(" AS SELECT ");

        // Original chat room table
        for (String key : DBChatRoom.columnNames) {
            // Each room column is qualified with the room table name, because the joined
            // subqueries also expose a roomId column. The trailing comma is needed because the
            // attribute columns follow.
            stringBuilder.append(roomTableName).append('.').append(key).append(',');
        }

        // Multi chat theme attribute
        stringBuilder.append("MultiChatThemeId.themeId")
                .append(" AS ").append(ATTRIBUTE_MULTI_CHAT_THEME_ID).append(',');

        // Multi chat group image token attribute
        stringBuilder.append("MultiChatIconToken.iconToken")
                .append(" AS ").append(ATTRIBUTE_MULTI_CHAT_ICON_TOKEN).append(',');

        // Single chat block status, profile ID & profile URL
        stringBuilder.append("SingleChatAttribute.block")
                .append(" AS ").append(ATTRIBUTE_SINGLE_CHAT_BLOCK).append(',');
        stringBuilder.append("SingleChatAttribute.participantId")
                .append(" AS ").append(singleChatParticipantIdKey).append(',');
        stringBuilder.append("SingleChatAttribute.participantType")
                .append(" AS ").append(singleChatParticipantTypeKey).append(',');
        stringBuilder.append("SingleChatAttribute.socialId")
                .append(" AS ").append(singleChatSocialIdKey).append(',');
        stringBuilder.append("SingleChatAttribute.socialUrl")
                .append(" AS ").append(singleChatSocialUrlKey).append(',');
        stringBuilder.append("SingleChatAttribute.nativeId")
                .append(" AS ").append(singleChatNativeContactIdKey).append(',');
        stringBuilder.append("SingleChatAttribute.elvavoUrl")
                .append(" AS ").append(singleChatElvavoUrlKey).append(',');
        stringBuilder.append("SingleChatAttribute.elvavoGender")
                .append(" AS ").append(singleChatElvavoGenderKey).append(',');

        // Single chat names
        stringBuilder.append("SingleChatAttribute.socialName")
                .append(" AS ").append(singleChatSocialNameKey).append(',');
        stringBuilder.append("SingleChatAttribute.nativeName")
                .append(" AS ").append(singleChatNativeNameKey).append(',');
        stringBuilder.append("SingleChatAttribute.elvavoName")
                .append(" AS ").append(singleChatElvavoNameKey).append(',');
        // This is the last selected column, so it has no trailing comma before FROM.
        stringBuilder.append("SingleChatAttribute.nickName")
                .append(" AS ").append(singleChatNickNameKey);

        // FROM
        stringBuilder.append(" FROM ").append(roomTableName);

        // Left join multi chat to get theme ID
        String query = "SELECT " + attributeTableName + ".value AS themeId," +
                attributeTableName + ".extra1 AS roomId FROM " +
                attributeTableName + " WHERE " + attributeTableName +
                ".type = 'room_property' AND " +
                attributeTableName + ".name = '" +
                ElvavoChatRoomProperty.theme.getPropertyName() + "'";
        // The subquery keeps attribute rows of type room_property whose name is the theme
        // property, with extra1 holding the room ID. With a LEFT JOIN, a room without a theme
        // still appears, with a NULL theme ID. A room with several matching rows appears once per
        // match.
        stringBuilder.append(" LEFT JOIN (").append(query).append(") AS MultiChatThemeId ON ")
                .append(roomTableName).append('.').append(DBChatRoom.ROOM_ID)
                .append(" = MultiChatThemeId.roomId");

        // Left join multi chat to get group image token
        query = "SELECT " + attributeTableName + ".value AS iconToken," +
                attributeTableName + ".extra1 AS roomId FROM " +
                attributeTableName + " WHERE " + attributeTableName +
                ".type = 'room_property' AND " +
                attributeTableName + ".name = '" +
                ElvavoChatRoomProperty.groupImageToken.getPropertyName() + "'";
        // Works like the theme join but uses the group-image-token property, producing the icon
        // token column.
        stringBuilder.append(" LEFT JOIN (").append(query).append(") AS MultiChatIconToken ON ")
                .append(roomTableName).append('.').append(DBChatRoom.ROOM_ID)
                .append(" = MultiChatIconToken.roomId");

        // Left join SingleChatAttribute to get block status, profile ID & profile URL
        query = "SELECT " + participantViewTableName + ".block AS block," +
                participantViewTableName + ".chatParticipantRoomId AS roomId," +
                participantViewTableName + ".chatParticipantId AS participantId," +
                participantViewTableName + ".chatParticipantType AS participantType," +
                participantViewTableName + ".socialContactId AS socialId," +
                participantViewTableName + ".socialProfileUrl AS socialUrl," +
                participantViewTableName + ".nativeContactId AS nativeId," +
                participantViewTableName + ".elvavoProfileUrl AS elvavoUrl," +
                participantViewTableName + ".elvavoGender AS elvavoGender," +

                participantViewTableName + ".socialName AS socialName," +
                participantViewTableName + ".nativeContactName AS nativeName," +
                participantViewTableName + ".elvavoName AS elvavoName," +
                participantViewTableName + ".nickName AS nickName" +
                " FROM " + participantViewTableName;
        // A row joins only when room ID matches, the room's owner equals the participant's
        // chatParticipantId, and the room is not GROUP. owner must therefore hold a value in the
        // same form as chatParticipantId. Group rooms, and rooms whose owner matches no
        // participant, get NULL in every participant column.
        stringBuilder.append(" LEFT JOIN (").append(query).append(") AS SingleChatAttribute ON ")
                .append(roomTableName).append('.').append(DBChatRoom.ROOM_ID)
                .append(" = SingleChatAttribute.roomId")
                .append(" AND ").append(roomTableName).append('.').append(DBChatRoom.OWNER)
                .append(" = SingleChatAttribute.participantId")
                .append(" AND ").append(roomTableName).append('.').append(DBChatRoom.TYPE)
                .append(" != ").append(ElvavoChatType.GROUP.ordinal());

        // Execute SQL statement to create view
        try {
            // Failures are caught and logged so a bad view definition does not abort the caller,
            // such as a schema upgrade. The view is then simply absent until it is recreated.
            db.execSQL(stringBuilder.toString());
        } catch (Exception ex) {
            Log.e("Error on creating DBChatMessageView", ex); //DO NOT THROW EXCEPTION
        }
    }

    /**
     * This method drops a Managed View.
     *
     * @param db SQLiteDatabase
     */
    protected static void dropView(SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + viewName);
        } catch (Exception ex) {
            Log.e("Error on drop DBChatMessageView", ex); //DO NOT THROW EXCEPTION
        }
    }

    /**
     * This method drops and re-creates the virtual view of the chat room table.
     *
     * @param db SQLiteDatabase
     */
    public static void recreateTable(SQLiteDatabase db) {
        // The view is dropped first because CREATE VIEW IF NOT EXISTS would otherwise keep the old
        // definition, for example after DBChatRoom.columnNames changes.
        dropView(db);
        createView(db);
    }

    /**
     * Create virtual table object with the given cursor
     *
     * @param cursor Cursor
     * @return DBChatRoomView object
     */
    public static DBChatRoomView fromCursor(Cursor cursor) {
        // Reads only the row the cursor is positioned on, so the caller must move the cursor to a
        // valid row first.
        DBChatRoomView chatRoomView = new DBChatRoomView();
        chatRoomView.fromCurrentCursor(cursor);

        return chatRoomView;
    }


    /**
     * Access to properties in original DBChatRoom
     */
    public DBChatRoom getDBChatRoom() {
        // The copy is taken once, so values written later through setLastMessageInfo never reach
        // the cached DBChatRoom.
        if (cachedChatRoom == null) {
            cachedChatRoom = DBChatRoom.fromView(this);
        }

        return cachedChatRoom;
    }

    /**
     * Access to properties which are not available in original DBChatRoom
     */
    public String getRoomIconToken() {
        return readValue(ATTRIBUTE_MULTI_CHAT_ICON_TOKEN);
    }

    public String getThemeId() {
        return readValue(ATTRIBUTE_MULTI_CHAT_THEME_ID);
    }

    public boolean isBlocked() {
        // A missing block value defaults to 0, and only a stored 1 counts as blocked.
        Integer integer = readInt(ATTRIBUTE_SINGLE_CHAT_BLOCK, 0);
        return (integer == 1);
    }

    public String getSingleChatParticipantId() {
        return readValue(singleChatParticipantIdKey);
    }

    public String getSingleChatSocialId() {
        return readValue(singleChatSocialIdKey);
    }

    public Integer getSingleChatElvavoGender() {
        return readIntegerOrNull(singleChatElvavoGenderKey);
    }

    public String getSingleChatSocialProfileUrl() {
        return readValue(singleChatSocialUrlKey);
    }

    public String getSingleChatElvavoProfileUrl() {
        return readValue(singleChatElvavoUrlKey);
    }

    /**
     * Get room name
     */
    public String getRoomName() {
        // The chat type comes from the copied room row. GROUP rooms use their stored room name.
        // SYSTEM_TEAM rooms get no name here and return null. Every other type is named after the
        // single-chat participant.
        if (roomNameCache == null) {
            final ElvavoChatType chatType = getDBChatRoom().getType();

            switch (chatType) {
                case GROUP:
                    roomNameCache = readValue(DBChatRoom.ROOM_NAME);
                    break;
                case SYSTEM_TEAM:
                    break;
                default:
                    // The participant ID is passed so that an SMS room without a native contact
                    // name falls back to showing that ID.
                    roomNameCache = resolveDisplayName(
                            readValue(singleChatParticipantTypeKey),
                            readValue(singleChatNativeNameKey),
                            getSingleChatParticipantId(),
                            readValue(singleChatSocialNameKey),
                            readValue(singleChatElvavoNameKey),
                            readValue(singleChatNickNameKey)
                    );
            }
        }

        return roomNameCache;
    }

    /**
     * Last message attribute
     */
    public String getLastMessageContent() {
        return readValue(LAST_MESSAGE_CONTENT);
    }

    public String getLastMessageSenderJid() {
        return readValue(LAST_MESSAGE_SENDER_JID);
    }

    public long getLastMessageDate() {
        // When the view object holds no last-message date, this returns 0.
        final Long date = readLongOrNull(LAST_MESSAGE_DATE);
        return (date == null) ? 0 : date;
    }

    public IM800Message.MessageContentType getLastMessageType() {
        final String type = readValue(LAST_MESSAGE_TYPE);
        // When no type was written, this returns the normal content type; any other string is
        // parsed by fromString.
        return (type == null) ? IM800Message.MessageContentType.normal : IM800Message.MessageContentType.fromString(type);
    }

    public String getLastMessageSenderName() {
        if (lastMessageSenderNameCache == null) {
            // participantId is null here, so an SMS sender without a native name resolves to null
            // rather than to an ID.
            lastMessageSenderNameCache = resolveDisplayName(
                    readValue(LAST_MESSAGE_SENDER_TYPE),
                    readValue(LAST_MESSAGE_SENDER_NATIVE_NAME),
                    null,
                    readValue(LAST_MESSAGE_SENDER_SOCIAL_NAME),
                    readValue(LAST_MESSAGE_SENDER_ELVAVO_NAME),
                    readValue(LAST_MESSAGE_SENDER_NICK_NAME));
        }

        return lastMessageSenderNameCache;
    }

    /**
     * Get menu display name
     *
     * @param chatType      participant chat type
     * @param nativeName    native contact name
     * @param participantId participant ID, used for SMS when no native name exists
     * @param socialName    social name
     * @param elvavoName     elvavo name
     * @param nickName      nick name
     * @return menu display name
     */
    private String resolveDisplayName(final String chatType, final String nativeName, final String participantId,
                                      final String socialName, final String elvavoName, final String nickName) {

        // chatType must be the exact name of an ElvavoChatType constant; otherwise enum valueOf
        // throws IllegalArgumentException, and null gives a null result. For SMS, the native name
        // is used, or participantId when it is empty. Social types start from socialName, NATIVE
        // from nativeName, and other types from nothing. An empty start falls back to elvavoName,
        // then to nickName. For example, NATIVE with nativeName "" and elvavoName "Ann" gives
        // "Ann"; if elvavoName is also empty, the nickname is used.
        String userDisplayName = null;

        ElvavoChatType type = (chatType == null) ? null : ElvavoChatType.valueOf(chatType);
        if (type != null) {
            if (type.equals(ElvavoChatType.SMS)) {
                userDisplayName = !TextUtils.isEmpty(nativeName) ? nativeName : participantId;
            } else {
                String searchName = (type.isSocialType()) ? socialName : (type.equals(ElvavoChatType.NATIVE) ? nativeName : null);

                if (TextUtils.isEmpty(searchName)) {
                    searchName = elvavoName;
                }
                userDisplayName = !TextUtils.isEmpty(searchName) ? searchName : nickName;
            }
        }

        return userDisplayName;
    }

    /**
     * Plain fields set by callers; they are not backed by the row and are not derived from it.
     */
    public void setDisplayRoomName(String displayRoomName) {
        this.displayRoomName = displayRoomName;
    }

    public void setDisplayLastMessageContent(String displayLastMessageContent) {
        this.displayLastMessageContent = displayLastMessageContent;
    }

    public String getDisplayRoomName() {
        return displayRoomName;
    }

    public String getDisplayLastMessageContent() {
        return displayLastMessageContent;
    }

    public void setLastMessageInfo(LastMessageInfo lastMessageInfo) {
        // A null argument is ignored and leaves any earlier values unchanged. The values go only
        // into this object's own fields, because the view does not select them.
        if (lastMessageInfo != null) {
            writeValue(LAST_MESSAGE_CONTENT, lastMessageInfo.content);
            writeValue(LAST_MESSAGE_DATE, lastMessageInfo.date);
            writeValue(LAST_MESSAGE_TYPE, lastMessageInfo.messageType);
            writeValue(LAST_MESSAGE_SENDER_TYPE, lastMessageInfo.senderType);
            writeValue(LAST_MESSAGE_SENDER_SOCIAL_NAME, lastMessageInfo.senderSocialName);
            writeValue(LAST_MESSAGE_SENDER_NATIVE_NAME, lastMessageInfo.senderNativeName);
            writeValue(LAST_MESSAGE_SENDER_ELVAVO_NAME, lastMessageInfo.senderElvavoName);
            writeValue(LAST_MESSAGE_SENDER_NICK_NAME, lastMessageInfo.senderNickName);
            writeValue(LAST_MESSAGE_SENDER_JID, lastMessageInfo.senderJid);
        }
    }

    /**
     * Internal Class for setting last messageInfo
     */
    public static class LastMessageInfo {
        /**
         * The strings are stored as given: date is read back as a long by getLastMessageDate,
         * messageType is parsed by MessageContentType.fromString, and senderType must be an
         * ElvavoChatType constant name for resolveDisplayName.
         */
        public String content;
        public String date;
        public String messageType;
        public String senderType;
        public String senderSocialName;
        public String senderNativeName;
        public String senderElvavoName;
        public String senderNickName;
        public String senderJid;
    }
}
