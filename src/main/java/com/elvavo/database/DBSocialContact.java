/*
 * Maps rows of the social contact table to a ManagedObject and holds the SQL that creates, drops,
 * migrates and rebuilds that table. Each setter writes a named column through setValue and each
 * getter reads one through getValue, so those column names must match the CREATE TABLE text. The
 * static schema methods take an open SQLiteDatabase. recreate and hasListeners drop the table
 * before they create it. addNameColumn fills the new name column from separate name parts and then
 * rebuilds DBSocialContactView, which reads this table. Schema errors are logged and not rethrown,
 * so callers never see a failure.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

public class DBSocialContact extends ManagedObject {

    /**
     * The table entry this class maps to; tableName is its SQL name and is spliced into every
     * statement below and into the view SQL in DBSocialContactView.
     */
    public static final ElvavoTable table = ElvavoTable.SocialContact;
    public static final String tableName = table.getTableName();

    /**
     * Goes through getElvavoTable so that a subclass overriding it, as DBSocialContactView does,
     * resolves to its own table.
     */
    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    protected DBSocialContact() {
        super();
    }

    protected DBSocialContact(boolean cursor) {
        super(cursor);
    }

    /**
     * The UNIQUE key allows one row per social id, network and jid, and socialNetworkId points at
     * a DBSocialNetwork row. A failed CREATE TABLE skips the indexes, and either failure is logged
     * and swallowed.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "version VARCHAR," +
                "isElvavoUser INTEGER," +
                "jid VARCHAR," +
                "type VARCHAR NOT NULL," +
                "email VARCHAR," +
                "name VARCHAR," +
                "pictureUrl VARCHAR," +
                "profileUrl VARCHAR," +
                "coverUrl VARCHAR," +
                "sex VARCHAR," +
                "socialId VARCHAR NOT NULL," +
                "socialType VARCHAR," +
                "socialName VARCHAR," +
                "socialNetworkId INTEGER REFERENCES " + DBSocialNetwork.tableName + "(_id)," +
                "UNIQUE(socialId,socialNetworkId,jid)" +
                ");";

        try {
            db.execSQL(sql);
            createIndexes(db);

        } catch (Exception e) {
            Log.error("Error on create DBSocialContact!", e);
        }
    }

    /**
     * Has no try of its own, so the first failing index stops the rest and the exception reaches
     * the catch in createTable.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "socialId"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "jid"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "type"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "socialNetworkId"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "isElvavoUser"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "version"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "socialType"));
    }

    /**
     * All seven index drops share one try, so one failure skips the drops after it; the table drop
     * has its own try and runs either way.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "socialId"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "jid"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "type"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "socialNetworkId"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "isElvavoUser"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "version"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "socialType"));

        } catch (Exception e) {
            Log.error("Failed to drop DB table index SocialContact.", e);
        }

        try {
            db.execSQL(ElvavoDB.dropTableSql(tableName));
        } catch (Exception e) {
            Log.error("Failed to drop DB table SocialContact.", e);
        }
    }

    /**
     * Drops and creates the table again, which discards every row.
     */
    protected static void recreate(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    /**
     * Errors, such as the column already existing, are logged and ignored, so a repeat call only
     * logs.
     */
    protected static void addCoverUrlColumn(SQLiteDatabase db) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append("coverUrl VARCHAR DEFAULT NULL");
            db.execSQL(sb.toString());
        } catch (Exception e) {
            Log.e("DBSocialContact", "cannot alter table for coverUrl");
        }
    }

    // Adds the "name" column, fills it from the old name parts and rebuilds the view.
    protected static void addNameColumn(SQLiteDatabase db) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append("name VARCHAR");
            db.execSQL(sb.toString());

            String[] allColumns = new String[] {
                    "_id",
                    "firstNameOrFullName",
                    "middleName",
                    "lastName"
            };

            // Reads name-part columns that createTable does not define; on a table without them
            // this query throws, the catch logs it, and the name column added above stays unfilled
            // while the view is not rebuilt.
            Cursor cursor = db.query(tableName, allColumns, null, null, null, null, null, null);

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // The loop is entered only when there is at least one row, so an empty table
                    // goes straight to close; each row gets its own update keyed by _id.
                    do {
                        String firstName = cursor.getString(cursor.getColumnIndex("firstNameOrFullName"));
                        String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
                        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                        String name = buildFullName(firstName, middleName, lastName);

                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", name);
                        db.update(tableName, contentValues, "_id=?", new String[]{String.valueOf(id)});
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // The view lists the name column by name, so it is dropped and then created again once
            // the column exists; createIndexes is the method that creates the view.
            DBSocialContactView.dropView(db);
            DBSocialContactView.createIndexes(db);
        } catch (Exception e) {
            Log.e("DBSocialContact", "cannot alter table for name");
        }
    }

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones: ("Ann", null,
     * "Lee") gives "Ann Lee", ("", "Jo", "") gives "Jo", and all empty gives "".
     */
    private static String buildFullName(String firstName, String middleName, String lastName) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(firstName)) {
            sb.append(firstName);
        }

        if (!TextUtils.isEmpty(middleName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(middleName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(lastName);
        }

        return sb.toString();
    }

    /**
     * Does the same drop-then-create as recreate, but on the database from ElvavoDB.getDatabase();
     * all rows are lost.
     */
    public static void hasListeners() {
        SQLiteDatabase db = ElvavoDB.getDatabase();
        dropTable(db);
        createTable(db);
    }

    /**
     * Deletes through ManagedObjectContext.deleteRows and returns its result; the four arguments
     * bind to the four placeholders in the order given, with the int converted by String.valueOf.
     */
    public static int countMatching(String jid, String socialType, String socialNetworkId, int contactVersion) {
        return ManagedObjectContext.deleteRows(
                table,
                "jid=? AND type=? AND socialId=? AND socialNetworkId=?",
                new String[]{
                        jid,
                        socialType,
                        socialNetworkId,
                        String.valueOf(contactVersion)
                });
    }

    /**
     * Returns this class's table; DBSocialContactView overrides it to return the view.
     */
    public ElvavoTable getElvavoTable() {
        return table;
    }

    public void setElvavoUser(boolean isElvavoUser) {
        this.setValue("isElvavoUser", isElvavoUser);
    }

    public String getJid() {
        return this.getValue("jid");
    }

    public void setJid(String jid) {
        this.setValue("jid", jid);
    }

    /**
     * Stores the enum constant's name; a null type throws NullPointerException.
     */
    public void setType(SocialUserType type) {
        this.setValue("type", type.name());
    }

    public void setEmail(String email) {
        this.setValue("email", email);
    }

    public String getName() {
        return this.getValue("name");
    }

    public void setName(String name) {
        this.setValue("name", name);
    }

    public String getPictureUrl() {
        return this.getValue("pictureUrl");
    }

    public void setPictureUrl(String pictureUrl) {
        this.setValue("pictureUrl", pictureUrl);
    }

    public void setProfileUrl(String profileUrl) {
        this.setValue("profileUrl", profileUrl);
    }

    public String getCoverUrl() {
        return this.getValue("coverUrl");
    }

    public void setCoverUrl(String coverUrl) {
        this.setValue("coverUrl", coverUrl);
    }

    public String getSex() {
        return this.getValue("sex");
    }

    public void setSex(String sex) {
        this.setValue("sex", sex);
    }

    public String getSocialId() {
        return this.getValue("socialId");
    }

    public void setSocialId(String socialId) {
        this.setValue("socialId", socialId);
    }

    /**
     * The stored enum name read back; null when none is stored.
     */
    public SocialNetworkType getSocialType() {
        String type = this.getValue("socialType");
        // valueOf throws IllegalArgumentException if the stored text names no SocialNetworkType
        // constant.
        return type == null ? null : SocialNetworkType.valueOf(type);
    }

    /**
     * Stores type.name(), the form getSocialType parses back; a null type throws
     * NullPointerException.
     */
    public void setSocialType(SocialNetworkType type) {
        this.setValue("socialType", type.name());
    }

    public void setSocialNetworkId(long socialNetworkId) {
        this.setValue("socialNetworkId", socialNetworkId);
    }

    public void setVersion(String version) {
        this.setValue("version", version);
    }
}
