/*
 * Stores one row per participant per chat room, with the pair (jid, roomId) unique, and supplies
 * the SQL used to create, drop and migrate that table. Schema upgrades use addVersionColumn and
 * addRoleColumn. addRoleColumn also writes two setting rows that mark room membership as not
 * synced and set the last sync time to 0. recreateTable rebuilds the table through a temporary
 * copy that leaves out Creator rows. Instance accessors convert typed values such as roles, chat
 * types and the active flag to and from the stored column values.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;

public class DBChatParticipant extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.ChatParticipant;
	private final static String tableName = table.getTableName();
	
	@Override
	public M800Table getTable() {
		return hasListeners();
	}
	
	protected static void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(tableName).append(" (");
		// status defaults to 1, which isActive reads as active; role and version default to 0.
		// UNIQUE(jid, roomId) rejects a second row for the same member in the same room.
		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("jid").append(" VARCHAR,");
		sb.append("roomId").append(" VARCHAR,");
		sb.append("identity_type").append(" VARCHAR,");
		sb.append("status").append(" INTEGER DEFAULT 1,");
		sb.append("JoinedOn").append(" VARCHAR,");
		sb.append("role").append(" INTEGER DEFAULT 0,");
		sb.append("version").append(" INTEGER DEFAULT 0,");
		sb.append("attribute1").append(" VARCHAR,");
		sb.append("attribute2").append(" VARCHAR,");
		sb.append("attribute3").append(" VARCHAR,");
		sb.append("UNIQUE(").append("jid").append(',').append("roomId").append(")");
		sb.append(");");
		db.execSQL(sb.toString());
		// jid and roomId get separate indexes so lookups by either column alone can use one.
		createIndexes(db);
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(tableName, "jid"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "roomId"));
	}
	
	protected static void dropTable(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.dropTableSql(tableName));
	}
	
	static void addVersionColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + "version" + " INTEGER DEFAULT 0");
	}
	
	static void addRoleColumn(SQLiteDatabase db) {
		// Unlike createTable, this column has no DEFAULT, so rows that already exist get NULL in
		// role.
		db.execSQL("ALTER TABLE "+ tableName + " ADD COLUMN " + "role" + " INTEGER");
		
		ContentValues cv = new ContentValues();
		cv.put("key", ElvavoDatabase.Chat.membershipSynced.getKey());
		cv.put("value", false); // set not synced yet
		// CONFLICT_REPLACE replaces a conflicting row instead of failing, so running this again
		// rewrites the same setting.
		long id = db.insertWithOnConflict(DBSetting.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		Log.debug("Updated UserMembershipSynced : " + id);
		
		cv = new ContentValues();
		cv.put("key", ElvavoDatabase.Chat.membershipSyncTime.getKey());
		cv.put("value", (long) 0); // set synced time to the lowest
		id = db.insertWithOnConflict(DBSetting.table.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		Log.debug("Updated UserMembershipLastSyncTime : " + id);
	}
	
	/**
	 * Builds a copy with the same schema as createTable, copies rows across, drops the original
	 * and renames the copy into its place. Dropping the table also drops its indexes, which is why
	 * they are created again at the end.
	 */
	static void recreateTable(SQLiteDatabase db) {
		String tableName_tmp = tableName + "_tmp";
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(tableName_tmp).append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("jid").append(" VARCHAR,");
		sb.append("roomId").append(" VARCHAR,");
		sb.append("identity_type").append(" VARCHAR,");
		sb.append("status").append(" INTEGER DEFAULT 1,");
		sb.append("JoinedOn").append(" VARCHAR,");
		sb.append("role").append(" INTEGER DEFAULT 0,");
		sb.append("version").append(" INTEGER DEFAULT 0,");
		sb.append("attribute1").append(" VARCHAR,");
		sb.append("attribute2").append(" VARCHAR,");
		sb.append("attribute3").append(" VARCHAR,");
		sb.append("UNIQUE(").append("jid").append(',').append("roomId").append(")");
		sb.append(");");
		db.execSQL(sb.toString());
		
		String[] src_dst_columns = new String[]{
				"_id",
				"jid",
				"roomId",
				"identity_type",
				"status",
				"JoinedOn",
				"role",
				"version",
				"attribute1",
				"attribute2",
				"attribute3"
		};
		
		sb.setLength(0);
		sb.append("INSERT INTO ").append(tableName_tmp).append(" SELECT ");
		for (String column : src_dst_columns) {
			sb.append(tableName).append('.').append(column).append(" AS ").append(column).append(',');
		}
		// Removes the comma left after the last column in the loop.
		sb.deleteCharAt(sb.length()-1);		
		sb.append(" FROM ").append(tableName);
		// Rows whose role is the Creator code are not copied. Rows with a NULL role are also left
		// out, because NULL != x is not true in SQL.
		sb.append(" WHERE ").append("role").append(" != ").append(ElvavoChatMemberRole.Creator.getCode());
		db.execSQL(sb.toString());
		
		dropTable(db);
		
		db.execSQL("ALTER TABLE "+ tableName_tmp + " RENAME TO "+ tableName);
		createIndexes(db);
	}
	
	protected DBChatParticipant() {
	}
	
	public ElvavoTable hasListeners() {
		return table;
	}
	
	public String getJid() {
		return getValue("jid");
	}
	public void setJid(String address) {
		setValue("jid", address);
	}
	
	public String getRoomId() {
		return getValue("roomId");
	}
	public void setRoomId(String roomId) {
		setValue("roomId", roomId);
	}
	
	public void setRole(ElvavoChatMemberRole role) {
		 setValue("role", role.getCode());
	}
	
	public ElvavoChatMemberRole getRole() {
		// A role value that cannot be read falls back to code 0 before conversion.
		return ElvavoChatMemberRole.fromCode(getIntOrDefault("role", 0));
	}
	
	public void setVersion(long version) {
		 setValue("version", version);
	}
	
	public long getVersion() {
		// Read through the int getter and widened to long, although setVersion stores a long.
		return getIntOrDefault("version", 0);
	}

	public void setIdentityType(ElvavoChatType type) {
		setValue("identity_type", type.name());
	}

	public ElvavoChatType getIdentityType() {
		String value = getValue("identity_type");
		// valueOf throws IllegalArgumentException when the stored name matches no ElvavoChatType
		// constant.
		return value == null ? null : ElvavoChatType.valueOf(value);
	}
	
	/**
	 * A missing status counts as active, the same as the column default of 1.
	 */
	public boolean isActive() {
		return getIntOrDefault("status", 1) == 1;
	}
	public void setActive(boolean value) {
		setValue("status", (value ? 1 : 0));
	}

	public String getJoinedOn() {
		return getValue("JoinedOn");
	}
	public void setJoinedOn(String value) {
		setValue("JoinedOn", value);
	}
	
	public void setAttribute1(String nickNameStr) {
		setValue("attribute1", nickNameStr);
	}

	public String getAttribute1() {
		return getValue("attribute1");
	}
}
