/*
 * Maps one row of the rate table, which stores a charging-rate etag, an exchange-rate etag and an
 * origin country code; createTable builds the table and the accessors read and write those columns
 * by name.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

public class DBRateTable extends ManagedObject {

    protected static final String tableName = ElvavoTable.ShatelRateTable.getTableName();
    public static final ElvavoTable table = ElvavoTable.ShatelRateTable;

    DBRateTable() {
    }

    /**
     * All three data columns are NOT NULL, so each setter must be called before an insert. This
     * method has no try/catch, so an SQL failure reaches the caller, while IF NOT EXISTS keeps a
     * second call harmless.
     */
    protected static void createTable(SQLiteDatabase db) {
        final StringBuilder createTableQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("chargingRateEtag").append(" VARCHAR NOT NULL,")
                .append("exchangeRateEtag").append(" VARCHAR NOT NULL,")
                .append("originCountryCode").append(" VARCHAR NOT NULL")
                .append(");");

        final String createTableQuery = createTableQueryBuilder.toString();
        db.execSQL(createTableQuery);
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBRateTable.table;
    }

    public String getChargingRateEtag() {
        return getValue("chargingRateEtag");
    }

    public void setChargingRateEtag(String chargingRateEtag) {
        setValue("chargingRateEtag", chargingRateEtag);
    }

    public String getExchangeRateEtag() {
        return getValue("exchangeRateEtag");
    }

    public void setExchangeRateEtag(String exchangeRateEtag) {
        setValue("exchangeRateEtag", exchangeRateEtag);
    }

    public String getOriginCountryCode() {
        return getValue("originCountryCode");
    }

    public void setOriginCountryCode(String originCountryCode) {
        setValue("originCountryCode", originCountryCode);
    }
}
