/*
 * Keeps one process-wide SQLiteOpenHelper for the file app.db and hands schema creation and
 * upgrades to an M800DBModuleManager. open must run before getDatabase, which throws when no
 * helper exists. The first open also moves a legacy maaiiconnect.db file to app.db. reset,
 * deleteDB and deleteAndRecreateWithFlag close or replace the shared helper while holding the
 * class lock. The static builders derive index names the same way for create and drop, so each
 * drop statement matches its create.
 */
package com.elvavo.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvavo.Log;

import java.io.File;

public class ElvavoDB extends SQLiteOpenHelper {
    private static ElvavoDB instance;
    private final Context context;
    private M800DBModuleManager moduleManager;

    public static String createIndexSql(String tableName, String fieldName) {
        // The index name is IDX_ plus the upper-cased table and field: table user and field jid
        // give CREATE INDEX IDX_USER_JID on user(jid), and dropIndexSql builds the same name.
        String indexName = "IDX_" + tableName.toUpperCase() + "_" + fieldName.toUpperCase();
        return
                "CREATE INDEX " + indexName
                        + " on " + tableName
                        + "(" + fieldName + ")";
    }

    static String createCompositeIndexSql(String tableName, String... fields) {
        // Fields are joined with _ for the name and with commas for the column list: table t with
        // fields a and b gives IDX_T_A_B on t(a,b), the name dropCompositeIndexSql also builds.
        String indexName = "IDX_" + tableName.toUpperCase()
                + "_" + TextUtils.join("_", fields).toUpperCase();
        return
                "CREATE INDEX " + indexName
                        + " on " + tableName
                        + "(" + TextUtils.join(",", fields) + ")";
    }

    static String dropCompositeIndexSql(String tableName, String... fields) {
        String indexName = "IDX_" + tableName.toUpperCase()
                + "_" + TextUtils.join("_", fields).toUpperCase();
        return "DROP INDEX IF EXISTS "
                +
                indexName;
    }

    public static String dropIndexSql(String tableName, String fieldName) {
        String indexName = "IDX_" + tableName.toUpperCase() + "_" + fieldName.toUpperCase();
        return "DROP INDEX IF EXISTS "
                +
                indexName;
    }

    public static String dropTableSql(String tableName) {
        return "DROP TABLE " + tableName;
    }

    protected ElvavoDB(Context context, int version, M800DBModuleManager moduleManager) {
        super(context, "app.db", null, version);
        this.context = context;
        this.moduleManager = moduleManager;
        Log.info("ElvavoDB", "ElvavoDB Constructor");
    }

    private static synchronized ElvavoDB createInstance(Context context, M800DBModuleManager moduleManager) {
        // The schema version comes from the module manager, so when that total rises,
        // SQLiteOpenHelper calls onUpgrade the next time the database is opened.
        return new ElvavoDB(context, moduleManager.getTotalVersion(1), moduleManager);
    }

    public static synchronized void open(Context context, M800DBModuleManager moduleManager) {
        // Only the first call does any work; later calls keep the existing helper even when given
        // another module manager.
        if (ElvavoDB.instance == null) {
            // Migration runs before the helper is built, so the renamed legacy file is the one the
            // helper opens.
            migrateLegacyDatabase(context);
            ElvavoDB.instance = createInstance(context, moduleManager);
        }
    }


    public static synchronized void reset(Context context, M800DBModuleManager moduleManager) {
        if (ElvavoDB.instance != null) {
            // Close failures are ignored so that a new helper is always installed.
            try {
                ElvavoDB.instance.close();
            } catch (Exception e) {
            }
        }
        ElvavoDB.instance = createInstance(context, moduleManager);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (instance == null) {
            Log.error("ElvavoDB", "DATABASE NOT OPENED");
            throw new NullPointerException("Database is null");
        }
        SQLiteDatabase db;
        try {
            // If opening throws SQLiteException, the helper is closed and opening is retried once;
            // a second failure reaches the caller.
            db = instance.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.warn("ElvavoDB", "Failed to get DB", e);
            instance.close();
            db = instance.getWritableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        moduleManager.createModules(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.info("ElvavoDB", "Upgrade database from version " + oldVersion + " to " + newVersion);
        moduleManager.prepareUpgrade();
        // Module upgrades run only when the stored version is lower. On UpgradeException the code
        // logs, deletes the app.db file and runs onCreate with the same db handle.
        if (oldVersion < newVersion) {
            try {
                moduleManager.onUpgrade(db, oldVersion, 138);
            } catch (M800DBModuleManager.UpgradeException e) {
                Log.warn("ElvavoDB", "Failed to upgrade db", e);
                context.deleteDatabase("app.db");
                this.onCreate(db);
            }
        }
    }

    /**
     * Deletes the database file. An open helper is only closed: it creates the file again, with
     * its modules, on the next getDatabase.
     */
    public static synchronized void deleteDB(final Context context) {
        try {
            ElvavoDatabase.clearCache();
            if (ElvavoDB.instance != null) instance.close();
            context.deleteDatabase("app.db");
        } catch (Exception e) {
            Log.error("error on deleting DB", e);
        }
    }

    public static void deleteAndRecreate(final Context context, M800DBModuleManager moduleManager) {
        deleteAndRecreateWithFlag(context, true, moduleManager);
    }

    public static synchronized void deleteAndRecreateWithFlag(final Context context, boolean triggerLogout, M800DBModuleManager moduleManager) {

        try {
            ElvavoDatabase.clearCache();

            // Preferences are cleared before the file is deleted. An exception in any step is
            // logged, and the steps after it are skipped.
            clearPreferences(context);

            // close existing connection
            if (ElvavoDB.instance != null) instance.close();
            context.deleteDatabase("app.db");

            // A new helper replaces the closed one, and onCreate builds the file again when
            // getDatabase is next called.
            ElvavoDB.instance = ElvavoDB.createInstance(context, moduleManager);
        } catch (Exception e) {
            Log.error("error on deleting DB", e);
        }
    }

    private static void clearPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences("M800Config", Context.MODE_PRIVATE);

        settings.edit().clear().apply();
        Log.debug("ElvavoDB", "The sharedPreferences are cleared.");
    }

    /**
     * When maaiiconnect.db exists as a file, any existing app.db is deleted and then the old file
     * is renamed. The result is true only when the old file existed and both the delete, if it was
     * needed, and the rename succeeded. With no old file nothing changes and the result is false.
     */
    private static boolean migrateLegacyDatabase(Context context) {
        File newDb = context.getDatabasePath("app.db");
        File oldDb = context.getDatabasePath("maaiiconnect.db");
        boolean oldDbExists = oldDb.exists() && oldDb.isFile();

        boolean success = oldDbExists;

        if (oldDbExists) {
            if (newDb.exists()) {
                success = newDb.delete();
            }

            success &= oldDb.renameTo(newDb);
        }

        return success;
    }
}
