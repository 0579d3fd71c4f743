/*
 * Exposes a single SQLite call history table, stored in call_log.db at version 102, as a content
 * provider whose authority is the running package name plus ".calllog.provider". Incoming URIs are
 * matched to codes 2 (whole table), 3 (table/number) and 4 (table/_id/number), and query, insert,
 * delete and update each switch on that code. Writes call notifyChange on the request URI, and
 * query registers its cursor on the same URI so observers see those changes. OpenHelper builds the
 * table and indexes, and on upgrade either creates everything and copies rows from oem_calllogs or
 * adds newer columns. CallLogsColumns names the columns and turns old call type codes into a
 * CallResult and an incoming flag.
 */
package com.elvavo.elvavo.calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.File;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.utils.ElvavoStringUtils;

public class ElvavoCallLogProvider extends ContentProvider
{
    private static final String logTag = "ElvavoCallLogProvider";
    
	private UriMatcher uriMatcher;
	private OpenHelper dbHelper;
	/**
	 * Static, so one value is shared across the process and built on the first getContentUri call.
	 */
	private static Uri baseUri;
	
	/**
	 * call log base uri
	 */
	public static Uri getContentUri()
	{
		if (baseUri == null)
		{
			// content://packageName.calllog.provider/
			baseUri = Uri.parse("content://" + getAuthority() + "/");
		}
		
		return baseUri;
	}

	/**
	 * Deletes every call log entry.
	 */
	public static void deleteAll(Context context)
	{
		// Null selection and args reach match code 2 in delete, which removes every row and then
		// notifies observers of the table URI.
		context.getContentResolver().delete(ElvavoCallHistoryColumn.getHistoryUri(), null, null);
	}

	private static String getAuthority()
	{
		// getUriMatcher matches incoming URIs against this string, so it must agree with the
		// authority the provider is registered under; ElvavoCallHistoryColumn.getAuthority builds
		// the same value.
		return ApplicationClass.getInstance().getPackageName() + ".calllog.provider";
	}

	public synchronized UriMatcher getUriMatcher()
	{
		// Built lazily so the authority is read from the running application's package name, under
		// the lock so that a query on another thread never sees it before its URIs are added.
		if(uriMatcher == null)
		{
			String authority = getAuthority();
			
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			// 2: whole table, 3: row by id, 4: row by _id key
			uriMatcher.addURI(authority, "elvavo_call_history", 2);
			uriMatcher.addURI(authority,  "elvavo_call_history" + "/#", 3);
			// The literal _id segment makes a path like elvavo_call_history/_id/7 match code 4,
			// while code 3 only takes a number directly after the table name.
			uriMatcher.addURI(authority, "elvavo_call_history" + "/_id" + "/#", 4);
		}
		return uriMatcher;
	}
	
	@Override
	public boolean onCreate()
	{
	    Log.debug(logTag, "onCreate");
		// Version 102 decides whether SQLiteOpenHelper runs onCreate for a new file or onUpgrade
		// for an older one; that happens on the first getReadableDatabase or getWritableDatabase
		// call, not here.
		dbHelper = new OpenHelper(getContext(), "call_log.db", null, 102);
		return (dbHelper != null);
	}

	/**
	 * Only codes 2 and 4 are answered; a table/number URI (code 3) falls to the default and
	 * throws.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		int match = getUriMatcher().match(uri);
		switch(match)
		{
			case 2:
				qBuilder.setTables("elvavo_call_history");
				break;
			case 4:
				qBuilder.setTables("elvavo_call_history");
				// Index 2 is the number after the literal _id segment, and the # wildcard only
				// matches digits.
				qBuilder.appendWhere(CallLogsColumns._ID + "=" + uri.getPathSegments().get(2));
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		Cursor c = qBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request URI, so notifyChange calls on that URI from the write
		// methods reach the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	
	/**
	 * Code 3 gets a type here although query, insert, delete and update all reject it.
	 */
	public String getType(Uri uri)
	{
	    Log.debug(logTag, "getType");
	    
		String contentType = null;
		switch (getUriMatcher().match(uri))
		{
			case 4:
				contentType = "vnd.android.cursor.item/vnd.elvavo.call_history.id";
				break;
			case 3:
				contentType = "vnd.android.cursor.item/vnd.elvavo.call_history";
				break;
			case 2:
				contentType = "vnd.android.cursor.dir/vnd.elvavo.call_history";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}

	/**
	 * Only the table URI (code 2) accepts inserts; the result is the table URI plus the new row
	 * id, e.g. row 12 gives .../elvavo_call_history/12, a code 3 URI.
	 */
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri resultUri = null;
		switch (getUriMatcher().match(uri))
		{
			case 2:
				long rowId = db.insert("elvavo_call_history", null, values);
				resultUri = ContentUris.withAppendedId(ElvavoCallHistoryColumn.getHistoryUri(), rowId);
				// db.insert returns -1 on failure; throwing here means observers are only notified
				// for a row that was written.
				if (rowId <= 0)
				{
					throw new SQLException("Failed to insert row into " + uri);
				}
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return resultUri;
	}

	
	/**
	 * Returns the number of rows removed; observers of the request URI are notified even when that
	 * count is 0.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = null;
		String[] whereArgs = null;
		String segment;
		int count = 0;
        switch (getUriMatcher().match(uri))
        {
            case 2:
            	count = db.delete("elvavo_call_history", selection, selectionArgs);
                break;
            
            case 4:
            	// For ".../elvavo_call_history/_id/5" the segments are [elvavo_call_history, _id,
            	// 5], so index 2 is the row id.
            	segment = uri.getPathSegments().get(2);
            	// The caller's selection is wrapped in parentheses so an OR inside it stays under
            	// the id restriction, e.g. id 5 with a=1 OR b=2 gives _id=5 AND (a=1 OR b=2).
            	whereClause = CallLogsColumns._ID + "=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
            	whereArgs = selectionArgs;
            	count = db.delete("elvavo_call_history", whereClause, whereArgs);
            	
                break;
            
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
	    Log.debug(logTag, "Update");
	    int count = 0;
	    SQLiteDatabase db = dbHelper.getWritableDatabase();

	    // The write only runs when the call_log.db file exists; otherwise count stays 0, nothing
	    // is notified and the URI is not checked.
	    File callLogDB = getContext().getDatabasePath("call_log.db");
	    boolean needUpdate = callLogDB.exists();
	    if(needUpdate)
	    {
	        String segment = null;
	        switch (getUriMatcher().match(uri)) {
	            case 2: {
	                count = db.update("elvavo_call_history", values, selection, selectionArgs);
	                break;
	            }
	            case 4: {
	                segment = uri.getPathSegments().get(2);
	                // Same id plus parenthesized selection rule as delete uses for code 4.
	                count = db.update("elvavo_call_history", values, CallLogsColumns._ID + "=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);

	                break;
	            }
	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        getContext().getContentResolver().notifyChange(uri, null);
	    }
		return count;
	}

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade inside its own transaction when the database is
     * first opened with a missing or older version.
     */
    private class OpenHelper extends SQLiteOpenHelper
	{
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
		    Log.debug(logTag, "onCreate");
			String sql = null;
			// callType and isConferenceCall default to 0 here just as the ALTER steps in onUpgrade
			// add them, so new and upgraded files end with the same columns.
			sql = "CREATE TABLE elvavo_call_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactPhone VARCHAR NON NULL,contactCarrier VARCHAR,contactName VARCHAR,callDate INTEGER,callDuration INTEGER,callCost REAL DEFAULT 0,callResult VARCHAR NON NULL,isIncoming INTEGER,callId VARCHAR,isNew INTEGER,callType INTEGER DEFAULT 0,isConferenceCall INTEGER DEFAULT 0);";
			db.execSQL(sql);

			// One single-column index per listed column, with the statement text built by
			// ElvavoDB.createIndexSql.
			db.execSQL(ElvavoDB.createIndexSql("elvavo_call_history", CallLogsColumns.CALL_DATE));
			db.execSQL(ElvavoDB.createIndexSql("elvavo_call_history", CallLogsColumns.CALL_RESULT));
			db.execSQL(ElvavoDB.createIndexSql("elvavo_call_history", CallLogsColumns.IS_INCOMING));
			db.execSQL(ElvavoDB.createIndexSql("elvavo_call_history", CallLogsColumns.CALL_ID));
			db.execSQL(ElvavoDB.createIndexSql("elvavo_call_history", CallLogsColumns.CONTACT_PHONE));
			db.execSQL(ElvavoDB.createIndexSql("elvavo_call_history", CallLogsColumns.CONTACT_CARRIER));

		}

        /**
         * Upgrading from a version below 100 creates the table and migrates
         * the call history from the OEM table; later versions add columns.
         * @param db
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.debug(logTag, "onUpgrade " + oldVersion + " to " + newVersion);

            // Below 100 the table does not exist yet, so the full current schema is built and the
            // ALTER steps are skipped; adding a column onCreate already made would fail with a
            // duplicate column error.
            if (oldVersion < 100) {
                // Creating the new schema for the first time
                onCreate(db);

                Cursor old = null;
                try {
                    // Newest calls first; all rows are read into ContentValues before any insert,
                    // and the cursor is closed in finally.
                    old = db.query("oem_calllogs", null, null, null, null, null, "date DESC");

                    if (old != null && !old.isClosed() && old.moveToFirst()) {
                        Log.debug(logTag, "Old call history data found.");

                        ContentValues[] cvs = new ContentValues[old.getCount()];

                        int i = 0;
                        do {
                            final ContentValues cv = new ContentValues();
                            long oldId = old.getInt(old.getColumnIndex("_id"));
                            String name = old.getString(old.getColumnIndex("name"));
                            long date = old.getLong(old.getColumnIndex("date"));
                            int newCall = old.getInt(old.getColumnIndex("new"));
                            int duration = old.getInt(old.getColumnIndex("duration"));
                            int onOff = old.getInt(old.getColumnIndex("onoff_type"));
                            String number = old.getString(old.getColumnIndex("number"));
                            // A number containing @ gets its phone value from
                            // getElvavoUserIdentifier and its carrier from parseServer; any other
                            // number is kept as is with the configured user carrier.
                            boolean isCfpNumber = number != null && number.contains("@");
                            String newNumber = isCfpNumber ? ContactUtils.getElvavoUserIdentifier(number) : number;
                            String carrier = isCfpNumber ? ElvavoStringUtils.parseServer(number) : ElvavoDatabase.AppConfig.userCarrier.getString();
                            // onoff_type 1 clears the carrier whichever branch set it.
                            carrier = onOff == 1 ? null : carrier;
                            int type = old.getInt(old.getColumnIndex("type"));
                            CallResult callResultType = CallLogsColumns.toCallResult(type);
                            boolean isIncoming = CallLogsColumns.isIncomingType(type);

                            cv.put(CallLogsColumns.CALL_RESULT, callResultType.name());
                            cv.put(CallLogsColumns.CALL_DATE, date);
                            // The old row's _id is kept as callId, while the new _id comes from
                            // AUTOINCREMENT.
                            cv.put(CallLogsColumns.CALL_ID, oldId);
                            cv.put(CallLogsColumns.CONTACT_NAME, name);
                            cv.put(CallLogsColumns.CONTACT_PHONE, newNumber);
                            cv.put(CallLogsColumns.CONTACT_CARRIER, carrier);
                            // Negative durations are stored as 0, e.g. -3 becomes 0.
                            cv.put(CallLogsColumns.CALL_DURATION, Math.max(duration, 0));
                            cv.put(CallLogsColumns.IS_INCOMING, isIncoming ? 1 : 0);
                            cv.put(CallLogsColumns.IS_NEW, newCall);
                            cv.put(CallLogsColumns.CALL_TYPE, 0);
                            cv.put(CallLogsColumns.IS_CONFERENCE_CALL, 0);

                            cvs[i++] = cv;
                        } while (old.moveToNext());

                        int count = 0;
                        // One transaction, nested in the helper's upgrade transaction, wraps all
                        // inserts; CONFLICT_REPLACE lets a clashing row replace the existing one,
                        // and only results other than -1 are counted.
                        db.beginTransaction();
                        for (ContentValues cv : cvs) {
                            // Insert into Elvavo DB
                            long r = db.insertWithOnConflict("elvavo_call_history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                            if (r != -1) {
                                ++count;
                            }
                        }

                        Log.debug(logTag, "Migrated call log : " + count);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    // Exceptions are logged rather than rethrown, so onUpgrade still returns
                    // normally to the helper.
                    Log.error(logTag, "Call history migration failed.", e);
                } finally {
                    if (old != null && !old.isClosed()) {
                        old.close();
                    }
                }
            } else {
                // Migrate schema for existing database version
                if (oldVersion < 101) {
                    // Steps are cumulative: a file at version 100 gets both ALTERs, one at 101
                    // only the isConferenceCall column.
                    db.execSQL("ALTER TABLE " + "elvavo_call_history" + " ADD COLUMN " + CallLogsColumns.CALL_TYPE + " INTEGER DEFAULT 0");
                }
                if (oldVersion < 102) {
                    db.execSQL("ALTER TABLE " + "elvavo_call_history" + " ADD COLUMN " + CallLogsColumns.IS_CONFERENCE_CALL + " INTEGER DEFAULT 0");
                }
            }

            Log.debug(logTag, "Call history DB updated to " + newVersion);
        }
    }
	
	/*
	 * Call_history table column name
	 */
	public static class CallLogsColumns implements BaseColumns
	{
        public static final String CONTACT_NAME   = "contactName";
        public static final String CONTACT_PHONE  = "contactPhone";
		public static final String CONTACT_CARRIER= "contactCarrier";
        public static final String CALL_DATE      = "callDate";
        public static final String CALL_DURATION  = "callDuration";
        public static final String CALL_RESULT    = "callResult";
        public static final String IS_INCOMING    = "isIncoming";
        public static final String CALL_ID        = "callId";
        public static final String IS_NEW         = "isNew";
        public static final String CALL_TYPE      = "callType";
        public static final String IS_CONFERENCE_CALL = "isConferenceCall";
        
        // Maps a call type of the old OEM call log to a call result
        public static CallResult toCallResult(int type) {
            CallResult callResultType = null;

            // Unknown codes are logged and fall back to Normal, so the result is never null and
            // callResultType.name() in onUpgrade cannot throw.
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 5:
                    callResultType = CallResult.Normal;
                    break;
                case 3:
                    callResultType = CallResult.Missed;
                    break;
                case 4:
                case 7:
                    callResultType = CallResult.Rejected;
                    break;
                case 6:
                    callResultType = CallResult.Canceled;
                    break;
                default:
                    Log.error("Cannot resolve callResultType : " + type);
                    callResultType = CallResult.Normal;
                    break;
            }

            return callResultType;
        }

        public static boolean isIncomingType(int type) {
            boolean ret = false;

            // Only codes 1 and 3 count as incoming and unknown codes are logged and treated as
            // outgoing; since 3 is also Missed in toCallResult, a missed call migrates as
            // incoming.
            switch (type) {
                case 1:
                case 3:
                    ret = true;
                    break;
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                    ret = false;
                    break;
                default:
                    Log.error("Cannot resolve callResultType : " + type);
                    break;
            }

            return ret;
        }
	}

	/*
	 * Call_history URI information
	 */
	public static class ElvavoCallHistoryColumn	implements BaseColumns
	{
		private static final Uri historyUri = Uri.withAppendedPath(ElvavoCallLogProvider.getContentUri(), "elvavo_call_history");
	
		public static Uri getHistoryUri()
		{
			return historyUri;
		}
		
		public static String getAuthority()
		{
			return ApplicationClass.getInstance().getPackageName() + ".calllog.provider";
		}
	}
	
	protected static boolean deleteCallLogDatabase(Context context) {
	    Log.debug(logTag, "(delete)" + logTag + ".java: " + context.getDatabasePath("call_log.db").toString());
	    // Context.deleteDatabase removes the file together with its journal files and returns
	    // false when nothing was deleted.
	    return context.deleteDatabase("call_log.db");
	}
}
