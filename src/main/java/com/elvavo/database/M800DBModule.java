/*
 * Contract for a named, versioned database module whose callbacks create its tables or upgrade
 * them, with onUpgrade returning false on failure.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

public interface M800DBModule {

    String getName();

    int getVersion();

    void onCreate(@NonNull SQLiteDatabase database);

    boolean onUpgrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion);

}
