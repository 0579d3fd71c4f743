/*
 * Base for database rows held in memory, keeping three layers of column values. The layers are
 * stored values loaded from a cursor or committed, uncommitted changes recorded by setValue, and
 * per-thread pending values taken for a database write. A write takes the changes with
 * takeChangesForCommit, then calls commit or rollbackChanges on that same thread. commit merges
 * the pending set into the stored values and, when the table has listeners, enqueues a read-only
 * clone carrying just those columns. rollbackChanges puts them back into changes. Reads look at
 * changes first, then any pending set, then stored values. A fair one-permit semaphore guards
 * these maps, and each locking method retries once after an interrupt before giving up.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

public abstract class ManagedObject implements Cloneable {
    private static final String TAG = "ManagedObject";

    public static final M800Table NO_TABLE = null;

    /**
     * Not reentrant: a method holding the permit must not call another method that acquires it, or
     * it blocks itself.
     */
    private Semaphore lock = new Semaphore(1, true);
    /**
     * Keyed by the id of the thread that took the changes, so commit and rollbackChanges only find
     * them when run on that thread.
     */
    private final ConcurrentMap<Long, ContentValues> pendingValues = Maps.newConcurrentMap();
    private boolean readOnly = false;

    /**
     * Last loaded or committed column values.
     */
    protected ContentValues values = new ContentValues();
    /**
     * Values set since the last takeChangesForCommit or markSaved.
     */
    protected ContentValues changes = new ContentValues();

    protected ManagedObject() {
        this(false);
    }

    protected ManagedObject(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the clone shares lock and pendingValues with this object;
        // only values and changes get fresh copies.
        ManagedObject clone = (ManagedObject) super.clone();
        clone.readOnly = true;
        clone.values = new ContentValues(values);
        clone.changes = new ContentValues(changes);
        return clone;
    }

    public String getTableName() {
        return this.getTable().getTableName();
    }

    abstract public M800Table getTable();

    public boolean isPersistent() {
        return false;
    }

    public long getId() {
        String id = getValue(BaseColumns._ID);
        // Read through getValue, so an _ID in changes or a pending set wins over the stored one. A
        // missing _ID gives -1, which isNew treats as unsaved.
        return id == null ? -1 : Long.parseLong(id);
    }

    protected void setId(long id) {
        values.put(BaseColumns._ID, id);
    }

    public boolean isNew() {
        return -1 == getId();
    }

    public boolean isEmpty() {
        int s = values.valueSet().size();
        // Looks only at stored values. For example, {_ID=5} counts as empty, while uncommitted
        // changes are ignored.
        return s == 0 || s == 1 && values.containsKey(BaseColumns._ID);
    }

    protected static String idWhereClause() {
        return BaseColumns._ID + "=?";
    }

    protected static String[] toIdArgs(long id) {
        return new String[]{String.valueOf(id)};
    }

    protected String getValue(String columnName) {
        // Try to acquire the lock, retrying once if interrupted
        int attemptsLeft = 1;
        while (attemptsLeft >= 0) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException e) {
                attemptsLeft--;
            }
        }
        // A second interrupt leaves attemptsLeft at -1. The read then returns null, the same as an
        // absent column.
        if (attemptsLeft < 0) {
            Log.wtf("Interrupting read! Nothing will be read.");
            return null;
        }

        try {
            // containsKey means a column explicitly set to null in changes reads as null instead
            // of falling through to older layers.
            if (changes.containsKey(columnName)) {
                return changes.getAsString(columnName);
            }

            // Pending sets of every thread are searched, in map order; the first one holding the
            // column wins.
            for (ContentValues cv : pendingValues.values()) {
                if (cv.containsKey(columnName)) {
                    return cv.getAsString(columnName);
                }
            }
            return values.getAsString(columnName);

        } finally {
            lock.release();
        }
    }

    protected int getIntOrDefault(String columnName, int defaultVal) {
        Integer val = getInteger(columnName);
        return val != null ? val : defaultVal;
    }

    protected Integer getInteger(String columnName) {
        String v = getValue(columnName);
        // An empty string counts as missing here. The long, float and double getters only check
        // for null, so "" reaches their parse, logs an error and returns null.
        if (Strings.isNullOrEmpty(v)) {
            return null;
        }

        try {
            // A decimal such as "3.0" does not parse as an Integer and yields null.
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            Log.error("What are you reading?", e);
            return null;
        }
    }

    protected Long getLongValue(String columnName) {
        String v = getValue(columnName);
        if (v == null) {
            return null;
        }


        try {
            return Long.valueOf(v);
        } catch (NumberFormatException e) {
            Log.error("What are you reading?", e);
            return null;
        }
    }

    protected float getFloatOrDefault(String columnName, float defaultVal) {
        Float val = getFloat(columnName);
        return val != null ? val : defaultVal;
    }

    protected Float getFloat(String columnName) {
        String v = getValue(columnName);
        if (v == null) {
            return null;
        }

        try {
            return Float.valueOf(v);
        } catch (NumberFormatException e) {
            Log.error("What are you reading?", e);
            return null;
        }
    }


    protected double getDoubleOrDefault(String columnName, double defaultVal) {
        Double val = getDouble(columnName);
        return val != null ? val : defaultVal;
    }

    protected Double getDouble(String columnName) {
        String v = getValue(columnName);
        if (v == null) {
            return null;
        }

        try {
            return Double.valueOf(v);
        } catch (NumberFormatException e) {
            Log.error("What are you reading?", e);
            return null;
        }
    }

    protected final synchronized void setValue(String columnName, Object value) {
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        // _ID enters only through setId, markSaved or loadFromCursor.
        if (BaseColumns._ID.equals(columnName)) {
            throw new UnsupportedOperationException("Manually set DB object ID is not allowed!");
        }

        int attemptsLeft = 1;
        while (attemptsLeft >= 0) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException e) {
                attemptsLeft--;
            }
        }
        if (attemptsLeft < 0) {
            Log.wtf("Interrupting write! Nothing will be written.");
            return;
        }

        try {
            // Check if we have changes not been committed
            String oldValue = changes.getAsString(columnName);

            // If not, look at pending values
            if (oldValue == null && !changes.containsKey(columnName)) {
                // Reached only when changes lacks the column. Pending entries holding null are
                // skipped here, whereas getValue would stop at them.
                for (ContentValues pending : pendingValues.values()) {
                    oldValue = pending.getAsString(columnName);
                    if (oldValue != null) {
                        break;
                    }
                }
            }

            // If still not, look at stored values
            if (oldValue == null && !changes.containsKey(columnName)) {
                oldValue = values.getAsString(columnName);
            }

            // Skips a write that would not change the value. For example, an old "1" and new true
            // are equal, and an old "3" and new 3L compare as 3.0 == 3.0. A non-numeric old value
            // makes parseInt or parseDouble throw out of setValue; finally still releases the
            // lock.
            if (oldValue != null && value != null) {
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.equals(oldValue)) { // No difference, no need to set value
                        return;
                    }

                } else if (value instanceof Boolean) {
                    Boolean bool = (Boolean) value;
                    if (bool.equals(Integer.parseInt(oldValue) != 0)) {
                        return;
                    }
                } else if (value instanceof Number) {
                    Number num = Double.parseDouble(oldValue);
                    if (((Number) value).doubleValue() == num.doubleValue()) {
                        return;
                    }
                }

            } else if (oldValue == null && value == null) { // Both are null, no need to proceed
                // A column that is absent (or null) and set to null records nothing, so no putNull
                // reaches the database.
                return;
            }

            if (value == null) {
                changes.putNull(columnName);

            } else if (value instanceof Boolean) {
                // Booleans are kept as 1 or 0, which matches the comparison made above.
                int val = ((Boolean) value == true) ? 1 : 0;
                changes.put(columnName, val);

            } else if (value instanceof Long) {
                changes.put(columnName, (Long) value);

            } else if (value instanceof Integer) {
                changes.put(columnName, (Integer) value);

            } else if (value instanceof Double) {
                changes.put(columnName, (Double) value);

            } else if (value instanceof Float) {
                changes.put(columnName, (Float) value);

            } else if (value instanceof Short) {
                changes.put(columnName, (Short) value);

            } else if (value instanceof Byte) {
                changes.put(columnName, (Byte) value);

            } else if (value instanceof String) {
                changes.put(columnName, (String) value);

            } else if (value instanceof byte[]) {
                changes.put(columnName, (byte[]) value);

            } else {
                // An unsupported type is only logged; changes stay as they were.
                Log.e(TAG, "NOT FOUND CORRECT TYPE:" + value.getClass().getName());
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Replaces the uncommitted changes with the given values.
     */
    protected synchronized void markSaved(ContentValues savedValues) {
        // Leaves stored values and pending sets untouched. Any change not present in savedValues
        // is discarded.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        int attemptsLeft = 1;
        while (attemptsLeft >= 0) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException e) {
                attemptsLeft--;
            }
        }
        if (attemptsLeft < 0) {
            Log.wtf("Interrupting markSaved! Nothing will be marked as saved.");
            return;
        }

        try {
            changes.clear();
            changes.putAll(savedValues);
        } finally {
            lock.release();
        }
    }

    /**
     * Loads the current row of the cursor into the stored values.
     */
    public final synchronized void loadFromCursor(Cursor cursor) {
        // Reads only the row the caller has positioned the cursor on. Cursor columns overwrite
        // stored values, and columns absent from the cursor keep their old values.
        if (!cursor.isAfterLast()) {
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
    }


    protected long insert() {
        // Subclasses supply both the statement and its column order; with the defaults below, the
        // statement is null and insert returns -1.
        SQLiteStatement stmt = getInsertStatement();
        if (stmt == null) {
            Log.e("insert statement is null");
            return -1;
        }

        // Bindings persist on a compiled statement between executions, so they are cleared before
        // binding this object's values.
        stmt.clearBindings();
        String[] columns = getInsertColumns();
        for (int i = 0; i < columns.length; i++) {
            // Uses getValue, so uncommitted and pending values are inserted. Every value is bound
            // as text, and a missing one as NULL, at parameter i + 1 because SQLite parameters
            // start at 1.
            String v = getValue(columns[i]);
            if (v != null) {
                stmt.bindString(i + 1, v);
            } else {
                stmt.bindNull(i + 1);
            }
        }
        return stmt.executeInsert();
    }

    public String[] getInsertColumns() {
        return null;
    }

    public void onSaveComplete() {

    }

    public SQLiteStatement getInsertStatement(

    ) {
        return null;
    }

    protected static SQLiteStatement compileInsert(SQLiteDatabase db, String table, String[] fields) {
        String cols = "";
        String vals = "";
        // i is incremented in the test so the last field gets no comma. For example, fields
        // {a,b,c} on table T give "insert into T (a,b,c) values (?,?,?)".
        for (int i = 0; i < fields.length; ) {
            if (++i == fields.length) {
                cols += fields[i - 1];
                vals += "?";
            } else {
                cols += fields[i - 1] + ",";
                vals += "?,";
            }
        }


        String sqlFormat = "insert into %1$s (%2$s) values (%3$s)";
        SQLiteStatement stmt = null;
        String sql = String.format(sqlFormat, table, cols, vals);
        try {
            stmt = db.compileStatement(sql);
        } catch (Exception e) {
            // A failed compile, such as from an empty fields array giving "()", is logged and null
            // is returned.
            Log.error("compile statement failed:" + sql, e);
        }

        return stmt;
    }

    protected final ContentValues getChanges() {
        // Returns the live map, so changes made through it alter this object's uncommitted state
        // directly.
        return changes;
    }

    protected final ContentValues takeChangesForCommit() {
        // Moves every uncommitted change into a new set registered as this thread's pending set.
        // Reads still see those values through pendingValues until commit or rollback. With no
        // changes, or after two interrupts, an empty set is returned and nothing is registered.
        ContentValues out = new ContentValues();

        int attemptsLeft = 1;
        while (attemptsLeft >= 0) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException e) {
                attemptsLeft--;
            }
        }
        if (attemptsLeft < 0) {
            Log.wtf("Interrupting getChangedContentValuesForDbCommit!");
            return out;
        }

        try {
            long threadId = Thread.currentThread().getId();
            out.putAll(changes);
            if (out.size() > 0) {
                pendingValues.put(threadId, out);
                // Only the copied keys are removed, so changes ends up empty while the permit is
                // held.
                for (Map.Entry<String, Object> item : out.valueSet()) {
                    changes.remove(item.getKey());
                }
            }
        } finally {
            lock.release();
        }

        return out;
    }

    /**
     * Moves the current thread's pending changes into the stored values and notifies listeners.
     */
    public final void commit() {
        // The set returned by takeChangesForCommit is the same object removed here and cleared
        // below, so a caller still holding it sees it empty afterwards.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        int attemptsLeft = 1;
        while (attemptsLeft >= 0) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException e) {
                attemptsLeft--;
            }
        }
        if (attemptsLeft < 0) {
            Log.wtf("Interrupting markSaved! Nothing will be marked as saved.");
            return;
        }

        try {
            final long threadId = Thread.currentThread().getId();
            ContentValues pending = pendingValues.remove(threadId);
            if (pending != null && pending.size() > 0) {
                if (hasListeners()) {
                    ManagedObject clone = null;
                    try {
                        // Cloned before values.putAll, so the clone's stored values are the
                        // pre-commit state and its changes are exactly the committed columns.
                        clone = (ManagedObject) this.clone();
                        clone.changes.clear();
                        clone.changes.putAll(pending);
                    } catch (CloneNotSupportedException e) {
                        Log.wtf("Not possible that the object cannot be clone!!!");
                    }
                    // Broadcast only the changed content
                    ManagedObjectBroadcaster.getInstance().enqueue(clone);
                }
                values.putAll(pending);
                pending.clear();
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Puts the current thread's pending changes back into the uncommitted changes.
     */
    public final void rollbackChanges() {
        // Pending values overwrite newer changes to the same column. For example, take {name=A},
        // then setValue(name, B), then rollback leaves name=A in changes.
        if (readOnly) {
            throw new UnsupportedOperationException("This object is read-only!");
        }

        int attemptsLeft = 1;
        while (attemptsLeft >= 0) {
            try {
                lock.acquire();
                break;
            } catch (InterruptedException e) {
                attemptsLeft--;
            }
        }
        if (attemptsLeft < 0) {
            Log.wtf("Interrupting markSaveFailed! Cannot mark save failed!");
            return;
        }

        try {
            final long threadId = Thread.currentThread().getId();
            ContentValues pending = pendingValues.remove(threadId);
            if (pending != null) {
                changes.putAll(pending);
            }
        } finally {
            lock.release();
        }
    }

    public boolean hasChange(String key) {
        return changes.containsKey(key);
    }

    public int getChangeCount() {
        return changes.size();
    }

    private boolean hasListeners() {
        return getTable().isReady();
    }

    @SuppressWarnings("unchecked")
    public static <T extends ManagedObject> List<T> fromCursor(M800Table table, Cursor cursor) {
        // A null or closed cursor gives an empty list.
        if (cursor == null || cursor.isClosed()) {
            return Collections.emptyList();
        }

        try {
            List<T> output = Lists.newArrayListWithCapacity(cursor.getCount());
            // Always starts from the first row, whatever the cursor's current position. Any
            // exception while reading discards rows already built and returns an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                output.add((T) ManagedObjectFactory.fetchObjectFromCursor(table, cursor));
                cursor.moveToNext();
            }
            return output;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
