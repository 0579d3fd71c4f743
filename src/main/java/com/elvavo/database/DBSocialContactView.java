package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

/**
 * The parent constructor is called with true. Getters read columns of the joined view rather than
 * the table.
 */
public class DBSocialContactView extends DBSocialContact {

    public static final ElvavoTable table2 = ElvavoTable.SocialContactView;
    public static final String tableName2 = table2.getTableName();

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    protected DBSocialContactView() {
        super(true);
    }

    /**
     * This builds the view. The LEFT JOIN keeps contacts with no user or block row, and COALESCE
     * turns their missing blocked value into 0. The second UNION ALL branch adds blocked jids that
     * have no user row, with status '' and blocked 1. GROUP BY A1._id leaves one row per contact.
     */
    protected static void createIndexes(SQLiteDatabase db) {
        final String sql = "CREATE VIEW IF NOT EXISTS " + tableName2 +
                " AS SELECT A1._id _id,A1.version version,A1.isElvavoUser isElvavoUser,A1.jid jid,A1.type type,A1.email email," +
                "A1.name name,A1.pictureUrl pictureUrl,A1.profileUrl profileUrl,A1.coverUrl coverUrl,A1.sex sex,A1.socialId socialId," +
                "A1.socialType socialType,A1.socialName socialName,A1.socialNetworkId socialNetworkId,A2.status status," +
                "COALESCE( A2.blocked , 0 ) blocked FROM " + DBSocialContact.tableName + " A1 LEFT JOIN " +
                "( SELECT " + DBElvavoUser.tableName + ".jid," + DBElvavoUser.tableName + ".status," +
                "(" + DBBlockedUser.TABLE_NAME + "._id IS NOT NULL) blocked FROM " + DBElvavoUser.tableName +
                " LEFT JOIN " + DBBlockedUser.TABLE_NAME + " USING (jid) " +
                "UNION ALL " +
                "SELECT " + DBBlockedUser.TABLE_NAME + ".jid jid, '' status, 1 blocked " +
                "FROM " + DBBlockedUser.TABLE_NAME + " LEFT JOIN " + DBElvavoUser.tableName + " USING (jid) " +
                "WHERE " + DBElvavoUser.tableName + ".jid IS NULL ) A2 USING ( jid ) " +
                " GROUP BY A1._id";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.error("Error on create DBSocialContactView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        try {
            db.execSQL("DROP VIEW IF EXISTS " + tableName2);
        } catch (Exception e) {
            Log.error("Small problem on drop DBSocialContactView", e);
        }
    }

    /**
     * CREATE VIEW IF NOT EXISTS keeps an existing view, so it must be dropped first for a changed
     * definition to apply.
     */
    public static void recreateView(SQLiteDatabase db) {
        dropView(db);
        createIndexes(db);
    }

    @Override
    public ElvavoTable getElvavoTable() {
        return table2;
    }
}
