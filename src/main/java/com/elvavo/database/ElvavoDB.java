package com.elvavo.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvavo.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Process-wide singleton helper for app.db. Schema creation and upgrades are delegated to the
 * registered modules.
 */
public class ElvavoDB extends SQLiteOpenHelper {
    private static final String TAG = "ElvavoDB";

    public static final String DATABASE_NAME = "app.db";
    private static final String BACKUP_DATABASE_NAME = "app.db.bak";
    private static final String LEGACY_DATABASE_NAME = "maaiiconnect.db";
    private static final int MIN_DB_VERSION = 1;

    private static ElvavoDB instance = null;

    public static final String PREFERENCES_M800_CONFIG = "M800Config";
    public static final String PREFERENCE_KEY_USERNAME = "username";

    private M800DBModuleManager moduleManager;

    protected ElvavoDB(Context context, int newVersion, M800DBModuleManager moduleManager) {
        super(context, DATABASE_NAME, null, newVersion);
        this.moduleManager = moduleManager;
        Log.i(TAG, "ElvavoDB Constructor");
    }

    private static synchronized ElvavoDB createInstance(Context context, M800DBModuleManager moduleManager) {
        // The version is derived from the registered modules, starting from MIN_DB_VERSION.
        int newVersion = moduleManager.totalVersion(MIN_DB_VERSION);
        return new ElvavoDB(context, newVersion, moduleManager);
    }

    public static synchronized void initiate(Context context, M800DBModuleManager moduleManager) {
        // Only the first call builds the instance; later calls do nothing, even with a different
        // module manager.
        if (instance == null) {
            // Runs before the helper is built, so a legacy file is renamed to app.db before
            // anything opens it.
            restoreLegacyDatabase(context);
            instance = createInstance(context, moduleManager);
        }
    }

    /**
     * Unlike initiate, this always replaces the instance. Close errors are ignored so the new
     * instance is still built.
     */
    public static synchronized void reInitiate(Context context, M800DBModuleManager moduleManager) {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception ignore) {
            }
        }

        instance = createInstance(context, moduleManager);
    }

    public static boolean isInitiated() {
        return instance != null;
    }

    public static synchronized SQLiteDatabase getDB() {
        if (instance == null) {
            Log.e(TAG, "DATABASE NOT OPENED");
            // Calling this before initiate throws instead of returning null.
            throw new NullPointerException("Database is null");
        }

        SQLiteDatabase db = null;

        try {
            db = instance.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to get DB", e);
            instance.close();
            db = instance.getWritableDatabase();
        }

        return db;
    }

    public static synchronized SQLiteDatabase getReadableDB() {
        if (instance == null) {
            Log.e(TAG, "DATABASE NOT OPENED");
            throw new NullPointerException("Database is null");
        }

        return instance.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        moduleManager.createAllModules(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrade database from version " + oldVersion + " to " + newVersion);

        moduleManager.getModules();

        if (oldVersion < newVersion) {
            try {
                moduleManager.upgradeDatabase(db, oldVersion, newVersion);
            } catch (M800DBModuleManager.UpgradeException e) {
                Log.e(TAG, "Failed to upgrade db", e);

                // If a module upgrade fails, the schema is rebuilt by onCreate. The file is open
                // here, so its tables and views are dropped in place rather than deleting it.
                List<String> drops = new ArrayList<>();
                Cursor cursor = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN (?, ?) AND name NOT LIKE ? AND name <> ?",
                        new String[]{"table", "view", "sqlite_%", "android_metadata"});
                while (cursor.moveToNext()) {
                    drops.add("DROP " + cursor.getString(0) + " IF EXISTS \"" + cursor.getString(1) + "\"");
                }
                cursor.close();
                for (String drop : drops) {
                    db.execSQL(drop);
                }
                onCreate(db);
            }
        }
    }

    /**
     * Create an SQL script for creating an single-column index for a specified table.
     *
     * @param tableName The table name.
     * @param column    The column name.
     * @return An SQL script for creating an index.
     */
    public static String sqlForCreatingIndex(String tableName, String column) {
        // Example: ("chat", "jid") gives "CREATE INDEX IDX_CHAT_JID on chat(jid)".
        String indexName = "IDX_" + tableName.toUpperCase() + "_" + column.toUpperCase();
        return "CREATE INDEX " + indexName
                + " on " + tableName
                + "(" + column + ")";
    }

    /**
     * Create an SQL script for creating an multi-column index on a table.
     *
     * @param tableName The table name.
     * @param columns   An array of columns.
     *
     * @return An SQL script for creating an index.
     */
    static String sqlForCreatingCompositeIndex(String tableName, String... columns) {
        // Example: ("t", "a", "b") gives index IDX_T_A_B on t(a,b).
        String columnsName = TextUtils.join("_", columns);
        String columnsString = TextUtils.join(",", columns);

        String indexName = "IDX_" + tableName.toUpperCase() + "_" + columnsName.toUpperCase();
        return "CREATE INDEX " + indexName
                + " on " + tableName
                + "(" + columnsString + ")";
    }

    /**
     * Create an SQL script for dropping an single-column index for a specified table.
     *
     * @param tableName The table name.
     * @param column    The column name.
     * @return An SQL script for dropping an index.
     */
    public static String sqlForDropIndex(String tableName, String column) {
        // The name must match sqlForCreatingIndex to drop the same index. IF EXISTS makes this a
        // no-op when the index is absent.
        String indexName = "IDX_" + tableName.toUpperCase() + "_" + column.toUpperCase();
        return "DROP INDEX IF EXISTS " + indexName;
    }

    /**
     * Create an SQL script for dropping an multi-column index on a table.
     *
     * @param tableName The table name.
     * @param columns   An array of columns.
     *
     * @return An SQL script for dropping an index.
     */
    static String sqlForDropCompositeIndex(String tableName, String... columns) {
        String columnsName = TextUtils.join("_", columns);

        String indexName = "IDX_" + tableName.toUpperCase() + "_" + columnsName.toUpperCase();
        return "DROP INDEX IF EXISTS " + indexName;
    }

    /**
     * Create an SQL script for dropping the given table.
     *
     * @param tableName The table name to be dropped.
     * @return An SQL script for dropping a table from db.
     */
    public static String sqlForDropTable(String tableName) {
        // There is no IF EXISTS, so this fails when the table is missing.
        return "DROP TABLE " + tableName;
    }

    /**
     * Truncate the given table from DB.
     *
     * @param table the table to be truncated.
     */
    public static void truncateTable(@Nonnull ElvavoTable table) {
        // Removes the rows only; the table and its schema remain.
        String sql = "DELETE FROM " + table.getTableName();
        ElvavoDB.getDB().execSQL(sql);
    }

    /**
     * Delete the db and re-initiate it.
     */
    public static void deleteDB(Context context, M800DBModuleManager moduleManager) {
        deleteDB(context, true, moduleManager);
    }

    /**
     * Delete the db, clear the M800 config preferences and re-initiate the db.
     */
    public static void deleteDB(Context context, boolean createBackup, M800DBModuleManager moduleManager) {
        try {
            ElvavoDatabase.clearCache();

            clearPreferences(context);

            synchronized (ElvavoDB.class) {
                if (instance != null) {
                    // Closed before deletion so the file is not held open.
                    instance.close();
                }

                if (createBackup) {
                    backupDatabase(context);
                }

                context.deleteDatabase(DATABASE_NAME);
                instance = createInstance(context, moduleManager);
            }
            ManagedObjectFactory.Country.prepareDefaultCountryList(context);
        } catch (Exception e) {
            Log.e("error on deleting DB", e);
        }
    }

    private static void clearPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_M800_CONFIG, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously.
        preferences.edit().clear().apply();
        Log.d(TAG, "The sharedPreferences are cleared.");
    }

    private static void backupDatabase(Context context) {
        File source = context.getDatabasePath(DATABASE_NAME);
        File dest = context.getDatabasePath(BACKUP_DATABASE_NAME);

        // Nothing is copied when there is no database file.
        if (!source.exists() || !source.isFile()) {
            return;
        }

        if (dest.exists() && dest.isFile()) {
            // The old backup is removed first. If that removal fails, createNewFile returns false
            // and no copy is made.
            Log.d(TAG, "existing backup file deleted? " + dest.delete());
        }

        try {
            if (dest.createNewFile()) {
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];
                int length;

                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }

                in.close();
                out.close();

                Log.d(TAG, "backupDatabase done");
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to backup db", e);
        }
    }

    /**
     * Moves maaiiconnect.db to app.db when the legacy file exists, replacing any current app.db.
     * Returns true only if both the delete and the rename succeed.
     */
    private static boolean restoreLegacyDatabase(Context context) {
        boolean restored = false;

        File source = context.getDatabasePath(DATABASE_NAME);
        File dest = context.getDatabasePath(LEGACY_DATABASE_NAME);

        if (dest.exists() && dest.isFile()) {
            restored = true;
        }

        if (restored) {
            if (source.exists()) {
                restored = source.delete();
            }

            // &= keeps a failed delete as false even when the rename works.
            restored &= dest.renameTo(source);
        }

        return restored;
    }
}
