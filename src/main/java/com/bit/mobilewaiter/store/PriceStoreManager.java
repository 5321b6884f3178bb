/*
 * Writes and deletes rows of the price table, each tying a nomenclature id and a room id to a
 * price that the nomenclature and menu queries join on id_nom and id_room.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;

import com.bit.mobilewaiter.data.PriceData;

public class PriceStoreManager extends StoreManager {

    public PriceStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "price";
    }

    /**
     * Follows the same pattern as the other stores: newDB true inserts, false updates by _id, and
     * the result is true for any non-null priceData.
     */
    public boolean addPrice(PriceData priceData, boolean newDB) {
        boolean result = false;
        if (priceData != null) {
            ContentValues values = new ContentValues();
            values.put("_id", priceData.getId());
            values.put("id_nom", priceData.getId_nom());
            values.put("id_room", priceData.getId_room());
            values.put("version", priceData.getVer());
            values.put("price", priceData.getPrice());

            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update(getTableName(), null, values, "_id=?", new String[]{String.valueOf(priceData.getId())});
            closeDB();
            result = true;
        }
        return result;
    }

    public void deletePrice(String id){
        deleteRecord(id);
    }

    /**
     * Removes every price of the room. There is no openDB/closeDB around it, so it relies on wdb
     * being open already; deletePriceOfNom works the same way for one item.
     */
    public void deletePriceOfRoom(long id_room){
        wdb.delete(getTableName(),"id_room=?",new String[]{String.valueOf(id_room)});
    }
    public void deletePriceOfNom(long id_nom){
        wdb.delete(getTableName(),"id_nom=?",new String[]{String.valueOf(id_nom)});
    }
}
