/*
 * Writes menu_item rows and reads back the items of a room, optionally of one menu. Each item is
 * joined with its nomenclature and with the room's price and is built into a MenuItemData. Results
 * are sorted by position. Each method opens the database on entry and closes it before returning.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import bit.lib.common.Log;

import com.bit.mobilewaiter.data.MenuItemData;

import java.util.ArrayList;

public class MenuItemStoreManager extends StoreManager{

	public MenuItemStoreManager(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return DatabaseHelper.MENU_ITEM_TABLE_NAME;
	}
	
	/**
	 * Метод записи пункта меню, используемого для карточек номенклатуры
	 */
	public boolean addMenuItem(MenuItemData data, boolean newDB){
		// Returns false for null data without opening the database.
		if (data==null)
			return false;
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, Long.valueOf(data.getId()));
		values.put("version", Long.valueOf(data.getVer()));
		values.put(DatabaseHelper.MENU_ITEM_COLUMN_MENU_ID, Long.valueOf(data.getId_menu()));
		values.put(DatabaseHelper.COLUMN_NOM_ID, Long.valueOf(data.getId_nomenclature()));
		values.put(DatabaseHelper.MENU_ITEM_COLUMN_POS, Long.valueOf(data.getPos()));
		this.openDB();
		// newDB true inserts the row; false updates the row with the same _id.
		if (newDB)
			this.insert(this.getTableName(), null , values);
		else{
			String selection = BaseColumns._ID + "=?";
			String[] selectionArgs = new String[]{String.valueOf(data.getId())};
			this.update(this.getTableName(), null, values, selection, selectionArgs);
		}
		this.closeDB();
		return true;
	}
	
	/**
	 * Метод получения списка номенклатуры для карточки
	 */
	public ArrayList<MenuItemData> getMenuItems(String id_room, String id_menu){
		ArrayList<MenuItemData> menus = new ArrayList<MenuItemData>();
		StringBuilder query = new StringBuilder(); 
		String[] rawQueryArgs;
		
		query.append("SELECT ");
		// Columns coming from the joined tables are aliased, so the reads below find "name",
		// "unit" and "price" by those names.
		query.append("m.*, n.name AS name, n.unit AS unit, p.price AS price, n.weight_item as weight_item, n.stop_list as stop_list");
		query.append(" FROM ");
		query.append(DatabaseHelper.MENU_ITEM_TABLE_NAME);
		query.append(" m");
		query.append(" JOIN ");
		query.append(DatabaseHelper.NOMENCLATURES_TABLE_NAME);
		query.append(" n ON m.id_nom=n._id");
		query.append(" JOIN ");
		query.append(DatabaseHelper.PRICE_TABLE_NAME);
		// Inner joins leave out any item that has no nomenclature row or no price row for the
		// room.
		query.append(" p ON m.id_nom = p.id_nom");
		query.append(" WHERE p.id_room=?");
		
		// An empty id_menu returns the items of all menus in the room; a null id_menu throws
		// NullPointerException here.
		if (id_menu.length()>0) {
			query.append(" AND m.");
			query.append(DatabaseHelper.MENU_ITEM_COLUMN_MENU_ID);
			query.append("=?");
			rawQueryArgs = new String[]{id_room, id_menu};
		} else {
			rawQueryArgs = new String[]{id_room};
		}
		query.append(" ORDER BY ");
		query.append(DatabaseHelper.MENU_ITEM_COLUMN_POS);
		this.openDB();
		Log.i(TAG, "id_menu="+id_menu+" id_room="+id_room);
		Cursor cursor = this.wdb.rawQuery(query.toString(), rawQueryArgs);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				Long version = cursor.getLong(cursor.getColumnIndex("version"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String unit = cursor.getString(cursor.getColumnIndex(DatabaseHelper.NOMENCLATURES_COLUMN_UNIT));
				Long id_nomenclature = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_NOM_ID));
				Integer pos = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.MENU_ITEM_COLUMN_POS));
				Long lId_menu = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.MENU_ITEM_COLUMN_MENU_ID));
				float price = cursor.getFloat(cursor.getColumnIndex(DatabaseHelper.PRICE_COLUMN_PRICE));
				// Only a stored 1 counts as true; 0, null or any other value gives false.
				boolean weightItem = 1 == cursor.getInt(cursor.getColumnIndex(DatabaseHelper.NOMENCLATURES_COLUMN_WEIGHT_ITEM)) ? true:false;
				boolean isStopList = 1 == cursor.getInt(cursor.getColumnIndex(DatabaseHelper.NOMENCLATURES_COLUMN_STOP_LIST)) ? true: false;
				// The ids and the version are boxed from primitives and are never null, so in
				// practice only a null name skips a row.
				if(id != null && name != null && version != null && id_nomenclature != null)
					menus.add( new MenuItemData(id, version, name, lId_menu, 
							id_nomenclature, pos, price, unit, weightItem, isStopList));
				cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();
		this.closeDB();
		return menus;
	}
}
