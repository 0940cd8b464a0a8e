/*
 * Base class for objects backed by a database row, keeping three layers of column values:
 * originalValues as last loaded or saved, changedValues with pending edits, and valuesByThread
 * with edits a thread has taken out for a database commit. Reads look at pending edits first, then
 * committing values, then originals. A save runs writeValue, then extractChangedValuesForCommit on
 * the committing thread, then markSaved or markSaveFailed on that same thread. markSaved folds the
 * committed values into the originals and broadcasts a read-only clone to table listeners, while
 * markSaveFailed returns them to the pending edits. A one-permit fair semaphore serializes access
 * to the value maps.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ManagedObject implements Cloneable {

    /**
     * Null on this base class; each object's table comes from getTable instead.
     */
    public static final M800Table TABLE = null;
    public static final String COLUMN_ID = "_id";
    /**
     * getID returns this when no _id value is present, which isNew treats as not yet stored.
     */
    protected static final int INVALID_ID = -1;
    private static final String TAG = ManagedObject.class.getSimpleName();
    /**
     * Serves both as the semaphore's single permit and as the retry counter; the lock loops count
     * from 1 down to 0, so a lock is attempted at most twice.
     */
    private static final int LOCK_RETRY_COUNT = 1;

    private Semaphore lock = new Semaphore(LOCK_RETRY_COUNT, true);
    /**
     * Keyed by Thread.getId of the committing thread, so commits from different threads keep
     * separate entries.
     */
    private final ConcurrentMap<Long, ContentValues> valuesByThread = Maps.newConcurrentMap();

    /**
     * Set by the constructor or by clone; the value-changing methods throw
     * UnsupportedOperationException when it is true.
     */
    private boolean readOnly = false;

    /**
     * Original values to represent underlying database
     */
    protected ContentValues originalValues = new ContentValues();

    /**
     * New, modified, or removed values that have not yet saved to underlying database
     */
    protected ContentValues changedValues = new ContentValues();

    protected ManagedObject(boolean isReadonly) {
        this.readOnly = isReadonly;
    }

    protected ManagedObject() {
        this(false);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies fields by reference, so the clone shares lock and valuesByThread with
        // this object; only the two value maps below are copied, and the clone is made read-only
        // so listeners cannot write through it.
        ManagedObject obj = (ManagedObject) super.clone();
        obj.readOnly = true;
        obj.originalValues = new ContentValues(originalValues);
        obj.changedValues = new ContentValues(changedValues);
        return obj;
    }

    public abstract M800Table getTable();

    public Uri getContentUri() {
        return getTable().getContentUri();
    }

    /**
     * executeInsertStatement calls getColumns().length, so subclasses that insert through a
     * compiled statement need a non-null array here.
     */
    public String[] getColumns(){
        return null;
    };

    public String getTableName() {
        return getTable().getTableName();
    }

    public long getID() {
        String id = readValue(COLUMN_ID);

        // An absent _id gives -1; a non-numeric _id makes parseLong throw NumberFormatException.
        return id == null ? INVALID_ID : Long.parseLong(id);
    }

    /**
     * Sets the ID of this object in its original values.
     *
     * @param id ID assigned by database
     */
    protected void setID(long id) {
        // Writes the originals directly, without the lock and without the check that stops
        // writeValue from setting _id.
        originalValues.put(COLUMN_ID, id);
    }

    public boolean isNew() {
        return INVALID_ID == getID();
    }

    public boolean isNewInsert() {
        int originalValuesSize = originalValues.valueSet().size();

        // True when nothing, or only _id, is stored in the originals: after setID(5) alone it is
        // true, after loading a full row it is false.
        return originalValuesSize == 0 || (originalValuesSize == 1 && originalValues.containsKey(COLUMN_ID));
    }

    protected static String idWhereClause() {
        return COLUMN_ID + "=?";
    }

    protected static String[] idWhereArgs(long id) {
        return new String[] {String.valueOf(id)};
    }

    protected void clearValues() {
        // Clears both layers without taking the lock; entries in valuesByThread stay.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        changedValues.clear();
        originalValues.clear();
    }

    @Nullable
    public String readOriginal(String key) {
        // Reads one layer only, without the lock and without the fallback order of readValue.
        return originalValues.getAsString(key);
    }

    @Nullable
    public String readChanged(String key) {
        return changedValues.getAsString(key);
    }

    @Nonnull
    public Set<Map.Entry<String, Object>> getReadOnlyOriginalValues() {
        // The view is backed by the live set, so later writes to the object show through it.
        return Collections.unmodifiableSet(originalValues.valueSet());
    }

    @Nonnull
    public Set<Map.Entry<String, Object>> getReadOnlyChangedValues() {
        return Collections.unmodifiableSet(changedValues.valueSet());
    }

    @Nullable
    protected String readValue(@Nonnull String key) {
        String value = null;

        // A caught InterruptedException clears the thread's interrupt flag, so the second attempt
        // usually succeeds; only two interrupts in a row leave tries at -1.
        int tries = LOCK_RETRY_COUNT;
        for (; tries >= 0; tries--) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException ignored) {
            }
        }

        if (tries < 0) {
            // Interrupted on every attempt to acquire the lock
            Log.wtf("Interrupting read! Nothing will be read.");
        }
        else {
            try {
                // A key explicitly set to null in changedValues wins and yields null; among
                // committing threads, the first map found in the concurrent map's iteration order
                // supplies the value.
                if (!changedValues.containsKey(key)) {
                    boolean readOriginal = true;

                    for (ContentValues values : valuesByThread.values()) {
                        if (values.containsKey(key)) {
                            readOriginal = false;
                            value = values.getAsString(key);
                            break;
                        }
                    }

                    if (readOriginal) {
                        value = originalValues.getAsString(key);
                    }
                } else {
                    value = changedValues.getAsString(key);
                }
            } finally {
                lock.release();
            }
        }
        return value;
    }

    protected int readInt(@Nonnull String key, int defaultValue) {
        Integer value = readIntegerOrNull(key);
        if (value != null)
            return value;
        else
            return defaultValue;
    }


    @Nullable
    protected Integer readIntegerOrNull(@Nonnull String key) {
        Integer value = null;
        // Values are read as strings and parsed
        String strValue = readValue(key);
        // Empty text returns null silently here, unlike the long, float and double readers, where
        // "" fails parsing and is logged; "12" gives 12, while "1.5" is logged and gives null.
        if (!Strings.isNullOrEmpty(strValue)) {
            try {
                value = Integer.valueOf(strValue);
            } catch (NumberFormatException e) {
                Log.e("What are you reading?", e);
            }
        }
        return value;
    }

    @Nullable
    protected Long readLongOrNull(@Nonnull String key) {
        Long value = null;

        String strValue = readValue(key);
        if (strValue != null) {
            try {
                value = Long.valueOf(strValue);
            } catch (NumberFormatException e) {
                Log.e("What are you reading?", e);
            }
        }
        return value;
    }

    /**
     * Falls back to defaultValue both when the key is absent and when the stored text does not
     * parse.
     */
    protected float readFloat(@Nonnull String key, float defaultValue) {
        Float value = readFloatOrNull(key);
        if (value != null)
            return value;
        else
            return defaultValue;
    }

    @Nullable
    protected Float readFloatOrNull(@Nonnull String key) {
        Float value = null;

        String strValue = readValue(key);
        if (strValue != null) {
            try {
                value = Float.valueOf(strValue);
            } catch (NumberFormatException e) {
                Log.e("What are you reading?", e);
            }
        }

        return value;
    }

    protected double readDouble(@Nonnull String key, double defaultValue) {
        Double value = readDoubleOrNull(key);
        if (value != null)
            return value;
        else
            return defaultValue;
    }

    @Nullable
    protected Double readDoubleOrNull(@Nonnull String key) {
        Double value = null;

        String strValue = readValue(key);
        if (strValue != null) {
            try {
                value = Double.valueOf(strValue);
            } catch (NumberFormatException e) {
                Log.e("What are you reading?", e);
            }
        }
        return value;
    }

    /**
     * Synchronized on this as well as guarded by the semaphore; extractChangedValuesForCommit and
     * markSaved take only the semaphore, so the semaphore alone orders writes against them.
     */
    protected final synchronized void writeValue(@Nonnull String key, @Nullable Object value) {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }
        if (COLUMN_ID.equals(key)) {
            throw new UnsupportedOperationException("Manually set DB object ID is not allowed!");
        }

        String oldValue;

        int tries = LOCK_RETRY_COUNT;
        for (; tries >= 0; tries--) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException ignored) {
            }
        }

        if (tries < 0) {
            // Interrupted on every attempt to acquire the lock
            Log.wtf("Interrupting write! Nothing will be written.");
        }
        else {
            try {
                // The lookup order matches readValue, including a key explicitly set to null in
                // changedValues.
                boolean found = changedValues.containsKey(key);
                oldValue = changedValues.getAsString(key);
                if (!found) {
                    for (ContentValues values : valuesByThread.values()) {
                        if (values.containsKey(key)) {
                            oldValue = values.getAsString(key);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    oldValue = originalValues.getAsString(key);
                }

                // Skip the write when the value is unchanged
                if (oldValue == null || value == null) {
                    if (oldValue == null && value == null) {
                        return;
                    }
                } else {
                    if (value instanceof String) {
                        if (value.equals(oldValue)) {
                            return;
                        } 
                    } else if (value instanceof Boolean) { 
                        // Booleans are stored as 1 or 0 below, so an old "1" with true skips the
                        // write; an old value that is not integer text makes parseInt throw out of
                        // this method after the lock is released.
                        if (value.equals(Integer.parseInt(oldValue) != 0)) {
                            return;
                        } 
                    } else if (value instanceof Number) {
                        // Numbers are compared as doubles, and Longs also exactly, because doubles
                        // cannot hold every long: new 9007199254740993L against old
                        // "9007199254740992" are equal as doubles but differ as longs, so the
                        // write proceeds. Old text that is not a number makes parseDouble throw.
                        Number oldNum = Double.parseDouble(oldValue);
                        if ( ((Number)value).doubleValue() == oldNum.doubleValue()
                                && !(value instanceof Long && differsAsLong((Long) value, oldValue)) ) {
                            return;
                        } 
                    } 
                }

                // Types other than String, Boolean and Number, such as byte[], are never compared
                // above and are always written. A Boolean becomes 1 or 0 so later comparisons can
                // parse it; any unlisted type is only logged, and nothing is stored.
                if (value == null) {
                    changedValues.putNull(key);
                } 
                else if (value instanceof Boolean) {
                    changedValues.put(key, ((Boolean)value) ? 1 : 0);
                } 
                else if(value instanceof Long) {
                    changedValues.put(key, (Long)value);
                } 
                else if(value instanceof Integer) {
                    changedValues.put(key, (Integer)value);
                } 
                else if(value instanceof Double) {
                    changedValues.put(key, (Double)value);
                } 
                else if(value instanceof Float) {
                    changedValues.put(key, (Float)value);
                } 
                else if(value instanceof Short) {
                    changedValues.put(key, (Short)value);
                } 
                else if(value instanceof Byte) {
                    changedValues.put(key, (Byte)value);
                } 
                else if(value instanceof String) {
                    changedValues.put(key, (String)value);
                } 
                else if(value instanceof byte[]) {
                    changedValues.put(key, (byte[])value);
                } else {
                    Log.e(TAG, "NOT FOUND CORRECT TYPE:"+value.getClass().getName());
                }


            } finally {
                lock.release();
            }
        }
    }

    protected final synchronized void removeValue(String key) {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        // Uses synchronized and the semaphore. It discards a pending edit only; original and
        // committing values are untouched.
        lock.acquireUninterruptibly();
        try {
            changedValues.remove(key);
        } finally {
            lock.release();
        }
    }

    /**
     * Returns false when oldValue is not long text, for example "5.0", leaving the decision to the
     * double comparison.
     */
    private static boolean differsAsLong(long value, String oldValue) {
        try {
            return value != Long.parseLong(oldValue);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Replaces all changed values with the given values.
     */
    protected synchronized void replaceChangedValues(ContentValues values) {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        int tries = LOCK_RETRY_COUNT;
        for (; tries >= 0; tries--) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException ignored) {
            }
        }

        if (tries < 0) {
            // Interrupted on every attempt to acquire the lock
            Log.wtf("Interrupting markSaved! Nothing will be marked as saved.");
        }
        else {
            try {
                // Pending edits are replaced wholesale; committing values in valuesByThread and
                // the originals are untouched.
                changedValues.clear();
                changedValues.putAll(values);
            } finally {
                lock.release();
            }
        }
    }

    /**
     * Initializes the ManagedObject from database data and starting at the row that the Cursor is
     * currently pointing to.
     *
     * @param cursor database data to be initialized from
     */
    public final synchronized void fromCurrentCursor(@Nonnull Cursor cursor) {
        // Copies each column of the current row into the originals under its column name, adding
        // to or overwriting existing keys without clearing the others; a cursor past the last row
        // changes nothing.
        if (!cursor.isAfterLast()) {
            DatabaseUtils.cursorRowToContentValues(cursor, originalValues);
        }
    }

    public boolean canFastInsert() {
        // Base defaults give no fast insert and no statement, so executeInsertStatement logs and
        // returns -1 unless a subclass overrides getInsertStatement and getColumns.
        return false;
    }

    public void resetInsertStatement() {

    }

    public SQLiteStatement getInsertStatement() {
        return null;
    }

    protected static SQLiteStatement compileInsertStatement(SQLiteDatabase writableDatabase, String tableName, String[] columns) {
        // For table T and columns {"a","b"} this builds "insert into T (a,b) values (?,?)"; a
        // compile failure is logged and null is returned.
        String column = "";
        String param = "";
        for (int i = 0; i < columns.length; i++) {
            if((i+1) == columns.length) {
                column += columns[i];
                param += "?";
            } else {
                column += columns[i] + ",";
                param += "?,";
            }
        }
        String sql = String.format("insert into %1$s (%2$s) values (%3$s)", tableName, column, param);

        SQLiteStatement statement = null;
        try {
            statement = writableDatabase.compileStatement(sql);
        } catch (Exception e) {
            Log.e("compile statement failed:" + sql, e);
        }
        return statement;
    }

    protected long executeInsertStatement() {
        SQLiteStatement statement = getInsertStatement();
        if (statement == null) {
            Log.e("insert statement is null");
            return -1;
        }
        // Clears bindings left from a previous row, since the statement may be reused.
        statement.clearBindings();
        String[] columns = getColumns();
        // Binds every column as text from readValue, with 1-based parameter indexes, and NULL for
        // absent keys; the result is the new row id from executeInsert, and neither the ID nor the
        // originals are updated here.
        for (int i = 0; i < columns.length; i++) {
            String value = readValue(columns[i]);
            if (value != null) {
                statement.bindString(i + 1, value);
            } else {
                statement.bindNull(i + 1);
            }
        }
        return statement.executeInsert();
    }


    protected final ContentValues getChangedValues() {
        // Returns the live map, not a copy, so a caller's edits bypass the lock and the read-only
        // check.
        return changedValues;
    }

    /**
     * Moves all changed values into a pending set for the current thread and returns them for
     * committing.
     */
    @Nonnull
    protected final ContentValues extractChangedValuesForCommit() {
        ContentValues content = new ContentValues();
        int tries = LOCK_RETRY_COUNT;
        for (; tries >= 0; tries--) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException ignored) {
            }
        }

        if (tries < 0) {
            // Interrupted on every attempt to acquire the lock
            Log.wtf("Interrupting getChangedContentValuesForDbCommit!");
        }
        else {
            try {
                long threadId = Thread.currentThread().getId();
                // Copies the pending edits, records them under this thread's id and removes them
                // from changedValues, so readValue still sees them while the commit runs; with no
                // edits nothing is recorded and an empty map is returned. A second extract on the
                // same thread before markSaved or markSaveFailed replaces the earlier entry.
                content.putAll(changedValues);

                if (content.size() > 0) {
                    valuesByThread.put(threadId, content);

                    for (Map.Entry<String, Object> entry : content.valueSet()) {
                        changedValues.remove(entry.getKey());
                    }
                }
            } finally {
                lock.release();
            }
        }
        return content;
    }

    /**
     * Marks values that has saved
     */
    public final void markSaved() {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        int tries = LOCK_RETRY_COUNT;
        for (; tries >= 0; tries--) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException ignored) {
            }
        }

        if (tries < 0) {
            // Interrupted on every attempt to acquire the lock
            Log.wtf("Interrupting markSaved! Nothing will be marked as saved.");
        }
        else {
            try {
                long threadId = Thread.currentThread().getId();
                // Removing this thread's entry means only the thread that extracted the values can
                // complete the save.
                ContentValues content = valuesByThread.remove(threadId);
                if (content != null && content.size() > 0) {

                    // The clone is taken before the merge below, so listeners see the pre-save
                    // originals and, as its changed values, exactly the values just saved.
                    if (hasTableListeners()) {
                        ManagedObject clone = null;
                        try {
                            clone = (ManagedObject) this.clone();
                            clone.changedValues.clear();
                            clone.changedValues.putAll(content);
                        } catch (CloneNotSupportedException e) {
                            Log.wtf("Not possible that the object cannot be clone!!!");
                        }
                        ManagedObjectBroadcaster.getInstance().asyncBroadcastObjectChange(clone);
                    }

                    // Committed values become originals; clearing content afterwards affects
                    // nothing else, since the clone received its own copy.
                    originalValues.putAll(content);
                    content.clear();
                }
            } finally {
                lock.release();
            }
        }
    }

    /**
     * Returns values that could not be saved to the database back to the changed values.
     */
    public final void markSaveFailed() {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        int tries = LOCK_RETRY_COUNT;
        for (; tries >= 0; tries--) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException ignored) {
            }
        }

        if (tries < 0) {
            // Interrupted on every attempt to acquire the lock
            Log.wtf("Interrupting markSaveFailed! Cannot mark save failed!");
        }
        else {
            try {
                long threadId = Thread.currentThread().getId();
                ContentValues content = valuesByThread.remove(threadId);

                // Example: name "A" was extracted, then name "B" was written during the commit;
                // after merging, the pending value is "B".
                if (content != null) {
                    // A key written again after extraction keeps its newer value.
                    ContentValues merged = new ContentValues(content);
                    merged.putAll(changedValues);
                    changedValues.clear();
                    changedValues.putAll(merged);
                }
            } finally {
                lock.release();
            }
        }
    }

    public boolean isValueChanged(String key) {
        // Counts only pending edits, not values currently being committed.
        return changedValues.containsKey(key);
    }

    public int getNumberOfValuesChanged() {
        return changedValues.size();
    }

    public final boolean isObjectReadOnly() {
        return readOnly;
    }

    private boolean hasTableListeners() {
        return this.getTable().hasManagedObjectListenerRegistered();
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T extends ManagedObject> List<T> fromCursor(@Nonnull M800Table table, @Nullable Cursor cursor) {
        // A null or closed cursor yields an empty immutable list, and any exception while building
        // discards partial results and also returns an empty list. The cursor is moved to its
        // first row and left past the last one; it is not closed here.
        List<T> objectList = Collections.emptyList();

        try {
            if (cursor != null && !cursor.isClosed()) {
                objectList = Lists.newArrayListWithExpectedSize(cursor.getCount());

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    objectList.add((T) ManagedObjectFactory.createObjectFromCursor(table, cursor));
                }
            }
        } catch (Exception e) {
            Log.e("Failed to create objects from cursor", e);
            objectList = Collections.emptyList();
        }

        return objectList;
    }

}
