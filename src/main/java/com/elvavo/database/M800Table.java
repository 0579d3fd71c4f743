/*
 * Contract each table type provides: its name, per-row URIs, mapping from cursor rows to objects,
 * adding objects, listener registration and a readiness check.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.net.Uri;

public interface M800Table {
    String getTableName();

    /**
     * Uri for the row with the given id
     */
    Uri getUriForId(final long id);

    ManagedObject fromCursor(Cursor cur, Object id);

    void add(final ManagedObject obj);

    boolean registerListener(final ManagedObjectContext.ManagedObjectListener listener);

    boolean unregisterListener(final ManagedObjectContext.ManagedObjectListener listener);
	
	boolean isReady();
}
