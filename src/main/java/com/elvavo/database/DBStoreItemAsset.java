package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A downloaded asset per (assetId, categoryId), with its file path and an encrypted content hash.
 * The hash is checked when the file is read back.
 */
public class DBStoreItemAsset extends ManagedObject {

    public final static ElvavoTable TABLE = ElvavoTable.StoreItemAsset;
    public static final String TABLE_NAME = TABLE.getTableName();

    /**
     * The ID of the asset
     */
    public static final String ASSET_ID = "assetId";

    /**
     * The category of this asset belong to
     */
    public static final String CATEGORY_ID = "categoryId";

    /**
     * The local image path (thumbnail) to be displayed for the asset
     */
    public static final String IMAGE_PATH = "imagePath";

    /**
     * The physical file path of this asset.
     */
    public static final String FILE_PATH = "filePath";

    /**
     * The encrypted hash of the asset file.
     *
     * It is validated when the file is retrieved.
     */
    public static final String FILE_HASH = "fileHash";

    /**
     * Holds the file's lastModified value from the last successful hash check. -1 is never a real
     * timestamp, so it forces a recompute.
     */
    private long fileModifiedTime = -1;

    protected DBStoreItemAsset() {
        super();
    }

    protected DBStoreItemAsset(boolean readOnly) {
        super(readOnly);
    }

    protected static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                ASSET_ID + " VARCHAR NOT NULL" + "," +
                CATEGORY_ID + " VARCHAR NOT NULL" + "," +
                IMAGE_PATH + " VARCHAR" + "," +
                FILE_PATH + " VARCHAR" + "," +
                FILE_HASH + " VARCHAR" +
                ",UNIQUE("+ ASSET_ID + "," + CATEGORY_ID + ")"+
                ");";
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception ex) {
            Log.e("Error on create DBStoreItemAsset", ex);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, "_id"));
        db.execSQL(ElvavoDB.sqlForCreatingIndex(TABLE_NAME, ASSET_ID));
    }

    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, "_id"));
            db.execSQL(ElvavoDB.sqlForDropIndex(TABLE_NAME, ASSET_ID));
        } catch (Exception ex) {
            Log.e("Error on drop index DBStoreItemAsset", ex);
        }
        try {
            db.execSQL(ElvavoDB.sqlForDropTable(TABLE_NAME));
        } catch (Exception ex) {
            Log.e("Error on drop DBStoreItemAsset", ex);
        }
    }

    public static void clearTable(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    @Override
    public ElvavoTable getTable() {
        return TABLE;
    }

    public void setAssetId(@Nonnull String assetId) {
        writeValue(ASSET_ID, assetId);
    }

    @Nullable
    public String getAssetId() {
        return readValue(ASSET_ID);
    }

    public void setCategoryId(@Nonnull String categoryId) {
        writeValue(CATEGORY_ID, categoryId);
    }

    public String getCategoryId() {
        return readValue(CATEGORY_ID);
    }

    public void setImagePath(@Nullable String imagePath) {
        writeValue(IMAGE_PATH, imagePath);
    }

    public String getImagePath() {
        return readValue(IMAGE_PATH);
    }

    /**
     * Path and hash are written together, and null clears both. The hash is taken from the file as
     * it is now, so the file must be complete before this call.
     */
    public void setFile(@Nullable File assetFile) {
        writeValue(FILE_PATH, assetFile == null ? null : assetFile.getAbsolutePath());
        updateFileHash(assetFile);
    }

    /**
     * Provide a default verification for the asset file validity.
     *
     * It could be consuming from CPU perspective.
     *
     * @return Returns the file associated with this object.
     */
    @Nullable
    public File getFile() {
        // Hash validation by default.
        return getFile(false);
    }

    /**
     * Low level API to determine if want to do validation when retrieving the asset file.
     *
     * Use @see getFile() for the validated default.
     *
     * @param skipValidation true will skip the validation check.
     * @return  Returns the file associated with this object.
     */
    @Nullable
    public File getFile(boolean skipValidation) {
        String filePath = readValue(FILE_PATH);
        File assetFile = null;
        // If no path is stored, the result is null.
        if (filePath != null) {
            File fileToValidate = new File(filePath);
            // A missing or unreadable file returns null even when skipValidation is true.
            if (fileToValidate.exists() && fileToValidate.canRead()
                    && (skipValidation || isFileHashValid(fileToValidate))) {
                assetFile = fileToValidate;
            }
        }
        return assetFile;
    }

    public void setFileHash(String fileHash) {
        // Clears the cached time so the next check compares against the new hash.
        fileModifiedTime = -1;
        writeValue(FILE_HASH, fileHash);
    }

    private void updateFileHash (@Nullable File file) {
        setFileHash(computeFileHash(file));
    }

    /**
     * The hash is recomputed only when lastModified differs from the cached time. A match caches
     * the time; a mismatch leaves the cache unchanged, so the next call recomputes again.
     */
    private boolean isFileHashValid(@Nonnull File file) {
        boolean result = true;
        if (file == null) {
            result = false;//If file is null, no need to do verification
        } else if (file.lastModified() != fileModifiedTime){
            String newFileHash = computeFileHash(file);
            // This compares encrypted strings, so it holds only if encryption gives the same
            // output for the same input.
            if (newFileHash == null || !newFileHash.equals(readValue(FILE_HASH))) {
                result = false;
            } else {
                //Cache lastModifiedTime for checking performance
                fileModifiedTime = file.lastModified();
            }
        }
        return result;
    }

    /**
     * Returns null for a null or missing file, and logs any exception instead of throwing it.
     */
    protected static String computeFileHash(@Nullable File file) {
        String fileHash = null;
        if (file != null && file.exists()) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                updateDigest(file, digest);
                byte[] msgArray = digest.digest();
                // Base64.DEFAULT ends with a newline: the 16-byte MD5 becomes 24 characters plus
                // "\n".
                fileHash = Base64.encodeToString(msgArray, Base64.DEFAULT);
                // Encrypted file hash to DB
                fileHash = ElvavoSimpleCrypto.encryptNotThrows(fileHash);
            } catch (Exception e) {
                Log.e("getFileHash.generateFileHash", e);
            }
        }
        return fileHash;
    }

    /**
     * Directories are hashed recursively, file content only, in the order listFiles returns the
     * files.
     */
    private static void updateDigest(@Nonnull File file, @Nonnull MessageDigest digest) throws IOException {
        if (file == null) return;

        if (file.isFile()) {
            InputStream input = new FileInputStream(file);
            final byte[] buffer = new byte[20480];
            try {
                int read = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = input.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                // The stream is closed even if a read throws.
                input.close();
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // An empty directory adds nothing, so its hash equals the hash of empty input.
            if (files != null && files.length > 0) {
                for (File item : files) {
                    updateDigest(item, digest);
                }
            }
        }
    }
}
