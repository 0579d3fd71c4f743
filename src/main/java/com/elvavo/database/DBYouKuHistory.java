/*
 * Maps one watched video entry, unique by youkuId, onto ManagedObject columns through typed
 * getters and setters, and creates its table with indexes on youkuId and lastViewTime. createTable
 * logs failures instead of throwing them.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBYouKuHistory extends ManagedObject {
	public final static ElvavoTable youKuHistoryTable = ElvavoTable.YouKuHistory;
	private final static String youKuHistoryTableName = youKuHistoryTable.getTableName();

	protected DBYouKuHistory() {
    }

	public String getYoukuId() {
		return getValue("youkuId");
	}

	public void setYoukuId(String youkuId) {
		setValue("youkuId", youkuId);
	}

	public String getTitle() {
		return getValue("title");
	}

	public void setTitle(String title) {
		setValue("title", title);
	}

	/**
	 * getLongValue and getInteger return boxed values, so a row where numOfViews or duration was
	 * never written can give null.
	 */
	public Long getNumOfViews() {
		return getLongValue("numOfViews");
	}

	/**
	 * The setters take primitives, so numOfViews and duration are never written as null through
	 * them.
	 */
	public void setNumOfViews(long numOfView) {
		setValue("numOfViews", numOfView);
	}

	public Integer getDuration() {
		return getInteger("duration");
	}

	public void setDuration(int duration) {
		setValue("duration", duration);
	}

	public String getThumbnailUrl() {
		return getValue("thumbnailUrl");
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		setValue("thumbnailUrl", thumbnailUrl);
	}

	public void setLastViewTime(long lastViewTime) {
		setValue("lastViewTime", lastViewTime);
	}

	@Override
	public M800Table getTable() {
        return getElvavoTable();
    }

    protected static void createTable(SQLiteDatabase dbDatabase) {

		// Create table
		String sql = "CREATE TABLE " + youKuHistoryTableName + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "youkuId VARCHAR UNIQUE,"
        + "title VARCHAR,"
        + "numOfViews INTEGER,"
        + "duration INTEGER,"
        + "thumbnailUrl VARCHAR,"
        + "lastViewTime INTEGER"
        + ");";

		// The index statements run only if the CREATE succeeded, because both share this try, and
		// nothing is reported back to the caller.
		try {
			dbDatabase.execSQL(sql);
			createIndexes(dbDatabase);
		} catch (Exception e) {
			Log.error("Error on create DBYouKuHistory", e);
		}
	}

	private static void createIndexes(SQLiteDatabase dbDatabase) {
		dbDatabase.execSQL(ElvavoDB.createIndexSql(youKuHistoryTableName, "youkuId"));
        dbDatabase.execSQL(ElvavoDB.createIndexSql(youKuHistoryTableName, "lastViewTime"));
	}

    public ElvavoTable getElvavoTable() {
        return youKuHistoryTable;
    }
}
