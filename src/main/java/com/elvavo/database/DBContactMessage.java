/*
 * Stores the contacts shared in chat messages, one row per contact with its phone, name, jid and
 * contactId, linked to a chat message by messageId. createTable builds the table and its indexes,
 * and the accessors read and write single columns.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Purpose of this class is to store contact sharing messages 
 *
 */
public class DBContactMessage extends ManagedObject {

	private static final String logTag = "DBContactMessage";
	
	public final static ElvavoTable table = ElvavoTable.ContactMessage; 

	private final static String tableName = table.getTableName();
	
	protected static void createTable(SQLiteDatabase db) {
		
		// messageId references the chat message table with ON DELETE CASCADE, so while SQLite
		// foreign-key enforcement is on, deleting a message also deletes its contact rows.
		// DEFERRABLE INITIALLY DEFERRED delays the check until commit.
		String sql = "CREATE TABLE " + tableName + 
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"messageId VARCHAR," +
				"roomId VARCHAR," +
				"phone VARCHAR,"+
				"name VARCHAR,"+
				"jid VARCHAR,"+
				"contactId INTEGER,"+
				" FOREIGN KEY (messageId" +
				") REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(messageId" +
				") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);";
		
		db.execSQL(sql);
		
		createIndexes(db);
	}
	
	private static void createIndexes(SQLiteDatabase db) {

		String sql;
		
		// PK _ID =======================================================================================================================================
		sql = ElvavoDB.createIndexSql(tableName, "_id");
		db.execSQL(sql);
		
		// MESSAGE ID ================================================================================================================================
		sql = ElvavoDB.createIndexSql(tableName, "messageId");
		db.execSQL(sql);
	}


	@Override
	public M800Table getTable() {
		return table;
	}

	public void setMessageId(String messageId) {
		setValue("messageId", messageId);
	}

	public void setRoomId(String roomId) {
		setValue("roomId", roomId);
	}
	
	public String getPhone() {
		return getValue("phone");
	}

	public void setPhone(String contactPhone) {
		setValue("phone", contactPhone);
	}
	
	public String getName() {
		return getValue("name");
	}

	public void setName(String contactName) {
		setValue("name", contactName);
	}
	
	public String getJid() {
		return getValue("jid");
	}

	public void setJid(String contactJid) {
		setValue("jid", contactJid);
	}
	
	public long getContactId() {
        Long id = getLongValue("contactId");
        // An unset contactId reads as 0.
        return id == null ? 0 : id;
	}
	
	public void setContactId(long contactId) {
		setValue("contactId", contactId);
	}
}
