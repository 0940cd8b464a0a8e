/*
 * Collects database modules by name and, once initialize has fixed their order with com.m800.sdk
 * first, drives their creation and upgrade on one SQLiteDatabase. Each module's version is stored
 * through the DBModule passed in. addModule and initialize both throw once initialize has run. On
 * a fresh database createAllModules records and creates every module. On an upgrade,
 * upgradeDatabase first records the core module's prior version, then upgrades each module whose
 * stored version is behind, stopping at the first failure.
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

    private Map<String, M800DBModule> modulesByName = new HashMap<>();
    private List<M800DBModule> moduleList = new ArrayList<>();
    private boolean initialized = false;
    private DBModule dbModule;

    public M800DBModuleManager(DBModule dbModule) {
        this.dbModule = dbModule;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Expects a module named com.m800.sdk to have been added; it goes first, and the others follow
     * in HashMap key order, not the order they were added. Removing from keySet also removes the
     * core entry from modulesByName, since the key set is a view of the map.
     */
    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("cannot add more module after calling initialize()");
        }

        initialized = true;
        M800DBModule coreSDKModule = modulesByName.get("com.m800.sdk");
        moduleList.add(coreSDKModule);

        Set<String> moduleNames = modulesByName.keySet();
        moduleNames.remove("com.m800.sdk");
        for (String name : moduleNames) {
            moduleList.add(modulesByName.get(name));
        }
    }

    /**
     * Add additional module; only allowed before {@link #initialize()}.
     */
    public void addModule(M800DBModule module) {
        if (initialized) {
            throw new IllegalStateException("cannot add more module after calling initialize()");
        }

        this.modulesByName.put(module.getName(), module);
    }

    List<M800DBModule> getModules() {
        return Collections.unmodifiableList(moduleList);
    }

    /**
     * Adds every module's version to the database version, so dbVersion 10 with modules at 3 and 2
     * gives 15. Before initialize the list is empty, and dbVersion comes back unchanged.
     */
    int totalVersion(int dbVersion) {
        int version = dbVersion;
        for (M800DBModule module : moduleList) {
            version += module.getVersion();
        }
        return version;
    }

    /**
     * Records the core module at the old database version when no version is stored for it yet,
     * so upgradeModules compares it against that and upgrades from there.
     */
    void upgradeCore(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            dbModule.createTable(db);
            if (dbModule.getVersion(db, "com.m800.sdk") <= 0) {
                dbModule.insertVersion(db, "com.m800.sdk", oldVersion);
            }
        }
    }

    /**
     * Modules are handled in list order, and the loop stops at the first one that fails. The
     * UpgradeException thrown for a false return is caught by the catch below and wrapped again,
     * so the caller sees it as the cause. Because the version is stored before the callback, a
     * failing module is already recorded at its target version.
     */
    void upgradeModules(SQLiteDatabase db) throws UpgradeException {

        for (M800DBModule module : moduleList) {
            int currentVersion = dbModule.getVersion(db, module.getName());
            boolean isUpgraded = true;
            try {
                if (currentVersion < module.getVersion()) {

                    // Store the new version before calling the callback
                    dbModule.insertVersion(db, module.getName(), module.getVersion());

                    // Call onCreate instead of onUpgrade when the stored version is not positive
                    if (currentVersion > 0)
                        isUpgraded = module.onUpgrade(db, currentVersion, module.getVersion());
                    else
                        module.onCreate(db);

                    if (!isUpgraded) {
                        throw new UpgradeException(module, currentVersion, null);
                    }
                }
            } catch (Exception e) {
                throw new UpgradeException(module, currentVersion, e);
            }
        }
    }

    /**
     * Creates the version table, then records each module at its current version and runs its
     * onCreate, core first. Unlike upgradeModules, exceptions here are not caught.
     */
    void createAllModules(SQLiteDatabase db) {
        dbModule.createTable(db);
        for (M800DBModule module : moduleList) {
            dbModule.insertVersion(db, module.getName(), module.getVersion());
            module.onCreate(db);
        }
    }

    void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) throws UpgradeException {
        upgradeCore(db, oldVersion, newVersion);
        upgradeModules(db);
    }

    static class UpgradeException extends Exception {
        UpgradeException(M800DBModule module, int oldModuleVersion, Throwable throwable) {
            super("Failed to upgrade module " + module + " from version " + oldModuleVersion + " to " + module.getVersion() + ", now drop and re-create the database", throwable);
        }
    }
}
