package com.elvavo.elvavo.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the cursor loaders: subclasses run their query in loadInBackground. It keeps the last
 * delivered cursor, hands it out again on restart and closes a cursor once it is replaced,
 * cancelled or the loader is reset.
 */
public abstract class ElvavoCursorWorker extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    public ElvavoCursorWorker(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // The loader was reset while loading: the result is not wanted.
            onReleaseResources(cursor);
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (oldCursor != null && oldCursor != cursor) {
            onReleaseResources(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        onReleaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mCursor != null) {
            onReleaseResources(mCursor);
            mCursor = null;
        }
    }

    /**
     * Releases the resources of a cursor that is no longer delivered.
     */
    protected void onReleaseResources(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
