/*
 * Defines a rate table keyed by country code, holding a call code and SMS, landline and mobile
 * rates as REAL values. createTable builds it with two indexes, and the class adds no column
 * accessors.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBElvavoRateTable extends ManagedObject {
	
	public final static ElvavoTable table = ElvavoTable.ElvavoRateTable;

	protected final static String tableName = table.getTableName(); 
	
	protected static void createTable(SQLiteDatabase db) {

		// countryCode is UNIQUE NOT NULL, so there is at most one rate row per code.
		String sql = "CREATE TABLE " + tableName +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"countryCode INTEGER UNIQUE NOT NULL," +
				"callCode INTEGER," +
				"smsRate REAL," +
				"landRate REAL," +
				"mobileRate REAL" +
				");";

		// Failures are logged, not rethrown, and a failed CREATE TABLE skips the indexes.
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception ex) {
			Log.error("Error on create DBElvavoRatesTable", ex);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		
		String sql;
		
		// COUNTRY CODE ===============================================================================================================
		sql = ElvavoDB.createIndexSql(tableName, "countryCode");
		db.execSQL(sql);

		// CALL CODE ===============================================================================================================
		sql = ElvavoDB.createIndexSql(tableName, "callCode");
		db.execSQL(sql);

	}
	
	public ElvavoTable getElvavoTable() {
		return table;
	}

	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}
}
