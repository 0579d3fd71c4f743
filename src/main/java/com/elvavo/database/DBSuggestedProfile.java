/*
 * Maps one suggested-profile row, keyed by a unique non-null jid, with static helpers to create
 * and index the table, add columns to an older table, and clear it. Setters write through
 * setValue; booleans are stored as 1 or 0 and gender as an integer. copyFromProfile fills a row
 * from a UserProfile.
 */
package com.elvavo.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.type.UserProfile;

public class DBSuggestedProfile extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.SuggestedProfile;
	public static final String tableName = table.getTableName();

	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}
	protected DBSuggestedProfile() {
	}

	/**
	 * Errors from the CREATE statement or the indexes are logged and swallowed.
	 */
	protected static void createTable(SQLiteDatabase db) {

		String sql = "CREATE TABLE " + tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "reason VARCHAR,"
				+ "sequence INTEGER,"
				+ "type VARCHAR,"
				+ "additionalInformation VARCHAR,"
				+ "relatedUsers VARCHAR,"
				+ "promoted INTEGER,"
				+ "verified INTEGER,"
				+ "birthday VARCHAR,"
				+ "email VARCHAR,"
				+ "image VARCHAR,"
				+ "imageThumb VARCHAR,"
				+ "jid VARCHAR UNIQUE NOT NULL,"
				+ "name VARCHAR,"
				+ "lastUpdateDate VARCHAR,"
				+ "appPlatform VARCHAR,"
				+ "appVersion VARCHAR,"
				+ "gender INTEGER,"
				+ "coverImage VARCHAR,"
				+ "video VARCHAR,"
				+ "videoThumb VARCHAR,"
				+ "status VARCHAR);";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.error("Error on create DBSuggestedProfile", e);
		}
	}

	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "sequence"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "jid"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "promoted"));
	}

	/**
	 * Each ALTER has its own try, so an existing imageThumb column does not stop videoThumb from
	 * being added. Failures are only logged.
	 */
	protected static void addThumbColumns(SQLiteDatabase db) {
		try {
			final String sql = "ALTER TABLE " + tableName + " ADD COLUMN imageThumb VARCHAR DEFAULT NULL";
			db.execSQL(sql);
		} catch (Exception e) {
			Log.error("Exception -- updateTable107 - ", e);
		}

		try {
			final String sql = "ALTER TABLE " + tableName + " ADD COLUMN videoThumb VARCHAR DEFAULT NULL";
			db.execSQL(sql);
		} catch (Exception e) {
			Log.error("Exception -- updateTable107 - ", e);
		}
	}

	/**
	 * Fails, and only logs, if the column already exists, for example on a table created by
	 * createTable.
	 */
	protected static void addStatusColumn(SQLiteDatabase db) {
		try {
			final String sql = "ALTER TABLE " + tableName + " ADD COLUMN status VARCHAR";
			db.execSQL(sql);
		} catch (Exception e) {
			Log.error("Exception -- updateTable131 - ", e);
		}
	}
	
	/**
	 * Deletes every row and keeps the schema. An SQLException is logged with its message only.
	 */
	public static void clearTable(SQLiteDatabase db) {
		try {
			db.delete(tableName, null, null);
		} catch (SQLException e) {
			Log.error(
					"Failure to delete table:" + tableName + ":" + e.getMessage());
		}
	}	

	public void setReason(String reason) {
		setValue("reason", reason);
	}

	public void setSequence(int sequence) {
		setValue("sequence", sequence);
	}
	
	public void setAdditionalInformation(String additionalInformation) {
		setValue("additionalInformation", additionalInformation);
	}
	
	public void setPromoted(boolean promoted) {
		setValue("promoted", promoted == true ? 1 : 0);
	}
	
	public void setVerified(boolean verified) {
		setValue("verified", verified == true ? 1 : 0);
	}
	
	public void setType(String type) {
		setValue("type", type);
	}
	
	public String getBirthday() {
		return getValue("birthday");
	}

	public void setBirthday(String birthday) {
		setValue("birthday", birthday);
	}

	public void setEmail(String email) {
		setValue("email", email);
	}

	public String getImage() {
		return getValue("image");
	}

	public void setImage(String image) {
		setValue("image", image);
	}

	public void setImageThumb(String thumbImage) {
		setValue("imageThumb", thumbImage);
	}

	public String getJid() {
		return getValue("jid");
	}

	public void setJid(String jid) {
		setValue("jid", jid);
	}

	public String getName() {
		return getValue("name");
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public void setAppPlatform(String appPlatform) {
		setValue("appPlatform", appPlatform);
	}

	public void setAppVersion(String appVersion) {
		setValue("appVersion", appVersion);
	}

	public Integer getGender() {
		return getInteger("gender");
	}

	/**
	 * "male" maps to 0 and "female" to 1, ignoring case. Any other value is parsed as an integer,
	 * so "2" stores 2. Null or text such as "x" throws NumberFormatException, which is logged, and
	 * the previous gender stays.
	 */
	public void setGender(String sex) {
		if ("male".equalsIgnoreCase(sex)) {
			setValue("gender", 0);
		} else if ("female".equalsIgnoreCase(sex)) {
			setValue("gender", 1);
		} else {
			try {
				int genderInt = Integer.valueOf(sex);
				setValue("gender", Integer.valueOf(genderInt));
			} catch (NumberFormatException e) {
				Log.error("DBUserProfile.setGender(" + sex + ")", e);
			}
		}
	}

	public String getCoverImage() {
		return getValue("coverImage");
	}

	public void setCoverImage(String coverImage) {
		setValue("coverImage", coverImage);
	}

	public String getVideo() {
		return getValue("video");
	}

	public void setVideo(String video) {
		setValue("video", video);
	}

	public String getVideoThumb() {
		return getValue("videoThumb");
	}

	public void setVideoThumb(String thumbImage) {
		setValue("videoThumb", thumbImage);
	}
	
	public void setStatus(String status) {
		setValue("status", status);
	}

	/**
	 * The profile must be non-null. The first six fields are copied only when non-null, so
	 * existing values survive. The media URLs and the status are copied unconditionally, so a null
	 * in the profile clears them.
	 */
	public void copyFromProfile(UserProfile profile) {
		if (profile.getEmail() != null) {
			setEmail(profile.getEmail());
		}
		if (profile.getBirthday() != null) {
			setBirthday(profile.getBirthday());
		}
		if (profile.getName() != null) {
			setName(profile.getName());
		}
		if (profile.getSex() != null) {
			setGender(profile.getSex());
		}
		if (profile.getPlatform() != null) {
			setAppPlatform(profile.getPlatform());
		}
		if (profile.getApplicationVersion() != null) {
			setAppVersion(profile.getApplicationVersion());
		}
		setImage(profile.getImageUrl());
		setImageThumb(profile.getImageThumbnailUrl());
		setCoverImage(profile.getCoverUrl());
		setVideo(profile.getVideoUrl());
		setVideoThumb(profile.getVideoThumbUrl());
		setStatus(profile.getStatus());
	}


	public ElvavoTable getElvavoTable() {
		return table;
	}
}
