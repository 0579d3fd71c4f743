/*
 * Key/value settings store in which each row holds a unique key and a text value. Static helpers
 * work directly on a raw SQLiteDatabase to derive settings from other settings: country info from
 * the stored phone number, and signed-in state from the username, password and token keys.
 * saveSetting and getSettingValue go through a ManagedObjectContext and
 * ManagedObjectFactory.Setting.findSetting instead. The UNIQUE key column is what lets
 * insertWithOnConflict with CONFLICT_REPLACE overwrite an existing key rather than add a
 * duplicate.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;

/**
 * A class implemented dealing with database table.
 */
public class DBSetting extends ManagedObject {
    public static final ElvavoTable table = ElvavoTable.Setting;
    public static final String tableName = table.getTableName();

    /**
     * A concurrent map, so threads can read and write it without extra locking.
     */
    static final Map<String, DBSetting> cache = Maps.newConcurrentMap();

    DBSetting() {
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBSetting.table;
    }

    /**
     * With no IF NOT EXISTS and no try/catch, calling this on a database that already has the
     * table throws to the caller.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sqlStatement =
                "CREATE TABLE " + tableName
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,key VARCHAR UNIQUE,value VARCHAR)";
        db.execSQL(sqlStatement);
        createKeyIndex(db);
    }

    private static void createKeyIndex(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "key"));
    }

    /**
     * If no row has the newSignup key, the UPDATE matches nothing and no row is added.
     */
    public static void markSystemFlagSet(SQLiteDatabase db) {
        final String updateSql =
                "UPDATE " + tableName + " SET value = '1' WHERE key = '" + ElvavoDatabase.System.newSignup.getKey() + "'";
        db.execSQL(updateSql);
    }

    /**
     * Parsing with a null default region succeeds only for numbers in international form with a
     * leading plus. For example, a number starting +44 yields region GB and call code 44, each
     * stored under its own key. A missing or empty number returns early, and an unparseable one is
     * swallowed with nothing written.
     */
    static void saveCountryInfo(SQLiteDatabase db) {
        Cursor cursor = db.query(tableName, new String[]{"value"}, "key=?",
                new String[]{"com.elvavo.user.current.user.phoneNumber"}, null, null, null);
        String number = null;
        if (cursor.moveToFirst()) {
            number = cursor.getString(0);
        }
        cursor.close();

        if (TextUtils.isEmpty(number)) {
            return;
        }
        try {
            Phonenumber.PhoneNumber phone = PhoneNumberUtil.getInstance().parse(number, null);
            String iso = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phone);
            ContentValues cv = new ContentValues();
            cv.put("key", "com.elvavo.user.iso.country.code");
            cv.put("value", iso);
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            String callCode = String.valueOf(phone.getCountryCode());
            cv = new ContentValues();
            cv.put("key", "com.elvavo.user.current.user.phoneNumber.callCode");
            cv.put("value", callCode);
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (NumberParseException e) {

        }
    }

    /**
     * Recomputes the signed-in state and overwrites the stored flag; CONFLICT_REPLACE on the
     * unique key replaces any earlier row for that key.
     */
    public static void saveSignedInState(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("key", "com.elvavo.user.current.user.is.signed.in");
        cv.put("value", isSignedIn(db));
        db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Signed in means the username, password and token keys all exist with non-empty values. A
     * missing row leaves its variable null, which makes the result false.
     */
    private static boolean isSignedIn(SQLiteDatabase db) {
        String[] keys = new String[]{"com.elvavo.user.current.user", "com.elvavo.user.current.user.password", "com.elvavo.user.current.user.token"};
        Cursor cursor = db.query(tableName, new String[]{"key", "value"},
                "key IN (?, ?, ?)", keys, null, null, null);
        int keyIndex = cursor.getColumnIndex("key");
        int valIndex = cursor.getColumnIndex("value");
        String username = null, password = null, token = null;
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(keyIndex);
                switch (key) {
                    case "com.elvavo.user.current.user":
                        username = cursor.getString(valIndex);
                        break;

                    case "com.elvavo.user.current.user.password":
                        password = cursor.getString(valIndex);
                        break;

                    case "com.elvavo.user.current.user.token":
                        token = cursor.getString(valIndex);
                        break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(token);
    }

    public void setValue(String value) {
        setValue("value", value);
    }

    public String getValue() {
        return getValue("value");
    }

    public void setKey(String key) {
        setValue("key", key);
    }

    public String getKey() {
        return getValue("key");
    }

    /**
     * Synchronized on the class, so concurrent saves do not interleave their find, set and save
     * steps. Returns the row id after the save.
     */
    public static synchronized long saveSetting(String key, String value) {
        ManagedObjectContext moc = new ManagedObjectContext();
        DBSetting setting = ManagedObjectFactory.Setting.findSetting(key, moc);
        setting.setValue(value);
        moc.save(true);
        return setting.getId();
    }

    public static long saveSetting(String key, int value) {
        return saveSetting(key, String.valueOf(value));
    }

    public static long saveSetting(String key, long value) {
        return saveSetting(key, String.valueOf(value));
    }

    /**
     * true is stored as "1" and false as "0", the form getBooleanSetting reads back as non-zero or
     * zero.
     */
    public static long saveSetting(String key, boolean value) {
        return saveSetting(key, value ? 1 : 0);
    }

    public static String getSettingValue(String key) {
        DBSetting setting = ManagedObjectFactory.Setting.findSetting(key, new ManagedObjectContext());
        return setting.getValue();
    }

    /**
     * Resolution order: a null value gives defaultValue, and an integer string is true when
     * non-zero ("0" gives false, "1" or "5" give true). Anything else goes through
     * Boolean.parseBoolean, so "true" in any case gives true and "yes" gives false. Any other
     * exception falls through to defaultValue.
     */
    static boolean getBooleanSetting(String key, boolean defaultValue) {
        String value = null;
        try {
            try {
                value = getSettingValue(key);
            } catch (NumberFormatException e) {
                return Boolean.parseBoolean(value);
            }
            if (value == null) {
                return defaultValue;
            }

            try {
                int intValue = Integer.parseInt(value);
                return (intValue != 0);
            } catch (NumberFormatException e) {
            }

            return Boolean.parseBoolean(value);
        } catch (Exception e) {
        }

        return defaultValue;
    }


}
