/*
 * Collects database modules by name, places the "com.m800.sdk" core module first, and drives their
 * creation and upgrades. Modules are added before initialize(), which freezes the set and builds
 * moduleList. createModules and upgradeModules then walk that list, record each module's version
 * through dbModule, and call the module's onCreate or onUpgrade, turning a failed upgrade into an
 * UpgradeException.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class M800DBModuleManager {

    /**
     * Keyed by getName, so adding a second module with the same name replaces the first.
     */
    private Map<String, M800DBModule> modules = new HashMap<String, M800DBModule>();
    private List<M800DBModule> moduleList = new ArrayList<M800DBModule>();

    private DBModule dbModule;
    private boolean initialized = false;

    public M800DBModuleManager(DBModule dbModule) {
        this.dbModule = dbModule;
    }

    public void initialize() {
        if (initialized)
            throw new IllegalStateException("cannot add more module after calling initialize()");

        initialized = true;

        // make sure the core module is processed first
        M800DBModule systemCoreModule = modules.get("com.m800.sdk");
        moduleList.add(systemCoreModule);
        Set<String> keys = modules.keySet();
        // Removing the name through the key set also removes the core module from modules, so from
        // here on only moduleList holds it. The remaining modules follow in HashMap order, not in
        // the order they were added.
        keys.remove("com.m800.sdk");
        for (String key : keys) {
            moduleList.add(modules.get(key));
        }
    }

    /**
     * An upgrade works on the module list, so it is built here if initialize() has not run yet.
     */
    void prepareUpgrade() {
        if (!initialized) {
            initialize();
        }
    }

    public void addModule(M800DBModule module) {
        if (initialized)
            throw new IllegalStateException("cannot add more module after calling initialize()");

        modules.put(module.getName(), module);
    }

    List<M800DBModule> getModuleList() {
        return Collections.unmodifiableList(moduleList);
    }

    /**
     * Adds every module's version to the core version; for example, 5 plus modules at 141 and 3
     * gives 149.
     */
    int getTotalVersion(int coreVersion) {
        for (M800DBModule module : moduleList) {
            coreVersion += module.getVersion();
        }
        return coreVersion;
    }

    /**
     * Acts only when the core version grew: it stores the old version under "com.m800.sdk", the
     * name that upgradeModules later passes to dbModule.getVersion.
     */
    void onCoreUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) { // ElvavoDatabase Version changed
            dbModule.createTable(database);
            dbModule.insertVersion(database, "com.m800.sdk", oldVersion);
        }
    }

    void upgradeModules(SQLiteDatabase database) throws UpgradeException {
        boolean successfullyUpgraded = true;
        // then upgrade each module
        for (M800DBModule module : moduleList) {
            // get the existing version
            int existingVersion = dbModule.getVersion(database, module.getName());
            try {
                // For example, stored 140 with the module at 141 calls onUpgrade(140, 141), stored
                // 0 calls onCreate, and stored 141 does nothing. The new version is written before
                // either callback runs.
                if (existingVersion < module.getVersion()) { // module version changed
                    dbModule.insertVersion(database, module.getName(), module.getVersion());
                    if (existingVersion > 0) { // no stored version means the module's tables are created instead
                        successfullyUpgraded = module.onUpgrade(database, existingVersion, module.getVersion());
                    } else {
                        module.onCreate(database);
                    }
                    // This exception is caught just below and wrapped again, so callers find it as
                    // the cause.
                    if (successfullyUpgraded == false) // uh -oh. we need to drop the database entirely
                    {
						throw new UpgradeException(module, existingVersion, null);
                    }
                }
            } catch (Exception e) {
				throw new UpgradeException(module, existingVersion, e);
            }
        }
    }

    /**
     * For a fresh database, each module in list order is recorded at its current version and then
     * creates its tables.
     */
    void createModules(SQLiteDatabase database) {
        dbModule.createTable(database);

        for (M800DBModule module : moduleList) {
            dbModule.insertVersion(database, module.getName(), module.getVersion());
            module.onCreate(database);
        }
    }

    void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws UpgradeException {
        onCoreUpgrade(database, oldVersion, newVersion);
        upgradeModules(database);
    }
	
	static class UpgradeException extends Exception {
		
		UpgradeException(M800DBModule module, int fromVersion, Throwable cause) {
			super("Failed to upgrade module " + module + " from version " + fromVersion + " to " + module.getVersion() +", now drop and re-create the database", cause);
		}
	}
}
