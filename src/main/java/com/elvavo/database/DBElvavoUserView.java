/*
 * Defines and reads a SQL view that collapses ElvavoUser to one row per jid. It adds a blocked
 * flag, profile fields from the user profile table, and the linked native contact's names.
 * createView builds the view and dropView removes it. recreateView runs the two in that order so
 * that a changed definition takes effect. The class offers getters only, for columns the view
 * produces.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

/**
 * Row of the ElvavoUserView view: one row per jid, joined with block, profile and native contact
 * data.
 */
public class DBElvavoUserView extends ManagedObject {
    public static final ElvavoTable table = ElvavoTable.ElvavoUserView;
    public static final String tableName = table.getTableName(); 
    
    public DBElvavoUserView(){
    	super(true);
    }
    
    @Override
    public M800Table getTable() {
    	return hasListeners();
    }
    
    public ElvavoTable hasListeners() {
        return table;
    }
    
    protected static void createView(SQLiteDatabase db) {
        // Groups by jid with MIN(contactId). SQLite takes the other bare columns from the row
        // holding that minimum, so a jid paired with contacts 3 and 9 yields the row for contact
        // 3. That contactId then drives the native contact join.
        String innerQuery = "SELECT _id, MIN (contactId), " +
                "contactId, " +
                "jid, " +
                "phone, " +
                "subscriptionStatus" +
                " FROM " + DBElvavoUser.tableName +
                " GROUP BY jid";

        // IF NOT EXISTS leaves an existing view definition in place, so recreateView drops it
        // first. displayName prefers the native contact name, then the profile name, then ''.
        // pinYinName falls back the same way to '~' and is lowercased; '~' sorts after the
        // lowercase ASCII letters by byte value.
        String createSQL = "CREATE VIEW IF NOT EXISTS " +
                DBElvavoUserView.tableName + " AS SELECT " +

                "A._id _id, " +
                "A.contactId contactId, " +
                "A.jid jid, " +
                "A.phone phone, " +
                "A.subscriptionStatus subscriptionStatus, " +

                "(B._id IS NOT NULL) blocked, " +

                "C.gender gender, " +
                "C.appPlatform appPlatform, " +
                "C.appVersion appVersion, " +
                "C.coverImage coverImage, " +
                "C.video video, " +
                "C.videoThumb videoThumb, " +
                "C.birthday birthday, " +
                "C.image image, " +
                "C.email email, " +
                "C.lastUpdateDate lastUpdateDate, " +
                "C.status status, " +
                "C.name elvavoName, " +
                "C.pinYinName elvavoPinYinName, " +

                "COALESCE (D.displayName, " +
                "C.name, " +
                "'') displayName, " +

                "LOWER (COALESCE (D.pinYinName, " +
                "C.pinYinName, " +
                "'~')) pinYinName" +

                " FROM (" + innerQuery + ") A" +
                " LEFT JOIN " + DBBlockedUser.TABLE_NAME + " B USING (jid)" +
                " LEFT JOIN " + DBUserProfile.userProfileTableName + " C USING (jid)" +
                " LEFT JOIN " + DBNativeContact.tableName + " D USING (contactId)";

        try {
            db.execSQL(createSQL);
        } catch (Exception ex) {
            Log.error("Error on create DBElvavoUserView", ex);
        }
    }
    
    /**
     * Errors are logged, not thrown, so createView still runs during recreateView.
     */
    protected static void dropView(SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + DBElvavoUserView.tableName);
        } catch (Exception ex) {
            Log.error("Small problem on recreate DBElvavoUserView", ex);
        }
    }
    
    public static void recreateView(SQLiteDatabase db) {
        dropView(db);
        createView(db);
    }
    
    public long getContactId() {
    	String value = getValue("contactId");
    	return (value == null) ? 0 : Long.parseLong(value);
    }
    
    public String getJid() {
    	return getValue("jid");
    }
    
    public String getPhone() {
    	return getValue("phone");
    }
    
    public String getStatus() {
    	return getValue("status");
    }
    
    public boolean isBlocked() {
    	Integer value = getInteger("blocked");
    	// blocked is 1 when the jid has a row in the blocked table and 0 otherwise. A null value
    	// also reads as not blocked.
    	return (value == null) ? false : value != 0;
    }
    
    public Integer getGender() {
    	return getInteger("gender");
    }
    
    public String getDisplayName() {
    	return getValue("displayName");
    }
    
    public String getPinYinName() {
    	return getValue("pinYinName");
    }
}
