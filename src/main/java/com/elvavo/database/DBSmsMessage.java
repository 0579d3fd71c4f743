/*
 * Stores per-message SMS details (cost, part count, success count, error code and room id) in a
 * table whose messageId references the chat message table. createTable builds it with indexes.
 * addRoomIdColumn and migrateTable alter an existing table, and migrateTable rebuilds it through a
 * temporary copy and a rename. SmsError turns the stored integer code into an enum through a map
 * filled as the enum constants are constructed.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.util.Map;

/**
 * A class implemented dealing with sms message table.
 */
public class DBSmsMessage extends ManagedObject {
    public static final ElvavoTable table = ElvavoTable.SmsMessage;

    public enum SmsError {

        NotEnoughMoney(1),
        PartiallyFailed(3),
        NotYetResponse(-1),
        NoError(0),
        Unknown(-2);

        public final int mErrorCode;

        /**
         * Each constant registers its code in errorCodes while it is built. If a code is already
         * present, it is replaced and reported through Log.wtf.
         */
        private SmsError(int errorCode) {
            mErrorCode = errorCode;

            if (errorCodes.put(errorCode, this) != null) {
                Log.wtf("Duplicated SMS error code!!!");
            }
        }

        /**
         * Looks the code up in errorCodes and falls back to Unknown for any unregistered code, so
         * 2 or 99 give Unknown.
         */
        public static SmsError fromCode(final int errorCode) {
            SmsError error = errorCodes.get(errorCode);

            if (error != null) {
                return error;
            } else {
                return Unknown;
            }
        }
    }

    /**
     * Reads table, so it must stay declared after that field, because static fields initialise in
     * textual order.
     */
    private static final String tableName = table.getTableName();

    private static final Map<Integer, SmsError> errorCodes = Maps.newHashMap();

    protected DBSmsMessage() {
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return table;
    }

    protected static void createTable(SQLiteDatabase db) {
        // ON DELETE CASCADE removes SMS rows when their chat message is deleted, provided SQLite
        // foreign keys are enabled. DEFERRABLE INITIALLY DEFERRED delays the check to commit, so
        // within one transaction a row can be written before its chat message. smsErrorCode
        // defaults to -1, which fromCode maps to NotYetResponse.
        final String sqlStatement =
                "CREATE TABLE " + tableName
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "messageId VARCHAR,"
                        + "roomId VARCHAR,"
                        + "smsCost REAL,"
                        + "smsCount INTEGER,"
                        + "smsSuccessCount INTEGER,"
                        + "smsErrorCode INTEGER DEFAULT -1,"
                        + " FOREIGN KEY (messageId) REFERENCES "
                        + ElvavoTable.ChatMessage.getTableName()
                        + "(messageId"
                        + ") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);";
        try {
            db.execSQL(sqlStatement);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error on create DBSmsMessage", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "messageId"));
    }

    protected static void dropTable(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.dropTableSql(tableName));
    }

    /**
     * SQLite's ALTER TABLE ADD COLUMN fails if roomId already exists, so this suits only tables
     * created without that column.
     */
    static void addRoomIdColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + DBSmsMessage.tableName + " ADD COLUMN roomId VARCHAR";
        db.execSQL(sql);
    }

    /**
     * The steps run in this order: create the copy, fill it, drop the original, rename the copy,
     * then rebuild the indexes, because dropping a table also drops its indexes. The loop builds
     * "table.column AS column," for each of the seven columns, and deleteCharAt removes the last
     * comma before FROM is appended.
     */
    static void migrateTable(SQLiteDatabase db) {
        final String tmpTableName = tableName + "_tmp";
        db.execSQL("CREATE TABLE " + tmpTableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "messageId VARCHAR,"
                + "roomId VARCHAR,"
                + "smsCost REAL,"
                + "smsCount INTEGER,"
                + "smsSuccessCount INTEGER,"
                + "smsErrorCode INTEGER DEFAULT -1,"
                + " FOREIGN KEY (messageId) REFERENCES "
                + ElvavoTable.ChatMessage.getTableName()
                + "(messageId"
                + ") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);");

        final String chatMessageTableName = DBChatMessage.table.name();
        final StringBuilder insertBuilder = new StringBuilder("INSERT INTO ");
        insertBuilder.append(tmpTableName);
        insertBuilder.append(" SELECT ");
        for (String column : new String[]{"_id", "messageId", "roomId", "smsCost", "smsCount", "smsSuccessCount",
                "smsErrorCode"}) {
            insertBuilder.append(tableName);
            insertBuilder.append('.');
            insertBuilder.append(column);
            insertBuilder.append(" AS ");
            insertBuilder.append(column);
            insertBuilder.append(',');
        }
        insertBuilder.deleteCharAt(insertBuilder.length() - 1);
        // the inner join keeps only rows whose chat message still exists
        db.execSQL(insertBuilder.append(" FROM (").append(tableName).append(" INNER JOIN ").append(chatMessageTableName)
                .append(" USING (").append("messageId").append("))").toString());

        dropTable(db);
        db.execSQL("ALTER TABLE " + tmpTableName + " RENAME TO " + tableName);

        createIndexes(db);
    }

    public void setMessageId(String msgId) {
        setValue("messageId", msgId);
    }

    public String getMessageId() {
        return getValue("messageId");
    }

    public void setRoomId(String roomId) {
        setValue("roomId", roomId);
    }

    public String getRoomId() {
        return getValue("roomId");
    }

    public void setSmsCost(double smsCost) {
        setValue("smsCost", smsCost);
    }

    public double getSmsCost() {
        return getDoubleOrDefault("smsCost",
                0.0 /* defaultValue */);
    }

    public void setSmsCount(int smsCount) {
        setValue("smsCount", smsCount);
    }

    /**
     * Falls back to 1, so a message with no stored count reads as a single part.
     */
    public int getSmsCount() {
        return getIntOrDefault("smsCount",
                1 /* defaultValue */);
    }

    public void setSmsSuccessCount(int smsSuccessCount) {
        setValue("smsSuccessCount", smsSuccessCount);
    }

    public int getSmsSuccessCount() {
        return getIntOrDefault("smsSuccessCount",
                0 /* defaultValue */);
    }

    public void setSmsErrorCode(int smsErrorCode) {
        setValue("smsErrorCode", smsErrorCode);
    }

    /**
     * Falls back to 0, which fromCode maps to NoError, whereas a row left at the column default -1
     * maps to NotYetResponse.
     */
    public int getSmsErrorCode() {
        return getIntOrDefault("smsErrorCode", 0);
    }

    public SmsError getSmsError() {
        return SmsError.fromCode(getSmsErrorCode());
    }
}
