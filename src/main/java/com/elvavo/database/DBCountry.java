/*
 * Holds a country list per language with section name, display name, sort order and calling code.
 * createTable builds the table and three indexes, and the accessors read and write single columns.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBCountry extends ManagedObject {

	public final static ElvavoTable table = ElvavoTable.Country;

	protected final static String tableName = table.getTableName();

	protected DBCountry() {
	}

	protected static void createTable(SQLiteDatabase db) {

		// UNIQUE(countyCode,language) lets one code appear once for each language, and both
		// columns are NOT NULL, so every row needs both.
		String sql = "CREATE TABLE " + tableName +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"sectionName VARCHAR," +
				"name VARCHAR," +
				"countyCode VARCHAR NOT NULL," +
				"countryOrder INTEGER," +
				"callCode INTEGER," +
				"language VARCHAR NOT NULL," +
				"UNIQUE(countyCode,language)" +
				");";

		// Any failure of the table or index statements is logged and not rethrown; if CREATE TABLE
		// fails, no index is attempted.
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
		sql = ElvavoDB.createIndexSql(tableName, "countyCode");
		db.execSQL(sql);

		// COUNTRY ORDER ===============================================================================================================
		sql = ElvavoDB.createIndexSql(tableName, "countryOrder");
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

	public String getSectionName() {
		return getValue("sectionName");
	}

	public void setSectionName(String sectionName) {
		setValue("sectionName", sectionName);
	}

	public String getName() {
		return getValue("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public String getCountyCode() {
		return getValue("countyCode");
	}

	public void setCountyCode(String countryCode) {
		setValue("countyCode", countryCode);
	}

	public void setCallCode(int callCode) {
		setValue("callCode", callCode);
	}

	public int getCallCode() {
		// An unset callCode reads as -1, which tells it apart from a stored 0.
		return getIntOrDefault("callCode", -1);
	}

	public void setCountryOrder(int countryOrder) {
		setValue("countryOrder", countryOrder);
	}

	public void setLanguage(String language) {
		setValue("language", language);
	}
}
