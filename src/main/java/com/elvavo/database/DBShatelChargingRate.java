/*
 * Maps one charging-rate table row with a server id, carrier, start and end dates, table type and
 * currency; createTable builds the table and the setters write each column by name.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBShatelChargingRate extends ManagedObject {

    protected static final String tableName = ElvavoTable.ShatelChargingRate.getTableName();
    public static final ElvavoTable table = ElvavoTable.ShatelChargingRate;

    protected DBShatelChargingRate() {
    }

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(serverId) rejects a second row with the same server id. startDate, endDate and
        // currency are NOT NULL, so setStartDate, setEndDate and setCurrency must all be called
        // before an insert. Failures other than an existing table, which IF NOT EXISTS skips, are
        // logged and not rethrown.
        final StringBuilder createTableQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("serverId").append(" VARCHAR,")
                .append("carrier").append(" VARCHAR,")
                .append("startDate").append(" INTEGER NOT NULL,")
                .append("endDate").append(" INTEGER NOT NULL,")
                .append("tableType").append(" VARCHAR,")
                .append("currency").append(" INTEGER NOT NULL,")
                .append("UNIQUE (").append("serverId").append(")")
                .append(");");

        final String createTableQuery = createTableQueryBuilder.toString();
        try {
            db.execSQL(createTableQuery);

        } catch (Exception e) {
            Log.error("Error on create DBShatelChargingRate", e);
        }
    }

    /**
     * Returns the same constant as getElvavoTable, since ElvavoTable values serve as M800Table
     * here.
     */
    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBShatelChargingRate.table;
    }

    public String getServerId() {
        return getValue("serverId");
    }

    public void setServerId(String serverId) {
        setValue("serverId", serverId);
    }

    public void setCarrier(String carrier) {
        setValue("carrier", carrier);
    }

    public void setStartDate(long startDate) {
        setValue("startDate", startDate);
    }

    public void setEndDate(long endDate) {
        setValue("endDate", endDate);
    }

    public void setTableType(String tableType) {
        setValue("tableType", tableType);
    }

    /**
     * Currency is held as an int code in an INTEGER column, not as text.
     */
    public void setCurrency(int currency) {
        setValue("currency", currency);
    }
}
