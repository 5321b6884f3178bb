/*
 * Base for the app's table stores. Each subclass names its table through getTableName, and every
 * store gets a DatabaseHelper built from the "external_db" and "demo" settings. getName looks up
 * one row's name by _id in that table.
 */
package com.bit.mobilewaiter.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.Log;
import bit.lib.store.BitDatabaseHelper;
import bit.lib.store.BitStoreManagerNew;

import com.bit.mobilewaiter.manager.SettingsManager;

public abstract class StoreManager extends BitStoreManagerNew {

    public StoreManager(Context context) {
        super(context, DatabaseHelper.DATABASE_VERSION);
        super.delete_while_update = false;
    }

    @Override
    protected BitDatabaseHelper newDatabaseHelper(Context context, int db_ver) {
        // The settings are read each time a helper is made. When they are unset, external_db
        // defaults to false and demo to true.
        SettingsManager sm = new SettingsManager();
        return new DatabaseHelper(context, sm.getBoolSetting(context, "external_db", false), sm.getBoolSetting(context, "demo", true));
    }

    /**
     * Returns an empty string when no row has this id. Otherwise it returns the name of the first
     * row the cursor yields.
     */
    public String getName(long id) {
        String name = "";
        Log.i(TAG, "get name from " + getTableName() + ": " + id);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName());
        Cursor cursor;
        openDB();
        cursor = queryBuilder.query(wdb, null, "_id=?", new String[]{String.valueOf(id)}, null, null, "name");
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null)
            cursor.close();
        closeDB();
        return name;
    }
}
