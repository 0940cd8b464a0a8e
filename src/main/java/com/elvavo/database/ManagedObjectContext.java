/*
 * Keeps an in-memory unit of work over SQLite rows. Loaded objects are cached in a concurrent map
 * keyed by each row's content URI, while objects without a row ID wait in a pending list. Lookups
 * read the cache first and fall back to CursorFactory queries. Every query result replaces the
 * cached object for its URI and carries over that object's uncommitted changes. saveContext then
 * writes everything in one database transaction: changed cached objects are updated or inserted,
 * pending objects are inserted and moved into the cache, and afterwards each cached object is
 * marked saved or failed.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ManagedObjectContext {
	private final static String logTag = ManagedObjectContext.class.getSimpleName();

	/**
	 * Keyed by the table's content URI for the row ID, so one row maps to at most one cached
	 * object; it is a concurrent map because it is read and written without any lock.
	 */
	private final Map<Uri, ManagedObject> objectsByUri = Maps.newConcurrentMap();
	/**
	 * Holds objects whose ID is still -1; it is a plain ArrayList, so every access here locks on
	 * the list itself.
	 */
	private final List<ManagedObject> pendingObjects = new ArrayList<ManagedObject>();

	public interface ManagedObjectListener {
		void onManagedObjectChanged(ManagedObject managedObject);
	}

	@SuppressWarnings({ "unchecked" })
	public <T extends ManagedObject> T insertObject(M800Table table) {
		return insertObject(table, null);
	}

	@SuppressWarnings({ "unchecked" })
	public <T extends ManagedObject> T insertObject(M800Table table, Object flags) {
		// The new object is only queued here; it gets a row and an ID on the next saveContext.
		ManagedObject obj = ManagedObjectFactory.createObjectByKey(table, flags);
		synchronized (pendingObjects) {
			pendingObjects.add(obj);
		}
		return (T)obj;
	}

	public <T extends ManagedObject> void addManagedObject(T object) {
		long objID = object.getID();

		// An ID of -1 means there is no row yet, so the object cannot be keyed by URI and is
		// queued for insert instead; an object already queued is not added twice.
		if (-1L != objID) {
			Uri objUri = object.getTable().getContentUriForID(objID);
			objectsByUri.put(objUri, object);
		} else {
			synchronized (pendingObjects) {
				if (!pendingObjects.contains(object)) {
					pendingObjects.add(object);
				}
			}
		}
	}

	public <T extends ManagedObject> void addManagedObject(int idx, T object) {
		long objID = object.getID();

		if (-1L != objID) {
			Uri objUri = object.getTable().getContentUriForID(objID);
			objectsByUri.put(objUri, object);
		} else {
			synchronized (pendingObjects) {
				if (!pendingObjects.contains(object)) {
					// Out-of-range positions are clamped rather than thrown: idx -3 inserts at the
					// front, and idx 9 on a list of 4 appends at the end.
					if (idx < 0) {
						pendingObjects.add(0, object);
					} else if (idx > pendingObjects.size()) {
						pendingObjects.add(object);
					} else {
						pendingObjects.add(idx, object);
					}
				}
			}
		}
	}

	public <T extends ManagedObject> void removeManagedObject(T object) {
		long objID = object.getID();

		// Mirrors addManagedObject: saved objects leave the cache, unsaved ones leave the pending
		// list, and no database row is touched.
		if (-1L != objID) {
			Uri objUri = object.getTable().getContentUriForID(objID);
			objectsByUri.remove(objUri);
		} else {
			synchronized (pendingObjects) {
				pendingObjects.remove(object);
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	public <T extends ManagedObject> T objectWithID(M800Table table, long ID) {
		// Cache first; on a miss the row is loaded by ID, and only the first result is cached and
		// returned, so a missing row yields null.
		Uri objUri = table.getContentUriForID(ID);
		ManagedObject obj = objectsByUri.get(objUri);

		if (null == obj) {
			Cursor cursor = CursorFactory.queryById(table, ID);
			List<T> results = ManagedObject.fromCursor(table, cursor);

			if (!results.isEmpty()) {
				obj = results.get(0);
				objectsByUri.put(objUri, obj);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return (T)obj;
	}

	public int removeObjectWithID(M800Table table, long ID) {
		// The row is deleted by _ID before the cache entry is evicted; the result is the number of
		// rows deleted, 0 when none matched.
		int deleted = deleteObjects(table, BaseColumns._ID + "=?", new String[] { String.valueOf(ID) });

		Uri objUri = table.getContentUriForID(ID);
		objectsByUri.remove(objUri);
		return deleted;
	}

	public <T extends ManagedObject> T existingObjectWithID(M800Table table, long ID) {
		Uri objUri = table.getContentUriForID(ID);

		// Reads the cache only and never queries, so a row that was never loaded returns null.
		return (T) objectsByUri.get(objUri);
	}

	@Nonnull
	public List<String> queryColumnWithSelection(M800Table table, final String column, String selection, String[] selectionArgs) {
		Cursor cursor = CursorFactory.query(table, new String[] { column }, selection, selectionArgs);
		List<String> results;
		// A null or closed cursor yields an immutable empty list, so callers must not add to the
		// result.
		if (cursor != null && !cursor.isClosed()) {
			results = Lists.newArrayListWithExpectedSize(cursor.getCount());
			// Values are read as strings whatever the column type, one per row in cursor order.
			int idx = cursor.getColumnIndex(column);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				results.add(cursor.getString(idx));
				cursor.moveToNext();
			}
			cursor.close();
		} else {
			results = Collections.emptyList();
		}
		return results;
	}

	@Nonnull
	public <T extends ManagedObject> List<T> objectsWithSelection(M800Table table, final String selection, final String[] selectionArgs) {
		Cursor cursor = CursorFactory.query(table, selection, selectionArgs);
		return objectsFromCursor(cursor, table);
	}

	@Nonnull
	public <T extends ManagedObject> List<T> objectsWithSelection(M800Table table, final String selection, final String[] selectionArgs, String order) {
		Cursor cursor = CursorFactory.query(table, selection, selectionArgs, order);
		return objectsFromCursor(cursor, table);
	}

	@Nonnull
	public <T extends ManagedObject> List<T> objectsWithSelection(M800Table table, final String selection, final String[] selectionArgs, String order, String limit) {
		Cursor cursor = CursorFactory.query(table, null, selection, selectionArgs, null, null, order, limit);
		return objectsFromCursor(cursor, table);
	}

	@Nonnull
	public <T extends ManagedObject> List<T> objectsWithSelection(M800Table table, String order, int page, int perPage) {
		final String[] projection = null;
		final String selectionClause = null;
		final String[] selectionArgs = null;
		final String groupBy = null;
		final String having = null;
		final String sortOrder = order;
		final StringBuilder limit = new StringBuilder();
		// page is a page index turned into a row offset: page 2 with perPage 20 builds " 40, 20"
		// (offset 40, 20 rows); with perPage 0, page 3 alone builds " 3", a plain limit of 3 rows;
		// page -1 with perPage 10 gives "10"; both negative give no limit.
		if (page >= 0) {
			// The product is taken as long so a large page times perPage cannot overflow int.
			limit.append(" ").append(perPage > 0 ? (long) page * perPage : page);
		}
		if (perPage > 0) {
			if (limit.length() > 0) {
				limit.append(", ");
			}
			limit.append(perPage);
		}

		Cursor cursor = CursorFactory.query(table, projection, selectionClause, selectionArgs, groupBy, having, sortOrder,
				limit.length() == 0 ? null : limit.toString());
		return objectsFromCursor(cursor, table);
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	<T extends ManagedObject> List<T> objectsFromCursor(@Nullable Cursor cursor, @Nonnull M800Table table) {
		List<T> results = ManagedObject.fromCursor(table, cursor);
		for (T obj : results) {
			Uri objUri = table.getContentUriForID(obj.getID());
			// When the URI is already cached, the freshly read object inherits the cached one's
			// uncommitted changed values, so reloading keeps unsaved edits; the new object then
			// takes its place.
			if (objectsByUri.containsKey(objUri)) {
				T currentObj = (T) objectsByUri.get(objUri);

				ContentValues cv = currentObj.getChangedValues();
				if (cv.size() > 0) {
					obj.replaceChangedValues(cv);
				}
				objectsByUri.remove(objUri);
			}
			objectsByUri.put(objUri, obj);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return results;
	}

	static int updateObjects(@Nonnull M800Table table, @Nonnull ContentValues values, @Nullable String whereClause, @Nullable String[] whereArgs) {
		// Writes straight to the database without touching the cache; CONFLICT_REPLACE makes a
		// constraint clash replace the conflicting row.
		return ElvavoDB.getDB().updateWithOnConflict(table.getTableName(), values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
	}

	static int deleteObjects(@Nonnull M800Table table, @Nullable String whereClause, @Nullable String[] whereArgs) {
		return ElvavoDB.getDB().delete(table.getTableName(), whereClause, whereArgs);
	}

	public boolean saveContext() {
		return saveContext(ElvavoDB.getDB(), true);
	}

	public boolean saveContext(boolean replaceIfConflict) {
		return saveContext(ElvavoDB.getDB(), replaceIfConflict);
	}

	public boolean saveContext(SQLiteDatabase db) {
		// Unlike the no-argument form, which passes true, this form inserts pending objects
		// without replace-on-conflict.
		return saveContext(db, false);
	}

	/**
	 * Synchronized on this context so saves run one at a time; pendingObjects is also locked below
	 * because the add and remove methods lock only the list.
	 */
	public synchronized boolean saveContext(SQLiteDatabase db, boolean replaceIfConflict) {
		boolean OK = false;
		Set<ManagedObject> successObjects = Sets.newHashSet();
		// A null db falls back to the shared database; if that is null too, nothing is written or
		// marked.
		if (db == null) {
			db = ElvavoDB.getDB();
			if (db == null) {
				return false;
			}
		}
		try {
			db.beginTransaction();
			for (ManagedObject obj : objectsByUri.values()) {
				// New cached objects are inserted with replace off; the others are updated by ID
				// with only their changed values, and one with no changes never enters
				// successObjects, so it is marked failed.
				if (obj.isNew()) {
					long objID = insertRecord(db, obj);
					if (-1L != objID) {
						obj.setID(objID);
						successObjects.add(obj);
					}
				} else {
					ContentValues values = obj.extractChangedValuesForCommit();
					if (values.size() > 0) {
						final String whereClause = ManagedObject.idWhereClause();
						final String[] whereArgs = ManagedObject.idWhereArgs(obj.getID());
						int updateCount = 0;
						// An update error is logged and counted as 0 rows, so it fails only that
						// object rather than the whole transaction.
						try {
							updateCount = db.update(obj.getTableName(), values, whereClause, whereArgs);
						} catch (Exception e) {
							Log.e(logTag, "Error on update object : " + obj, e);
						}

						if (updateCount > 0) {
							successObjects.add(obj);
						}
					}
				}
			}
			synchronized (pendingObjects) {
				// Pending inserts use the caller's replaceIfConflict; each inserted object moves
				// into the cache under its new URI.
				for (ManagedObject obj : pendingObjects) {
					long objID = insertRecord(db, obj, replaceIfConflict);
					if (-1L != objID) {
						obj.setID(objID);
						final Uri objUri = obj.getTable().getContentUriForID(objID);
						objectsByUri.put(objUri, obj);
						successObjects.add(obj);
					}
				}
				// The list is cleared even for objects whose insert returned -1, so those leave
				// the context without being marked.
				pendingObjects.clear();
			}
			// Without this call endTransaction rolls everything back; an exception anywhere above
			// skips it.
			db.setTransactionSuccessful();
			OK = true;
		} catch (Exception e) {
			Log.e(logTag, "failed to save context...below is exception:" + e.getMessage(), e);
		} finally {
			// ending the transaction may throw, so it is guarded
			try {
				db.endTransaction();
			} catch (Exception e) {
				Log.e(logTag, "Error on end transaction on DB commit.", e);
				// A failing endTransaction turns the result into failure, so every cached object
				// is marked failed even though IDs may already have been set.
				OK = false;
			}
			if (OK) {
				for (ManagedObject obj : objectsByUri.values()) {
					if (successObjects.contains(obj)) {
						obj.markSaved();
					} else {
						obj.markSaveFailed();
					}
				}
			} else {
				for (ManagedObject obj : objectsByUri.values()) {
					obj.markSaveFailed();
				}
			}
		}

		return OK;
	}

	private long insertRecord(SQLiteDatabase database, ManagedObject obj) {
		return insertRecord(database, obj, false);
	}

	private long insertRecord(SQLiteDatabase database, ManagedObject obj, boolean replaceIfConflict) {
		long objID = -1L;
		// The changed values are extracted first; an object with none returns -1 without touching
		// the database.
		ContentValues values = obj.extractChangedValuesForCommit();
		if (values.size() != 0) {
			if (replaceIfConflict) {
				objID = database.insertWithOnConflict(obj.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				// Fast insert is tried only when replace is off; if it throws, the object's insert
				// statement is reset and objID stays -1, so the plain insert below runs.
				if (obj.canFastInsert()) {
					try {
						objID = obj.executeInsertStatement();
					} catch (Exception e) {
						Log.e(logTag, "error on running fast insert, reset the insert statement and use traditional way to insert.", e);
						obj.resetInsertStatement();
					}
				}
			}

			// A negative ID from either path falls back to a plain insert, whose errors are logged
			// and leave -1.
			if (objID < 0) {
				try {
					objID = database.insert(obj.getTableName(), null, values);
				} catch (Exception e) {
					Log.e(logTag, "error on insert obj - " + obj.getChangedValues(), e);
				}
			}
		}

		return objID;
	}

	public static boolean registerManagedObjectListener(@Nonnull M800Table table, @Nonnull ManagedObjectListener listener) {
		return table.addManagedObjectListener(listener);
	}

	public static boolean removeManagedObjectListener(@Nonnull M800Table table, @Nonnull ManagedObjectListener listener) {
		return table.removeManagedObjectListener(listener);
	}

	/**
	 * Removes the listener from every ElvavoTable. Returns true if any table held it.
	 */
	@Deprecated
	public static boolean removeManagedObjectListener(@Nonnull ManagedObjectListener listener) {
		boolean removed = false;

		for (ElvavoTable table : ElvavoTable.values()) {
			// removed sits on the right of || so every table is still visited after one has
			// returned true.
			removed = table.removeManagedObjectListener(listener) || removed;
		}

		return removed;
	}

	public boolean isEmpty() {
		synchronized (pendingObjects) {
			return pendingObjects.isEmpty() && objectsByUri.isEmpty();
		}
	}
}
