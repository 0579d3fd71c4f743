/*
 * Managed object for the broadcast message table, with a static helper that creates the table and
 * its indexes. Rows are keyed by an autoincrement _id, keep broadcastMessageId unique, and store a
 * date and a templateMessageId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBBroadcastMessage extends ManagedObject {
	public static final ElvavoTable TABLE = ElvavoTable.BroadcastMessage;

	private static final String TABLE_NAME = TABLE.getTableName();

	protected DBBroadcastMessage() {
		super();
	}

	protected static void createTable(SQLiteDatabase db) {
		final String sql = "CREATE TABLE " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "date INTEGER,"
				+ "broadcastMessageId VARCHAR UNIQUE," + "templateMessageId VARCHAR"
				+ ");";

		// Any failure, including an existing table since this CREATE TABLE has no IF NOT EXISTS,
		// is logged and swallowed; indexes are built only after the table is created.
		try {
			// Create the table
			db.execSQL(sql);
			// Create proper index
			createIndex(db);			
		} catch (Exception e) {
			Log.e("Error on create DBBroadcastMessage", e);
		}
	}

	private static void createIndex(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "_id"));
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "date"));
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "broadcastMessageId"));
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}
}
