/*
 * Exposes a SQLite view that left-joins each chat message row with its SMS, media item and call
 * item rows on messageId, and wraps one row of that view as a ManagedObject. COLUMNS and
 * createView list the same columns in the same order: every DBChatMessage column first, then four
 * SMS columns, five media item columns renamed with AS to the mediaItem_* names, and four call
 * columns. Getters build their DBChatMessage, EmbeddedFile, EmbeddedResource, DBSmsMessage and
 * DBCallItem objects from the row values on first use and cache them. The media and call setters
 * overwrite row values and clear the matching caches, so the next getter rebuilds from the new
 * values.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.json.ElvavoJson;

public class DBChatMessageView extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.ChatMessageView;

    private static final String viewName = TABLE.getTableName();

    /**
     * Aliases given to the media item columns in the view, so they are not confused with
     * same-named chat message columns such as _id; the getters read these names.
     */
    public static final String MEDIA_ITEM_COLUMN_ID = "mediaItem_columnId";
    public static final String MEDIA_ITEM_EMBEDDED_RESOURCE = "mediaItem_embeddedSource";
    public static final String MEDIA_ITEM_FILE_PATH = "mediaItem_file_path";
    public static final String MEDIA_ITEM_EMBEDDED_FILE = "mediaItem_embeddedFile";
    public static final String MEDIA_ITEM_EPHEMERAL_TTL = "mediaItem_ephemeralTtl";

    /**
     * Lazily built caches; a null field means "not built yet" and is filled by the matching
     * getter.
     */
    private DBChatMessage chatMessage;
    private EmbeddedFile embeddedFile;
    private EmbeddedResource embeddedResource;
    private DBSmsMessage smsMessage;
    private DBCallItem callItem;

    public static final String[] COLUMNS;

    static {
        // COLUMNS is the chat message columns followed by the 13 joined ones; with N message
        // columns, smsCost lands at index N and result at N + 12.
        final int LEN1 = DBChatMessage.columnNames.length;
        String[] MEDIA_ITEM_COLUMNS = new String[]{
                "smsCost",
                "smsCount",
                "smsErrorCode",
                "smsSuccessCount",
                MEDIA_ITEM_COLUMN_ID,
                MEDIA_ITEM_EMBEDDED_FILE,
                MEDIA_ITEM_EMBEDDED_RESOURCE,
                MEDIA_ITEM_EPHEMERAL_TTL,
                MEDIA_ITEM_FILE_PATH,
                "callType",
                "callMedia",
                "duration",
                "result"
        };
        COLUMNS = new String[LEN1 + MEDIA_ITEM_COLUMNS.length];
        System.arraycopy(DBChatMessage.columnNames, 0, COLUMNS, 0, LEN1);
        System.arraycopy(MEDIA_ITEM_COLUMNS, 0, COLUMNS, LEN1, MEDIA_ITEM_COLUMNS.length);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    @Override
    public String[] getColumns() {
        return COLUMNS;
    }

    /**
     * LEFT JOIN keeps every chat message, with NULL in the SMS, media or call columns when no row
     * shares its messageId; a messageId matched by two rows in one joined table yields two view
     * rows.
     */
    protected static void createView(final SQLiteDatabase db) {

        final String CHAT_MSG_TABLE = DBChatMessage.TABLE.name();
        final String SMS_MSG_TABLE = DBSmsMessage.TABLE.name();
        final String MEDIA_ITEM_TABLE = DBMediaItem.TABLE.name();
        final String CALL_ITEM_TABLE = DBCallItem.TABLE.name();

        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("CREATE VIEW IF NOT EXISTS ").append(viewName);
        strBuilder.append(" AS SELECT ");
        for (String column : DBChatMessage.columnNames) {
            strBuilder.append(CHAT_MSG_TABLE).append('.').append(column).append(',');
        }
        strBuilder.append(SMS_MSG_TABLE).append('.').append("smsCost").append(',');
        strBuilder.append(SMS_MSG_TABLE).append('.').append("smsCount").append(',');
        strBuilder.append(SMS_MSG_TABLE).append('.').append("smsErrorCode").append(',');
        strBuilder.append(SMS_MSG_TABLE).append('.').append("smsSuccessCount").append(',');
        strBuilder.append(MEDIA_ITEM_TABLE).append('.').append("_id").append(" AS ").append(MEDIA_ITEM_COLUMN_ID).append(',');
        strBuilder.append(MEDIA_ITEM_TABLE).append('.').append("embeddedFile").append(" AS ").append(MEDIA_ITEM_EMBEDDED_FILE).append(',');
        strBuilder.append(MEDIA_ITEM_TABLE).append('.').append("embeddedResource").append(" AS ").append(MEDIA_ITEM_EMBEDDED_RESOURCE).append(',');
        strBuilder.append(MEDIA_ITEM_TABLE).append('.').append("ephemeralTtl").append(" AS ").append(MEDIA_ITEM_EPHEMERAL_TTL).append(',');
        strBuilder.append(MEDIA_ITEM_TABLE).append('.').append("fileLocalPath").append(" AS ").append(MEDIA_ITEM_FILE_PATH).append(',');
        strBuilder.append(CALL_ITEM_TABLE).append('.').append("callType").append(',');
        strBuilder.append(CALL_ITEM_TABLE).append('.').append("callMedia").append(',');
        strBuilder.append(CALL_ITEM_TABLE).append('.').append("duration").append(',');
        // No trailing comma on the last selected column, because FROM follows directly.
        strBuilder.append(CALL_ITEM_TABLE).append('.').append("result");
        strBuilder.append(" FROM ").append(CHAT_MSG_TABLE);
        strBuilder.append(" LEFT JOIN ").append(SMS_MSG_TABLE);
        strBuilder.append(" ON ").append(CHAT_MSG_TABLE).append('.').append("messageId");
        strBuilder.append(" = ").append(SMS_MSG_TABLE).append('.').append("messageId");
		strBuilder.append(" LEFT JOIN ").append(MEDIA_ITEM_TABLE);
		strBuilder.append(" ON ").append(CHAT_MSG_TABLE).append('.').append("messageId");
		strBuilder.append(" = ").append(MEDIA_ITEM_TABLE).append('.').append("messageId");
        strBuilder.append(" LEFT JOIN ").append(CALL_ITEM_TABLE);
        strBuilder.append(" ON ").append(CHAT_MSG_TABLE).append('.').append("messageId");
        strBuilder.append(" = ").append(CALL_ITEM_TABLE).append('.').append("messageId");

        // A failed CREATE is logged and swallowed, so callers continue without the view rather
        // than getting an exception.
        try {
            db.execSQL(strBuilder.toString());
        } catch (Exception e) {
            Log.e("Error on creating DBChatMessageView", e);
        }
    }

    protected static void dropView(final SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + viewName);
        } catch (Exception e) {
            Log.e("Error on drop DBChatMessageView", e);
        }
    }

    /**
     * Dropping first is required because CREATE VIEW IF NOT EXISTS leaves an existing view's old
     * definition in place.
     */
    public static void recreateTable(final SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }

    public static DBChatMessageView fromCursor(Cursor cursor) {
        DBChatMessageView data = new DBChatMessageView();
        data.fromCurrentCursor(cursor);
        return data;
    }

    public void setDbChatMessage(final DBChatMessage dbChatMessage) {
        this.chatMessage = dbChatMessage;
    }

    /**
     * When no message was set, it is derived from this view row through DBChatMessage.fromView and
     * kept for later calls.
     */
    public DBChatMessage getDBChatMessage() {
        if (chatMessage == null) {
            chatMessage = DBChatMessage.fromView(this);
        }

        return chatMessage;
    }

    /**
     * A null item changes nothing. The two parsed caches are cleared so getEmbeddedFile and
     * getEmbeddedResource re-parse the newly written JSON instead of returning stale objects.
     */
    public void setDBMediaItem(final DBMediaItem mediaItem) {
        if (mediaItem != null) {
            writeValue(MEDIA_ITEM_COLUMN_ID, mediaItem.getID());
            writeValue(MEDIA_ITEM_EPHEMERAL_TTL, mediaItem.getEphemeralTtl());
            writeValue(MEDIA_ITEM_EMBEDDED_FILE, mediaItem.readValue("embeddedFile"));
            writeValue(MEDIA_ITEM_EMBEDDED_RESOURCE, mediaItem.readValue("embeddedResource"));
            writeValue(MEDIA_ITEM_FILE_PATH, mediaItem.readValue("fileLocalPath"));
            embeddedFile = null;
            embeddedResource = null;
        }
    }
	
   /**
    * Clearing callItem makes getCallItem rebuild from the four values just written; a null
    * argument leaves everything as it was.
    */
   public void setDbCallItem(final DBCallItem dbCallItem) {
        if (dbCallItem != null) {
            writeValue("callMedia", dbCallItem.readValue("callMedia"));
            writeValue("callType", dbCallItem.readValue("callType"));
            writeValue("duration", dbCallItem.readValue("duration"));
            writeValue("result", dbCallItem.readValue("result"));
            callItem = null;
        }
    }

    /**
     * The media _id column is NULL whenever the LEFT JOIN found no media row, so a non-null id
     * means a media item exists.
     */
    public boolean hasMediaItem() {
        return readValue(MEDIA_ITEM_COLUMN_ID) != null;
    }

    /**
     * Parses the stored JSON once and caches it; a NULL column returns null and nothing is cached,
     * so the column is read again on the next call.
     */
    public EmbeddedFile getEmbeddedFile() {
        if (embeddedFile == null) {
            String value = readValue(MEDIA_ITEM_EMBEDDED_FILE);
            if (value != null) {
                embeddedFile = EmbeddedFile.fromJson(value, ElvavoJson.objectMapperWithNonNull());
            }
        }

        return embeddedFile;
    }

    public String getMediaItemFilePath() {
        return readValue(MEDIA_ITEM_FILE_PATH);
    }

    public EmbeddedResource getEmbeddedResource() {
        if (embeddedResource == null) {
            String value = readValue(MEDIA_ITEM_EMBEDDED_RESOURCE);
            if (value != null) {
                embeddedResource = EmbeddedResource.fromJson(value, ElvavoJson.objectMapperWithNonNull());
            }
        }

        return embeddedResource;
    }

    /**
     * Returns 0 when the column is NULL, for example when there is no media row.
     */
    public int getEphemeralTTL() {
        return readInt(MEDIA_ITEM_EPHEMERAL_TTL, 0);
    }

    /**
     * True only for an incoming ephemeral message whose TTL is above 0; an outgoing one or a TTL
     * of 0 gives false.
     */
    public boolean doesEphemeralExist() {
        return (getDBChatMessage().getType() == IM800Message.MessageContentType.ephemeral &&
                getDBChatMessage().getDirection() == IM800Message.MessageDirection.INCOMING &&
                getEphemeralTTL() > 0);
    }

    /**
     * Copies only the four SMS columns into a new detached DBSmsMessage. It stays cached, and
     * neither setter here clears it.
     */
    public DBSmsMessage getSmsMessage() {
        if (smsMessage == null) {
            smsMessage = new DBSmsMessage();
            smsMessage.writeValue("smsCost", readValue("smsCost"));
            smsMessage.writeValue("smsCount", readValue("smsCount"));
            smsMessage.writeValue("smsSuccessCount", readValue("smsSuccessCount"));
            smsMessage.writeValue("smsErrorCode", readValue("smsErrorCode"));
        }

        return smsMessage;
    }

   /**
    * Builds a detached DBCallItem from the four call columns; all are NULL when the message had no
    * call row.
    */
   public DBCallItem getCallItem() {
        if (callItem == null) {
            callItem = new DBCallItem();
            callItem.writeValue("callMedia", readValue("callMedia"));
            callItem.writeValue("callType", readValue("callType"));
            callItem.writeValue("duration", readValue("duration"));
            callItem.writeValue("result", readValue("result"));

        }

        return callItem;
    }

    /**
     * Outgoing messages always count as read; an incoming one counts only when its status is
     * INCOMING_READ, so an incoming message with any other status returns false.
     */
    public boolean isRead() {
        IM800Message.MessageDirection direction = getDBChatMessage().getDirection();
        IM800Message.MessageStatus status = getDBChatMessage().getStatus();

        return (direction != IM800Message.MessageDirection.INCOMING) || (status == IM800Message.MessageStatus.INCOMING_READ);
    }
}
