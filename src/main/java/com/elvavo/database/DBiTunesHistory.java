/*
 * Maps one played track entry, unique by trackLink, onto ManagedObject columns through string
 * getters and setters, and creates its table with indexes on artistName and lastViewTime. Creation
 * errors are logged rather than thrown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBiTunesHistory extends ManagedObject {
	public final static ElvavoTable iTunesHistoryTable = ElvavoTable.iTunesHistory;
	private static final String iTunesHistoryTableName = iTunesHistoryTable.getTableName();

	protected DBiTunesHistory() {
    }

	public String getTrackLink() {
		return getValue("trackLink");
	}

	public void setTrackLink(String trackLink) {
		setValue("trackLink", trackLink);
	}

	public String getArtistName() {
		return getValue("artistName");
	}

	public void setArtistName(String artistName) {
		setValue("artistName", artistName);
	}

	public String getTitle() {
		return getValue("title");
	}

	public void setTitle(String title) {
		setValue("title", title);
	}

	public String getThumbnailUrl() {
		return getValue("thumbnailUrl");
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		setValue("thumbnailUrl", thumbnailUrl);
	}

	/**
	 * The key is spelled "previewURL" to match the CREATE TABLE column, while the method names use
	 * "Url"; the key must keep that exact spelling.
	 */
	public String getPreviewUrl() {
		return getValue("previewURL");
	}

	public void setPreviewUrl(String previewURL) {
		setValue("previewURL", previewURL);
	}

	/**
	 * The only column written here without a matching getter; it is stored as an integer in an
	 * INTEGER column.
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
		String sql = "CREATE TABLE " + iTunesHistoryTableName + " ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "trackLink VARCHAR UNIQUE,"
        + "title VARCHAR,"
        + "artistName VARCHAR,"
        + "thumbnailUrl VARCHAR,"
        + "previewURL VARCHAR,"
        + "lastViewTime INTEGER"
        + ");";

		// Shares one try with index creation, so a failed CREATE also skips the indexes and the
		// caller is not told.
		try {
			dbDatabase.execSQL(sql);
			createIndexes(dbDatabase);
		} catch (Exception e) {
			Log.error("Error on create DBiTunesHistory", e);
		}
	}

	private static void createIndexes(SQLiteDatabase dbDatabase) {
		dbDatabase.execSQL(ElvavoDB.createIndexSql(iTunesHistoryTableName, "artistName"));
        dbDatabase.execSQL(ElvavoDB.createIndexSql(iTunesHistoryTableName, "lastViewTime"));
	}

    public ElvavoTable getElvavoTable() {
        return iTunesHistoryTable;
    }
}
