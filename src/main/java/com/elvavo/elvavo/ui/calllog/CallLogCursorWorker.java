/*
 * Queries the call history provider off the UI thread for the call log screen, newest first,
 * returning either every row or only rows whose type column is "3". For the full list it also
 * trims the table once it grows past 500 rows. Each cursor it returns gets the worker's content
 * observer, so later data changes force a reload, and onReleaseResources detaches that observer
 * again.
 */
package com.elvavo.elvavo.ui.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.elvavo.Log;
import com.elvavo.elvavo.calllog.ElvavoCallLogProvider;
import com.elvavo.elvavo.ui.ElvavoCursorWorker;

public class CallLogCursorWorker extends ElvavoCursorWorker {
	private static final String DEBUG_TAG = CallLogCursorWorker.class.getSimpleName();

	/**
	 * A single observer is shared by every cursor this worker loads; it is registered in
	 * loadInBackground and unregistered in onReleaseResources.
	 */
	private final Loader<Cursor>.ForceLoadContentObserver mObserver;
	private CallLogFragment.CallLogType mOptionType;

    public CallLogCursorWorker(Context context, CallLogFragment.CallLogType optionType) {
        super(context);
        mOptionType = optionType;
        mObserver = new ForceLoadContentObserver();
    }

    /**
     * This function is running in background thread.
     *
     * be caution not to access UI here
     */
    @Override
    public Cursor loadInBackground() {
        Log.d(DEBUG_TAG, "loadInBackground, optionType=" + mOptionType);
        Cursor cursor;
        String selection = null;
        String[] selectionArgs = null;

        if (mOptionType == CallLogFragment.CallLogType.ALL) {
            cursor = getContext().getContentResolver().query(ElvavoCallLogProvider.ElvavoCallHistoryColumn.getHistoryUri(), null, selection, selectionArgs, "date DESC");
            //trim old call history when it grows too large
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 500) {
            	cursor.moveToPosition(400);
            	long id = cursor.getLong(cursor.getColumnIndex("_id"));

            	getContext().getContentResolver().delete(ElvavoCallLogProvider.ElvavoCallHistoryColumn.getHistoryUri(), "_id<=?", new String[]{String.valueOf(id)});
            	// The old cursor still shows the deleted rows, so it is closed and the query is
            	// run again to return the trimmed table.
            	cursor.close();
            	cursor = getContext().getContentResolver().query(ElvavoCallLogProvider.ElvavoCallHistoryColumn.getHistoryUri(), null, selection, selectionArgs, "date DESC");
            }
        } else {
            selection = "type = ? ";
            selectionArgs = new String[] { "3" };
            cursor = getContext().getContentResolver().query(ElvavoCallLogProvider.ElvavoCallHistoryColumn.getHistoryUri(), null, selection, selectionArgs, "date DESC");
        }

        // A failed query can return null, and nothing is registered on it in that case.
        if (cursor != null) {
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }

    @Override
    protected void onReleaseResources(Cursor c){
        if (c != null) {
            Log.d(DEBUG_TAG, "<onReleaseResources> Closing oldCursor Cursor");
            // The observer is detached before the base class releases the cursor, so a released
            // cursor no longer forces reloads.
            c.unregisterContentObserver(mObserver);
        }
        super.onReleaseResources(c);
    }
}
