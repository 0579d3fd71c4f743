/*
 * Base class for tables that know their name, build content URIs from it and keep a set of
 * ManagedObjectContext listeners. add only passes an object on to every registered listener.
 * isReady reports whether any listener is registered. fromCursor makes a row object with the
 * subclass's createObject and fills it from the cursor's current row.
 */
package com.elvavo.database;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractM800Table implements M800Table {
    /**
     * A CopyOnWriteArraySet ignores duplicates and lets add iterate a snapshot. Listeners can then
     * register or unregister while a notification is running.
     */
    private final Set<ManagedObjectContext.ManagedObjectListener> listeners = new CopyOnWriteArraySet<>();
    private final String tableName;

    public AbstractM800Table(String tableName) {
        this.tableName = tableName;
    }

    public Uri getContentUri() {
        return Uri.parse("content://com.elvavo.database/" + tableName);
    }

    @Override
    public Uri getUriForId(long objectId) {
        // Appends the id as a path segment. Id 5 on table T gives ".../T/5".
        return ContentUris.withAppendedId(getContentUri(), objectId);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean registerListener(ManagedObjectContext.ManagedObjectListener listener) {
        return listeners.add(listener);
    }

    @Override
    public boolean unregisterListener(ManagedObjectContext.ManagedObjectListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void add(ManagedObject managedObj) {
        for (ManagedObjectContext.ManagedObjectListener listener : listeners) {
            listener.onChanged(managedObj);
        }
    }

    @Override
    public boolean isReady() {
        // Goes true once a listener registers and false again after the last one unregisters.
        return !listeners.isEmpty();
    }

    @Override
    public ManagedObject fromCursor(Cursor cursor, Object extras) {
        ManagedObject mobj = createObject();
        // A null or closed cursor returns the new object unfilled. A null from createObject is
        // returned as is.
        if (cursor != null && !cursor.isClosed() && mobj != null) {
            mobj.loadFromCursor(cursor);
        }
        return mobj;
    }

    protected abstract ManagedObject createObject();
}
