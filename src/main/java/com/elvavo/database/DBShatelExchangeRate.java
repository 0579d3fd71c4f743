/*
 * Maps one exchange-rate table row with a server id and carrier; createTable builds the table and
 * logs, rather than throws, on SQL failure.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBShatelExchangeRate extends ManagedObject {

    protected static final String tableName = ElvavoTable.ShatelExchangeRate.getTableName();
    public static final ElvavoTable table = ElvavoTable.ShatelExchangeRate;

    protected DBShatelExchangeRate() {
    }

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(serverId) rejects a second row with the same server id, while the carrier column
        // has no constraint and may be null.
        final StringBuilder createTableQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("serverId").append(" VARCHAR,")
                .append("carrier").append(" VARCHAR,")
                .append("UNIQUE (").append("serverId").append(")")
                .append(");");

        final String createTableQuery = createTableQueryBuilder.toString();
        try {
            db.execSQL(createTableQuery);

        } catch (Exception e) {
            Log.error("Error on create DBShatelExchangeRate", e);
        }
    }

    /**
     * Returns this class's ElvavoTable constant, which the base class accepts as its M800Table.
     */
    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBShatelExchangeRate.table;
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
}
