/*
 * Defines a SQL view that left-joins transactions to the category link table on transactionId.
 * Each transaction appears once per category, or once with a null categoryId when it has none; the
 * class inherits the transaction accessors.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

class DBStoreTransactionView extends DBStoreTransaction {
	public final static ElvavoTable table4 = ElvavoTable.StoreTransactionView;
	public final static String viewName = table4.getTableName();
	
	/**
	 * IF NOT EXISTS keeps an existing view unchanged, so recreateView drops it first to apply a
	 * new definition.
	 */
	protected static void createView(SQLiteDatabase db) {
		String sql = "CREATE VIEW IF NOT EXISTS " + viewName
				+ " AS SELECT"
				+ "  * "
				+ " FROM " + tableName + " A2"
				+ " LEFT JOIN " + DBStoreTransactionCategory.tableName + " A1"
				+ " USING (transactionId) ";

		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Log.error("Error on create DBStoreTransactionView", e);
		}
	}
	
	protected static void dropView(SQLiteDatabase db) {
		String sql = "DROP VIEW IF EXISTS " + viewName;
		
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Log.error("Error on drop DBStoreTransactionView", e);
		}
	}

	public static void recreateView(SQLiteDatabase db) {
		dropView(db);
		createView(db);
	}
}
