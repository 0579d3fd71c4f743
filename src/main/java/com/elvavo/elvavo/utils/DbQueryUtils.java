/*
 * Reads rows of the ChatMessageView table through ElvavoCursorFactory and converts each into a
 * DBChatMessageView, returning them in cursor order.
 */
package com.elvavo.elvavo.utils;

import android.database.Cursor;

import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;

import java.util.ArrayList;
import java.util.List;

public class DbQueryUtils {

    private static final String logTag = DbQueryUtils.class.getSimpleName();

    public List<DBChatMessageView> queryChatMessages(String whereClause, String[] selectionArgs, String sortOrder) {
        List<DBChatMessageView> result = new ArrayList<>();

        Cursor cursor = ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessageView, null,
                whereClause, selectionArgs, null, null, sortOrder, null);

        // A null or closed cursor, or one with no rows, yields an empty list; the cursor is closed
        // here after reading, so converted objects cannot rely on it later.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    result.add(DBChatMessageView.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }
}
