package com.elvavo.database;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One database table that is also reached through a content provider. Each table supplies its
 * name, path, content type and URIs, builds ManagedObject rows from a cursor, and keeps its own
 * set of change listeners. Those listeners are notified per changed object.
 */
public interface M800Table {
    /**
     * Get the table name for the table
     *
     * @return table name for the table
     */
    String getTableName();

    /**
     * Get the database path for the table
     *
     * @return database path for the table
     */
    String getPath();

    /**
     * Get the database content type of the table, which being used to communicate with content
     * provider.
     *
     * @return content type of the table
     */
    String getContentType();

    /**
     * Get the content URI object for the table
     *
     * @return content URI object for the table
     */
    Uri getContentUri();

    /**
     * Get the content URI object of the entry with the given id
     *
     * @param id an entry's unique id
     * @return content URI object of the entry
     */
    Uri getContentUriForID(long id);

    /**
     * Create a new ManagedObject for this table
     *
     * @param cursor  A cursor that pointed to a row to be populated
     * @param context An optional context object
     * @return A newly created ManagedObject
     */
    ManagedObject newObject(@Nullable Cursor cursor, @Nullable Object context);

    /**
     * Notify all registered ManagedObjectListener the given ManagedObject has changed
     *
     * @param managedObject the ManagedObject that has changed
     */
    void notifyAllManagedObjectListener(@NonNull ManagedObject managedObject);

    /**
     * Check whether this table holds any listener(s).
     *
     * @return true if this table holds any listener(s), otherwise false
     */
    boolean hasManagedObjectListenerRegistered();

    /**
     * Register a ManagedObjectListener to this table
     *
     * @param listener A ManagedObjectListener to be registered
     * @return true if successfully added, otherwise false
     */
    boolean addManagedObjectListener(@NonNull ManagedObjectContext.ManagedObjectListener listener);

    /**
     * Unregister a ManagedObjectListener to this table
     *
     * @param listener A ManagedObjectListener to be unregistered
     * @return true if successfully removed, otherwise false
     */
    boolean removeManagedObjectListener(@NonNull ManagedObjectContext.ManagedObjectListener listener);
}
