/*
 * Maps each media attachment of a chat message to one row of the MediaItem table, and creates,
 * drops and upgrades that table. Instance getters and setters go through the inherited readValue
 * and writeValue, keyed by the column-name constants. Structured attachments are stored as JSON
 * text and converted on access with a Jackson ObjectMapper that the caller passes in, while the
 * String variants read or write the raw JSON. Rows point at their chat message through messageId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBMediaItem extends ManagedObject {
    public final static ElvavoTable TABLE = ElvavoTable.MediaItem;
    private static final String tableName = TABLE.getTableName();
    /* Columns */
    public static final String MESSAGE_ID = "messageId";
    public static final String ROOM_ID = "roomId";
    public static final String TYPE = "type";
    public static final String EMBEDDED_FILE = "embeddedFile";
    public static final String EMBEDDED_DATA = "embeddedData";
    public static final String THUMBNAIL = "thumbnail";
    public static final String FILE_LOCAL_PATH = "fileLocalPath";
    public static final String EPHEMERAL_TTL = "ephemeralTtl";
    public static final String SHOULD_PROCESS_FILE = "shouldProcessFile";
    public static final String EMBEDDED_RESOURCE = "embeddedResource";

    protected DBMediaItem() {
        super();
    }

    protected DBMediaItem(long managedObjectId) {
        setID(managedObjectId);
    }

    protected static void createTable(SQLiteDatabase db) {
        // The foreign key is ON DELETE CASCADE and deferred. When SQLite foreign keys are enabled,
        // deleting a chat message deletes its media rows, and the reference is checked only at
        // commit, so a media row may be written before its message within one transaction.
        db.execSQL("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + MESSAGE_ID + " VARCHAR" +
                "," + ROOM_ID + " VARCHAR" +
                "," + TYPE + " VARCHAR" +
                "," + EMBEDDED_FILE + " VARCHAR" +
                "," + EMBEDDED_DATA + " VARCHAR" +
                "," + EMBEDDED_RESOURCE + " VARCHAR" +
                "," + THUMBNAIL + " VARCHAR" +
                "," + FILE_LOCAL_PATH + " VARCHAR" +
                "," + EPHEMERAL_TTL + " INTEGER" +
                "," + SHOULD_PROCESS_FILE + " INTEGER" +

                ", FOREIGN KEY (" + MESSAGE_ID + ")" +
                " REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(" + MESSAGE_ID + ") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED" +
                ");");
        // rebuildTable calls the same helper after its rename, because indexes are dropped along
        // with a dropped table.
        createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, "_id"));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, TYPE));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, MESSAGE_ID));
    }

    protected static void dropTable(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForDropTable(tableName));
    }

    /**
     * Builds only the messageId index, the same statement createIndexes runs as its last step.
     */
    static void createMessageIdIndex(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(ElvavoDB.sqlForCreatingIndex(tableName, MESSAGE_ID));
    }

    /**
     * Existing rows get NULL in the added column.
     */
    static void addThumbnailColumn(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + THUMBNAIL + " VARCHAR");
    }

    /**
     * Recreates the table by copying it: create a _tmp table, copy rows in, drop the original,
     * rename the copy to the original name, then rebuild the indexes. The rename must come after
     * the drop, or the target name would still be taken.
     */
    static void rebuildTable(SQLiteDatabase db) {
        //Name of the temporary table
        String oldTableName = tableName + "_tmp";
        //create temporary table
        db.execSQL("CREATE TABLE " + oldTableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + MESSAGE_ID + " VARCHAR" +
                "," + ROOM_ID + " VARCHAR" +
                "," + TYPE + " VARCHAR" +
                "," + EMBEDDED_FILE + " VARCHAR" +
                "," + EMBEDDED_DATA + " VARCHAR" +
                "," + EMBEDDED_RESOURCE + " VARCHAR" +
                "," + THUMBNAIL + " VARCHAR" +
                "," + FILE_LOCAL_PATH + " VARCHAR" +
                "," + EPHEMERAL_TTL + " INTEGER" +
                ", FOREIGN KEY (" + MESSAGE_ID + ")" +
                " REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(" + MESSAGE_ID + ") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED" +
                ");");
        //copy data
        String chatMessageTableName = DBChatMessage.TABLE.name();
        // These are parallel arrays: entry i is read from the current table and written to entry i
        // of colNamesNew, so both must keep the same length and order. The last entry reads a
        // column spelled ephemearlTtl and stores it as EPHEMERAL_TTL, and only these nine columns
        // are copied.
        String colNamesOld[] = {"_id", MESSAGE_ID, ROOM_ID, TYPE,
                EMBEDDED_FILE, EMBEDDED_DATA, EMBEDDED_RESOURCE, FILE_LOCAL_PATH, "ephemearlTtl"};
        String colNamesNew[] = {"_id", MESSAGE_ID, ROOM_ID, TYPE,
                EMBEDDED_FILE, EMBEDDED_DATA, EMBEDDED_RESOURCE, FILE_LOCAL_PATH, EPHEMERAL_TTL};

        //Build insert into query
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(oldTableName).append("(");
        for (String s : colNamesNew) {
            sb.append(s).append(',');
        }
        // Removes the trailing comma left by the loop.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") SELECT ");
        //Insert select columns
        for (int i = 0; i < colNamesOld.length; i++) {
            // Each source column is qualified with the media table name because _id exists in both
            // joined tables. For example, the first term reads <table>._id AS _id.
            sb.append(tableName).append('.').append(colNamesOld[i]).append(" AS ").append(colNamesNew[i]).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        //Inner join ChatMessage table
        sb.append(" FROM ").append(tableName).append(" INNER JOIN ").append(chatMessageTableName);
        sb.append(" USING ").append("(").append(MESSAGE_ID).append(")"); //Join with messageId

        //Execute insert into query
        db.execSQL(sb.toString());
        //Drop old table
        dropTable(db);
        //Rename temporary table to the original name
        db.execSQL("ALTER TABLE " + oldTableName + " RENAME TO " + tableName);
        //Create indexes
        createIndexes(db);
    }

    static void addShouldProcessFileColumn(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + SHOULD_PROCESS_FILE + " INTEGER").execute();
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public String getMessageId() {
        return readValue(MESSAGE_ID);
    }

    public void setMessageId(String messageId) {
        writeValue(MESSAGE_ID, messageId);
    }

    public String getRoomId() {
        return readValue(ROOM_ID);
    }

    public void setRoomId(String roomId) {
        writeValue(ROOM_ID, roomId);
    }

    /**
     * A NULL type reads as normal, and any other text goes through fromString. setType stores the
     * enum's name() text, or NULL for a null type.
     */
    public IM800Message.MessageContentType getType() {
        String value = readValue(TYPE);

        return value != null ?
                IM800Message.MessageContentType.fromString(value) :
                IM800Message.MessageContentType.normal;
    }

    public void setType(IM800Message.MessageContentType type) {
        writeValue(TYPE, type == null ? null : type.name());
    }

    /**
     * Returns null when the column is NULL, otherwise parses the stored JSON with the given
     * mapper. The embeddedData and embeddedResource getters below follow the same rule.
     */
    public EmbeddedFile getEmbeddedFile(@Nonnull ObjectMapper mapper) {
        String json = readValue(EMBEDDED_FILE);
        return json == null ? null : EmbeddedFile.fromJson(json, mapper);
    }

    public String getEmbeddedFileString() {
        return readValue(EMBEDDED_FILE);
    }

    /**
     * A null attachment clears the column. Otherwise the text from toJsonString is stored, which
     * the matching getter parses back.
     */
    public void setEmbeddedFile(@Nullable EmbeddedFile embedded, @Nonnull ObjectMapper mapper) {
        writeValue(EMBEDDED_FILE, embedded == null ? null : embedded.toJsonString(mapper));
    }

    public void setEmbeddedFileString(String embeddedFile) {
        writeValue(EMBEDDED_FILE, embeddedFile);
    }

    public EmbeddedData getEmbeddedData(@Nonnull ObjectMapper mapper) {
        String json = readValue(EMBEDDED_DATA);
        return json == null ? null : EmbeddedData.fromJson(json, mapper);
    }

    public String getEmbeddedDataString() {
        return readValue(EMBEDDED_DATA);
    }

    public void setEmbeddedData(@Nullable EmbeddedData embedded, @Nonnull ObjectMapper mapper) {
        writeValue(EMBEDDED_DATA, embedded == null ? null : embedded.toJsonString(mapper));
    }

    public void setEmbeddedDataString(String embeddedDataString) {
        writeValue(EMBEDDED_DATA, embeddedDataString);
    }

    public String getThumbnail() {
        return readValue(THUMBNAIL);
    }

    public void setThumbnail(String thumbnail) {
        writeValue(THUMBNAIL, thumbnail);
    }

    /**
     * Passes 0 as readInt's fallback, and any nonzero stored value reads as true.
     */
    public boolean shouldProcessFile() {
        return readInt(SHOULD_PROCESS_FILE, 0) != 0;
    }

    public void setShouldProcessFile(boolean shouldProcess) {
        writeValue(SHOULD_PROCESS_FILE, shouldProcess);
    }

    @Nullable
    public EmbeddedResource getEmbeddedResource(@Nonnull ObjectMapper mapper) {
        String json = readValue(EMBEDDED_RESOURCE);
        return json == null ? null : EmbeddedResource.fromJson(json, mapper);
    }

    public String getEmbeddedResourceString() {
        return readValue(EMBEDDED_RESOURCE);
    }

    public void setEmbeddedResource(@Nullable EmbeddedResource embedded, @Nonnull ObjectMapper mapper) {
        writeValue(EMBEDDED_RESOURCE, embedded == null ? null : embedded.toJsonString(mapper));
    }

    public void setEmbeddedResourceString(String embeddedResourceString) {
        writeValue(EMBEDDED_RESOURCE, embeddedResourceString);
    }

    public String getFileLocalPath() {
        return readValue(FILE_LOCAL_PATH);
    }

    public void setFileLocalPath(String filePath) {
        writeValue(FILE_LOCAL_PATH, filePath);
    }

    /**
     * A NULL ttl reads as 0, so a caller cannot tell an unset ttl from a stored 0.
     */
    public int getEphemeralTtl() {
        Integer i = readIntegerOrNull(EPHEMERAL_TTL);
        return i == null ? 0 : i;
    }

    public void setEphemeralTtl(int ttl) {
        writeValue(EPHEMERAL_TTL, ttl);
    }

}
