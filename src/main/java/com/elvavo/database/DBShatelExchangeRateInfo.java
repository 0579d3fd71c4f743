/*
 * Maps one exchange-rate detail row: a source and target currency code, a rate, a precision and
 * two display-format strings. createTable builds the table, and the format getters normalise
 * absent values so that callers always get a string back.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;

public class DBShatelExchangeRateInfo extends ManagedObject {

    protected static final String tableName = ElvavoTable.ShatelExchangeRateInfo.getTableName();
    public static final ElvavoTable table = ElvavoTable.ShatelExchangeRateInfo;

    protected DBShatelExchangeRateInfo() {
    }

    protected static void createTable(SQLiteDatabase db) {
        // fromCurrency, toCurrency and precision are NOT NULL, so their setters must be called
        // before an insert. SQL failures are logged and not rethrown.
        final StringBuilder createTableQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("serverId").append(" VARCHAR,")
                .append("fromCurrency").append(" INTEGER NOT NULL,")
                .append("toCurrency").append(" INTEGER NOT NULL,")
                .append("rate").append(" REAL,")
                .append("precision").append(" INTEGER NOT NULL,")
                .append("displayFormatInDollar").append(" VARCHAR,")
                .append("displayFormatInCent").append(" VARCHAR")
                .append(");");

        final String createTableQuery = createTableQueryBuilder.toString();
        try {
            db.execSQL(createTableQuery);

        } catch (Exception e) {
            Log.error("Error on create DBShatelExchangeRateInfo", e);
        }
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBShatelExchangeRateInfo.table;
    }

    public void setServerId(String serverId) {
        setValue("serverId", serverId);
    }

    public void setFromCurrency(int fromCurrency) {
        setValue("fromCurrency", fromCurrency);
    }

    /**
     * Falls back to 0 through getIntOrDefault, so a missing value and a stored 0 look the same.
     */
    public int getToCurrency() {
        return getIntOrDefault("toCurrency", 0 /* defaultValue */);
    }

    public void setToCurrency(int toCurrency) {
        setValue("toCurrency", toCurrency);
    }

    /**
     * Passes 0f as the fallback, so callers cannot tell a stored zero rate from a missing one.
     */
    public float getRate() {
        return getFloatOrDefault("rate",
                0f /* defaultValue */);
    }

    public void setRate(float rate) {
        setValue("rate", rate);
    }

    public void setPrecision(int precision) {
        setValue("precision", precision);
    }

    /**
     * Maps null, an empty string and the literal text "null" in any case (for example "NULL") to
     * an empty string, so callers never receive null or that word.
     */
    public String getDisplayFormatInDollar() {
        final String displayFormatInDollar = getValue("displayFormatInDollar");
        if (TextUtils.isEmpty(displayFormatInDollar) || displayFormatInDollar.equalsIgnoreCase("null")) {
            return "";
        }

        return displayFormatInDollar;
    }

    public void setDisplayFormatInDollar(String displayFormatInDollar) {
        setValue("displayFormatInDollar", displayFormatInDollar);
    }

    /**
     * Applies the same normalisation as getDisplayFormatInDollar: null, empty or "null" in any
     * case become an empty string.
     */
    public String getDisplayFormatInCent() {
        final String displayFormatInCent = getValue("displayFormatInCent");
        if (TextUtils.isEmpty(displayFormatInCent) || displayFormatInCent.equalsIgnoreCase("null")) {
            return "";
        }

        return displayFormatInCent;
    }

    public void setDisplayFormatInCent(String displayFormatInCent) {
        setValue("displayFormatInCent", displayFormatInCent);
    }
}
