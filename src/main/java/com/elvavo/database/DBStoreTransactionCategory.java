/*
 * Maps rows of a link table that pairs a category id with a transaction id, with static helpers
 * that create, index, drop and recreate it. The unique pair lets one transaction belong to several
 * categories but not to the same one twice.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBStoreTransactionCategory extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.StoreTransactionCategory;
	
	public final static String tableName = table.getTableName();
	
	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}
	
	/**
	 * Errors from the CREATE statement or the index statements are logged, not thrown, and an
	 * index failure skips the indexes after it.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + tableName 
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "categoryId VARCHAR NOT NULL,"
				+ "transactionId VARCHAR NOT NULL,"
				+ "UNIQUE(categoryId,transactionId));";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.error("Error on create DBStoreTransactionCategory", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "transactionId"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "categoryId"));
	}
	
	/**
	 * Index drops and the table drop run in separate tries, so the table drop is attempted even if
	 * an index drop fails.
	 */
	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "_id"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "transactionId"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "categoryId"));
		} catch (Exception e) {
			Log.error("Error on drop index DBStoreTransactionCategory", e);
		}
		
		try {
			db.execSQL(ElvavoDB.dropTableSql(tableName));
		} catch (Exception e) {
			Log.error("Error on drop DBStoreTransactionCategory", e);
		}
	}
	
	public static void recreateTable(SQLiteDatabase db) {
		dropTable(db);
		createTable(db);
	}
	
	public ElvavoTable getElvavoTable() {
		return table;
	}
	
	public void setTransactionId(String transactionId) {
		setValue("transactionId", transactionId);
	}
	
	public void setCategoryId(String categoryId) {
		setValue("categoryId", categoryId);
	}
}
