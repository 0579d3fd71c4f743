/*
 * Managed object for the link table pairing a broadcast message id with a recipient id; the UNIQUE
 * constraint allows each pair once, and createTable adds an index on each column.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBBroadcastRecipientRelationship extends ManagedObject {
	public static final ElvavoTable TABLE = ElvavoTable.BroadcastRecipientRelationship;

	public static final String TABLE_NAME = TABLE.getTableName();

	protected static void createTable(SQLiteDatabase db) {
		final String sql = "CREATE TABLE " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "broadcastMessageId VARCHAR NOT NULL,"
				+ "recipientId VARCHAR NOT NULL,"
				+ "UNIQUE(broadcastMessageId,recipientId)" + ");";

		// Failures, such as the table already existing, are logged and swallowed; a failed table
		// creation also skips the indexes.
		try {
			// Create the table
			db.execSQL(sql);
			// Create proper index
			createIndex(db);
		} catch (Exception e) {
			Log.e("Error on create DBBroadcastRecipientRelationship", e);
		}
	}

	private static void createIndex(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "_id"));
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "broadcastMessageId"));
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "recipientId"));
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}
}
