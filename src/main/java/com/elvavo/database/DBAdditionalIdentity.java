/*
 * Row object linking a jid to an additional id, a creation timestamp and a graph id. Both ids and
 * the timestamp are stored as text. createTable adds the table and single-column indexes on
 * additionalId and jid. dropIndexes removes indexes and then the table. Every SQL step there has
 * its own try, so one failure is logged and the later steps still run. fromIdentities turns
 * received identity objects into unsaved rows.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.management.messages.dto.MUMSAdditionalIdentity;

import java.util.ArrayList;
import java.util.Collection;

public class DBAdditionalIdentity extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.AdditionalIdentity;
    protected static final String TABLE_NAME = TABLE.getTableName();

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return TABLE;
    }

    @Override
    public String toString() {
        // Each field prints as "-" when null. For example, a row with only jid "a" set gives "id:
        // -, jid: a graphId: -".
        return "[DBAdditionalIdentity: id: "
                + (getValue("additionalId") == null ? "-" : getValue("additionalId"))
                + ", jid: " + (getValue("jid") == null ? "-" : getValue("jid"))
                + " graphId: " + (getValue("graphId") == null ? "-" : getValue("graphId"));
    }

    protected static void createTable(SQLiteDatabase db) {
        // UNIQUE(jid,additionalId) has no conflict clause, so SQLite's default ABORT applies.
        // Inserting an existing pair fails instead of replacing it.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "jid VARCHAR,"
                + "additionalId VARCHAR,"
                + "createdTimestamp VARCHAR,"
                + "graphId VARCHAR, "
                + "UNIQUE(jid,additionalId) );";

        // If creating the table throws, no index is created and the error is logged.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error creating DBAdditional Identity", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        // Each index has its own try, so a failure on additionalId still lets the jid index be
        // created.
        try {
            db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "additionalId"));

        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.createIndexSql(TABLE_NAME, "jid"));

        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
    }

    /**
     * Indexes are dropped before the table. Each statement is caught separately, so an index that
     * does not exist does not stop the remaining drops or the table drop.
     */
    protected static void dropIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "additionalId"));
        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "jid"));
        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "name"));
        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "createdTimestamp"));
        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            db.execSQL(ElvavoDB.dropIndexSql(TABLE_NAME, "graphId"));
        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
        try {
            // The table is dropped last, after all the index drops have been attempted.
            db.execSQL(ElvavoDB.dropTableSql(TABLE_NAME));
        } catch (Exception e) {
            Log.error("Error on drop DBUserProfile");
        }
    }

    public String getAdditionalId() {
        return getValue("additionalId");
    }

    public void setAdditionalId(String additionalId) {
        setValue("additionalId", additionalId);
    }

    /**
     * The column is VARCHAR, so the long is stored as decimal text. 1500 becomes "1500".
     */
    public void setCreatedTimestamp(long timestamp) {
        setValue("createdTimestamp", String.valueOf(timestamp));
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    public void setGraphId(String graphId) {
        setValue("graphId", graphId);
    }

    /**
     * Builds one unsaved row per identity, in iteration order. The identity's name becomes
     * additionalId and the graph id is turned into text. An empty collection gives an empty list,
     * and a null collection throws NullPointerException at the loop.
     */
    public static Collection<DBAdditionalIdentity> fromIdentities(Collection<MUMSAdditionalIdentity> additionalIdentities) {
        Collection<DBAdditionalIdentity> dbIdentities = new ArrayList<>();
        for (MUMSAdditionalIdentity identity : additionalIdentities) {
            DBAdditionalIdentity dbIdentity = new DBAdditionalIdentity();
            dbIdentity.setAdditionalId(identity.getName());
            dbIdentity.setCreatedTimestamp(identity.getCreationTimestamp());
            dbIdentity.setGraphId(String.valueOf(identity.getGraphId()));
            dbIdentity.setJid(identity.getJid());
            dbIdentities.add(dbIdentity);
        }
        return dbIdentities;
    }
}
