/*
 * Maps one watched video entry, unique by youtubeId, onto ManagedObject columns through typed
 * getters and setters, and creates its table with indexes on youtubeId and lastViewTime. Errors
 * during creation are logged, not thrown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBYouTubeHistory extends ManagedObject {
	public final static ElvavoTable youTubeHistoryTable = ElvavoTable.YouTubeHistory;
	private static final String youTubeHistoryTableName = youTubeHistoryTable.getTableName();

	protected DBYouTubeHistory() {
    }

	public String getYoutubeId() {
		return getValue("youtubeId");
	}

	public void setYoutubeId(String youtubeId) {
		setValue("youtubeId", youtubeId);
	}

	public String getTitle() {
		return getValue("title");
	}

	public void setTitle(String title) {
		setValue("title", title);
	}

	/**
	 * Boxed return types: a row whose numOfViews or duration was never written yields null here,
	 * while the setters accept only primitive values.
	 */
	public Long getNumOfViews() {
		return getLongValue("numOfViews");
	}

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

	/**
	 * Written as an integer into an INTEGER column, so the lastViewTime index orders the values
	 * numerically.
	 */
	public void setLastViewTime(long lastViewTime) {
		setValue("lastViewTime", lastViewTime);
	}

	@Override
	public M800Table getTable() {
        return getElvavoTable();
    }

    protected static void createTable(SQLiteDatabase dbDatabase) {

		// Create table
		String sql = "CREATE TABLE " + youTubeHistoryTableName + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "youtubeId VARCHAR UNIQUE,"
        + "title VARCHAR,"
        + "numOfViews INTEGER,"
        + "duration INTEGER,"
        + "thumbnailUrl VARCHAR,"
        + "lastViewTime INTEGER"
        + ");";

		// Index creation is skipped when the CREATE fails, since both steps share this try, and
		// the caller gets no signal of the failure.
		try {
			dbDatabase.execSQL(sql);
			createIndexes(dbDatabase);
		} catch (Exception e) {
			Log.error("Error on drop DBYouTubeHistory", e);
		}
	}

	private static void createIndexes(SQLiteDatabase dbDatabase) {
		dbDatabase.execSQL(ElvavoDB.createIndexSql(youTubeHistoryTableName, "youtubeId"));
        dbDatabase.execSQL(ElvavoDB.createIndexSql(youTubeHistoryTableName, "lastViewTime"));
	}

    public ElvavoTable getElvavoTable() {
        return youTubeHistoryTable;
    }
}
