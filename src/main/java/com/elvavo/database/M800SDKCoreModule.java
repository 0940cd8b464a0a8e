package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

public class M800SDKCoreModule implements M800DBModule {
    public static final String NAME = "com.m800.sdk";

    /**
     * Raise this whenever the schema changes, and give ElvavoDBHelper.upgradeTables a case for the
     * previous value, or an upgrade from it reports false.
     */
    private static final int moduleVersion = 138;

    private final ElvavoDBHelper dbHelper = new ElvavoDBHelper();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getVersion() {
        return moduleVersion;
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        dbHelper.createTables(db);
    }

    @Override
    public boolean onUpgrade(@NonNull SQLiteDatabase db, int oldModuleVersion, int newModuleVersion) {
        // Only the old version picks the starting patch; every later patch then runs.
        return dbHelper.upgradeTables(db, oldModuleVersion);
    }
}
