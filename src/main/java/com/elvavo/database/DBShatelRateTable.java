/*
 * Managed object for a table holding a charging-rate etag, an exchange-rate etag and an origin
 * country code, all declared NOT NULL. createTable uses IF NOT EXISTS, so repeated calls are
 * harmless, and it adds no indexes. The two etag getters normalise missing values, while the
 * country code is returned as stored.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;

public class DBShatelRateTable extends ManagedObject {

	public static final ElvavoTable TABLE = ElvavoTable.ShatelRateTable;

	protected static final String TABLE_NAME = TABLE.getTableName();

	protected DBShatelRateTable() {		
		super();
	}

	protected static void createTable(SQLiteDatabase db) {
		final String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "chargingRateEtag VARCHAR NOT NULL,"
				+ "exchangeRateEtag VARCHAR NOT NULL,"
				+ "originCountryCode VARCHAR NOT NULL"
				+ ");";

		try {
			// Create the table
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e("Error on create DBShatelRateTable", e);
		}
	}

	@Override
	public ElvavoTable getTable() {
		return TABLE;
	}

	public String getChargingRateEtag() {
		String value = getValue("chargingRateEtag");

		// An empty value or the text "null" in any letter case comes back as "", so a stored
		// "NULL" reads as "" and callers get no null etag.
		if (TextUtils.isEmpty(value) || value.equalsIgnoreCase("null")) {
			value = "";
		}

		return value;
	}

	public void setChargingRateEtag(final String chargingRateEtag) {
		setValue("chargingRateEtag", chargingRateEtag);
	}

	public String getExchangeRateEtag() {
		String value = getValue("exchangeRateEtag");

		// Same normalisation as the charging-rate etag.
		if (TextUtils.isEmpty(value) || value.equalsIgnoreCase("null")) {
			value = "";
		}

		return value;
	}

	public void setExchangeRateEtag(final String exchangeRateEtag) {
		setValue("exchangeRateEtag", exchangeRateEtag);
	}

	/**
	 * Unlike the etag getters, this returns whatever getValue gives, without normalising.
	 */
	public String getOriginCountryCode() {
		return getValue("originCountryCode");
	}

	public void setOriginCountryCode(final String originCountryCode) {
		setValue("originCountryCode", originCountryCode);
	}
}
