/*
 * Stores r_menu_item rows, each placing a nomenclature item into a menu at a position, and reads
 * one level of the menu tree for a room. getMenuItems returns a single list holding the child
 * menus of a parent that are active at a given moment together with that parent's items priced for
 * the room. It tells the two kinds apart by whether id_nom is NULL. The schedule test on child
 * menus matches RMenuStoreManager.getMenus and relies on the values RMenuStoreManager.addMenu
 * writes.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;

import com.bit.mobilewaiter.data.MenuItemData;
import com.bit.mobilewaiter.data.RMenuData;
import com.bit.mobilewaiter.data.RMenuItemData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Менеджер доступа к меню
 */
public class RMenuItemStoreManager extends StoreManager {

	public RMenuItemStoreManager(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "r_menu_item";
	}

    /**
     * When newDB is true a new row is inserted; otherwise the row with the same _id is updated.
     * The result is true for any non-null argument.
     */
    public boolean addMenuItem(MenuItemData menuItemData, boolean newDB) {
        boolean result = false;
        if (menuItemData != null) {
            ContentValues values = new ContentValues();
            values.put("_id", menuItemData.getId());
            values.put("version", menuItemData.getVer());
            values.put("id_menu", menuItemData.getId_menu());
            values.put("id_nom", menuItemData.getId_nomenclature());
            values.put("pos", menuItemData.getPos());

            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update(getTableName(), null, values, "_id=?", new String[]{String.valueOf(menuItemData.getId())});
            closeDB();
            result = true;
        }
        return result;
    }

	public ArrayList<RMenuData> getMenuItems(Date currentDateTime, String id_room, String id_parent) {

		ArrayList<RMenuData> menuData = new ArrayList<>();

        // With English locale "EE" gives "Mon", "Tue" and so on, which is used directly as the
        // column name; SQLite matches column names regardless of case, so "Fri" selects fri.
        SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
        String currentDayOfWeek = sdf.format(currentDateTime);
		// Keeps only the time of day: the clock reading is formatted as HH:mm:ss and parsed back.
		// Its millisecond value then sits on the same base as start_time and finish_time stored
		// for the same clock time.
		Date currentTime = BitUtils.ISO8601TimeStr2Date(String.format("%02d:%02d:%02d",currentDateTime.getHours(),currentDateTime.getMinutes(),currentDateTime.getSeconds()));
		String currentTimeStr = Long.toString(currentTime.getTime());
        String currentDateStr = BitUtils.Date2ISO8601DateStr(currentDateTime);

        StringBuilder query = new StringBuilder();
        // If start_time < finish_time the window is inclusive, e.g. 09:00–17:00 matches 12:00.
        // Otherwise it wraps past midnight: 22:00–02:00 matches 23:30 and 01:00 but not 12:00, and
        // equal start and finish match any time. With use_period=0 the dates are ignored;
        // otherwise today must lie between start_date and finish_date, compared as strings in the
        // form addMenu writes.
        query.append("SELECT * FROM (SELECT _id, id_parent, version, name, NULL AS id_nom, NULL AS unit, NULL AS price, NULL AS weight_item, NULL AS stop_list FROM ")
            .append("r_menu")
                .append(" WHERE id_parent=? AND ").append(currentDayOfWeek)
                .append("=1 AND ((start_time<finish_time AND start_time<=?  AND finish_time>=?) "+
                        "OR (start_time>=finish_time AND (start_time<=? OR finish_time>=?))) " +
                        "AND ((use_period=1 AND start_date<=? AND finish_date>=?) OR (use_period=0)) ORDER BY name) ");
        query.append("UNION ALL ");
        // The item branch renames id_menu to id_parent and fills the same nine columns, as UNION
        // ALL requires. Items have no schedule test of their own, and an item without a price row
        // for the room drops out of the join.
        query.append("SELECT * FROM (SELECT m._id, m.id_menu AS id_parent, m.version, n.name AS name, m.id_nom AS id_nom, n.unit AS unit, ")
                    .append("p.price AS price, n.weight_item AS weight_item, n.stop_list AS stop_list FROM ")
                    .append("r_menu_item")
                    .append(" m JOIN ")
                    .append("nomenclature")
                    .append(" n ON m.id_nom=n._id")
                    .append(" JOIN ")
                    .append("price")
                    .append(" p ON m.id_nom = p.id_nom")
                    .append(" WHERE p.id_room=?")
                    .append(" AND m.id_menu=?")
                .append(" ORDER BY pos)");

        // The order follows the placeholders: id_parent for the menu branch, then the current time
        // four times and the date twice. Last come id_room and id_parent, which the item branch
        // uses as id_menu.
        String[] values = new String[]{id_parent, currentTimeStr, currentTimeStr, currentTimeStr, currentTimeStr, currentDateStr, currentDateStr, id_room, id_parent};

		openDB();

        Log.i(TAG, "id_parent" + "=" + id_parent +" "+"id_room"+ "=" + id_room);
        Cursor cursor = wdb.rawQuery(query.toString(), values);

        if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));
				Long id_parent_tmp = cursor.getLong(cursor.getColumnIndex("id_parent"));
				Long ver = cursor.getLong(cursor.getColumnIndex("version"));
				String name = cursor.getString(cursor.getColumnIndex("name"));

                // Menu rows carry a NULL id_nom and become RMenuData; item rows become
                // RMenuItemData with price, unit and flags.
                if (cursor.isNull(cursor.getColumnIndex("id_nom"))) {
                    RMenuData data = new RMenuData(
                            id,
                            ver,
                            name,
                            id_parent_tmp
                    );
                    menuData.add(data);
                } else {
                    Long id_nom = cursor.getLong(cursor.getColumnIndex("id_nom"));
                    String unit = cursor.getString(cursor.getColumnIndex("unit"));
                    float price = cursor.getFloat(cursor.getColumnIndex("price"));
                    // Only a stored 1 counts as true.
                    boolean weight = (1 == cursor.getInt(cursor.getColumnIndex("weight_item"))) ? true : false;
                    boolean stop = (1 == cursor.getInt(cursor.getColumnIndex("stop_list"))) ? true : false;

                    RMenuItemData data = new RMenuItemData(
                            id,
                            ver,
                            name,
                            id_parent_tmp,
                            id_nom,
                            price,
                            unit,
                            weight,
                            stop
                    );
                    menuData.add(data);
                }

                cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();
		closeDB();

		return menuData;
	}
}
