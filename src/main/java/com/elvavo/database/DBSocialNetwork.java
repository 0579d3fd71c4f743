/*
 * Maps rows of the social network table, each a socialId and socialType pair kept unique by the
 * table's UNIQUE constraint, which DBSocialContact rows reference through socialNetworkId.
 * getTable returns the table through hasListeners. createTable logs a failure instead of
 * rethrowing it and skips the indexes when the table cannot be created.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.management.messages.enums.SocialNetworkType;

public class DBSocialNetwork extends ManagedObject {
	
	public static final ElvavoTable table = ElvavoTable.SocialNetwork;
	public static final String tableName = table.getTableName();

    @Override
    public M800Table getTable() {
        return hasListeners();
    }

    protected DBSocialNetwork() {
        super();
	}

	protected static void createTable(SQLiteDatabase db) {
		final String sql = "CREATE TABLE " + tableName +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"socialId VARCHAR NOT NULL," +
				"socialType INTEGER NOT NULL," +
				"UNIQUE(socialId,socialType)" +
				");";

        try {
            db.execSQL(sql);
            createIndexes(db);

        } catch (Exception e) {
            Log.error("Error on create DBSocialNetwork", e);
        }
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(tableName, "socialType"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "socialId"));
	}

    public ElvavoTable hasListeners() {
		return table;
	}

	public void setSocialId(String socialId) {
		this.setValue("socialId", socialId);
	}

    /**
     * Writes the enum constant's name into the socialType column.
     */
    public void setSocialType(SocialNetworkType type) {
        this.setValue("socialType", type.name());
    }
}
