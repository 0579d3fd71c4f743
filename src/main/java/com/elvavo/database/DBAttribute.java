/*
 * Generic attribute rows of name, value, type and extra1. One row exists per (name,type,extra1)
 * triple, and an insert with an existing triple replaces the row. Besides creating and dropping
 * the table, migrateTable rebuilds it through a temporary copy. migrateNotifications turns
 * notification values into text states and copies each chat room's smart notification status into
 * room_property attribute rows.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBAttribute extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.Attribute;
    private static final String TABLE_NAME = TABLE.getTableName();

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    protected static void createTable(SQLiteDatabase db) {
        // With ON CONFLICT REPLACE, storing the same name, type and extra1 again replaces the
        // earlier row rather than adding one.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name VARCHAR,"
                + "value BLOB,"
                + "type VARCHAR,"
                + "extra1 VARCHAR, "
                + "UNIQUE (name,type,extra1) ON CONFLICT REPLACE"
                + ");";
        // createIndexes throws out to this catch, so an index failure is only logged and the table
        // stays.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error on create DBAttribute", e);
        }
    }

    /**
     * There is no try here. A failing statement skips the remaining indexes, and the exception
     * goes to the caller: createTable and migrateTable catch and log it.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "name"));
        db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "type"));
        db.execSQL(ElvavoDB.createCompositeIndexSql(TABLE_NAME, "type", "name", "extra1"));
    }

    /**
     * The three index drops share one try, so a failure stops the later index drops. The table
     * drop in the next try is still attempted.
     */
    protected static void dropIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "name"));
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "type"));
            db.execSQL(ElvavoDB.dropCompositeIndexSql(TABLE_NAME, "type", "name", "extra1"));
        } catch (Exception e) {
            Log.error("Error on drop index DBAttribute", e);
        }
        try {
            db.execSQL(ElvavoDB.dropTableSql(TABLE_NAME));
        } catch (Exception e) {
            Log.error("Error on drop DBAttribute", e);
        }
    }

    /**
     * The table is rebuilt in place. Its rows are copied into attribute_tmp, the old indexes and
     * table are dropped, the copy is renamed to the table name and the indexes are created again.
     * If creating or filling the temporary table fails, the method returns before dropping
     * anything, so the original table is left as it was.
     */
    protected static void migrateTable(SQLiteDatabase db) {
        //Create the temporary table
        String tmp = "attribute_tmp";
        String createTmp = "CREATE TABLE " + tmp + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name VARCHAR,"
                + "value BLOB,"
                + "type VARCHAR,"
                + "extra1 VARCHAR,"
                + "UNIQUE (name,type,extra1) ON CONFLICT REPLACE"
                + ");";


        try {
            // Fails, for example, if attribute_tmp already exists. The method then stops before
            // any data is touched.
            db.execSQL(createTmp);
        } catch (Exception e) {
            Log.error("Error on creating tmp table", e);
            return;
        }

        //Copy the data from the current table into the temporary table
        String insertTmp = "INSERT INTO " + tmp + " SELECT * FROM " + TABLE_NAME;
        try {
            // SELECT * copies columns by position, so the old table must have the same five
            // columns in the same order for the insert to work.
            db.execSQL(insertTmp);
        } catch (Exception e) {
            Log.error("Error on inserting tmp table", e);
            return;
        }

        //Wipe out table and index
        try {
            // dropIndexes also drops the original table, which frees its name for the rename that
            // follows.
            dropIndexes(db);
            db.execSQL("ALTER TABLE " + tmp + " RENAME TO " + TABLE_NAME);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error on rename tmp table", e);
        }

    }

    protected static void migrateNotifications(SQLiteDatabase db) {
        // The name of the chat room table, which holds each room's smartNotificationStatus and
        // roomId.
        String tableDBChatRoom = DBChatRoom.table.name();

        // Existing notification rows go from flags to states. For example, '1' becomes 'silent',
        // and '0' or any other value becomes 'on'.
        db.execSQL("UPDATE " + TABLE_NAME +
                " SET value = (CASE value WHEN '1' THEN 'silent' ELSE 'on' END)" +
                " WHERE name = 'notification'");

        // Adds one row per chat room with a non-null status: the status goes into value and roomId
        // into extra1. Name and type are left null, which is how the next update finds these rows.
        db.execSQL("INSERT INTO " + TABLE_NAME +
                " (value, extra1)" +
                " SELECT " + tableDBChatRoom + ".smartNotificationStatus, " +
                tableDBChatRoom + ".roomId" +
                " FROM " + tableDBChatRoom +
                " WHERE " + tableDBChatRoom + ".smartNotificationStatus" +
                " IS NOT NULL");

        // Must run after the insert. Any row whose name and type are both null is tagged here,
        // including the rows just copied.
        db.execSQL("UPDATE " + TABLE_NAME +
                " SET name = 'smartNotification', type = 'room_property'" +
                " WHERE name IS NULL AND type IS NULL");

        // Runs after tagging, so the copied statuses are converted: '1' becomes 'on' and anything
        // else becomes 'off'. Any row already named smartNotification is converted by this
        // statement too.
        db.execSQL("UPDATE " + TABLE_NAME +
                " SET value = (CASE value WHEN '1' THEN 'on' ELSE 'off' END)" +
                " WHERE name = 'smartNotification'");
    }

    /**
     * Protected, so rows are not created with new outside this package or its subclasses.
     */
    protected DBAttribute() {
        super();
    }

    public String getType() {
        return getValue("type");
    }

    public void setType(String type) {
        setValue("type", type);
    }

    public String getName() {
        return getValue("name");
    }

    public void setName(String name) {
        setValue("name", name);
    }

    /**
     * The no-argument form reads the "value" column through the inherited getValue(key).
     */
    public String getValue() {
        return getValue("value");
    }

    /**
     * The one-argument overload writes the "value" column. setValue(key, value) is still used for
     * the other columns.
     */
    public void setValue(String value) {
        setValue("value", value);
    }

    public String getExtra1() {
        return getValue("extra1");
    }

    public void setExtra1(String extra1) {
        setValue("extra1", extra1);
    }

    public ElvavoTable getElvavoTable() {
        return TABLE;
    }
}
