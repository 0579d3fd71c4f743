/*
 * Maps one row of the pending purchase table, which holds a server item id and data, several
 * beneficiary identifiers, a store type and a creation time. createTable builds the table once.
 * The getters and setters read and write named columns through the inherited getValue and
 * setValue, so each column name string must match the CREATE TABLE statement exactly. getTable
 * hands the base class this class's ElvavoTable constant, which tells it which table the row
 * belongs to.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBProcessingPurchaseTask extends ManagedObject {

    /**
     * Resolved from the same enum constant as table, so both fields always name one table.
     */
    protected static final String tableName = ElvavoTable.ProcessingPurchaseTask.getTableName();
    public static final ElvavoTable table = ElvavoTable.ProcessingPurchaseTask;

    protected DBProcessingPurchaseTask() {
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. Any other SQL failure is logged and swallowed,
     * so the caller gets no exception and the table may be missing afterwards.
     */
    protected static void createTable(SQLiteDatabase db) {
        final StringBuilder createTableQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("serverItemId").append(" VARCHAR,")
                .append("serverItemData").append(" VARCHAR,")
                .append("beneficiaryJid").append(" VARCHAR,")
                .append("beneficiarySocialId").append(" VARCHAR,")
                .append("beneficiarySocialName").append(" VARCHAR,")
                .append("beneficiarySocialType").append(" VARCHAR,")
                .append("storeType").append(" VARCHAR,")
                .append("createTime").append(" INTEGER NOT NULL")
                .append(");");

        final String createTableQuery = createTableQueryBuilder.toString();
        try {
            db.execSQL(createTableQuery);

        } catch (Exception e) {
            Log.error("Error on create DBProcessingPurchaseTask", e);
        }
    }

    /**
     * ElvavoTable is usable as an M800Table here, so delegating keeps the two accessors returning
     * the same constant.
     */
    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBProcessingPurchaseTask.table;
    }

    public void setServerItemId(String serverItemId) {
        setValue("serverItemId", serverItemId);
    }

    public String getServerItemData() {
        return getValue("serverItemData");
    }

    public void setServerItemData(String serverItemData) {
        setValue("serverItemData", serverItemData);
    }

    public String getBeneficiaryJid() {
        return getValue("beneficiaryJid");
    }

    public void setBeneficiaryJid(String beneficiaryJid) {
        setValue("beneficiaryJid", beneficiaryJid);
    }

    public String getBeneficiarySocialId() {
        return getValue("beneficiarySocialId");
    }

    public void setBeneficiarySocialId(String beneficiarySocialId) {
        setValue("beneficiarySocialId", beneficiarySocialId);
    }

    public String getBeneficiarySocialName() {
        return getValue("beneficiarySocialName");
    }

    public void setBeneficiarySocialName(String beneficiarySocialName) {
        setValue("beneficiarySocialName", beneficiarySocialName);
    }

    public String getBeneficiarySocialType() {
        return getValue("beneficiarySocialType");
    }

    public void setBeneficiarySocialType(String beneficiarySocialType) {
        setValue("beneficiarySocialType", beneficiarySocialType);
    }

    public String getStoreType() {
        return getValue("storeType");
    }

    public void setStoreType(String storeType) {
        setValue("storeType", storeType);
    }

    /**
     * createTime is declared NOT NULL, so a row inserted without calling this fails the
     * constraint.
     */
    public void setCreateTime(long createTime) {
        setValue("createTime", createTime);
    }
}
