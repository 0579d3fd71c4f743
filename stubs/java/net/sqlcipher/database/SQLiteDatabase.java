/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase): see
 * net.sqlcipher.Cursor. Delegates to the platform's SQLite database; nothing is encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

public class SQLiteDatabase {

	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase database;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/** SQLCipher loads its native library here; the platform's SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		database.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CursorWrapper(database.rawQuery(sql, selectionArgs));
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(database.compileStatement(sql));
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public boolean inTransaction() {
		return database.inTransaction();
	}

	public boolean isDbLockedByCurrentThread() {
		return database.isDbLockedByCurrentThread();
	}

	public void close() {
		database.close();
	}
}
