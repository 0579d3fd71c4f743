/*
 * Maps one chat room row in SQLite. The static methods build the table and its indexes for a fresh
 * install, and carry out the column additions and data backfills for older schemas. The instance
 * accessors read and write column values through the inherited getValue/setValue store. Dates are
 * held as epoch milliseconds, booleans as 0/1 integers and the room type as its enum ordinal.
 * columnNames ties this class to DBChatRoomView, which selects exactly these columns, and fromView
 * copies them back into a DBChatRoom.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;

import java.util.Date;

public class DBChatRoom extends ManagedObject {

    public final static ElvavoTable table = ElvavoTable.ChatRoom;
    private final static String tableName = table.getTableName();

    /**
     * Must list the same columns as createTable and the migrations. DBChatRoomView.createView
     * selects each name here and fromView copies each one back, so a column missing here never
     * reaches a DBChatRoom built from the view. After adding a column, the view also has to be
     * rebuilt with DBChatRoomView.recreateView.
     */
    protected final static String[] columnNames = new String[]{
            "_id", "roomId",
            "creationDate", "lastUpdate",
            "readonly", "type",
            "lastMessage", "owner",
            "roomName", "messageDraft",
            "version", "smartNotificationStatus",
            "location", "lastReadMsgIdLocal",
            "lastReadMsgIdServer", "unreadCount",
            "propertiesSynced"
    };

    protected DBChatRoom() {
    }

    protected static void createTable(SQLiteDatabase db) {
        // roomId is UNIQUE NOT NULL, so inserting a second row with the same roomId, or a row
        // without a roomId, fails. propertiesSynced becomes 1 when an insert leaves it out.
        String sql = "CREATE TABLE " + tableName +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "roomId VARCHAR UNIQUE NOT NULL," +
                "creationDate INTEGER," +
                "lastUpdate INTEGER," +
                "readonly VARCHAR," +
                "type VARCHAR," +
                "lastMessage VARCHAR," +
                "owner VARCHAR," +
                "roomName VARCHAR," +
                "messageDraft VARCHAR," +
                "version INTEGER," +
                "smartNotificationStatus INTEGER," +
                "location INTEGER," +
                "lastReadMsgIdLocal VARCHAR," +
                "lastReadMsgIdServer VARCHAR," +
                "unreadCount INTEGER," +
                "propertiesSynced INTEGER DEFAULT 1" +
                ");";
        db.execSQL(sql);
        // Runs after the CREATE TABLE because the index statements need the table to exist.
        createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        String sql;
        // ROOM ID =====================================================================================================================================
        sql = ElvavoDB.createIndexSql(tableName, "roomId");
        db.execSQL(sql);
        // CREATION DATE ===============================================================================================================================
        sql = ElvavoDB.createIndexSql(tableName, "creationDate");
        db.execSQL(sql);
        // LAST UPDATE =================================================================================================================================
        sql = ElvavoDB.createIndexSql(tableName, "lastUpdate");
        db.execSQL(sql);
        // TYPE ========================================================================================================================================
        sql = ElvavoDB.createIndexSql(tableName, "type");
        db.execSQL(sql);
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return table;
    }

    /**
     * Migration step: SQLite's ALTER TABLE ADD COLUMN fails when the column already exists. So
     * this and the other add...Column methods apply only to databases created before the column
     * was part of createTable, and each can succeed once per database.
     */
    static void addVersionColumns(SQLiteDatabase db) {
        String addVersionColumns = "ALTER TABLE " + tableName + " ADD COLUMN version INTEGER";
        String addSmartNotificationColumn = "ALTER TABLE " + table.getTableName() + " ADD COLUMN smartNotificationStatus INTEGER";
        db.execSQL(addVersionColumns);
        db.execSQL(addSmartNotificationColumn);
    }

    static void addLocationColumn(SQLiteDatabase db) {
        String addLocationColumn = "ALTER TABLE " + tableName + " ADD COLUMN location INTEGER";
        db.execSQL(addLocationColumn);
    }

    static void updateGroupOwner(SQLiteDatabase db) {

        String chatParticipantTableName = DBChatParticipant.table.name();

        // Same statement as updateSingleChatOwner: owner is set for rooms that are not GROUP,
        // INVALID or BROADCAST_INVISIBLE, and rows of those three types keep their owner.
        String updateOwner = "UPDATE " + tableName + " SET owner = ( SELECT jid FROM " + chatParticipantTableName + " WHERE " +
                chatParticipantTableName + ".roomId = " + tableName + ".roomId AND " +
                chatParticipantTableName + ".jid != ( SELECT value FROM " +
                DBSetting.table.name() + " WHERE key = 'com.elvavo.user.current.user')) WHERE type != '" + ElvavoChatType.GROUP.ordinal() +
                "' AND type != '" + ElvavoChatType.INVALID.ordinal() + "' AND type != '" + ElvavoChatType.BROADCAST_INVISIBLE.ordinal() + "'";

        db.execSQL(updateOwner);
    }

    static void addLastReadMsgIdColumns(SQLiteDatabase db) {
        String addLastReadLocalMsgId = "ALTER TABLE " + tableName + " ADD COLUMN lastReadMsgIdLocal VARCHAR";
        db.execSQL(addLastReadLocalMsgId);
        String addLastReadServerMsgId = "ALTER TABLE " + tableName + " ADD COLUMN lastReadMsgIdServer VARCHAR";
        db.execSQL(addLastReadServerMsgId);
    }

    static void addUnreadCountColumn(SQLiteDatabase db) {
        String chatMessageTableName = DBChatMessage.table.name();
        String addUnreadCountColumn = "ALTER TABLE " + tableName + " ADD COLUMN unreadCount INTEGER";
        // The column has to exist before the UPDATE below can fill it.
        db.execSQL(addUnreadCountColumn);
        // Backfill counts the room's messages that are not removed (removed NULL or '0') and whose
        // status is the name of INCOMING_UNREAD. COUNT(*) gives 0 for a room with no such message,
        // so no row is left NULL. Example: three unread incoming messages, one with removed='1',
        // give 2.
        String setUpdateUnreadCount = "UPDATE " + tableName + " SET unreadCount = (SELECT COUNT(*) FROM " + chatMessageTableName + " WHERE " + chatMessageTableName +
                ".roomId = " + tableName + ".roomId AND (" + chatMessageTableName + ".removed" +
                " IS NULL OR " + chatMessageTableName + ".removed='0') AND " + chatMessageTableName + ".status" +
                "='" + IM800Message.MessageStatus.INCOMING_UNREAD.name() + "')";
        db.execSQL(setUpdateUnreadCount);
        // lastMessage becomes the messageId of the room's newest non-removed message, and ties on
        // date go to the larger _id. A room with no such message gets NULL.
        String updateLastMessage = "UPDATE " + tableName + " SET lastMessage = (SELECT messageId FROM " + chatMessageTableName + " WHERE " + chatMessageTableName +
                ".roomId = " + tableName + ".roomId AND (" + chatMessageTableName + ".removed" +
                " IS NULL OR " + chatMessageTableName + ".removed='0') ORDER BY " + chatMessageTableName + ".date DESC, " +
                chatMessageTableName + "._id DESC LIMIT 1" +
                ")";
        db.execSQL(updateLastMessage);
        String chatParticipantTableName = DBChatParticipant.table.name();
        // owner becomes the jid of the participant whose role equals Creator's code, for every
        // room regardless of type. A room without a creator row gets NULL, and with several,
        // SQLite takes whichever row the subquery yields first.
        String updateOwner = "UPDATE " + tableName + " SET owner = (SELECT jid FROM " + chatParticipantTableName + " WHERE " + chatParticipantTableName +
                ".roomId = " + tableName + ".roomId AND " + chatParticipantTableName + ".role" +
                "=" + ElvavoChatMemberRole.Creator.getCode() + ")";
        db.execSQL(updateOwner);
    }

    static void addPropertiesSyncedColumn(SQLiteDatabase db) {
        // With DEFAULT 1, rows already in the table also read 1 once the column is added.
        String addPropertySynced = "ALTER TABLE " + tableName + " ADD COLUMN propertiesSynced INTEGER DEFAULT 1";
        db.execSQL(addPropertySynced);
    }

    static void updateSingleChatOwner(SQLiteDatabase db) {
        String chatParticipantTableName = DBChatParticipant.table.name();
        // Applies to every room whose type is not GROUP, INVALID or BROADCAST_INVISIBLE. Owner
        // becomes the jid of a participant other than the user in the setting row keyed
        // 'com.elvavo.user.current.user'. With no such participant the subquery yields NULL; with
        // several, SQLite takes whichever row comes first. The type column holds ordinals as text,
        // hence the quoted comparisons.
        String updateOwner = "UPDATE " + tableName + " SET owner = ( SELECT " +
                "jid FROM " + chatParticipantTableName + " WHERE " +
                chatParticipantTableName + ".roomId = " +
                tableName + ".roomId AND " + chatParticipantTableName +
                ".jid != ( SELECT value FROM " +
                DBSetting.table.name() + " WHERE key = 'com.elvavo.user.current.user')) WHERE type != '" +
                ElvavoChatType.GROUP.ordinal() + "' AND type != '" + ElvavoChatType.INVALID.ordinal() + "' AND type != '" +
                ElvavoChatType.BROADCAST_INVISIBLE.ordinal() + "'";
        db.execSQL(updateOwner);
    }

    /*****************************************************************
     * Properties
     *****************************************************************/

    public Date getCreationDate() {
        // creationDate holds epoch milliseconds as written by setCreationDate; an unset value
        // makes Long.parseLong throw NumberFormatException instead of returning null.
        String sCreationDate = getValue("creationDate");
        long millis = Long.parseLong(sCreationDate);
        return new Date(millis);
    }

    public void setCreationDate(Date creationDate) {
        // A null creationDate throws NullPointerException here.
        setValue("creationDate", creationDate.getTime());
    }


    public Date getLastUpdate() {
        // As in getCreationDate, an unset lastUpdate makes parseLong throw.
        String sLastUpdate = getValue("lastUpdate");
        long millis = Long.parseLong(sLastUpdate);
        return new Date(millis);
    }

    public void setLastUpdate(Date lastUpdate) {
        setLastUpdateMillis(lastUpdate.getTime());
    }

    private void setLastUpdateMillis(long lastMillis) {
        setValue("lastUpdate", lastMillis);
    }

    /**
     * Whether the chat is readonly or not
     */
    public boolean isReadonly() {
        // null reads as not readonly, any nonzero integer text reads as readonly, and text that is
        // not an integer makes parseInt throw.
        String strFlag = getValue("readonly");

        if (strFlag != null) {

            return Integer.parseInt(strFlag) != 0;

        } else {

            return false;
        }
    }

    public void setReadonly(boolean readonly) {
        setValue("readonly", readonly);
    }

    public String getRoomId() {
        return getValue("roomId");
    }

    public void setRoomId(String roomId) {
        setValue("roomId", roomId);
    }

    public ElvavoChatType getType() {
        // Stored as the enum ordinal. An unset type makes parseInt throw, and reordering
        // ElvavoChatType constants would change what existing rows mean.
        return ElvavoChatType.fromOrdinal(Integer.parseInt(getValue("type")));
    }

    public void setType(ElvavoChatType type) {
        // getType reads the ordinal back through fromOrdinal.
        setValue("type", type.ordinal());
    }

    public String getOwner() {
        return getValue("owner");
    }

    public void setOwner(String elvavoId) {
        setValue("owner", elvavoId);
    }

    public String getRoomName() {
        return getValue("roomName");
    }

    public void setRoomName(String roomName) {
        setValue("roomName", roomName);
    }

    /**
     * Stores null rather than an empty string, so getRoomName returns null afterwards.
     */
    public void clearRoomName() {
        setValue("roomName", null);
    }

    public void setMessageDraft(String messageDraft) {
        setValue("messageDraft", messageDraft);
    }

    public String getMessageDraft() {
        return getValue("messageDraft");
    }

    public void setVersion(long version) {
        setValue("version", version);
    }

    public long getVersion() {
        // A row that predates the version column, or was never versioned, reads as 0.
        Long version = getLongValue("version");
        return version == null ? 0 : version;
    }

    public String getLastMessage() {
        return getValue("lastMessage");
    }

    public void setLastMessage(String message) {
        setValue("lastMessage", message);
    }

    public void setLastReadMsgIdLocal(String msgId) {
        setValue("lastReadMsgIdLocal", msgId);
    }

    public String getLastReadMsgIdLocal() {
        return getValue("lastReadMsgIdLocal");
    }

    public void setLastReadMsgIdServer(String msgId) {
        setValue("lastReadMsgIdServer", msgId);
    }

    public String getLastReadMsgIdServer() {
        return getValue("lastReadMsgIdServer");
    }

    public int getUnreadCount() {
        // An unset count reads as 0; the value is a stored counter, not computed from messages
        // when read.
        return getIntOrDefault("unreadCount", 0);
    }

    public void setUnreadCount(int count) {
        setValue("unreadCount", count);
    }

    /**
     * A row without the flag reads as off.
     */
    public boolean getSmartNotificationStatus() {
        return getIntOrDefault("smartNotificationStatus", 0) != 0;
    }

    public void setSmartNotificationStatus(boolean enabled) {
        // Stored as 1/0 so getSmartNotificationStatus can read it back with getIntOrDefault.
        setValue("smartNotificationStatus", enabled ? 1 : 0);
    }

    public void setPropertiesSynced(boolean isSynced) {
        // Stored as 1/0, so true matches the column's DEFAULT 1.
        setValue("propertiesSynced", isSynced ? 1 : 0);
    }

    /*****************************************************************
     * Factory (Generate DBChatRoom from DBChatRoomView result)
     *****************************************************************/

    static DBChatRoom fromView(DBChatRoomView view) {
        // No database read happens here: each name in columnNames is copied from the view's value
        // store. The room therefore gets the view's room columns but none of its attribute_ or
        // lastMessage_ entries.
        DBChatRoom room = new DBChatRoom();
        for (String colName : columnNames) {
            room.values.put(colName, view.getValue(colName));
        }
        return room;
    }

}
