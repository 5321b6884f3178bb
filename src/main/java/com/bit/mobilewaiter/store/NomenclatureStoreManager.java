/*
 * Keeps nomenclature rows and their nom_image links to images in the local SQLite database, and
 * joins them with price rows to give items with their price for a room. Each public method opens
 * the database, runs its statement on the inherited wdb and closes it again, so calls don't share
 * an open connection. The image records themselves go through ImageStoreManager: link rows are
 * written here, while images are registered or deleted through that store. Updating an item's
 * images takes three steps in this order: prepareNomImageToUpdate marks the old links,
 * add_nom_image adds the new ones, and finishNomImageUpdate drops what is left stale.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.data.ImageData;
import com.bit.mobilewaiter.data.NomenclatureData;
import com.bit.mobilewaiter.manager.SettingsManager;

import java.util.ArrayList;

public class NomenclatureStoreManager extends StoreManager {

    /**
     * Registers main images in add_nom_image and deletes images in finishNomImageUpdate.
     */
    private ImageStoreManager imageStoreManager;
    /**
     * Supplies the device_id setting that goes into every ImageData built here; it defaults to an
     * empty string.
     */
    private SettingsManager sm;

    public NomenclatureStoreManager(Context context) {
        super(context);
        imageStoreManager = new ImageStoreManager(context);
        sm = new SettingsManager();
    }

    @Override
    protected String getTableName() {
        return "nomenclature";
    }


    /**
     * When newDB is true a new row is inserted; otherwise the row with the same _id is updated.
     * The result is true for any non-null argument, whatever the insert or update did, and false
     * only for null. ContentValues stores the boolean flags as 1/0, which is what the readers
     * below compare against.
     */
    public boolean addNom(NomenclatureData nomenclatureData, boolean newDB) {
        boolean result = false;
        if (nomenclatureData != null) {
            ContentValues values = new ContentValues();
            values.put("_id", nomenclatureData.getId());
            values.put("name", nomenclatureData.getName());
            values.put("unit", nomenclatureData.getUnit());
            values.put("weight_item", nomenclatureData.isWeight_item());
            values.put("stop_list", nomenclatureData.isStop_list());
            values.put("version", nomenclatureData.getVer());

            Log.i(TAG, "try to add record");
            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update("nomenclature", null, values, "_id=?", new String[]{String.valueOf(nomenclatureData.getId())});
            closeDB();
            result = true;
        }
        return result;
    }

    public ArrayList<NomenclatureData> getMenuNomenclatures(int id_room, int id_menu) {
        // Inner joins: an item with no price row for this room drops out, and an item with several
        // price rows for the room comes back once per row.
        String strSQL = "SELECT n.*, p.price FROM menu_item m JOIN nomenclature n ON m.id_nom=n._id " +
                " JOIN price p ON m.id_nom = p.id_nom " +
                " WHERE p.id_room=? AND m.id_menu=?";
        ArrayList<NomenclatureData> NomList = new ArrayList<>();
        openDB();
        Cursor cursor;
        cursor = wdb.rawQuery(strSQL, new String[]{String.valueOf(id_room), String.valueOf(id_menu)});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Integer version = cursor.getInt(cursor.getColumnIndex("version"));
                String unit = cursor.getString(cursor.getColumnIndex("unit"));
                // Only a stored 1 counts as true; 0, NULL (read as 0) or any other value gives
                // false.
                boolean weight = (1 == cursor.getInt(cursor.getColumnIndex("weight_item"))) ? true : false;
                boolean stop = (1 == cursor.getInt(cursor.getColumnIndex("stop_list"))) ? true : false;
                float price = cursor.getFloat(cursor.getColumnIndex("price"));
                // A row with a NULL name is skipped.
                if (id != null && name != null) {
                    NomenclatureData data = new NomenclatureData(id, version, name, unit, price, weight, stop);
                    NomList.add(data);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        closeDB();
        return NomList;
    }

    /**
     * Returns the first matching row, or null when the item has no price for that room or has no
     * name.
     */
    public NomenclatureData getNomenclature(long id_nom, long id_room) {
        Log.i(TAG, "getNomenclature (" + id_nom + "," + id_room + ")");
        NomenclatureData data = null;
        String strSQL = "SELECT n.*, p.price FROM nomenclature n " +
                " JOIN price p ON n._id = p.id_nom " +
                " WHERE p.id_room=? AND n._id=?";
        openDB();
        Cursor cursor;
        cursor = wdb.rawQuery(strSQL, new String[]{String.valueOf(id_room), String.valueOf(id_nom)});
        if (cursor.moveToFirst()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Integer version = cursor.getInt(cursor.getColumnIndex("version"));
            String unit = cursor.getString(cursor.getColumnIndex("unit"));
            boolean weight = (1 == cursor.getInt(cursor.getColumnIndex("weight_item"))) ? true : false;
            boolean stop = (1 == cursor.getInt(cursor.getColumnIndex("stop_list"))) ? true : false;
            float price = cursor.getFloat(cursor.getColumnIndex("price"));
            if (id != null && name != null) {
                data = new NomenclatureData(id, version, name, unit, price, weight, stop);
            }
        }
        if (cursor != null)
            cursor.close();
        closeDB();
        return data;
    }

    public boolean haveBoundMod(String id_nom){
        // A bound modifier applies when a modifier with bound=1 is either linked to this id in
        // modifier_nom_apply or has global=1. A single global bound modifier therefore makes the
        // result true for every id.
        String strSQL = "SELECT m._id FROM modifier AS m WHERE (m._id in (SELECT id_modifier FROM modifier_nom_apply WHERE id_nom=?) OR m.global=1) AND bound=1";
        boolean result = true;
        openDB();
        Cursor cursor;
        cursor = wdb.rawQuery(strSQL,new String[]{String.valueOf(id_nom)});
        // Only the row count matters; the _id values are never read.
        if (cursor.getCount() <= 0) {
            result = false;
        }

        if (cursor!=null)
            cursor.close();
        closeDB();
        return result;
    }

    @Override
    protected void deleteTables() {
        try {
            wdb.beginTransaction();
            wdb.delete("image", null, null);
            wdb.delete("nom_image", null, null);
            wdb.delete(getTableName(), null, null);
            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }
    }

    @Override
    public void deleteRecord(String id) {
        // Images go first because their ids are found through the nom_image rows that
        // del_nom_image removes.
        del_nom_image(id);
        deleteRecord(getTableName(), id);
    }

    /**
     * Only the main image is registered with the image store: md5_preview is not stored and the
     * preview gets no ImageData here. The link row is inserted and the database closed before
     * registration. If registration throws, the exception is printed and the link row stays.
     */
    public void add_nom_image(long id_nom, int pos, long id_main, String md5_main, long id_preview, String md5_preview) {
        ContentValues values = new ContentValues();
        values.put("id_nom", id_nom);
        values.put("pos", pos);
        values.put("id_main", id_main);
        values.put("id_preview", id_preview);
        openDB();
        wdb.insert("nom_image", null, values);
        closeDB();
        try {
            String deviceId = sm.getStringSetting(MyApplication.getAppContext(), "device_id", "");
            Log.i(TAG, "deviceID: " + deviceId);
            ImageData imageData = new ImageData(String.valueOf(id_main), md5_main, deviceId, false);
            imageStoreManager.addImage(imageData, "", false);
        } catch (BitServiceException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Подготовка записей об изображениях номенклатуры
     */
    public void prepareNomImageToUpdate(String id_nom) {
        // _id 0 marks every current link of the item as stale. Rows inserted afterwards by
        // add_nom_image keep the column default and count as new.
        final String strSQL = "UPDATE nom_image SET _id=0 WHERE id_nom=?";
        openDB();
        wdb.execSQL(strSQL, new Object[]{id_nom});
        closeDB();
    }

    /**
     * Завершаем процесс обновления изображений, удаляем ненужные записи
     */
    public void finishNomImageUpdate(String id_nom) {
        // Image ids are found through the stale links, so the images must be deleted before those
        // links. An image that a new link (_id 1, the column default) still uses is kept.
        ArrayList<Long> kept = getNomImageIDs(id_nom, "1");
        for (Long id : getNomImageIDs(id_nom, "0"))
            if (!kept.contains(id))
                imageStoreManager.deleteImage(String.valueOf(id));
        openDB();
        // Runs after the images are handled and removes only the stale links; new ones stay.
        wdb.delete("nom_image", "id_nom=? AND _id=0", new String[]{id_nom});
        closeDB();
    }

    /**
     * Получить список ID изображений для номенклатурной позиции
     *
     * @param flag   - если не указан, то получаем имеющиеся записи, если 0, то не актуальные записи
     */
    private ArrayList<Long> getNomImageIDs(String id_nom, String flag) {
        // Each row adds both id_main and id_preview, so rows (10, 11) and (12, 13) give [10, 11,
        // 12, 13]. getLong reads a NULL column as 0.
        ArrayList<Long> IDs = new ArrayList<>();
        openDB();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("nom_image");
        String selection;
        String[] selectionArgs;

        String[] projection = {"id_main", "id_preview"};
        // An empty flag selects every link of the item; otherwise only links whose _id equals the
        // flag.
        if (flag.isEmpty()) {
            selection = "id_nom=?";
            selectionArgs = new String[]{id_nom};
        } else {
            selection = "id_nom=? AND _id=?";
            selectionArgs = new String[]{id_nom, flag};
        }

        Cursor cursor;
        cursor = queryBuilder.query(wdb, projection, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Long id = cursor.getLong(cursor.getColumnIndex("id_main"));
                if (id != null) {
                    IDs.add(id);
                }
                id = cursor.getLong(cursor.getColumnIndex("id_preview"));
                if (id != null) {
                    IDs.add(id);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        closeDB();
        return IDs;
    }

    public void del_nom_image(String id_nom) {
        ImageStoreManager imageStoreManager = new ImageStoreManager(context);
        // Deletes the main and preview images of every link, then the links themselves.
        for (Long id : getNomImageIDs(id_nom, ""))
            imageStoreManager.deleteImage(String.valueOf(id));
        openDB();
        wdb.delete("nom_image", "id_nom=?", new String[]{id_nom});
        closeDB();
    }

    public ArrayList<ImageData> getImageList(String id_nom) {
        ArrayList<ImageData> imageList = new ArrayList<>();

        // Lists only main images; images referenced through id_preview are left out.
        String strSQL = "SELECT * FROM image WHERE _id in (SELECT id_main FROM nom_image WHERE id_nom=?)";
        openDB();
        Cursor cursor;
        cursor = wdb.rawQuery(strSQL, new String[]{String.valueOf(id_nom)});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                if (id != null) {
                    try {
                        String deviceId = sm.getStringSetting(MyApplication.getAppContext(), "device_id", "");
                        // The last argument is true here, whereas add_nom_image passes false. If
                        // building one ImageData fails, the error is printed and only that image
                        // is skipped; the rest of the list is still returned.
                        ImageData data = new ImageData(String.valueOf(id), md5, deviceId, true);
                        imageList.add(data);
                    } catch (BitServiceException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
        closeDB();

        Log.i(TAG, "getImageList (" + id_nom + "): " + imageList.size());
        return imageList;
    }
}
