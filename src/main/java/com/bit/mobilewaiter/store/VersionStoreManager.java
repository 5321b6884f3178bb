/*
 * Points the library's version store at the "versions" table. Its DatabaseHelper is built from the
 * same "external_db" and "demo" settings and database version that StoreManager uses.
 */
package com.bit.mobilewaiter.store;

import android.content.Context;

import bit.lib.store.BitDatabaseHelper;
import bit.lib.store.BitVersionStoreManager;

import com.bit.mobilewaiter.manager.SettingsManager;

public class VersionStoreManager extends BitVersionStoreManager {

    public VersionStoreManager(Context context) {
        super(context, DatabaseHelper.DATABASE_VERSION);
    }

    @Override
    protected String getTableName() {
        return "versions";
    }

    @Override
    protected BitDatabaseHelper newDatabaseHelper(Context context, int db_ver) {
        SettingsManager sm = new SettingsManager();
        return new DatabaseHelper(context, sm.getBoolSetting(context, "external_db", false), sm.getBoolSetting(context, "demo", true));
    }
}
