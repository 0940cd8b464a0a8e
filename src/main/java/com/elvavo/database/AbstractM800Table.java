package com.elvavo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base for a table that also serves as its own content-provider path and keeps a set of change
 * listeners.
 */
public abstract class AbstractM800Table implements M800Table {

    private static final String DATABASE_PACKAGE = "com.elvavo.database";
    private final String tableName;
    /**
     * Iteration runs on a snapshot, so a listener may add or remove listeners during a callback
     * without a ConcurrentModificationException. A duplicate add returns false.
     */
    private final Set<ManagedObjectContext.ManagedObjectListener> listeners = new CopyOnWriteArraySet<>();

    public AbstractM800Table(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Get the {@link Uri} object that used as the base URI for a particular content
     * provider.
     *
     * @return A {@link Uri} object.
     */
    @Override
    public Uri getContentUri() {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + DATABASE_PACKAGE + "/" + tableName);
    }

    @Override
    public Uri getContentUriForID(long objectId) {
        return ContentUris.withAppendedId(getContentUri(), objectId);
    }


    /**
     * Get the SQLite table name. This table should match what was created as part of {@link #createTable(SQLiteDatabase)}
     *
     * @return The name of the table as a <code>String</code>
     */
    @Override
    public String getTableName() {
        return tableName;
    }

    /**
     * Get the complete path of the current table
     *
     * @return A string which contains the path of table
     */
    @Override
    public String getPath() {
        return tableName;
    }

    /**
     * Content type for current table
     *
     * @return The content type string for the table
     */
    @Override
    public String getContentType() {
        // For example, table "Attribute" gives "vnd.android.cursor.dir/Attributes".
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + getPath() + "s";
    }

    @Override
    public boolean addManagedObjectListener(@NonNull ManagedObjectContext.ManagedObjectListener listener) {
        // Returns false if this listener is already registered.
        return listeners.add(listener);
    }

    @Override
    public boolean removeManagedObjectListener(@NonNull ManagedObjectContext.ManagedObjectListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void notifyAllManagedObjectListener(@NonNull ManagedObject managedObject) {
        // Listeners are called on the caller's thread in set order. An exception from one stops
        // delivery to the rest.
        for (Iterator<ManagedObjectContext.ManagedObjectListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
            iterator.next().onManagedObjectChanged(managedObject);
        }
    }

    @Override
    public boolean hasManagedObjectListenerRegistered() {
        return !listeners.isEmpty();
    }

    @Override
    public ManagedObject newObject(@Nullable Cursor cursor, @Nullable Object key) {
        // Fills the object from the cursor's current row; the cursor is not moved. A null or
        // closed cursor yields an empty object, and createManagedObject may return null.
        ManagedObject instance = createManagedObject();

        if (cursor != null && !cursor.isClosed() && instance != null) {
            instance.fromCurrentCursor(cursor);
        }

        return instance;
    }

    protected abstract ManagedObject createManagedObject();

    public abstract void createTable(SQLiteDatabase database);
}
