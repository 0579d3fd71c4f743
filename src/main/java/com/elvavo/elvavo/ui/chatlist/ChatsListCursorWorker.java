/*
 * Builds the cursor behind the chat list: the query kind fixed at construction picks which factory
 * query loadInBackground runs.
 */
package com.elvavo.elvavo.ui.chatlist;

import android.content.Context;
import android.database.Cursor;

import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.elvavo.ui.ElvavoCursorWorker;

public class ChatsListCursorWorker extends ElvavoCursorWorker {

    public enum DatabaseQuery {
        QueryChatRoom
    }

    /**
     * Set only by the constructor; a null value makes the switch throw NullPointerException.
     */
    private DatabaseQuery mDbQuery;

    public ChatsListCursorWorker(Context context, DatabaseQuery dbQuery) {
        super(context);
        mDbQuery = dbQuery;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor;
        switch (mDbQuery) {
            case QueryChatRoom:
                cursor = ElvavoCursorFactory.queryChatRoom();
                break;
            // Any constant without its own case returns a null cursor.
            default:
                cursor = null;
                break;
        }
        return cursor;
    }
}
