/*
 * Content provider that writes straight to the SQLite database from ElvavoDB, mapping each URI to
 * a table name. Every public operation is synchronized on the provider, so writes through one
 * instance run one at a time. Inserts ignore conflicts, updates replace on conflict, and a URI
 * carrying a row id narrows delete and update to that row. Listeners are notified of the URI after
 * a change, and bulkInsert and applyBatch group their work into one transaction.
 */
package com.elvavo.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.elvavo.Log;

import java.util.ArrayList;

/**
 * Content provider used internally
 * 
 */
class InternalContentProvider extends ElvavoContentProvider {
	InternalContentProvider(Context context) {
		super(context);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long newID = insertAndReturnID(uri, values);

		// insertWithOnConflict returns -1 when no row was inserted, including when CONFLICT_IGNORE
		// skips a duplicate; then nothing is notified and null is returned.
		if (-1 != newID) {
			notifyChange(uri);
			return ContentUris.withAppendedId(uri, newID);
		}

		return null;
	}

	public synchronized long insertAndReturnID(Uri uri, ContentValues values) {
		String rowIdParam = null;

		try {
			rowIdParam = getTableNameForUri(uri);
		} catch (IllegalArgumentException e) {
			Log.e("ElvavoConnect", e.getMessage(), e);
			throw e;
		}

		// do the insert on the table
		SQLiteDatabase db = ElvavoDB.getDatabase();
		long rowID = db.insertWithOnConflict(rowIdParam, null, values, SQLiteDatabase.CONFLICT_IGNORE);

		return rowID;
	}

	@Override
	public synchronized int bulkInsert(final Uri uri, ContentValues[] allContentValues) {
		int inserted = 0;

		SQLiteDatabase db = ElvavoDB.getDatabase();
		// Notifying in onCommit means listeners hear once per batch and never after a rollback.
		db.beginTransactionWithListener(new SQLiteTransactionListener() {

			@Override
			public void onBegin() {
			}

			@Override
			public void onCommit() {
				notifyChange(uri);
			}

			@Override
			public void onRollback() {
			}
		});

		try {
			for (int i = 0; i < allContentValues.length; i++) {
				// insertAndReturnID is used rather than insert so rows do not each send their own
				// notification; duplicates ignored by the conflict rule are not counted.
				if (-1 != insertAndReturnID(uri, allContentValues[i])) {
					inserted++;
				}
			}

			// If any insert throws, this is skipped and endTransaction rolls back every row of the
			// batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return inserted;
	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		// determine which table our uri needs to point at
		String rowIdParam = null;
		String rowIdTableName = null;

		try {
			rowIdParam = getTableNameForUri(uri);
			rowIdTableName = getRowIdForUri(uri);
		} catch (IllegalArgumentException e) {
			Log.e("ElvavoConnect", e.getMessage(), e);
			throw e;
		}

		// A URI that carries a row id limits the change to that row by adding " AND _id=?", with
		// the id as the last argument. If where is null, the where clause becomes
		// just "_id=?".
		if (rowIdTableName != null) {
			if (where != null) {
				where = where + " AND _id=?";

				// For example, where "status=?" with args {"x"} and a URI row id "5" becomes
				// "status=? AND _id=?" with {"x", "5"}; null args become just {"5"}.
				int argCount = whereArgs != null ? whereArgs.length : 0;
				String[] newWhereArgs = new String[argCount + 1];
				if (whereArgs != null) {
					System.arraycopy(whereArgs, 0, newWhereArgs, 0, argCount);
				}
				newWhereArgs[argCount] = rowIdTableName;
				whereArgs = newWhereArgs;
			} else {
				where = "_id=?";
				whereArgs = new String[] { rowIdTableName };
			}
		}

		SQLiteDatabase db = ElvavoDB.getDatabase();

		int rows = 0;

		try {
			// A SQLiteException is logged and 0 is returned without notifying; other exceptions
			// propagate.
			rows = db.delete(rowIdParam, where, whereArgs);
			notifyChange(uri);
		} catch (final SQLiteException e) {
			Log.e(e.toString());
		}

		return rows;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// determine which table our uri needs to point at
		String rowIdParam = null;
		String rowIdTableName = null;

		try {
			rowIdParam = getTableNameForUri(uri);
			rowIdTableName = getRowIdForUri(uri);
		} catch (IllegalArgumentException e) {
			Log.e("ElvavoConnect", e.getMessage(), e);
			throw e;
		}

		// Same row-id narrowing as delete.
		if (rowIdTableName != null) {
			if (where != null) {
				where = where + " AND _id=?";

				int argCount = whereArgs != null ? whereArgs.length : 0;
				String[] newWhereArgs = new String[argCount + 1];
				if (whereArgs != null) {
					System.arraycopy(whereArgs, 0, newWhereArgs, 0, argCount);
				}
				newWhereArgs[argCount] = rowIdTableName;
				whereArgs = newWhereArgs;
			} else {
				where = "_id=?";
				whereArgs = new String[] { rowIdTableName };
			}
		}

		SQLiteDatabase db = ElvavoDB.getDatabase();

		// CONFLICT_REPLACE lets an update that breaks a unique constraint remove the conflicting
		// rows and proceed; unlike delete, SQLite errors here are not caught.
		int numRows = db.updateWithOnConflict(rowIdParam, values, where, whereArgs,
				SQLiteDatabase.CONFLICT_REPLACE);

		// Listeners are notified even when no row matched.
		notifyChange(uri);
		return numRows;
	}

	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		ContentProviderResult[] results = null;

		SQLiteDatabase db = ElvavoDB.getDatabase();
		// Runs the whole batch in one transaction, so all operations commit or none do. This
		// method is synchronized, like the single operations.
		db.beginTransaction();

		try {
			results = super.applyBatch(operations);
			// Reached only if super.applyBatch returns normally, so a thrown
			// OperationApplicationException rolls the batch back and propagates.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return results;
	}
}
