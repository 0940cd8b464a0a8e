/*
 * Maps one chat message row, giving typed getters and setters over readValue and writeValue with
 * fallbacks for missing or unparsable values. Static methods create, index and drop the table and
 * run schema upgrades: adding columns, copying media attributes into media items, and rewriting
 * room type values. Another upgrade rebuilds the table so that sender and recipient hold
 * participant jids instead of participant row ids, and then rewrites stored json bodies into
 * ElvavoJsonMessage form. Every upgrade executes SQL directly on the SQLiteDatabase it receives.
 * fromView builds an instance from a DBChatMessageView using columnNames.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.M800MessageContentTypeMatcher;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.EmbeddedJsonElement;
import com.elvavo.notification.ElvavoJsonMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A class to represent SQLite table which stores local data of chat messages.
 */
public class DBChatMessage extends ManagedObject {

    public final static ElvavoTable TABLE = ElvavoTable.ChatMessage;
    @SuppressWarnings("FieldCanBeLocal")
    private final static String tableName = TABLE.getTableName();

    public final static String MESSAGE_ID = "messageId";
    public final static String ROOM_ID = "roomId";
    public final static String ROOM_TYPE = "roomType";
    public final static String DATE = "date";
    public final static String DIRECTION = "direction";
    public final static String SENDER = "senderID";
    public final static String RECIPIENT = "recipientID";
    public final static String STATUS = "status";
    public final static String TYPE = "type";
    public final static String CONTENT = "content";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String VERSION = "version";
    public final static String RECIPIENT_READ = "recipientRead";
    public final static String REMOVED = "removed";
    public final static String INQUIRY_ID = "inquiryId";

    public final static String RECORD_ID = "recordId";
    public final static String PREV_RECORD_ID = "prevRecordId";

    /**
     * createTable does not define these three attribute columns. They are only read by
     * migrateMediaItems, which moves their contents into media items.
     */
    private final static String embeddedDataAttribute = "attribute1";
    private final static String embeddedFileAttribute = "attribute2";
    private final static String localPathAttribute = "attribute3";

    private final static String tag = DBChatMessage.class.getSimpleName();

    /**
     * Holds _id plus every column createTable defines. fromView copies exactly these columns, so a
     * newly added column must also be listed here or it is not carried over from the view.
     */
    static final String[] columnNames = {
            BaseColumns._ID,
            MESSAGE_ID,
            ROOM_ID,
            ROOM_TYPE,
            DIRECTION,
            DATE,
            STATUS,
            SENDER,
            RECIPIENT,
            TYPE,
            CONTENT,
            LATITUDE,
            LONGITUDE,
            VERSION,
            RECIPIENT_READ,
            REMOVED,
            INQUIRY_ID,
            RECORD_ID,
            PREV_RECORD_ID
    };

    /**
     * Nothing is caught here, so a failing CREATE TABLE or index statement reaches the caller.
     * messageId is UNIQUE but not NOT NULL, and SQLite lets several rows hold a null messageId.
     */
    protected static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(tableName);
        sb.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(MESSAGE_ID).append(" VARCHAR UNIQUE,");
        sb.append(ROOM_ID).append(" VARCHAR,");
        sb.append(ROOM_TYPE).append(" VARCHAR,");
        sb.append(DIRECTION).append(" INTEGER,");
        sb.append(DATE).append(" INTEGER,");
        sb.append(STATUS).append(" VARCHAR,");
        sb.append(SENDER).append(" VARCHAR,");
        sb.append(RECIPIENT).append(" VARCHAR,");
        sb.append(TYPE).append(" VARCHAR,");
        sb.append(CONTENT).append(" VARCHAR,");
        sb.append(LATITUDE).append(" VARCHAR,");
        sb.append(LONGITUDE).append(" VARCHAR,");
        sb.append(VERSION).append(" INTEGER,");
        sb.append(RECIPIENT_READ).append(" INTEGER,");
        sb.append(REMOVED).append(" INTEGER,");
        sb.append(INQUIRY_ID).append(" VARCHAR,");
        sb.append(RECORD_ID).append(" VARCHAR,");
        sb.append(PREV_RECORD_ID).append(" VARCHAR");
        sb.append(");");

        String createTable = sb.toString();
        db.execSQL(createTable);

        // Create index
        createIndexes(db);
    }

    /**
     * Dropping a table in SQLite also drops its indexes, which is why the rebuild calls
     * createIndexes again after renaming.
     */
    protected static void dropTable(SQLiteDatabase db) {
        String dropTable = ElvavoDB.sqlForDropTable(tableName);
        db.execSQL(dropTable);
    }

    /**
     * The statements run in sequence and are not caught. If one fails, the remaining indexes are
     * not created and the exception reaches the caller. The two composite indexes both lead with
     * roomId.
     */
    private static void createIndexes(SQLiteDatabase db) {
        String createIndex_id = ElvavoDB.sqlForCreatingIndex(tableName, BaseColumns._ID);
        String createIndex_messageId = ElvavoDB.sqlForCreatingIndex(tableName, MESSAGE_ID);
        String createIndex_date = ElvavoDB.sqlForCreatingIndex(tableName, DATE);
        String createIndex_recordId = ElvavoDB.sqlForCreatingIndex(tableName, RECORD_ID);
        String createIndex_roomId_date = ElvavoDB.sqlForCreatingCompositeIndex(tableName, ROOM_ID, DATE);
        String createIndex_roomId_type_date = ElvavoDB.sqlForCreatingCompositeIndex(tableName, ROOM_ID, TYPE, DATE);
        db.execSQL(createIndex_id);
        db.execSQL(createIndex_messageId);
        db.execSQL(createIndex_date);
        db.execSQL(createIndex_recordId);
        db.execSQL(createIndex_roomId_date);
        db.execSQL(createIndex_roomId_type_date);
    }

    /**
     * Adds the _id index and then copies media data out of the attribute columns. An exception
     * from either step is not caught here.
     */
    static void migrateToMediaTable(SQLiteDatabase db) {
        String createIndex_id = ElvavoDB.sqlForCreatingIndex(tableName, BaseColumns._ID);
        db.execSQL(createIndex_id);

        // migrate media items
        migrateMediaItems(db);
    }

    private static void migrateMediaItems(SQLiteDatabase db) {
        // Rows are loaded with a null selection and null arguments through one context. New media
        // items are inserted into a second context, which is saved once, with the given db, after
        // the loop.
        List<DBChatMessage> chatMessages = new ManagedObjectContext().objectsWithSelection(TABLE, null, null);
        ManagedObjectContext context = new ManagedObjectContext();
        for (DBChatMessage message : chatMessages) {
            IM800Message.MessageContentType type = message.getType();
            // Messages whose type is not a media type are skipped. A media type that the switch
            // does not list still gets an item with its id, room, type, data and file; only a
            // warning is logged.
            if (type.isMediaType()) {
                DBMediaItem item = (DBMediaItem) context.insertObject(ElvavoTable.MediaItem);
                item.setMessageId(message.getMessageId());
                item.setRoomId(message.getRoomId());
                item.setType(message.getType());

                String embeddedData = message.getEmbeddedDataAttribute();
                String embeddedFile = message.getEmbeddedFileAttribute();
                String localPath = message.getLocalPathAttribute();

                ObjectMapper objectMapper = ElvavoJson.objectMapperWithNonNull();
                // Each attribute is parsed only when present, and only a non-null parse result is
                // set on the item.
                EmbeddedData data = embeddedData != null ? EmbeddedData.fromJson(embeddedData, objectMapper) : null;
                EmbeddedFile file = embeddedFile != null ? EmbeddedFile.fromJson(embeddedFile, objectMapper) : null;
                if (data != null) {
                    item.setEmbeddedData(data, objectMapper);
                }

                if (file != null) {
                    item.setEmbeddedFile(file, objectMapper);
                }

                switch (type) {
                    case sticker: {
                        String body = message.getBody();
                        // For sticker and animation the message body is wrapped in an
                        // EmbeddedResource of the matching resource type, with null as the second
                        // argument.
                        EmbeddedResource resource = new EmbeddedResource(body, null, EmbeddedResource.ResourceType.sticker);
                        item.setEmbeddedResource(resource, objectMapper);
                    }
                    break;
                    case animation: {
                        String body = message.getBody();
                        EmbeddedResource resource = new EmbeddedResource(body, null, EmbeddedResource.ResourceType.animation);
                        item.setEmbeddedResource(resource, objectMapper);
                    }
                    break;
                    case image:
                    case video:
                    case audio: {
                        // For image, video and audio, the third attribute, when present, becomes
                        // the item's file local path.
                        if (localPath != null) {
                            item.setFileLocalPath(localPath);
                        }
                    }
                    break;
                    case ephemeral: {
                        // The third attribute is parsed as the ephemeral TTL. A missing or
                        // non-numeric value leaves 0: "30" gives 30, while "abc" or "1.5" gives 0.
                        int ttl = 0;
                        if (localPath != null) {
                            try {
                                ttl = Integer.valueOf(localPath);
                            } catch (NumberFormatException e) {
                            }
                        }
                        item.setEphemeralTtl(ttl);
                    }
                    break;
                    default:
                        Log.w(tag, "Not media type message is being migrated to media table!! - " + type);
                        break;
                }
            }
        }
        context.saveContext(db);
    }

    private String getEmbeddedDataAttribute() {
        return readValue(embeddedDataAttribute);
    }

    private String getEmbeddedFileAttribute() {
        return readValue(embeddedFileAttribute);
    }

    private String getLocalPathAttribute() {
        return readValue(localPathAttribute);
    }

    static void addVersionColumns(SQLiteDatabase db) {
        // Each ADD COLUMN is a separate statement. SQLite rejects adding a column that already
        // exists, so a repeated run throws at the first duplicate and the remaining columns are
        // not added. Existing rows get NULL in the new columns, which getVersion, isRecipientRead
        // and isRemoved pass to readInt with default 0.
        String alterVersionColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + VERSION + " INTEGER";
        String alterReadColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + RECIPIENT_READ + " INTEGER";
        String alterRemovedColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + REMOVED + " INTEGER";
        db.execSQL(alterVersionColumn);
        db.execSQL(alterReadColumn);
        db.execSQL(alterRemovedColumn);
    }

    static void addInquiryIdColumn(SQLiteDatabase db) {
        // Existing rows get NULL in the new column, and getInquiryId returns that value as it is.
        String alterInquiryIdColumn = "ALTER TABLE " + tableName
                + " ADD COLUMN " + INQUIRY_ID + " VARCHAR";
        db.execSQL(alterInquiryIdColumn);
    }

    static void updateControlMessageType_2_0_2(SQLiteDatabase db){
        // Sets the MessageType column to groupchat for every row whose type is in the control
        // message selection string. For the IN clause to be valid SQL, that string must be a
        // parenthesised list.
        String updateQuery = "UPDATE " + tableName
                + " SET MessageType " + "='" + IM800Message.MessageType.groupchat.name() + "'"
                + " WHERE " + TYPE + " IN " + IM800Message.MessageContentType.getControlMessageSelectionString();
        db.execSQL(updateQuery);
    }

    /**
     * Rebuilds the table, replacing the participant row ids of sender and recipient with their jids.
     *
     * @param db Reference to the SQLiteDatabase
     */
    static void rebuildTableWithParticipants_2_x_0(SQLiteDatabase db) {
        // Rows are copied into a temporary table with the current schema, which replaces the
        // original by drop and rename before the indexes are rebuilt. Every step throws to the
        // caller except the final json rewrite.
        String newTableName = tableName + "_tmp";
        //Create the tmp table
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(newTableName);
        builder.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(MESSAGE_ID).append(" VARCHAR UNIQUE,");
        builder.append(ROOM_ID).append(" VARCHAR,");
        builder.append(ROOM_TYPE).append(" VARCHAR,");
        builder.append(DIRECTION).append(" INTEGER,");
        builder.append(DATE).append(" INTEGER,");
        builder.append(STATUS).append(" VARCHAR,");
        builder.append(SENDER).append(" VARCHAR,");
        builder.append(RECIPIENT).append(" VARCHAR,");
        builder.append(TYPE).append(" VARCHAR,");
        builder.append(CONTENT).append(" VARCHAR,");
        builder.append(LATITUDE).append(" VARCHAR,");
        builder.append(LONGITUDE).append(" VARCHAR,");
        builder.append(VERSION).append(" INTEGER,");
        builder.append(RECIPIENT_READ).append(" INTEGER,");
        builder.append(REMOVED).append(" INTEGER,");
        builder.append(INQUIRY_ID).append(" VARCHAR,");
        builder.append(RECORD_ID).append(" VARCHAR,");
        builder.append(PREV_RECORD_ID).append(" VARCHAR");
        builder.append(");");
        String createTable = builder.toString();
        db.execSQL(createTable);

        String chatParticipantTable = ElvavoTable.ChatParticipant.getTableName();

        //First query
        builder = new StringBuilder();
        // Maps each message _id to the jid of the participant whose _id equals the message's
        // senderID. The LEFT JOIN keeps messages with no matching participant and gives them a
        // null jid. For example, message 5 with senderID 12, where participant 12 has jid "jidA",
        // yields (5, "jidA").
        builder.append(" SELECT ").append(tableName).append(".")
                .append(BaseColumns._ID).append(" AS ").append("senderMessageId").append(",")
                .append(chatParticipantTable).append(".").append("jid").append(" AS ").append(SENDER);
        builder.append(" FROM ").append(tableName).append(" LEFT JOIN ").append(chatParticipantTable).append(" ON ");
        builder.append(tableName).append(".").append(SENDER).append(" = ").append(chatParticipantTable).append(".").append(BaseColumns._ID);
        String senderParticipantTable = builder.toString();

        //Second query
        builder = new StringBuilder();
        // Same mapping for recipientID. It is aliased recipientMessageId so the two result sets
        // can be paired by message id.
        builder.append(" SELECT ").append(tableName).append(".")
                .append(BaseColumns._ID).append(" AS ").append("recipientMessageId").append(",")
                .append(chatParticipantTable).append(".").append("jid").append(" AS ").append(RECIPIENT);
        builder.append(" FROM ").append(tableName).append(" LEFT JOIN ").append(chatParticipantTable).append(" ON ");
        builder.append(tableName).append(".").append(RECIPIENT).append(" = ").append(chatParticipantTable).append(".").append(BaseColumns._ID);
        String recipientParticipantTable = builder.toString();

        //Insert all result to the newly created table
        builder = new StringBuilder();
        // RECORD_ID and PREV_RECORD_ID are not in the column list, so every copied row gets NULL
        // in both. _id is copied explicitly, which keeps each message's row id unchanged.
        builder.append("INSERT INTO ").append(newTableName)
                .append("(").append(BaseColumns._ID).append(",")
                .append(MESSAGE_ID).append(",")
                .append(ROOM_ID).append(",")
                .append(ROOM_TYPE).append(",")
                .append(DIRECTION).append(",")
                .append(DATE).append(",")
                .append(STATUS).append(",")
                .append(SENDER).append(",")
                .append(RECIPIENT).append(",")
                .append(TYPE).append(",")
                .append(CONTENT).append(",")
                .append(LATITUDE).append(",")
                .append(LONGITUDE).append(",")
                .append(VERSION).append(",")
                .append(RECIPIENT_READ).append(",")
                .append(REMOVED).append(",")
                .append(INQUIRY_ID)
                .append(") SELECT ");

        builder.append(tableName).append(".").append(BaseColumns._ID)
                .append(" AS ").append(BaseColumns._ID).append(",");

        builder.append(tableName).append(".").append(MESSAGE_ID)
                .append(" AS ").append(MESSAGE_ID).append(",");

        builder.append(tableName).append(".").append(ROOM_ID)
                .append(" AS ").append(ROOM_ID).append(",");

        // roomType is filled from the MessageType column, still holding values such as groupchat
        // or chat. The UPDATE statements below translate these into chat type names.
        builder.append(tableName).append(".").append("MessageType")
                .append(" AS ").append(ROOM_TYPE).append(",");

        builder.append(tableName).append(".").append(DIRECTION)
                .append(" AS ").append(DIRECTION).append(",");

        builder.append(tableName).append(".").append(DATE)
                .append(" AS ").append(DATE).append(",");

        builder.append(tableName).append(".").append(STATUS)
                .append(" AS ").append(STATUS).append(",");

        // Sender and recipient come from the joined Participants result, so they now hold jids. A
        // row whose sender or recipient had no matching participant gets NULL there.
        builder.append("Participants").append(".").append("senderID")
                .append(" AS ").append(SENDER).append(",");

        builder.append("Participants").append(".").append("recipientID")
                .append(" AS ").append(RECIPIENT).append(",");

        builder.append(tableName).append(".").append("type")
                .append(" AS ").append(TYPE).append(",");

        builder.append(tableName).append(".").append(CONTENT)
                .append(" AS ").append(CONTENT).append(",");

        builder.append(tableName).append(".").append(LATITUDE)
                .append(" AS ").append(LATITUDE).append(",");

        builder.append(tableName).append(".").append(LONGITUDE)
                .append(" AS ").append(LONGITUDE).append(",");

        builder.append(tableName).append(".").append(VERSION)
                .append(" AS ").append(VERSION).append(",");

        builder.append(tableName).append(".").append(RECIPIENT_READ)
                .append(" AS ").append(RECIPIENT_READ).append(",");

        builder.append(tableName).append(".").append(REMOVED)
                .append(" AS ").append(REMOVED).append(",");

        builder.append(tableName).append(".").append(INQUIRY_ID)
                .append(" AS ").append(INQUIRY_ID);

        builder.append(" FROM ").append(tableName);
        // The inner query pairs the sender and recipient rows of the same message by id, so
        // Participants has one row per message with both jids. The outer LEFT JOIN then attaches
        // that row back to each message by _id.
        builder.append(" LEFT JOIN ( SELECT *");
        builder.append(" FROM ").append("(").append(senderParticipantTable).append(")").append(" AS ").append("Sender").append(", ");
        builder.append("(").append(recipientParticipantTable).append(")").append(" AS ").append("Recipient");
        builder.append(" WHERE ").append("Sender.").append("senderMessageId").append(" = ").append("Recipient.").append("recipientMessageId");

        builder.append(" ) AS ").append("Participants").append(" ON ").append(tableName).append(".").append(BaseColumns._ID).append(" = Participants.senderMessageId");

        db.execSQL(builder.toString());

        // Order matters, because later updates override earlier ones. chat, groupchat and custom
        // are mapped first, then the sms content type, then any roomId containing SYSTEM_TEAM. For
        // example, a chat row of type sms ends as SMS. A groupchat row whose roomId contains
        // SYSTEM_TEAM ends as SYSTEM_TEAM. Values matched by no statement stay as copied.
        String roomTypeQuery_group = "UPDATE " + newTableName
                + " SET " + ROOM_TYPE + "=" + "'" + ElvavoChatType.GROUP.name() + "'"
                + " WHERE " + ROOM_TYPE + "=" + "'" + IM800Message.MessageType.groupchat.name() + "'";
        db.execSQL(roomTypeQuery_group);

        String roomTypeQuery_1on1 = "UPDATE " + newTableName
                + " SET " + ROOM_TYPE + "=" + "'" + ElvavoChatType.NATIVE.name() + "'"
                + " WHERE " + ROOM_TYPE + "=" + "'" + IM800Message.MessageType.chat.name() + "'";
        db.execSQL(roomTypeQuery_1on1);

        String roomTypeQuery_custom = "UPDATE " + newTableName
                + " SET " + ROOM_TYPE + "=" + "'" + ElvavoChatType.CUSTOM.name() + "'"
                + " WHERE " + ROOM_TYPE + "=" + "'" + IM800Message.MessageType.custom.name() + "'";
        db.execSQL(roomTypeQuery_custom);

        String roomTypeQuery_sms = "UPDATE " + newTableName
                + " SET " + ROOM_TYPE + "=" + "'" + ElvavoChatType.SMS.name() + "'"
                + " WHERE " + TYPE + "=" + "'" + IM800Message.MessageContentType.sms.name() + "'";
        db.execSQL(roomTypeQuery_sms);

        String roomTypeQuery_systemTeam = "UPDATE " + newTableName
                + " SET " + ROOM_TYPE + "=" + "'" + ElvavoChatType.SYSTEM_TEAM.name() + "'"
                + " WHERE " + ROOM_ID + " LIKE '%SYSTEM_TEAM%'";
        db.execSQL(roomTypeQuery_systemTeam);

        //Drop the old table
        DBChatMessage.dropTable(db);

        //Rename the tmp table
        String renameTable = "ALTER TABLE " + newTableName + " RENAME TO " + tableName;
        // The rename only works because the old table was dropped just before, since SQLite
        // refuses to rename onto an existing table name. The old indexes went with the dropped
        // table and are created again next.
        db.execSQL(renameTable);

        //Recreate indexes
        createIndexes(db);

        // A json parse failure is logged and not rethrown, so the rebuilt table stays in place
        // whether or not the bodies were converted.
        try {
            updateJsonMessageBodies(db);
        } catch (IOException e) {
            Log.e(tag, "Failed to update json message body", e);
        }
    }


    private static void updateJsonMessageBodies(SQLiteDatabase db) throws IOException {
        // Unknown properties in stored bodies are ignored instead of failing the parse, and null
        // fields are left out of the rewritten json.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        //Select content and _id column where type is json
        String[] columns = {BaseColumns._ID, CONTENT};
        String selection = TYPE + "=?";
        String[] selectionArgs = {IM800Message.MessageContentType.json.name()};
        // Every matching row is read and converted first, and the cursor is closed before the
        // transaction begins. No row is therefore updated while the cursor is still open.
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
        List<Pair<Long, ContentValues>> pairs = new ArrayList<>();
        try {
        // An empty result skips the loop and leaves pairs empty, so the transaction below commits
        // without updates.
        if (cursor.moveToFirst()) {
            do {
                long _id = cursor.getInt(0);
                String oldJsonContent = cursor.getString(1);
                // A body for which convertJsonBody returns null is left unchanged. An IOException
                // here leaves the method before the transaction begins, so no body is updated at
                // all.
                String newJsonContent = convertJsonBody(oldJsonContent, objectMapper);
                if (newJsonContent != null) {
                    ContentValues values = new ContentValues();
                    values.put(CONTENT, newJsonContent);
                    pairs.add(Pair.create(_id, values));
                }
            } while (cursor.moveToNext());
        }
        } finally {
            cursor.close();
        }

        //Insert back updated json content to the database
        db.beginTransaction();
        // All updates share one transaction. An SQLiteException skips setTransactionSuccessful, so
        // endTransaction rolls back every body update and the error is only logged.
        try {
            for (Pair<Long, ContentValues> pair : pairs) {
                String whereClause = BaseColumns._ID + "=?";
                String[] whereArgs = {String.valueOf(pair.first)};
                db.update(tableName, pair.second, whereClause, whereArgs);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            Log.e(tag, "Failed to update json message body", ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Converts a legacy json body, a holder of element lists, into a ElvavoJsonMessage string.
     * Returns null when the input is null, does not match JSON_TYPE_MESSAGE_REG, parses to null,
     * or cannot be written. Parse errors throw IOException.
     */
    private static String convertJsonBody(String jsonContent, ObjectMapper objectMapper) throws IOException {
        ElvavoJsonMessage newJsonMessage = null;
        //Check if the string matches the regx
        if ((jsonContent != null) && ElvavoMessageBuilder.JSON_TYPE_MESSAGE_REG.matcher(jsonContent).matches()) {
            ElvavoMessageBuilder.JsonBodyHolder bodyHolder = objectMapper.readValue(jsonContent, ElvavoMessageBuilder.JsonBodyHolder.class);
            if (bodyHolder != null) {
                newJsonMessage = new ElvavoJsonMessage();
                // Elements from all lists are applied in order, so when several share a type the
                // last one wins: text "a" followed by text "b" gives text "b". Types other than
                // text, link and image are ignored.
                for (List<EmbeddedJsonElement> jsonElements : bodyHolder) {
                    for (EmbeddedJsonElement jsonElement : jsonElements) {
                        EmbeddedJsonElement.Type elementType = jsonElement.getType();
                        if (elementType != null) {
                            String value = jsonElement.getValue();
                            switch (elementType) {
                                case text:
                                    newJsonMessage.setText(value);
                                    break;
                                case link:
                                    newJsonMessage.setLink(value);
                                    break;
                                case image:
                                    // An image element marked as an href sets the image URL;
                                    // otherwise its value is stored as inline image data.
                                    if (jsonElement.isHref()) {
                                        newJsonMessage.setImageUrl(value);
                                    } else {
                                        newJsonMessage.setImageData(value);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }

        }

        //Convert the json model to json
        if (newJsonMessage != null) {
            try {
                return objectMapper.writeValueAsString(newJsonMessage);
            } catch (JsonProcessingException e) {
                Log.e("Failed to write value!", e);
            }
        }

        return null;
    }


    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getMessageId() {
        return readValue(MESSAGE_ID);
    }

    public void setMessageId(String value) {
        writeValue(MESSAGE_ID, value);
    }

    public String getRoomId() {
        return readValue(ROOM_ID);
    }

    public void setRoomId(String value) {
        writeValue(ROOM_ID, value);
    }

    public ElvavoChatType getRoomType() {
        String value = readValue(ROOM_TYPE);
        return TextUtils.isEmpty(value) ? null : ElvavoChatType.valueOf(value);
    }

    public void setRoomType(@NonNull ElvavoChatType value) {
        writeValue(ROOM_TYPE, value.name());
    }

    public IM800Message.MessageDirection getDirection() {
        String value = readValue(DIRECTION);
        IM800Message.MessageDirection direction;
        try {
            int index = Integer.parseInt(value);
            // A null or non-numeric value makes parseInt throw NumberFormatException, and the
            // direction then defaults to INCOMING. The stored number is the ordinal that
            // setDirection writes.
            direction = IM800Message.MessageDirection.valueOf(index);
        } catch (NumberFormatException ex) {
            direction = IM800Message.MessageDirection.INCOMING;
        }

        return direction;
    }

    public void setDirection(@NonNull IM800Message.MessageDirection value) {
        // The stored number depends on the declaration order of MessageDirection's constants.
        writeValue(DIRECTION, value.ordinal());
    }

    public long getCreationDate() {
        long creationDate;
        try {
            // Long.parseLong also throws NumberFormatException on null. A missing date therefore
            // returns the current time, which differs from call to call.
            creationDate = Long.parseLong(readValue(DATE));
        } catch (NumberFormatException ex) {
            // No need to log the stack trace here
            creationDate = System.currentTimeMillis();
        }

        return creationDate;
    }

    public long getCreationDate(long dft) {
        // Same parse as above, but a missing or unparsable date returns dft instead of the current
        // time.
        long creationDate = dft;
        try {
            creationDate = Long.parseLong(readValue(DATE));
        } catch (NumberFormatException ex) {
            // No need to log the stack trace here
        }

        return creationDate;
    }

    public void setCreationDate(long value) {
        writeValue(DATE, value);
    }

    public IM800Message.MessageStatus getStatus() {
        String status = readValue(STATUS);
        // A missing status reads as INVALID; any other text is resolved by
        // MessageStatus.fromString.
        if (status == null) {
            return IM800Message.MessageStatus.INVALID;
        }

        return IM800Message.MessageStatus.fromString(status);
    }

    public void setStatus(IM800Message.MessageStatus value) {
        writeValue(STATUS, value.name());
    }

    public String getSenderID() {
        return readValue(SENDER);
    }

    public void setSenderID(String value) {
        writeValue(SENDER, value);
    }

    public String getRecipientID() {
        return readValue(RECIPIENT);
    }

    public void setRecipientID(String value) {
        writeValue(RECIPIENT, value);
    }

    @Nonnull
    public IM800Message.MessageContentType getType() {
        String type = readValue(TYPE);
        // A missing type reads as normal, so this path keeps the @Nonnull promise.
        if (type == null) {
            return IM800Message.MessageContentType.normal;
        }

        return IM800Message.MessageContentType.fromString(type);
    }

    public void setType(@Nonnull IM800Message.MessageContentType value) {
        writeValue(TYPE, value.name());
    }

    /**
     * @param matcher matcher to match the content type
     * @param message message to be used to match
     * @param roomType chat type to be used to match
     * @return true if the content type is matched and db value is set
     */
    public boolean setTypeWithMessage(M800MessageContentTypeMatcher matcher, @Nonnull ElvavoMessage message, @Nonnull ElvavoChatType roomType) {
        IM800Message.MessageContentType type = null;
        try {
            // Any exception from the matcher is logged and treated as no match. The method then
            // returns false and leaves the type column unchanged.
            type = matcher.match(message, roomType);
        } catch (Exception exception) {
            Log.e(tag, "Failed to match the message content type", exception);
        }
        if (type != null) {
            setType(type);
            return true;
        }
        return false;
    }

    public String getBody() {
        return readValue(CONTENT);
    }

    public void setBody(String value) {
        writeValue(CONTENT, value);
    }

    public double getLatitude() {
        String value = readValue(LATITUDE);
        // A missing latitude reads as -1.0; stored text is parsed with Double.parseDouble, and
        // getLongitude below works the same way.
        return (value == null) ? -1.0 : Double.parseDouble(value);
    }

    public void setLatitude(double value) {
        writeValue(LATITUDE, value);
    }

    public double getLongitude() {
        String value = readValue(LONGITUDE);
        return (value == null) ? -1.0 : Double.parseDouble(value);
    }

    public void setLongitude(double value) {
        writeValue(LONGITUDE, value);
    }

    public void setVersion(long value) {
        writeValue(VERSION, value);
    }

    public long getVersion() {
        // Read through readInt with default 0 and widened to long, so a missing version reads as
        // 0.
        return readInt(VERSION, 0);
    }

    public void setRecipientRead(boolean recipientRead) {
        // Booleans are stored as 1 or 0 and read back by comparing with 1. A missing value, or any
        // other number, reads as false; isRemoved follows the same rule.
        writeValue(RECIPIENT_READ, recipientRead ? 1 : 0);
    }

    public boolean isRecipientRead() {
        return readInt(RECIPIENT_READ, 0) == 1;
    }

    public void setRemoved(boolean value) {
        writeValue(REMOVED, value ? 1 : 0);
    }

    public boolean isRemoved() {
        return readInt(REMOVED, 0) == 1;
    }

    public void setInquiryId(String inquiryId) {
        writeValue(INQUIRY_ID, inquiryId);
    }

    public String getInquiryId() {
        return readValue(INQUIRY_ID);
    }

    public void setRecordId(String recordId) {
        writeValue(RECORD_ID, recordId);
    }

    public String getRecordId() {
        return readValue(RECORD_ID);
    }

    public void setPrevRecordId(String recordId) {
        writeValue(PREV_RECORD_ID, recordId);
    }

    public String getPrevRecordId() {
        return readValue(PREV_RECORD_ID);
    }

    static DBChatMessage fromView(DBChatMessageView messageView) {
        DBChatMessage chatMessage = ManagedObjectFactory.newChatMessage();
        for (String column : columnNames) {
            // Values are put straight into originalValues rather than passed through the setters.
            // Each column listed in columnNames, _id included, is copied from the view.
            chatMessage.originalValues.put(column, messageView.readValue(column));
        }

        return chatMessage;
    }
}
