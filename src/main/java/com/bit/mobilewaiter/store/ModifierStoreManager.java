/*
 * Stores modifiers in the "modifier" table plus three child tables keyed by id_modifier:
 * modifier_info_item holds named info entries, modifier_nom_item holds nomenclature ids offered as
 * choices, and modifier_nom_apply holds nomenclature ids the modifier applies to. addModifier
 * writes the parent row and replaces its child rows. getModifier rebuilds a ModifierData from four
 * queries, and deleteModifier removes the parent row and its children. getModifierList and
 * haveBoundMod join these tables with order_item_mod, order_item, nomenclature and price to build
 * the choice list for an order line and to find a required modifier that has not been chosen yet.
 * deleteModifierInfo and the private helpers use wdb without opening it, so they depend on a
 * caller that has already called openDB.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.Log;

import com.bit.mobilewaiter.data.ModifierData;
import com.bit.mobilewaiter.data.ModifierInfoData;
import com.bit.mobilewaiter.data.ModifierListData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class ModifierStoreManager extends StoreManager {

    public ModifierStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "modifier";
    }


    /**
     * Order matters here: the parent row is written first, then every existing child row for this
     * id is deleted, then the children are inserted from the object's lists. An update therefore
     * replaces the children instead of merging them, and an insert also clears child rows left
     * behind under the same id. Returns true for any non-null argument.
     */
    public boolean addModifier(ModifierData modifierData, boolean newDB) {
        if (null != modifierData) {
            Log.i(TAG, "addModifier");
            long id_modifier = modifierData.getId();
            String id_modifier_str = String.valueOf(id_modifier);


            ContentValues values = new ContentValues();
            values.put("_id", id_modifier);
            // Names are stored uppercased using the default locale.
            values.put("name", modifierData.getName().toUpperCase(Locale.getDefault()));
            values.put("global", modifierData.isGlobal());
            values.put("bound", modifierData.isBound());
            values.put("multiple", modifierData.isMultiple());
            values.put("information", modifierData.isInformation());
            values.put("version", modifierData.getVer());
            openDB();
            if (newDB) {
                insert(this.getTableName(), null, values);
            } else {
                update(this.getTableName(), null, values, "_id=?", new String[]{id_modifier_str});
            }

            // Runs after openDB because deleteModifierInfo does not open the database itself.
            deleteModifierInfo(id_modifier_str);

            ArrayList<ModifierInfoData> sInfoData = modifierData.getInfoData();
            for (ModifierInfoData data : sInfoData) {
                ContentValues values_info_item = new ContentValues();
                values_info_item.put("id_modifier", id_modifier);
                values_info_item.put("_id", data.getId());
                values_info_item.put("name", data.getName());
                // Child rows are inserted directly through wdb, one row per list element, without
                // a transaction.
                wdb.insert("modifier_info_item", null, values_info_item);
            }

            ArrayList<String> sNomenclatureItemsData = modifierData.getNomenclatureItems();
            for (String data : sNomenclatureItemsData) {
                ContentValues values_nom_item_item = new ContentValues();
                values_nom_item_item.put("id_modifier", id_modifier);
                values_nom_item_item.put("id_nom", data);
                wdb.insert("modifier_nom_item", null, values_nom_item_item);
            }

            ArrayList<String> sNomenclatureApplyData = modifierData.getNomenclatureLinks();
            for (String data : sNomenclatureApplyData) {
                ContentValues values_nom_apply_item = new ContentValues();
                values_nom_apply_item.put("id_modifier", id_modifier);
                values_nom_apply_item.put("id_nom", data);
                wdb.insert("modifier_nom_apply", null, values_nom_apply_item);
            }
            closeDB();
            return true;
        }
        return false;
    }

    /**
     * Returns null when no modifier row has this id; the child tables are then not queried.
     * Otherwise the info items, apply links and nomenclature items are each added to the object
     * read from the parent row.
     */
    public ModifierData getModifier(String modifierDataId) {
        openDB();

        SQLiteQueryBuilder sbModifier = new SQLiteQueryBuilder();
        sbModifier.setTables(getTableName());
        String whereClause = "_id=?";
        String[] selectionArgs = new String[]{modifierDataId};
        Cursor cursor = sbModifier.query(wdb, null, whereClause, selectionArgs, null, null, null);
        // Each parse helper closes the cursor it receives, so reusing the cursor variable for the
        // next query leaves nothing open.
        ModifierData res = parseModifier(cursor);

        if (null != res) {

            SQLiteQueryBuilder sbModifierInfoItem = new SQLiteQueryBuilder();
            sbModifierInfoItem.setTables("modifier_info_item");
            selectionArgs = new String[]{modifierDataId};
            whereClause = "id_modifier=?";
            cursor = sbModifierInfoItem.query(wdb, null, whereClause, selectionArgs, null, null, null);
            res = parseModifierInfoItems(cursor, res);


            SQLiteQueryBuilder sbNomenclatureApply = new SQLiteQueryBuilder();
            sbNomenclatureApply.setTables("modifier_nom_apply");
            selectionArgs = new String[]{modifierDataId};
            whereClause = "id_modifier=?";
            cursor = sbNomenclatureApply.query(wdb, null, whereClause, selectionArgs, null, null, null);
            res = parseNomenclatureLinks(cursor, res);


            SQLiteQueryBuilder sbNomenclatureItems = new SQLiteQueryBuilder();
            sbNomenclatureItems.setTables("modifier_nom_item");
            selectionArgs = new String[]{modifierDataId};
            whereClause = "id_modifier=?";
            cursor = sbNomenclatureItems.query(wdb, null, whereClause, selectionArgs, null, null, null);
            res = parseNomenclatureItems(cursor, res);

        }

        closeDB();
        return res;
    }


    /**
     * Delegates to the base class getAllVersions.
     */
    public Hashtable<String, Long> getAllModifiersVersions() {
        return getAllVersions();
    }


    /**
     * Null or empty ids are ignored. Child rows are deleted before the parent row, all within one
     * openDB/closeDB pair.
     */
    public void deleteModifier(String modifierDataId) {
        if (modifierDataId != null) {
            if (modifierDataId.length() > 0) {
                openDB();
                deleteModifierInfo(modifierDataId);
                wdb.delete(this.getTableName(), "_id=?", new String[]{modifierDataId});
                closeDB();
            }
        }
    }

    /**
     * Public, but does not call openDB, so a caller must already hold an open database. Null or
     * empty ids do nothing. Clears this modifier's rows in all three child tables.
     */
    public void deleteModifierInfo(String modifierDataId) {
        if (modifierDataId != null) {
            if (modifierDataId.length() > 0) {
                wdb.delete("modifier_info_item", "id_modifier=?", new String[]{modifierDataId});
                wdb.delete("modifier_nom_apply", "id_modifier=?", new String[]{modifierDataId});
                wdb.delete("modifier_nom_item", "id_modifier=?", new String[]{modifierDataId});
            }
        }
    }

    /**
     * Reads only the first row. Each flag is true only when its stored value is 1. Returns null
     * for an empty cursor. The cursor is closed in both cases.
     */
    private ModifierData parseModifier(Cursor cursor) {
        ModifierData res = null;
        if (cursor.moveToFirst()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Integer global = cursor.getInt(cursor.getColumnIndex("global"));
            Integer bound = cursor.getInt(cursor.getColumnIndex("bound"));
            Integer multiple = cursor.getInt(cursor.getColumnIndex("multiple"));
            Integer information = cursor.getInt(cursor.getColumnIndex("information"));
            Integer version = cursor.getInt(cursor.getColumnIndex("version"));
            res = new ModifierData(id, version, name, (global == 1), (bound == 1), (multiple == 1), (information == 1));
        }
        if (cursor != null) {
            cursor.close();
        }

        return res;
    }

    /**
     * Appends the parsed entries to the modifier's existing info list instead of replacing it. An
     * item id that is already in the temporary list overwrites that entry's name rather than
     * adding a second entry.
     */
    private ModifierData parseModifierInfoItems(Cursor cursor, ModifierData modifierData) {
        ArrayList<ModifierInfoData> tempInfoItemData = new ArrayList<ModifierInfoData>();
        int index;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                // id_modifier and id are read with getInt, which returns a primitive, so only a
                // null name can cause a row to be skipped.
                Integer id_modifier = cursor.getInt(cursor.getColumnIndex("id_modifier"));
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                if (id_modifier != null && id != null && name != null) {
                    // Linear search, so n rows cost up to n*(n-1)/2 comparisons.
                    index = findModifierInfoItemFromList(tempInfoItemData, id);
                    if (index < 0) {
                        // The version is set to 0 because info rows store no version column.
                        ModifierInfoData modifierInfoItemData = new ModifierInfoData(id, 0L, name, id_modifier);
                        tempInfoItemData.add(modifierInfoItemData);
                    } else {
                        ModifierInfoData modifierInfoItemData = tempInfoItemData.get(index);
                        modifierInfoItemData.setId(id);
                        modifierInfoItemData.setName(name);
                    }
                }
                cursor.moveToNext();
            }
        }

        // Nothing is added when the cursor returned no usable rows.
        if (tempInfoItemData.size() > 0) {
            modifierData.getInfoData().addAll(tempInfoItemData);
        }

        if (cursor != null) {
            cursor.close();
        }

        return modifierData;
    }

    /**
     * Returns the index of the first entry whose id equals the given id, or -1 when no entry
     * matches or the list is empty.
     */
    private int findModifierInfoItemFromList(ArrayList<ModifierInfoData> list, int id) {
        ModifierInfoData itemData;
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            itemData = list.get(i);
            if (itemData.getId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Reads modifier_nom_apply, the table getModifierList queries to decide which modifiers apply
     * to a nomenclature id. Rows with a null id_nom are skipped.
     */
    private ModifierData parseNomenclatureLinks(Cursor cursor, ModifierData modifierData) {


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex("id_nom"));
                if (id != null) {
                    modifierData.getNomenclatureLinks().add(id);
                }

                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return modifierData;
    }

    /**
     * Reads modifier_nom_item, the table getModItems lists as choices when the information flag is
     * false. Rows with a null id_nom are skipped.
     */
    private ModifierData parseNomenclatureItems(Cursor cursor, ModifierData modifierData) {


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex("id_nom"));
                if (id != null) {
                    modifierData.getNomenclatureItems().add(id);
                }

                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return modifierData;
    }

    /**
     * Clears the parent table and all three child tables in one transaction. If any delete throws,
     * setTransactionSuccessful is never reached and endTransaction in the finally block rolls all
     * four back.
     */
    @Override
    protected void deleteTables() {
        try {
            wdb.beginTransaction();
            wdb.delete(this.getTableName(), null, null);
            wdb.delete("modifier_info_item", null, null);
            wdb.delete("modifier_nom_apply", null, null);
            wdb.delete("modifier_nom_item", null, null);
            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }
    }

    /**
     * Lists the choices under one modifier for an order line. With info true the choices are info
     * items, and qty and price come from the order's own order_item_mod row. With info false the
     * choices are nomenclature ids: the name comes from nomenclature, the price from the price row
     * for id_room, and qty from order_item_mod. LEFT JOIN keeps choices that were not ordered, and
     * IFNULL turns their qty and price into 0. A nomenclature id with no nomenclature row has a
     * null name and is skipped.
     */
    private ArrayList<ModifierListData> getModItems(long id_mod, String id_order_item, String id_room, boolean bound, int type, boolean info) {
        Log.i(TAG, "getModItems: " + id_mod);
        ArrayList<ModifierListData> res = new ArrayList<ModifierListData>();
        String query = "";
        String selections[];
        if (info) {
            query = "SELECT m._id, m.name, IFNULL(o.qty,0) AS qty, IFNULL(o.price,0) AS price FROM modifier_info_item AS m"
                    + " LEFT JOIN order_item_mod AS o ON m._id=o.id_info AND m.id_modifier=o.id_mod AND o.id_order_item=?"
                    + " WHERE m.id_modifier=?";
            // The arguments follow the order of the placeholders: the order item in the JOIN comes
            // first, then the modifier id in the WHERE clause.
            selections = new String[]{id_order_item, String.valueOf(id_mod)};
        } else {
            query = "SELECT n.name AS name, m.[id_nom] AS _id, IFNULL(o.qty,0) AS qty, IFNULL(p.price,0) AS price FROM modifier_nom_item AS m"
                    + " LEFT JOIN nomenclature AS n ON n._id=m.id_nom"
                    + " LEFT JOIN price AS p ON p.id_nom=n._id AND p.id_room=?"
                    + " LEFT JOIN order_item_mod AS o ON m.id_nom=o.id_info AND m.id_modifier=o.id_mod AND o.id_order_item=?"
                    + " WHERE m.id_modifier=?";
            // Here id_room is first because the price join appears before the order_item_mod join.
            selections = new String[]{id_room, id_order_item, String.valueOf(id_mod)};
        }
        // Does not call openDB; getModifierList holds the database open around this call.
        Cursor cursor = wdb.rawQuery(query, selections);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Float qty = cursor.getFloat(cursor.getColumnIndex("qty"));
                Float price = cursor.getFloat(cursor.getColumnIndex("price"));
                Log.i(TAG, "try to add item");
                if (id != null && name != null) {
                    Log.i(TAG, "add " + name);
                    res.add(new ModifierListData(id_mod, name, type, qty, price, id, bound, info));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Selects modifiers linked to id_nom through modifier_nom_apply, plus every global modifier,
     * with bound ones first and then sorted by name. For each one it adds a header entry with zero
     * qty and price and an item id of 0, followed by that modifier's choices. Example: a bound
     * modifier "SAUCE" with two info items gives [header SAUCE, item 1, item 2], before any
     * modifier that is not bound.
     */
    public ArrayList<ModifierListData> getModifierList(String id_nom, String id_order_item, String id_room) {
        ArrayList<ModifierListData> res = new ArrayList<ModifierListData>();
        String query = "SELECT m.* FROM modifier AS m WHERE m._id in"
                + " (SELECT id_modifier FROM modifier_nom_apply WHERE id_nom=?)"
                + " OR m.global=1 ORDER BY m.bound DESC, m.name";
        openDB();
        Cursor cursor = wdb.rawQuery(query, new String[]{id_nom});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Boolean bound = (1 == cursor.getInt(cursor.getColumnIndex("bound")));
                Boolean info = (1 == cursor.getInt(cursor.getColumnIndex("information")));
                // item type 2 for multiple-choice modifiers, 3 otherwise; 1 marks the modifier row itself
                int type = (1 == cursor.getInt(cursor.getColumnIndex("multiple"))) ? ModifierListData.DATATYPE_MULTI : ModifierListData.DATATYPE_SINGLE;
                if (id != null && name != null) {
                    // The header and the choice entries come from the same row's bound and info
                    // values, so every entry under one header shares them.
                    res.add(new ModifierListData(id, name, ModifierListData.DATATYPE_HEADER, 0.0F, 0.0F, 0L, bound.booleanValue(), info.booleanValue()));
                    res.addAll(getModItems(id, id_order_item, id_room, bound.booleanValue(), type, info.booleanValue()));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDB();
        return res;
    }

    /**
     * Returns the name of a bound modifier that applies to this order line, either through its
     * nomenclature's apply links or because it is global, and that has no order_item_mod row with
     * qty > 0. Returns "" when no such modifier exists. Because the qty > 0 condition sits in the
     * LEFT JOIN's ON clause, a modifier whose recorded qty is 0 still counts as missing.
     */
    public String haveBoundMod(String id_order_item) {
        String res = "";
        // The same id_order_item is bound twice: once for the order_item_mod join and once for the
        // order_item lookup in the subquery.
        String query = "SELECT a._id, a.name FROM modifier AS a"
                + " left JOIN order_item_mod AS o ON a._id=o.id_mod AND o.id_order_item=? AND o.qty>0"
                + " WHERE bound=1 AND qty is NULL AND (a._id in"
                + " (SELECT id_modifier FROM modifier_nom_apply AS m1 JOIN order_item AS m2 ON m1.id_nom=m2.id_nom AND m2._id=?)"
                + " OR a.global=1)";
        openDB();
        Cursor cursor = wdb.rawQuery(query, new String[]{id_order_item, id_order_item});
        // Only the first matching row is read. The query has no ORDER BY, so when several
        // modifiers match, SQLite does not define which name is returned.
        if (cursor.moveToFirst()) {
            res = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDB();
        return res;
    }
}
