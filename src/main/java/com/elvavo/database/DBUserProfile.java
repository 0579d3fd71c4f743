/*
 * Maps one user profile row, keyed by a unique jid, onto the ManagedObject value store: accessors
 * read and write columns by name through getValue and setValue, while the static createTable and
 * upgradeTo methods build and migrate the table. setName and setFeaturedOrder keep pinYinName in
 * step with the name, storing its sort key with a leading '*' whenever featuredOrder is non-empty.
 * readOriginal and readChanged expose a column's stored and pending values side by side.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;

public class DBUserProfile extends ManagedObject {
	/**
	 * Resolved once when the class loads; every SQL string below is built from
	 * userProfileTableName.
	 */
	public final static ElvavoTable userProfileTable = ElvavoTable.UserProfile;
	public final static String userProfileTableName = userProfileTable.getTableName(); 

	protected DBUserProfile() {
		
	}

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    /**
     * Builds the full current schema, so a fresh table already holds every column the upgradeTo
     * methods add. The CREATE and the index step share one try: if the CREATE fails the indexes
     * are skipped, and the error is only logged, never thrown to the caller.
     */
    protected static void createTable(SQLiteDatabase dbDatabase) {
	    	
		// Create table
		String sql = "CREATE TABLE " + userProfileTableName + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"birthday VARCHAR," +
					"email VARCHAR," +
					"image VARCHAR," +
					"imageThumb VARCHAR," +
					"jid VARCHAR UNIQUE NOT NULL," +
					"name VARCHAR," +
					"lastUpdateDate VARCHAR," +
					"pinYinName VARCHAR," +
					"appPlatform VARCHAR," +
					"appVersion VARCHAR," +
					"gender INTEGER," +
					"coverImage VARCHAR," +
					"video VARCHAR," +
					"videoThumb VARCHAR," +
					"featuredOrder VARCHAR," +
					"status VARCHAR" +
					");";
    	
		try {
			SQLiteStatement statement = dbDatabase.compileStatement(sql);
			try {
				statement.execute();
			} finally {
				statement.close();
			}
			
			createIndexes(dbDatabase);
		} catch (Exception e) {
			Log.error("Error on creating DBUserProfile", e);
		}
    }
    
    /**
     * Runs only after the CREATE succeeded; any failure here propagates to the catch in
     * createTable.
     */
    private static void createIndexes(SQLiteDatabase db) {
    	// Create indexes
        db.execSQL(ElvavoDB.createIndexSql(userProfileTableName, "jid"));
        db.execSQL(ElvavoDB.createIndexSql(userProfileTableName, "name"));
        db.execSQL(ElvavoDB.createIndexSql(userProfileTableName, "email"));
        db.execSQL(ElvavoDB.createIndexSql(userProfileTableName, "lastUpdateDate"));
    }
    
    /**
     * Each ALTER has its own try, so one failing statement, such as SQLite rejecting a column that
     * already exists, is logged and the remaining columns are still added.
     */
    protected static void upgradeTo102(SQLiteDatabase dbDatabase) {
    	try {
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN pinYinName VARCHAR DEFAULT NULL";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    	
    	try {
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN appPlatform VARCHAR DEFAULT NULL";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    	
    	try {
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN appVersion VARCHAR DEFAULT NULL";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    	
    	try {
	    	// Rows that exist when this runs get -1, whereas a table built by createTable has no
	    	// default and leaves gender null until setGender writes it.
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN gender INTEGER DEFAULT -1";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    	
    	try {
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN coverImage VARCHAR DEFAULT NULL";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    	
    	try {
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN video VARCHAR DEFAULT NULL";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    	
    	try {
	    	String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN featuredOrder VARCHAR DEFAULT NULL";
	    	dbDatabase.execSQL(sql);
    	} catch (Exception ex) {
    		Log.error("Exception -- updateTable102 - ", ex);
    	}
    }

    protected static void upgradeTo107(SQLiteDatabase dbDatabase) {
        try {
            String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN imageThumb VARCHAR DEFAULT NULL";
            dbDatabase.execSQL(sql);
        } catch (Exception ex) {
            Log.error("Exception -- updateTable107 - ", ex);
        }

        try {
            String sql = "ALTER TABLE " + userProfileTableName + " ADD COLUMN videoThumb VARCHAR DEFAULT NULL";
            dbDatabase.execSQL(sql);
        } catch (Exception ex) {
            Log.error("Exception -- updateTable107 - ", ex);
        }
    }

    /**
     * The column is added and then filled from DBElvavoUser.status by matching jid. WHERE EXISTS
     * leaves profiles with no matching user at null. Both steps share one try, so a failed ALTER
     * also skips the copy.
     */
    protected static void upgradeTo131(SQLiteDatabase dbDatabase) {
        try {
            SQLiteStatement alter = dbDatabase.compileStatement("ALTER TABLE " +
                    userProfileTableName + " ADD COLUMN status VARCHAR");
            try {
                alter.execute();
            } finally {
                alter.close();
            }

            // Correlated subquery: the inner SELECT is evaluated once per profile row, using that
            // row's jid.
            SQLiteStatement update = dbDatabase.compileStatement("UPDATE " +
                    userProfileTableName + " SET status = (SELECT " +
                    DBElvavoUser.tableName + ".status FROM " +
                    DBElvavoUser.tableName + " WHERE " +
                    userProfileTableName + ".jid = " +
                    DBElvavoUser.tableName + ".jid) WHERE EXISTS (SELECT * FROM " +
                    DBElvavoUser.tableName + " WHERE " +
                    userProfileTableName + ".jid = " +
                    DBElvavoUser.tableName + ".jid)"
            );
            try {
                update.execute();
            } finally {
                update.close();
            }
        } catch (Exception ex) {
            Log.error("Exception -- updateTable131 - ", ex);
        }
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

    public String getImageThumb() {
        return getValue("imageThumb");
    }

    public void setImageThumb(String image) {
        setValue("imageThumb", image);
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

	/**
	 * The featured order is stored before getFeaturedOrder is read, so a value passed here decides
	 * the star, while null keeps whatever featuredOrder the row already has. The pinYinName that
	 * setFeaturedOrder adjusts is overwritten at the end of this method. Example: featuredOrder
	 * "2" with sort key K gives "*K"; featuredOrder null with an empty stored one gives plain K.
	 */
	public void setName(final String name, final String featuredOrder) {
		setValue("name", name);

        final StringBuilder pinyin = new StringBuilder(NativeContactHelper.getSortKey(name));

        if (featuredOrder != null) {
            setFeaturedOrder(featuredOrder); // Have to set the property as we are using the getter
        }

        // '*' (character 42) sorts before every digit and letter in plain character order, which
        // is what lets a starred key come first.
        if (!TextUtils.isEmpty(getFeaturedOrder())) {
            // Always number one if featured
            pinyin.insert(0, '*');
        }

        setPinYinName(pinyin.toString());
	}

    /**
     * Adds or strips the leading '*' only when needed, so repeated calls leave at most one star.
     * With value "1": "ABC" becomes "*ABC", "*ABC" stays, and null becomes "*". With an empty or
     * null value, "*ABC" becomes "ABC" and an unstarred name is left as it is.
     */
    private void setFeaturedOrder(final String value) {
        setValue("featuredOrder", value);

        final String pinyin = getPinYinName();

        if (TextUtils.isEmpty(value)) {
            if (!TextUtils.isEmpty(pinyin) && pinyin.charAt(0) == '*') {
                setPinYinName(pinyin.substring(1));
            }
        } else {
            if (TextUtils.isEmpty(pinyin) || pinyin.charAt(0) != '*') {
                setPinYinName('*' + (pinyin == null ? "" : pinyin));
            }
        }
    }

    public String getFeaturedOrder() {
        return getValue("featuredOrder");
    }

    public String getPinYinName() {
        return getValue("pinYinName");
    }

    private void setPinYinName(String pinYinName) {
        setValue("pinYinName", pinYinName);
    }

	/**
	 * Stored as decimal text in a VARCHAR column; for example, 1500 becomes "1500".
	 */
	public void setLastUpdateDate(long lastUpdatedTime) {
		setValue("lastUpdateDate", String.valueOf(lastUpdatedTime));
	}

	public void setAppPlatform(String appPlatform) {
		setValue("appPlatform", appPlatform);
	}
	
	public void setAppVersion(String appVersion) {
		setValue("appVersion", appVersion);
	}

	/**
	 * Can return null when gender was cleared or never set, and -1 on rows migrated by
	 * upgradeTo102.
	 */
	public Integer getGender() {
		return getInteger("gender");
	}
	
	/**
	 * Maps text to the stored code. Empty or null clears the column, and "male" and "female" in
	 * any letter case give 0 and 1. Other text must parse as an integer, so "2" stores 2, while
	 * text such as "other" fails to parse, is logged, and leaves the column as it was.
	 */
	public void setGender(String genderValue) {
		if (TextUtils.isEmpty(genderValue)) {
			// The cast to Object fixes which setValue overload receives the null.
			setValue("gender", (Object) null);
		} else if ("male".equalsIgnoreCase(genderValue)) {
			setValue("gender", 0);
		} else if ("female".equalsIgnoreCase(genderValue)) {
			setValue("gender", 1);
		} else {
			try {
				setValue("gender", Integer.valueOf(genderValue).intValue());
			} catch (NumberFormatException ex) {
				Log.error("DBUserProfile.setGender(" + genderValue + ")", ex);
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

	public void setVideoThumb(String video) {
		setValue("videoThumb", video);
	}

    public String getStatus() {
        return getValue("status");
    }

    public void setStatus(final String status) {
        setValue("status", status);
    }

    /**
     * On the copy a listener gets: the stored value before the update.
     */
    public String readOriginal(String columnName) {
        return values.getAsString(columnName);
    }

    /**
     * On the copy a listener gets: the value after the update (the stored one when the update
     * left the column alone).
     */
    public String readChanged(String columnName) {
        // A column present in changes wins even when its pending value is null, so a pending clear
        // reads back as null rather than as the stored value.
        return changes.containsKey(columnName) ? changes.getAsString(columnName) : values.getAsString(columnName);
    }

    public ElvavoTable getElvavoTable() {
        return userProfileTable;
    }
}
