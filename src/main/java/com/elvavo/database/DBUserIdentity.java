/*
 * Maps rows of the user identity table, which holds an identifier, type, country code and primary
 * and verified flags, and contains migrations that seed it from the settings table. The
 * UNIQUE(identifier,type,countryCode) ON CONFLICT IGNORE clause makes SQLite silently skip
 * duplicate inserts.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.utils.ElvavoStringUtils;

public class DBUserIdentity extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.UserIdentity;
	private final static String tableName = table.getTableName();


	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}

	public ElvavoTable getElvavoTable() {
		return table;
	}

	/**
	 * No try here, so SQL errors reach the caller, which migrateFromSettings relies on being the
	 * first step.
	 */
	protected static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "identifier VARCHAR,"
				+ "type VARCHAR,"
				+ "countryCode VARCHAR,"
				+ "isPrimary INTEGER,"
				+ "isVerified INTEGER,"
				+ " UNIQUE (identifier,type,countryCode) ON CONFLICT IGNORE)");
	}

	// Creates the table and inserts the current user's identity taken from the stored settings.
	static void migrateFromSettings(SQLiteDatabase db) {
		createTable(db);

		final String[] columns = {"value"};

		String msisdn = null;
		
		Cursor currentUserCursor = db.query(
				DBSetting.table.getTableName(), columns,
                "key=?",
                new String[] {"com.elvavo.user.current.user"},
                null, null, null);

		if (currentUserCursor.moveToFirst()) {
			msisdn = ElvavoStringUtils.normalize(currentUserCursor.getString(0));
		}

		currentUserCursor.close();

		// An empty or missing current-user setting leaves the newly created table empty.
		if (TextUtils.isEmpty(msisdn)) {
			// No need to add entry
			return;
		}

		String phoneNumber = null;

		Cursor anUserPhoneNumberCursor = db.query(
				DBSetting.table.getTableName(), columns,
                "key=?",
                new String[] {"com.elvavo.user.current.user.phoneNumber"},
                null, null, null);

		if (anUserPhoneNumberCursor.moveToFirst()) {
			phoneNumber = anUserPhoneNumberCursor.getString(0);
		}

		anUserPhoneNumberCursor.close();

		// Defaults to SDK with no country code. A non-empty phone-number setting switches the type
		// to PHONE_NUMBER and reads the ISO country code, which stays null if that key is absent.
		IdentityType type = IdentityType.SDK;
		String countryCode = null;

        if (!TextUtils.isEmpty(phoneNumber)) {
        	type = IdentityType.PHONE_NUMBER;

        	Cursor countryCodeCursor = db.query(
        			DBSetting.table.getTableName(), columns,
                    "key=?",
                    new String[]{"com.elvavo.user.iso.country.code"},
                    null, null, null);

            if (countryCodeCursor.moveToFirst()) {
                countryCode = countryCodeCursor.getString(0);
            }
            
            countryCodeCursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("identifier", msisdn);
        values.put("type", type.name());
        values.put("countryCode", countryCode);
        values.put("isPrimary", 1);
        values.put("isVerified", readVerifiedFlag(db));
        
        // The single row is marked primary, with the verified flag taken from settings.
        db.insert(tableName, null, values);
	}
	/**
	 * Adds the column and then copies the stored verified setting onto every primary row. If the
	 * ALTER fails, for example because the column exists, the SQLiteException is caught and the
	 * update is skipped.
	 */
	static void addVerifiedColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN isVerified INTEGER");
			
			//Migrate previously stored verified state for primary msisdn
			int verified = (readVerifiedFlag(db) ? 1 : 0);
			ContentValues updateVerified = new ContentValues();
			updateVerified.put("isVerified", verified);
			
			//Migrate previously stored verified state for primary msisdn
			db.update(tableName, updateVerified, "isPrimary=?", new String[]{"1"});
		} catch (SQLiteException e) {
			// column add fail (might already exists)
		}
		
	}
	
	/**
	 * Returns true only when the setting exists and its value reads as integer 1; a missing key
	 * gives false.
	 */
	private static boolean readVerifiedFlag(SQLiteDatabase db) {
        final String[] columns = {"value"};
        Cursor verifiedCursor = db.query(
        		DBSetting.table.getTableName(), columns,
        		"key=?",
        		new String[]{"com.elvavo.user.verified"},
        		null, null, null);
        
        boolean verified = false;
        if (verifiedCursor.moveToFirst()) {
        	verified = verifiedCursor.getInt(0) == 1;
        }
        verifiedCursor.close();
        return verified;
    }

	public String getIdentifier() {
		return getValue("identifier");
	}

	public void setIdentifier(String identifier) {
		setValue("identifier", identifier);
	}

	/**
	 * An unknown stored name logs a warning and returns null, the same result as an empty column.
	 */
	public IdentityType getType() {
		String type = getValue("type");

		if (type != null) {
			try {
				return IdentityType.valueOf(type);
			} catch (IllegalArgumentException e) {
				Log.warn("Unknown type: " + type);
				return null;
			}
		}

		return null;
	}

	public void setType(String type) {
		setValue("type", type);
	}

	public String getCountryCode() {
		return getValue("countryCode");
	}

	public void setCountryCode(String countryCode) {
		setValue("countryCode", countryCode);
	}

	public void setPrimary(boolean isPrimary) {
		setValue("isPrimary", isPrimary ? 1 : 0);
	}

	/**
	 * A null column counts as 0, so rows created before the column existed read as unverified.
	 */
	public boolean isVerified() {
		return getIntOrDefault("isVerified", 0) == 1;
	}

	public void setVerified(boolean verified) {
		setValue("isVerified", verified ? 1 : 0);
	}
}
