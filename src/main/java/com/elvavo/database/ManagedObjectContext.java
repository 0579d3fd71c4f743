/*
 * Keeps two sets of managed objects and saves them to SQLite in one transaction. Objects that have
 * a row id are cached by the table URI for that id. Objects still marked with id -1 wait in a
 * pending list that is guarded by its own lock. The query methods turn cursor rows into objects
 * through loadObjects, which refreshes the cache. save() inserts or updates cached objects,
 * inserts pending ones and moves each insert that succeeds into the cache, then commits or rolls
 * back each cached object's changes based on how the transaction ended. The listener helpers only
 * pass through to the tables' own registration.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagedObjectContext
{
	private static final String TAG = ManagedObjectContext.class.getSimpleName();
	
	/**
	 * Only objects whose id is not -1 live here, keyed by table.getUriForId(id). It is a
	 * concurrent map, so queries and registration use it without taking the pending lock.
	 */
	private final Map<Uri, ManagedObject> objectsByUri = Maps.newConcurrentMap();
	/**
	 * Objects with no row id yet. Every access synchronizes on this list, and save() holds that
	 * lock for its whole pending pass.
	 */
	private final List<ManagedObject> pendingObjects = new ArrayList<ManagedObject>();
	
	/* *************************************************
	 * API
	 * *************************************************/
	
	public <T extends ManagedObject> T create(M800Table table) {
		return create(table, null);
	}
	
	/**
	 * The new object goes straight into the pending list without a duplicate check. The cast is
	 * unchecked, so a T that does not match the factory's object fails only where the caller uses
	 * it.
	 */
	public <T extends ManagedObject> T create(M800Table table, Object defaults) {
		ManagedObject obj = ManagedObjectFactory.fetchObject(table, defaults);
		
		synchronized (pendingObjects) {
			pendingObjects.add(obj);
		}

		return (T) obj;
	}
	
	/**
	 * An id of -1 means the object has no row yet. Registering a second object with the same table
	 * and id replaces the first in the cache.
	 */
	public <T extends ManagedObject> void register(T obj) {
		if (obj.getId() != -1L) {
			Uri ref = obj.getTable().getUriForId(obj.getId());
			objectsByUri.put(ref, obj);
		} else {
			synchronized (pendingObjects) {
				if (!pendingObjects.contains(obj))
					pendingObjects.add(obj);
			}
		}
	}

	/**
	 * Out-of-range positions are clamped: a negative location inserts at the front, and a location
	 * past the end appends. For example, location 7 on a list of 3 goes to index 3.
	 */
	public <T extends ManagedObject> void registerAt(int location, T obj) {
		if (obj.getId() != -1L) {
			Uri ref = obj.getTable().getUriForId(obj.getId());
			objectsByUri.put(ref, obj);
		} else {
			synchronized (pendingObjects) {
				if (!pendingObjects.contains(obj)) {
					if (location < 0)
						pendingObjects.add(0, obj);
					else if (location > pendingObjects.size())
						pendingObjects.add(obj);
					else
						pendingObjects.add(location, obj);
				}
			}
		}
	}

	public <T extends ManagedObject> void unregister(T obj) {
		if (obj.getId() != -1L) {
			Uri ref = obj.getTable().getUriForId(obj.getId());
			objectsByUri.remove(ref);
		} else {
			synchronized (pendingObjects) {
				pendingObjects.remove(obj);
			}
		}
	}

	/**
	 * The cache entry is removed even when no row matched and the result is 0.
	 */
	public int deleteById(M800Table table, long id) {
        int result = deleteRows(table, "_id=?", new String[]{String.valueOf(id)});
		Uri ref = table.getUriForId(id);
        objectsByUri.remove(ref);
		return result;
	}
	
	public <T extends ManagedObject> List<T> query(M800Table table, String where, String[] whereArgs) {
		Cursor cursor = CursorFactory.queryWithSelection(table, where, whereArgs);
        return loadObjects(cursor, table);
	}

	public <T extends ManagedObject> List<T> query(M800Table table, String where, String[] whereArgs, String order) {
		Cursor cursor = CursorFactory.queryWithOrder(table, where, whereArgs, order);
		return loadObjects(cursor, table);
	}

	public <T extends ManagedObject> List<T> query(M800Table table, String where, String[] whereArgs, String order,
                                                       String limit) {
		String[] projection = null;
		String groupby = null;
		String having = null;
		
		Cursor cursor = CursorFactory.queryTable(table, projection, where, whereArgs, groupby, having, order, limit);
        return loadObjects(cursor, table);
	}
	
	/**
	 * The limit is built as an offset followed by a count. Page 2 with count 10 gives " 2, 10",
	 * which SQLite reads as skip 2 and take 10. Page -1 with count 5 gives "5", and page 3 with
	 * count 0 gives " 3". With no page and no count the query has no limit.
	 */
	public <T extends ManagedObject> List<T> queryPage(M800Table table, String order, int page, int count) {
		StringBuilder limit = new StringBuilder();
		
		if (page >= 0) {
			limit.append(" ");
			limit.append(page);
		}
		
		if (count > 0) {
			if (limit.length() > 0)
				limit.append(", ");
			limit.append(count);
		}
		
		Cursor cursor = CursorFactory.queryTable(table, null, null, null, null, null, order, (limit.length() == 0) ? null : limit.toString());
		return loadObjects(cursor, table);
	}
	
    /**
     * If a cached instance already holds unsaved changes for the same URI, those changes are
     * copied onto the freshly loaded object through markSaved, so edits survive a reload. The new
     * object then replaces the cached one. This method closes the cursor, so the caller must not
     * reuse it.
     */
    public <T extends ManagedObject> List<T> loadObjects(Cursor cursor, M800Table table) {
		List<T> objects = ManagedObject.fromCursor(table, cursor);
		
		for (T obj : objects) {
			Uri ref = table.getUriForId(obj.getId());
			
			if (objectsByUri.containsKey(ref)) {
				ContentValues changes = objectsByUri.get(ref).getChanges();
				if (changes.size() > 0)
					obj.markSaved(changes);
				objectsByUri.remove(ref);
			}
			
			objectsByUri.put(ref, obj);
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return objects;
	}
	
	static int updateRows(M800Table table, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = ElvavoDB.getDatabase();
		return db.updateWithOnConflict(table.getTableName(), values, where, whereArgs, 5 /* CONFLICT_REPLACE */);
	}
	
	static int deleteRows(M800Table table, String where, String[] whereArgs) {
		SQLiteDatabase db = ElvavoDB.getDatabase();
		return db.delete(table.getTableName(), where, whereArgs);
	}

	/**
	 * The no-argument and boolean overloads use the shared database, while save(db) passes false
	 * for replaceOnConflict, so the defaults differ.
	 */
	public boolean save()
	{
		return save(ElvavoDB.getDatabase(), true);
	}
	
	public boolean save(boolean replaceOnConflict)
	{
		return save(ElvavoDB.getDatabase(), replaceOnConflict);
	}

	public boolean save(SQLiteDatabase db)
	{
		return save(db, false);
	}

	/**
	 * Synchronized on the context, so two saves never overlap. The order matters: cached objects
	 * are written first, then pending inserts, and only after endTransaction are changes committed
	 * or rolled back on the objects.
	 */
	public synchronized boolean save(SQLiteDatabase db, boolean replaceOnConflict)
	{
		Set<ManagedObject> saved = Sets.newHashSet();
		boolean committed = false;
		boolean result = false;

		if (db == null) {
			db = ElvavoDB.getDatabase();

			if (db == null) {
				return false;
			}
		}

		try {
			db.beginTransaction();

			// New objects in the cache are always inserted without replace-on-conflict, whatever
			// the argument says.
			for (ManagedObject obj : objectsByUri.values()) {
				if (obj.isNew()) {
					// new object, do insert
					long id = insert(db, obj);

					if (-1L != id) {
						obj.setId(id);
						saved.add(obj);
					}
				}
				else {
					// A failed update is logged and counted as not saved instead of aborting the
					// transaction, so that object alone is rolled back later.
					ContentValues changes = obj.takeChangesForCommit();
					if (changes.size() > 0) {
						String where = ManagedObject.idWhereClause();
						String[] args = ManagedObject.toIdArgs(obj.getId());
						int n = 0;

						try {
							n = db.update(obj.getTableName(), changes, where, args);
						}
						catch (Exception ex) {
							Log.error(TAG, "Error on update object : " + obj, ex);
						}

						if (n > 0)
							saved.add(obj);
					}
				}
			}
			
			synchronized (pendingObjects) {
				for (Iterator<ManagedObject> it = pendingObjects.iterator(); it.hasNext();) {
					ManagedObject obj = it.next();
					// Insert and remove use the iterator, so the list can shrink while it is being
					// walked under the lock.
					long id = insert(db, obj, replaceOnConflict);
					
					if (-1L != id) {
						obj.setId(id);
						
						Uri ref = obj.getTable().getUriForId(id);
						objectsByUri.put(ref, obj);
						saved.add(obj);
						it.remove();
					} else {
						obj.rollbackChanges();
					}
				}
				// Objects whose insert returned -1 get their changes back and stay pending for a
				// later save.
			}

			// Execution reaches this line only if no exception escaped either pass.
			db.setTransactionSuccessful();
			committed = true;
		}
		catch (Exception e) {
			Log.error(TAG, "failed to save context...below is exception:" + e.getMessage(), e);
		}
		finally {
			try {
				db.endTransaction();
				// only a transaction that was marked successful and ended cleanly counts as saved
				result = committed;
			}
			catch (Exception ex) {
				Log.error(TAG, "Error on end transaction on DB commit.", ex);
			}

			// try to set it back
			if (result) {
				// Only objects present in objectsByUri are committed or rolled back. Pending
				// objects whose insert failed were rolled back above.
				for (ManagedObject obj : objectsByUri.values()) {
					if (saved.contains(obj)) {
						obj.commit();
					} else {
						obj.rollbackChanges();
					}
				}
			}
			else {
				// When the save fails, every cached object is rolled back, including pending
				// objects this call already moved into the map.
				for (ManagedObject obj : objectsByUri.values()) {
					obj.rollbackChanges();
				}
			}
		}

		return result;
	}

	private long insert(SQLiteDatabase db, ManagedObject obj)
	{
		return insert(db, obj, false);
	}

	/**
	 * With no changes it returns -1 without touching the database, so a pending object with
	 * nothing to write stays pending. Replace mode uses insertWithOnConflict. Persistent objects
	 * try obj.insert() first, and after an exception onSaveComplete is called before falling back.
	 */
	private long insert(SQLiteDatabase db, ManagedObject obj, boolean replaceOnConflict)
	{
		ContentValues changes = obj.takeChangesForCommit ();
		long id = -1L;

		if (changes.size() == 0) {
			return id;
		}
		else if (replaceOnConflict) {
			// Replace on constraint conflict
			id = db.insertWithOnConflict(obj.getTableName(), null, changes, 5 /* CONFLICT_REPLACE */);
		}
		else if(obj.isPersistent()) {
			try {
				id = obj.insert();
			}
			catch(Exception ex) {
				Log.error(TAG, "error on running fast insert, reset the insert statement and use traditional way to insert.", ex);
				obj.onSaveComplete();
			}
		}

		// The plain insert also runs when replace mode or the fast insert returned a negative id.
		if (id < 0) {
			// Try traditional way
			try {
				id = db.insert(obj.getTableName(), null, changes);
			}
			catch (Exception ee) {
				Log.error(TAG, "error on insert obj - " + obj.getChanges(), ee);
			}
		}

		return id;
	}

    /**
     * Register a listener for particular M800Table. The listener will be aware when certain M800Table is performing operation.
     *
     * @param table    Target M800Table to be listened
     * @param listener ManagedObjectListener
     */
    public static boolean addListener(M800Table table, ManagedObjectListener listener) {
        return table.registerListener(listener);
    }

    /**
     * Unregister a listener for particular M800Table.
     *
     * @param table    Target M800Table
     * @param listener ManagedObjectListener
     */
    public static boolean removeListener(M800Table table, ManagedObjectListener listener) {
        return table.unregisterListener(listener);
    }
	
	// whenever there is a change in a table, execute callback
	
	public interface ManagedObjectListener {
		public void onChanged(ManagedObject self);
	}
	
	/**
	 * Registers the callback on every table; true if any table added it.
	 */
	public static boolean addListenerToAllTables(ManagedObjectListener callback) {
		boolean success = false;
		
		for (ElvavoTable table : ElvavoTable.values()) {
			// registerListener is the left operand, so it runs on every table even after one has
			// already succeeded.
			if (table.registerListener(callback) || success) {
				success = true;
			}
		}
		
		return success;
	}
	
	@Deprecated
	public static boolean removeListenerFromAllTables(ManagedObjectListener callback) {
		boolean success = false;
		
		for (ElvavoTable table : ElvavoTable.values()) {
			// As above, unregisterListener is called on every table before success is checked.
			if (table.unregisterListener(callback) || success) {
				success = true;
			}
		}
		
		return success;
	}
}
