/*
 * Keeps rooms in the "room" table through the shared StoreManager base. addRoom writes one row,
 * deleteRoom removes one by id, and getRooms reads every row back as RoomData ordered by name.
 * Each method that touches the database opens it first with openDB and closes it with closeDB
 * before returning.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.bit.mobilewaiter.data.RoomData;

import java.util.ArrayList;

public class RoomStoreManager extends StoreManager {

    public RoomStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "room";
    }

    /**
     * When newDB is true a new row is inserted; otherwise the row whose _id equals roomData's id
     * is updated. The result is false only for a null roomData, and true in every other case.
     */
    public boolean addRoom(RoomData roomData, boolean newDB) {
        boolean added = false;
        if (roomData != null) {
            ContentValues values = new ContentValues();
            values.put("_id", roomData.getId());
            values.put("name", roomData.getName());
            values.put("version", roomData.getVer());

            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update(getTableName(), null, values, "_id=?", new String[]{String.valueOf(roomData.getId())});
            closeDB();

            added = true;
        }
        return added;
    }

    public void deleteRoom(String id) {
        deleteRecord(id);
    }

    public ArrayList<RoomData> getRooms() {
        ArrayList<RoomData> rooms = new ArrayList<RoomData>();
        openDB();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName());
        Cursor cursor;
        // The query has no selection, so every row is read, and the SQL sort on the name column
        // gives the list its order.
        cursor = queryBuilder.query(wdb, null, null, null, null, null, "name");
        if (cursor.moveToFirst())
            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Integer version = cursor.getInt(cursor.getColumnIndex("version"));

                // getString returns null for a NULL name column, so rows without a name are left
                // out of the list.
                if ((id != null) && (name != null)) {
                    RoomData roomData = new RoomData(id, version, name);
                    rooms.add(roomData);
                }
                cursor.moveToNext();
            }
        if (cursor != null)
            cursor.close();
        closeDB();
        return rooms;
    }
}
