package com.elvavo.database;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Base of the providers over the app database: content://com.elvavo.database/<table> names a
 * table of ElvavoTable, and content://com.elvavo.database/<table>/<id> one row of it.
 */
abstract class ElvavoContentProvider extends ContentProvider {
	static final String AUTHORITY = "com.elvavo.database";

	/**
	 * A table's path matches its code; the path with a row id matches the code plus one.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (ElvavoTable table : ElvavoTable.values()) {
			URI_MATCHER.addURI(AUTHORITY, table.getPath(), table.getCode());
			URI_MATCHER.addURI(AUTHORITY, table.getPath() + "/#", table.getCode() + 1);
		}
	}

	private final Context mContext;

	ElvavoContentProvider(Context context) {
		mContext = context;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The table the uri names; an unknown uri throws IllegalArgumentException.
	 */
	private ElvavoTable getTableForUri(Uri uri) {
		int code = URI_MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ElvavoTable.values()[code / 2];
	}

	String getTableNameForUri(Uri uri) {
		return getTableForUri(uri).getTableName();
	}

	/**
	 * The row id the uri carries, or null when it names the whole table.
	 */
	String getRowIdForUri(Uri uri) {
		int code = URI_MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return (code % 2 == 1) ? uri.getLastPathSegment() : null;
	}

	void notifyChange(Uri uri) {
		mContext.getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tableName = getTableNameForUri(uri);
		String rowId = getRowIdForUri(uri);

		if (rowId != null) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { rowId });
		}

		Cursor cursor = ElvavoDB.getDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(mContext.getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return getTableForUri(uri).getContentType();
	}
}
