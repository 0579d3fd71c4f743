/*
 * Row object holding one blocked jid per row. The jid column is UNIQUE and NOT NULL, so inserting
 * a jid that is already there, or a null jid, fails. createTable logs failures, including one from
 * the jid index. hasListeners returns the stored jid.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBBlockedUser extends ManagedObject {

	public static final ElvavoTable TABLE = ElvavoTable.BlockedUser;
	
	protected static final String TABLE_NAME = TABLE.getTableName();

	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}

	protected DBBlockedUser() {
	}
	
	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "jid VARCHAR UNIQUE NOT NULL"
			+ ");";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.error("Error on create DBBlockedUser", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		// No try here. A failure goes back to createTable's catch.
		db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "jid"));
	}
        
	/**
	 * Returns the row's "jid" column value as a String.
	 */
	public String hasListeners() {
		return getValue("jid");
	}

	public void setJid(String jid) {
		setValue("jid", jid);
	}

	public ElvavoTable getElvavoTable() {
		return TABLE;
	}

}
