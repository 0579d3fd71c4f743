/*
 * Maps one row of the call item table, which records a call's type, media, duration and result
 * against a chat message and room. createTable builds the table and its indexes, and the accessors
 * read and write columns by name through the inherited setValue and getValue.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.m800.sdk.call.M800CallMedia;
import com.m800.sdk.call.M800CallType;
import com.elvavo.Log;

public class DBCallItem extends ManagedObject {

    public static final ElvavoTable table = ElvavoTable.CallItem;
    private static final String tableName = table.getTableName();
    private static final String TAG = "DBCallItem";

    protected static void createTable(SQLiteDatabase db) {
        // Each row points at a chat message by messageId. Where foreign keys are enforced,
        // deleting that message deletes its call rows. The check is deferred to commit, so a call
        // row can be written before its message within the same transaction.
        String tableCreateSQL = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "messageId VARCHAR," +
                "roomId VARCHAR," +
                "callType VARCHAR," +
                "callMedia VARCHAR," +
                "duration INTEGER," +
                "result INTEGER, " +
                "FOREIGN KEY (messageId) REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(messageId) " +
                "ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED" +
                ");";
        // Any failure, including one from index creation, is logged and swallowed, so the caller
        // carries on without the table.
        try {
            db.execSQL(tableCreateSQL);
            createIndexes(db);
        } catch (Exception e) {
            Log.error(TAG, "Error on create table MediaItem", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "messageId"));
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return table;
    }

    public void setRoomId(String roomId) {
        setValue("roomId", roomId);
    }

    public void setMessageId(String messageId) {
        setValue("messageId", messageId);
    }

    public M800CallType getCallType() {
        final String callType = getValue("callType");
        // An empty or missing value gives null; any other text must be an exact M800CallType name
        // or valueOf throws.
        return TextUtils.isEmpty(callType) ? null : M800CallType.valueOf(callType);
    }

    public void setCallType(M800CallType callType) {
        // callType must not be null, because name() is called on it; setCallMedia instead stores
        // null for a null media.
        setValue("callType", callType.name());
    }

    public void setCallMedia(M800CallMedia callMedia) {
        setValue("callMedia", (callMedia == null ? null : callMedia.name()));
    }

    public void setDuration(long duration) {
        setValue("duration", duration);
    }

    public void setResult(int result) {
        setValue("result", result);
    }

}
