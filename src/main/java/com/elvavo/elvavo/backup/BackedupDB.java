/*
 * Opens a SQLite file at a fixed path on external storage, creating it if it is absent, and hands
 * it to the backup and restore strategies. The constructor opens the file at once.
 * isBackupForCurrentUser reads the user stored in the backup's Setting table and compares it with
 * the signed-in user.
 */
package com.elvavo.elvavo.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.main.ApplicationClass;

/**
 * A BackedupDB manages backup database operations on the sdcard SQLite database.
 * It encapsulates a sqlite database on the sdcard.
 */
public class BackedupDB
{
	/**
	 * The Google Drive restore also writes its download to this path, so both strategies share the
	 * file through this one field.
	 */
	public static String DB_PATH = Environment.getExternalStorageDirectory() + "/"
			+ "app.sqlite";

	private static final String DEBUG_TAG = BackedupDB.class.getSimpleName();

	private BackedupDbOpenHelper mDbHelper;
	private SQLiteDatabase mDatabase;

	public BackedupDB()
	{
		mDbHelper = new BackedupDbOpenHelper(ApplicationClass.getInstance());
		mDbHelper.openDatabase();
	}

	/**
	 * Only openDatabase is used from this helper. It opens DB_PATH directly and stores the handle
	 * in the outer mDatabase, so the helper's own database name and version play no part in which
	 * file is opened.
	 */
	private class BackedupDbOpenHelper extends SQLiteOpenHelper
	{
		public BackedupDbOpenHelper(Context context)
		{
			super(context, "maaiiconnect.sqlite", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		public boolean openDatabase() throws SQLiteException
		{
			mDatabase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			return (mDatabase != null);
		}
	}

	public SQLiteDatabase getDB()
	{
		return mDatabase;
	}

	public boolean isBackupForCurrentUser()
	{
		// The result stays false when the database is not open, the Setting row is missing, either
		// user value is null, or the two values differ.
		boolean isCurrentUser = false;

		if (mDatabase != null)
		{
			String currentUserJid = ElvavoDatabase.User.getCurrentUser();
			String sql = "SELECT value FROM Setting WHERE key = 'com.elvavo.user.current.user'";
			Cursor cursor = mDatabase.rawQuery(sql, null);
			String jidFromBackup = null;
			try
			{
				// Only the first row is read, and an empty result leaves jidFromBackup null.
				if (cursor.moveToFirst())
				{
					jidFromBackup = cursor.getString(cursor.getColumnIndex("value"));
				}
			}
			finally
			{
				cursor.close();
			}

			if (currentUserJid != null && jidFromBackup != null)
			{
				Log.d(DEBUG_TAG, "current user jid:" + currentUserJid);
				Log.d(DEBUG_TAG, "backup jid: " + jidFromBackup);
				if (currentUserJid.equals(jidFromBackup))
				{
					isCurrentUser = true;
				}
			}
		}

		return isCurrentUser;
	}
}
