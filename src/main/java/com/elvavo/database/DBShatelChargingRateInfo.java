/*
 * Maps one row of charging-rate detail: destination country code, name, package id, home and
 * origin areas, destination prefixes, connection fee, rate, rate unit and a blocked flag.
 * createTable builds the table. Typed getters read through getValue, getFloatOrDefault and
 * getIntOrDefault, and the setters write the same column names. The blocked flag is kept as the
 * integer 1 or 0 and converted to and from a boolean in isBlocked and setBlocked.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBShatelChargingRateInfo extends ManagedObject {

    protected static final String tableName = ElvavoTable.ShatelChargingRateInfo.getTableName();
    public static final ElvavoTable table = ElvavoTable.ShatelChargingRateInfo;

    protected DBShatelChargingRateInfo() {
    }

    protected static void createTable(SQLiteDatabase db) {
        // blocked is the only NOT NULL column, so setBlocked must run before an insert;
        // connectionFee and rate are REAL columns read back as floats. SQL failures are logged and
        // not rethrown.
        final StringBuilder createTableQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("serverId").append(" VARCHAR,")
                .append("destinationCountryCode").append(" VARCHAR,")
                .append("name").append(" VARCHAR,")
                .append("packageId").append(" VARCHAR,")
                .append("homeArea").append(" VARCHAR,")
                .append("originArea").append(" VARCHAR,")
                .append("destinationPrefixs").append(" VARCHAR,")
                .append("connectionFee").append(" REAL,")
                .append("rate").append(" REAL,")
                .append("rateUnit").append(" VARCHAR,")
                .append("blocked").append(" INTEGER NOT NULL")
                .append(");");

        final String createTableQuery = createTableQueryBuilder.toString();
        try {
            db.execSQL(createTableQuery);

        } catch (Exception e) {
            Log.error("Error on create ShatelChargingRateInfo", e);
        }
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBShatelChargingRateInfo.table;
    }

    public void setServerId(String serverId) {
        setValue("serverId", serverId);
    }

    public String getDestinationCountryCode() {
        return getValue("destinationCountryCode");
    }

    public void setDestinationCountryCode(String destinationCountryCode) {
        setValue("destinationCountryCode", destinationCountryCode);
    }

    public String getName() {
        return getValue("name");
    }

    public void setName(String name) {
        setValue("name", name);
    }

    public void setPackageId(String packageId) {
        setValue("packageId", packageId);
    }

    public String getHomeArea() {
        return getValue("homeArea");
    }

    public void setHomeArea(String homeArea) {
        setValue("homeArea", homeArea);
    }

    public String getOriginArea() {
        return getValue("originArea");
    }

    public void setOriginArea(String originArea) {
        setValue("originArea", originArea);
    }

    public String getDestinationPrefixs() {
        return getValue("destinationPrefixs");
    }

    public void setDestinationPrefixs(String destinationPrefixs) {
        setValue("destinationPrefixs", destinationPrefixs);
    }

    /**
     * Passes 0.0f as the fallback to getFloatOrDefault, so callers cannot tell a stored zero from
     * that fallback.
     */
    public float getConnectionFee() {
        return getFloatOrDefault("connectionFee",
                0.0f /* defaultValue */);
    }

    public void setConnectionFee(float connectionFee) {
        setValue("connectionFee", connectionFee);
    }

    /**
     * Follows the same fallback rule as getConnectionFee: 0.0f.
     */
    public float getRate() {
        return getFloatOrDefault("rate",
                0.0f /* defaultValue */);
    }

    public void setRate(float rate) {
        setValue("rate", rate);
    }

    public String getRateUnit() {
        return getValue("rateUnit");
    }

    public void setRateUnit(String rateUnit) {
        setValue("rateUnit", rateUnit);
    }

    /**
     * Only the exact value 1 counts as blocked; a stored 2 or the fallback 0 both give false.
     */
    public boolean isBlocked() {
        return getIntOrDefault("blocked",
                0 /* defaultValue */) == 1;
    }

    /**
     * Writes 1 or 0, the two values isBlocked distinguishes, so a round trip preserves the flag.
     */
    public void setBlocked(boolean blocked) {
        setValue("blocked", blocked ? 1 : 0);
    }
}
