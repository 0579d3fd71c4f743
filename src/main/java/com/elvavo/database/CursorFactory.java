/*
 * Static query helpers over the ElvavoDB database. Each call fetches the database again. An
 * IllegalStateException or SQLiteException is logged and becomes a null return, so callers must
 * check for null. The three shortcut methods all pass through queryTable, and each orders by "_id
 * ASC" unless a non-empty order is given.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.elvavo.Log;

public class CursorFactory {
    private static final String TAG = CursorFactory.class.getSimpleName();

    public static Cursor queryTable(M800Table table,
                                    String[] columns,
                                    String where,
                                    String[] selectionArgs,
                                    String groupBy,
                                    String having,
                                    String orderBy,
                                    String limit) {
        // Fetched on each call, not cached in this class.
        SQLiteDatabase db = ElvavoDB.getDatabase();
        try {
            return db.query(
                    table.getTableName(),
                    columns,
                    where,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    limit);
        } catch (IllegalStateException | SQLiteException e) {
            // Only these two exception types are caught. Control then falls through to return
            // null.
            Log.warn(TAG, "Failed to query db!", e);
        }
        return null;
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = ElvavoDB.getDatabase();
        try {
            // selectionArgs bind in order to the '?' placeholders in sql.
            return db.rawQuery(sql, selectionArgs);
        } catch (IllegalStateException | SQLiteException e) {
            Log.warn(TAG, "Failed to query db!", e);
        }
        return null;
    }

    public static Cursor queryWithSelection(M800Table table, String selection, String[] selectionArgs) {
        // Null columns return every column, in ascending _id order, with no grouping or limit.
        return queryTable(table, null, selection, selectionArgs, null, null, "_id ASC", null);
    }

    public static Cursor queryWithOrder(M800Table table, String selection, String[] args, String order) {
        // A null or empty order falls back to "_id ASC". An order such as "date DESC" is passed
        // through unchanged.
        if (TextUtils.isEmpty(order)) {
            return queryTable(table, null, selection, args, null, null, "_id ASC", null);
        } else {
            return queryTable(table, null, selection, args, null, null, order, null);
        }
    }

    /**
     * The same as queryWithSelection but limited to the given columns. A null columns array
     * returns all of them.
     */
    public static Cursor queryColumns(M800Table table, String[] columns, String selection, String[] selectionArgs) {
        return queryTable(table, columns, selection, selectionArgs, null, null, "_id ASC", null);
    }
}
