/*
 * Maps rows of the ElvavoUser table to typed getters and setters over the ManagedObject value
 * store, with one row for each pairing of a jid with a native contact id. The static methods build
 * the table and its indexes, add the two later columns during upgrades, and delete rows either by
 * jid alone or by jid and contact id. Inserts list the nine columns in columnNames and leave _id
 * to AUTOINCREMENT. getDisplayName reads two other sources through ManagedObjectFactory to pick a
 * name.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvavo.Log;
import com.elvavo.roster.ElvavoRosterItem;

/**
 * Row of the ElvavoUser table. The pair (contactId, jid) is unique, so the same jid can appear
 * under several contacts.
 */
public class DBElvavoUser extends ManagedObject implements IElvavoUser {
    public static final ElvavoTable table = ElvavoTable.ElvavoUser;
    protected static final String tableName = table.getTableName();
    
    /**
     * Columns written on insert. _id is absent so SQLite assigns it through AUTOINCREMENT.
     */
    private final static String[] columnNames = {
        "carrier",
        "contactId", 
        "jid",
        "phone", 
        "status", 
        "version",
        "verified",
        "addressBookIntegrationRawId",
        "subscriptionStatus"};
    
    protected DBElvavoUser(){
    	super();
    }
    
    @Override
    public M800Table getTable() {
    	return hasListeners();
    } 
    
    protected static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + DBElvavoUser.tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "version" + " INTEGER," +
                        "carrier" + " VARCHAR," +
                        "contactId" + " INTEGER NOT NULL," +
                        "jid" + " VARCHAR NOT NULL," +
                        "phone" + " VARCHAR," +
                        "verified" + " VARCHAR," +
                        "status" + " VARCHAR," +
                        "addressBookIntegrationRawId" + " INTEGER DEFAULT -1 NOT NULL," +
                        "subscriptionStatus" + " VARCHAR," +
                        "UNIQUE(" + "contactId" + "," + "jid" + ")" +
                        ");";
        
        // Table and index creation share one catch, so a failure is logged rather than thrown. A
        // failed CREATE TABLE also skips the indexes.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception ex) {
            Log.error("Error on create DBElvavoUser", ex);
        }
    }
    
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "contactId"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "jid"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "phone"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "version"));
    }
    
    /**
     * Upgrade step that adds the column, with existing rows getting -1 from the DEFAULT. An error,
     * such as the column already being there, is logged and swallowed.
     */
    static void addAddressBookIntegrationRawIdColumn(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + tableName
                    + " ADD COLUMN " + "addressBookIntegrationRawId"
                    +  " INTEGER DEFAULT -1 NOT NULL");
        } catch (Exception e) {
            Log.error("exception -- updateTable104 ", e);
        }
    }

    static void addSubscriptionStatusColumn(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                    + "subscriptionStatus" + " VARCHAR");
        } catch (Exception e) {
            Log.error("exception -- updateTable134 ", e);
        }
    }

    /**
     * Removes the jid from every contact it is paired with and returns what deleteRows reports.
     * deleteByJidAndContactId removes a single pairing, since (contactId, jid) is unique.
     */
    public static int deleteByJid(String jid) {
        String where = "jid=?";
        String[] args = {jid};

        return ManagedObjectContext.deleteRows(ElvavoTable.ElvavoUser, where, args);
    }

    public static int deleteByJidAndContactId(String jid, long contactId) {
        String where = "jid=? AND contactId=?";
        String[] args = {jid, String.valueOf(contactId)};

        return ManagedObjectContext.deleteRows(ElvavoTable.ElvavoUser, where, args);
    }

    public ElvavoTable hasListeners() {
        return table;
    }

    @Override
    public String[] getInsertColumns() {
        return columnNames;
    }
    
    @Override
    public SQLiteStatement getInsertStatement() {
    	// A new statement is compiled on each call, whereas DBNativeContact caches its own.
    	return compileInsert(ElvavoDB.getDatabase(), tableName, columnNames);
    }
    
    public void setCarrier(String carrier) {
        setValue("carrier", carrier);
    }    
    
    public long getContactId() {
    	String value = getValue("contactId");
    	// A null value reads as 0, the no-contact marker. Non-numeric text would throw
    	// NumberFormatException.
    	return (value == null) ? 0 : Long.parseLong(value);
    }

    public void setContactId(long contactId) {
    	setValue("contactId", contactId);
    }

    /**
     * A contact id of 0 means no native contact is linked.
     */
    public boolean isNativeContact() {
        return getContactId() > 0;
    }

    /**
     * The linked native contact's name, else the profile name, else "" (as the user view gives it).
     */
    public String getDisplayName() {
        // The native contact is looked up only for a positive contactId. Example: contactId 7
        // whose contact is named Ann gives Ann. With contactId 0 the lookup is skipped and the
        // profile text for the jid is used. If there is no profile text either, the result is "".
        DBNativeContact nativeContact = isNativeContact() ? ManagedObjectFactory.NativeContact.getNativeContact(getContactId()) : null;
        String name = nativeContact != null ? nativeContact.getDisplayName() : null;
        if (name == null) {
            name = ManagedObjectFactory.UserProfile.getUserProfileText(getJid());
        }
        return name == null ? "" : name;
    }

    public void setIntegrationRawId(long rawId) {
        setValue("addressBookIntegrationRawId", rawId);
    }
    
    public String getJid() {
    	return getValue("jid");
    }

    public void setJid(String jid) {
    	setValue("jid", jid);
    } 
    
    public String getPhone() {
    	return getValue("phone");
    }

    public void setPhone(String phoneNo) {
    	setValue("phone", phoneNo);
    }    

    public String getStatus() {
    	return getValue("status");
    }
    
    public void setStatus(String status) {
    	setValue("status", status);
    }
    
    public boolean isUnverified() {
        // A row whose verified column is null is neither verified nor unverified, since both
        // checks return false.
        return "0".equals(getValue("verified"));
    }

    public boolean isVerified() {
        return "1".equals(getValue("verified"));
    }

    public void setVerified(boolean verified) {
        setValue("verified", verified ? 1 : 0);
    }

    public void setSubscriptionStatus(final ElvavoRosterItem.Subscription status) {
        // Stores the enum constant's name. Null clears the column.
        setValue("subscriptionStatus", status == null ? null : status.name());
    }

	@Override
	public boolean isPersistent() {
		return true;
	}

}
