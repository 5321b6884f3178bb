/*
 * Keeps waiter accounts in the "user" table and checks PINs against stored hashes. checkPin hashes
 * the PIN with MD5 and looks for a user with that hash. It stores the matching user's id and name
 * in the public fields. A failed check leaves those fields at -1 and an empty name, while a
 * successful one also resets the "orders" version.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;

import com.bit.mobilewaiter.data.UserData;

public class UserStoreManager extends StoreManager {
    /**
     * -1 together with an empty userName means the last checkPin found no match. These fields are
     * only set by checkPin.
     */
    public long userID = -1;
    public String userName = "";

    public UserStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "user";
    }

    // newDB - insert a new row instead of updating an existing one
    public boolean addUser(UserData userData, boolean newDB) {
        boolean added = false;
        if (userData != null) {
            Log.i(TAG, "addUser " + userData.getId() + " : " + userData.getName());
            ContentValues values = new ContentValues();
            values.put("_id", userData.getId());
            values.put("name", userData.getName());
            values.put("pin_hash", userData.getPin_hash());
            values.put("version", userData.getVer());

            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update(getTableName(), null, values, "_id=?", new String[]{String.valueOf(userData.getId())});
            closeDB();

            added = true;
        }
        return added;
    }

    public boolean checkPin(String pin) {
        // Only hashes are compared, so pin_hash must hold the digest in the same form that
        // BitUtils.md5 returns.
        String h = BitUtils.md5(pin);
        Log.i(TAG, "Check pin");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName());
        Cursor cursor;
        openDB();
        cursor = queryBuilder.query(wdb, null, "pin_hash=?", new String[]{h}, null, null, null);

        // If several users share a hash, the first row returned decides who is logged in.
        boolean res = cursor.moveToFirst();
        if (res) {
            userID = cursor.getLong(cursor.getColumnIndex("_id"));
            userName = cursor.getString(cursor.getColumnIndex("name"));

            // On each successful check, the version stored for "orders" in the versions table is
            // set to 0. This runs on the still-open connection, before closeDB.
            wdb.execSQL("UPDATE versions SET version=0 WHERE _id='orders';");
        } else {
            // The fields are cleared here so that a failed check does not leave an earlier user in
            // place.
            userID = -1;
            userName = "";
        }

        if (cursor != null)
            cursor.close();
        closeDB();
        return res;
    }
}
