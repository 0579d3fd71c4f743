/*
 * Mirrors native address book contacts in the NativeContact table, with one row per unique
 * contactId. Each row holds a name, its sort key, version strings, and the contact's phone numbers
 * and emails packed into text columns. Static methods create the table and indexes and apply
 * upgrade steps that add columns and rebuild indexes. Inserts go through one static compiled
 * statement shared by all instances; it is compiled on first use and dropped after each save or by
 * clearMemoryCache. setPhoneNumbers writes phone sets as separator-joined text, and
 * getPhoneNumbers parses them back in pairs.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBNativeContact extends ManagedObject {
    public static final ElvavoTable table = ElvavoTable.NativeContact;
    protected static final String tableName = table.getTableName();
    
    public static final String[] columnNames = 
        new String[]{"version",
            "isElvavoUser",
            "contactId", 
            "pinYinName", 
            "displayName", 
            "phoneSetVersion",
            "emailSetVersion",
            "phoneNumberSet",
            "emailSet"};

    /**
     * Shared by every instance. Null means the next getInsertStatement compiles it again.
     */
    protected static SQLiteStatement statement = null;
    
    protected DBNativeContact(){
        super();
    }
    
    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }
    
    protected static void createTable(SQLiteDatabase db) {
        // version defaults to -1, the same value getVersion returns when no value is present.
        final String sql = "CREATE TABLE " + DBNativeContact.tableName + " (" + 
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "version" + " INTEGER DEFAULT -1," +
                "isElvavoUser" + " INTEGER," +
                "contactId" + " INTEGER UNIQUE NOT NULL," + 
                "pinYinName" + " VARCHAR," +
                "displayName" + " VARCHAR," +
                "phoneSetVersion" + " VARCHAR," +
                "emailSetVersion" + " VARCHAR," +
                "phoneNumberSet" + " VARCHAR," +
                "emailSet" + " VARCHAR" + 
                ");";

        Log.info(DBNativeContact.tableName, "sql:" + sql);

        // A failure creating the table or an index is logged, not thrown.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception ex) {
            Log.error("Error on create DBNativeContact", ex);
        }
    }
    
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "contactId"));
        db.execSQL(ElvavoDB.createCompositeIndexSql(tableName,
                        "displayName",
                        "phoneSetVersion",
                        "emailSetVersion"));        
    }
    
    /**
     * Each column is added in its own try, so if phoneSetVersion fails, for instance because it
     * already exists, emailSetVersion is still attempted. Each statement is closed in its own
     * finally.
     */
    public static void addSetVersionColumns(SQLiteDatabase db) {
        SQLiteStatement statPhoneSetVersion = null;
        try {
            statPhoneSetVersion = db.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN " + "phoneSetVersion" + " VARCHAR");
            
            statPhoneSetVersion.execute();
        } catch (Exception e) {
            Log.error("Exception -- updateTable111 - ", e);
        } finally {
            if (statPhoneSetVersion != null) {
                statPhoneSetVersion.close();
            }
        }

        SQLiteStatement statEmailSetVersion = null;
        try {
            statEmailSetVersion = db.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN " + "emailSetVersion" + " VARCHAR");
            
            statEmailSetVersion.execute();
        } catch (Exception e) {
            Log.error("Exception -- updateTable111 - ", e);
        } finally {
            if (statEmailSetVersion != null) {
                statEmailSetVersion.close();
            }
        }
    }
    
    public static void addSetColumns(SQLiteDatabase db) {
        SQLiteStatement stat = null;
        // Both columns share one try, so if the first ALTER fails the second is never attempted.
        // stat is set to null after the first close so the finally block does not close it twice.
        try {
            stat = db.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN " + "phoneNumberSet" + " VARCHAR");
            
            stat.execute();
            stat.close();
            stat = null;
            
            stat = db.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN " + "emailSet" + " VARCHAR");
            
            stat.execute();
        } catch (Exception e) {
            Log.error("Exception -- updateTable127 - ", e);
        } finally {
            if (stat != null) {
                stat.close();
            }
        }
    }

    public static void rebuildIndexes(SQLiteDatabase db) {
        // Drops the index on version, then adds the composite index on displayName and the two
        // set-version columns.
        db.execSQL(ElvavoDB.dropIndexSql(tableName, "version"));

        db.execSQL(ElvavoDB.createCompositeIndexSql(tableName,
                        "displayName",
                        "phoneSetVersion",
                        "emailSetVersion"));
    }

    public int delete() {
        // Deletes by contactId, not _id, and the UNIQUE constraint means at most one row matches.
        // An unset contactId reads as -1.
        String where = "contactId=?";
        String[] whereArgs = {String.valueOf(getContactId())};
        
        return ManagedObjectContext.deleteRows(table, where, whereArgs);
    }
    
    public ElvavoTable getElvavoTable() {
        return table;
    }

    @Override
    public String[] getInsertColumns() {
        return columnNames;
    }
    
    @Override
    public void onSaveComplete() {
        // Clearing the shared statement after each save makes the next insert compile a fresh one
        // against whatever ElvavoDB.getDatabase() returns at that point.
        DBNativeContact.statement = null;
    }

    /**
     * Drops the cached insert statement, the table's only in-memory state.
     */
    public static void clearMemoryCache() {
        DBNativeContact.statement = null;
    }

    @Override
    public SQLiteStatement getInsertStatement() {
        if (DBNativeContact.statement == null) {
            DBNativeContact.statement =
                compileInsert(ElvavoDB.getDatabase(), tableName, columnNames);
        }
        
        return DBNativeContact.statement;
    }

    public boolean isElvavoUser() {
        String temp = getValue("isElvavoUser");

        if (temp == null) {
            return false;
        }

        // Any nonzero integer text reads as true and null reads as false. Non-numeric text throws.
        return (Integer.parseInt(temp) != 0 ? true : false);
    }

    public void setElvavoUser(boolean isElvavoUser) {
        setValue("isElvavoUser", isElvavoUser);
    }

    /**
     * A missing contactId reads as -1, unlike DBElvavoUser, where it reads as 0.
     */
    public long getContactId() {
        String value = getValue("contactId");
        final long contactId = value != null ? Long.parseLong(value) : -1;
        return contactId;
    }

    public void setContactId(long contactId) {
        setValue("contactId", contactId);
    }
    
    /**
     * Returns -1 for a null value and also, after logging, for text that is not an integer.
     */
    public int getVersion() {
        String value = getValue("version");
        int version = -1;
        
        // Note: No value will be represented as -1
        if (value != null) {
            try {
                version = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.error("Failed parsing contact version with value " + value);
                return -1;
            }
        }
        
        return version;
    }
    
    public void setVersion(final int version) {
        setValue("version", version);
    }

    public String getPhoneSetVersion() {
        return getValue("phoneSetVersion");
    }
    
    public void setPhoneSetVersion(final String version) {
        setValue("phoneSetVersion", version);
    }
    
    public String getEmailSetVersion() {
        return getValue("emailSetVersion");
    }
    
    public void setEmailSetVersion(final String version) {
        setValue("emailSetVersion", version);
    }
    
    public String getPinYinName() {
        return getValue("pinYinName");
    }

    private void setPinYinName(String pname) {
        setValue("pinYinName", pname);
    }

    public String getDisplayName() {
        return getValue("displayName");
    }

    public void setDisplayName(String displayName) {
        setValue("displayName", displayName);
        // Keeps pinYinName in step with the name by deriving it through
        // NativeContactHelper.getSortKey. setPinYinName is private, so callers cannot set the sort
        // key apart from the name.
        setPinYinName(NativeContactHelper.getSortKey(displayName));
    }
    
    public void setPhoneNumbers(Set<DBNativeContactPhone> dbNativeContactPhoneSet) {
        if (dbNativeContactPhoneSet == null || dbNativeContactPhoneSet.isEmpty()) {
            setValue("phoneNumberSet", "");
        } else {
            // Each element's toString already joins number and flag with the same separator, so
            // the stored text is a flat list of number and flag pairs. Example: 123 enabled and
            // 456 disabled give 123__,,,,__true__,,,,__456__,,,,__false, in the set's iteration
            // order. A null or empty set stores an empty string.
            setValue("phoneNumberSet", TextUtils.join("__,,,,__", dbNativeContactPhoneSet));
        }
    }
    
    public Set<DBNativeContactPhone> getPhoneNumbers() {
        Set<DBNativeContactPhone> dbNativeContactPhoneSet = new HashSet<DBNativeContactPhone>();
        
        String dbNativeContactPhoneString =  getValue("phoneNumberSet");
        
        if (!TextUtils.isEmpty(dbNativeContactPhoneString)) {
            List<String> dbNativeContactPhoneList = Arrays.asList(dbNativeContactPhoneString.split("__,,,,__"));
            
            // Walks the split parts two at a time: the even index is the number and the next part
            // is its flag. Only the exact text true enables a number. With an odd count the last
            // number has no flag, so get(i + 1) throws, the error is logged, and that entry is
            // skipped.
            for (int i = 0; i < dbNativeContactPhoneList.size(); i = i + 2) {
                try {
                    DBNativeContactPhone dbNativeContactPhone =
                        new DBNativeContactPhone(dbNativeContactPhoneList.get(i), TextUtils.equals("true", dbNativeContactPhoneList.get(i + 1)));
                    dbNativeContactPhoneSet.add(dbNativeContactPhone);
                } catch (Exception e) {
                    Log.error(tableName, "Failed to get phone set", e);
                }
            }
        }

        return dbNativeContactPhoneSet;
    }
    
    public void setEmailSet(Set<String> emailSet) {
        if (emailSet == null || emailSet.isEmpty()) {
            // Emails are joined with the same separator. A null or empty set stores an empty
            // string.
            setValue("emailSet", "");
        } else {
            setValue("emailSet", TextUtils.join("__,,,,__", emailSet));
        }
    }
    
	@Override
	public boolean isPersistent() {
		return true;
	}

	public static class DBNativeContactPhone {
	    public final String phoneNumber;
	    public boolean enabled;
	    
	    public DBNativeContactPhone(String phoneNumber, boolean enabled) {
	        this.phoneNumber = phoneNumber;
	        this.enabled = enabled;
	    }
	    
        @Override
        public String toString() {
            // This is the format getPhoneNumbers reads back, so changing it breaks parsing of rows
            // already stored.
            return phoneNumber + "__,,,,__" + (enabled ? "true" : "false");
        }
    }
}
