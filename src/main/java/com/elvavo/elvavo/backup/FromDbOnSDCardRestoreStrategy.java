/*
 * Copies chat messages from the backup database at BackedupDB.DB_PATH into the app's database
 * inside one transaction, skipping group chat join and theme events. It then sends a local
 * broadcast on the restore result action. result_key is 8 when the copy completes and 16 when an
 * exception stops it. The cursor and both databases are closed in finally.
 */
package com.elvavo.elvavo.backup;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.sdk.IM800Message;
import com.elvavo.Log;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ElvavoDB;
import com.elvavo.elvavo.main.ApplicationClass;

/**
 * Restores chat messages from the sdcard backup database.
 */
public class FromDbOnSDCardRestoreStrategy implements BackupStrategy
{
	private static final String DEBUG_TAG = FromDbOnSDCardRestoreStrategy.class.getSimpleName();

	public FromDbOnSDCardRestoreStrategy()
	{
	}

	/**
	 * Copy data from the sdCard database to the on device database
	 */
	@Override
	public void execute()
	{
		Log.d(DEBUG_TAG, "execute()");
		
		SQLiteDatabase db = null;
		SQLiteDatabase backupdb = null;
		Cursor cursor = null;

		try
		{
			db = ElvavoDB.getDatabase();
			backupdb = new BackedupDB().getDB();

			Log.d(DEBUG_TAG, "mc version #: " + db.getVersion());
			Log.d(DEBUG_TAG, "backup version #: " + backupdb.getVersion());

			// restore messages
			String sql = "SELECT * FROM " + DBChatMessage.table.getTableName();
			cursor = backupdb.rawQuery(sql, null);
			Log.d(DEBUG_TAG, "cursor.getCount()" + cursor.getCount());

			// All inserts share this transaction, so either the whole copied set is committed or,
			// after an exception, none of it is.
			db.beginTransaction();

			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				// Both sides are lower-cased, so the stored type matches the enum names regardless
				// of case.
				String type = cursor.getString(cursor.getColumnIndex("type")).toLowerCase();
				String typeToCompare = IM800Message.MessageContentType.groupchat_joined.toString().toLowerCase();
				String typeToCompare2 = IM800Message.MessageContentType.groupchat_theme.toString().toLowerCase();
				
				// group chat join/theme events are not restored
				if(typeToCompare.equals(type) || typeToCompare2.equals(type))
				{
					// Skipped rows must still advance the cursor, or the loop would never reach
					// the end.
					cursor.moveToNext();
					continue;
				}
				
				// Each column is read by name as text, and the SQLite column affinity of the
				// target table decides how the value is stored.
				ContentValues value = new ContentValues();
				String content = cursor.getString(cursor.getColumnIndex("content"));
				Log.d(DEBUG_TAG, "content: " + content);
				value.put("content", content);
				value.put("date",cursor.getString(cursor.getColumnIndex("date")));
				value.put("direction",cursor.getString(cursor.getColumnIndex("direction")));
				value.put("messageId", cursor.getString(cursor.getColumnIndex("messageId")));
				value.put("roomId", cursor.getString(cursor.getColumnIndex("roomId")));
				value.put("senderID", cursor.getString(cursor.getColumnIndex("senderID")));
				value.put("recipientID", cursor.getString(cursor.getColumnIndex("recipientID")));
				value.put("sequence", cursor.getString(cursor.getColumnIndex("sequence")));
				value.put("status",cursor.getString(cursor.getColumnIndex("status")));
				value.put("type", cursor.getString(cursor.getColumnIndex("type")));
				value.put("MessageType", cursor.getString(cursor.getColumnIndex("MessageType")));
				value.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
				value.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
				value.put("tags", cursor.getString(cursor.getColumnIndex("tags")));
		
			    try
			    {
			    	// A row that fails to insert does not stop the remaining rows, and constraint
			    	// errors are only logged.
			    	db.insert(DBChatMessage.table.getTableName(), null, value);
			    }
			    catch(SQLiteConstraintException ce)
			    {
					Log.w(DEBUG_TAG,ce.toString());
			    }

				cursor.moveToNext();
			}

			// This line is reached only when every row has been processed. The commit itself
			// happens in endTransaction below.
			db.setTransactionSuccessful();
			Intent intent = new Intent("com.elvavo.elvavo.backup.ACTION_FROM_DB_ON_SDCARD_RESTORE_RESULT");
			intent.putExtra("result_key", 8);
			LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);

			Log.d(DEBUG_TAG, "transaction completed");
		}
		catch (Exception exception)
		{
			Log.e(DEBUG_TAG, "transaction error: " + exception.toString());
			Intent intent = new Intent("com.elvavo.elvavo.backup.ACTION_FROM_DB_ON_SDCARD_RESTORE_RESULT");
			intent.putExtra("result_key", 16);
			LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (db !=null)
			{
				// Without setTransactionSuccessful, endTransaction rolls back everything inserted
				// in this run.
				if (db.inTransaction())
				{
					db.endTransaction();
				}
				db.close();
			}
			if (backupdb !=null)
			{
				backupdb.close();
			}
		}
	}
}
