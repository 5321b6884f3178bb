/*
 * Holds the shared SQLite helper for the waiter app, together with the names of its tables,
 * columns and selection strings with "?" placeholders that the store managers use to build
 * queries. Only one helper is ever built: Instance creates it on the first call, using the
 * "external_db" and "demo" settings, and returns it on every later call. Schema version 15 is
 * handed to the base helper. The "db_ver" setting is reset to -1 at three points: when the helper
 * is first built, after an upgrade, and after a forced create.
 */
package com.bit.mobilewaiter.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bit.lib.common.Log;
import bit.lib.store.BitDatabaseHelper;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.manager.SettingsManager;

public class DatabaseHelper extends BitDatabaseHelper {
	private static DatabaseHelper instance = null;
	/**
	 * Passed to the base helper by the only constructor, so every instance opens the database at
	 * this one schema number.
	 */
	protected static final int DATABASE_VERSION = 15;

	public static final int ORDER_TYPE_DRAFT = 0;

	// общая колонка ссылки на номенклатуру
	public static final String COLUMN_NOM_ID = "id_nom";
	
	// таблица комнат
	public static final String ROOM_TABLE_NAME = "room";
	
	// таблица столов (с привязкой к комнатам)
	public static final String TABLE_TABLE_NAME = "tables";
	/**
	 * Holds the room a table belongs to.
	 */
	public static final String TABLE_COLUMN_ROOM_ID = "id_room";
	/**
	 * Each *_WHERE_* string is a selection with "?" placeholders, so callers pass exactly one
	 * argument per "?", in order; here a single room id, e.g. {"3"} selects the tables of room 3.
	 */
	public static final String TABLE_WHERE_ROOM_ID = TABLE_COLUMN_ROOM_ID + "=?";
	
	// таблица пользователей (официантов)
	public static final String USER_TABLE_NAME = "user";
	public static final String USER_COLUMN_PIN_HASH = "pin_hash";
	public static final String USER_WHERE_PIN = USER_COLUMN_PIN_HASH + "=?";
	
	// таблица заказов
	public static final String ORDER_TABLE_NAME = "orders";
	public static final String ORDER_COLUMN_USER_ID = "id_user";
	public static final String ORDER_COLUMN_TABLE_ID = "id_table";
	public static final String ORDER_COLUMN_TIME = "order_time";
	public static final String ORDER_COLUMN_DISCOUNT = "discount";
	public static final String ORDER_COLUMN_TOTAL = "total";
	/**
	 * Selects the orders of one table; takes one argument, the table id.
	 */
	public static final String ORDER_WHERE_TABLE_ID = ORDER_COLUMN_TABLE_ID + "=?";
	public static final String ORDER_COLUMN_TYPE = "order_type";
	
	/**
	 * The column names "price", "qty" and "discount" appear again in orders, order_item_mod and
	 * price, so a query that joins these tables must qualify them with a table alias.
	 */
	public static final String ORDER_ITEM_TABLE_NAME = "order_item";
	public static final String ORDER_ITEM_COLUMN_CURS = "curs";
	public static final String ORDER_ITEM_COLUMN_ID_POSITION = "id_position";
	public static final String ORDER_ITEM_COLUMN_ORDER_ID = "id_order";
	public static final String ORDER_ITEM_COLUMN_PRICE = "price";
	public static final String ORDER_ITEM_COLUMN_QTY = "qty";
	public static final String ORDER_ITEM_COLUMN_SENT = "sent";
	public static final String ORDER_ITEM_COLUMN_PRINTED = "printed";
	public static final String ORDER_ITEM_COLUMN_DISCOUNT = "discount";
	/**
	 * Each of these two selections takes one argument: a position id or an order id.
	 */
	public static final String ORDER_ITEM_WHERE_POSITION_ID = ORDER_ITEM_COLUMN_ID_POSITION + "=?";
	public static final String ORDER_ITEM_WHERE_ORDER_ID = ORDER_ITEM_COLUMN_ORDER_ID + "=?";
	public static final String ORDER_ITEM_COLUMN_COOK_STATUS = "cook_status";
	
	//таблица модификаторов
	public static final String ORDER_ITEM_MOD_TABLE_NAME = "order_item_mod";
	/**
	 * The "price" and "qty" strings here are the same as in order_item, so a join of the two
	 * tables has to qualify them.
	 */
	public static final String ORDER_ITEM_MOD_COLUMN_MOD_ID = "id_mod";
	public static final String ORDER_ITEM_MOD_COLUMN_INFO_ID = "id_info";
	public static final String ORDER_ITEM_MOD_COLUMN_PRICE = "price";
	public static final String ORDER_ITEM_MOD_COLUMN_QTY = "qty";
	public static final String ORDER_ITEM_MOD_COLUMN_ORDER_ITEM_ID = "id_order_item";

	// таблица r_menu
	public static final String RMENU_TABLE_NAME = "r_menu";
	/**
	 * The period, date and weekday columns below have the same string values as the ones in the
	 * menu table.
	 */
	public static final String RMENU_COLUMN_ID_PARENT = "id_parent";
	public static final String RMENU_COLUMN_USE_PERIOD = "use_period";
	public static final String RMENU_COLUMN_START_TIME = "start_time";
	public static final String RMENU_COLUMN_FINISH_TIME = "finish_time";
	public static final String RMENU_COLUMN_START_DATE = "start_date";
	public static final String RMENU_COLUMN_FINISH_DATE = "finish_date";
	public static final String RMENU_COLUMN_MON = "mon";
	public static final String RMENU_COLUMN_TUE = "tue";
	public static final String RMENU_COLUMN_WED = "wed";
	public static final String RMENU_COLUMN_THU = "thu";
	public static final String RMENU_COLUMN_FRI = "fri";
	public static final String RMENU_COLUMN_SAT = "sat";
	public static final String RMENU_COLUMN_SUN = "sun";

	// таблица пунктов r_menu
	public static final String RMENU_ITEM_TABLE_NAME = "r_menu_item";
	
	//таблица тегов или меню
	public static final String MENU_TABLE_NAME = "menu";
	/**
	 * These match the r_menu column strings one for one; only "category" exists in menu alone.
	 */
	public static final String MENU_COLUMN_USE_PERIOD = "use_period";
	public static final String MENU_COLUMN_START_TIME = "start_time";
	public static final String MENU_COLUMN_FINISH_TIME = "finish_time";
	public static final String MENU_COLUMN_START_DATE = "start_date";
	public static final String MENU_COLUMN_FINISH_DATE = "finish_date";
	public static final String MENU_COLUMN_CATEGORY = "category";
	public static final String MENU_COLUMN_MON = "mon";
	public static final String MENU_COLUMN_TUE = "tue";
	public static final String MENU_COLUMN_WED = "wed";
	public static final String MENU_COLUMN_THU = "thu";
	public static final String MENU_COLUMN_FRI = "fri";
	public static final String MENU_COLUMN_SAT = "sat";
	public static final String MENU_COLUMN_SUN = "sun";
	
	//таблица пунктов меню
	public static final String MENU_ITEM_TABLE_NAME = "menu_item";
	/**
	 * "pos" sets the order of the items inside a menu; MenuItemStoreManager sorts by it.
	 */
	public static final String MENU_ITEM_COLUMN_MENU_ID = "id_menu";
	public static final String MENU_ITEM_COLUMN_POS = "pos";
	
	//таблица номенклатуры
	public static final String NOMENCLATURES_TABLE_NAME = "nomenclature";
	public static final String NOMENCLATURES_COLUMN_UNIT = "unit";
	public static final String NOMENCLATURES_COLUMN_WEIGHT_ITEM = "weight_item";
	public static final String NOMENCLATURES_COLUMN_STOP_LIST = "stop_list";
	
	//таблица привязки номенклатуры к изображениям
	public static final String NOMENCLATURES_IMAGES_TABLE_NAME = "nom_image";
	/**
	 * Has the same value as COLUMN_NOM_ID ("id_nom"), so either constant names the same column.
	 */
	public static final String NOMENCLATURES_IMAGES_COLUMN_NOMENCLATURE_ID = "id_nom";
	public static final String NOMENCLATURES_IMAGES_COLUMN_ID_MAIN = "id_main";
	public static final String NOMENCLATURES_IMAGES_COLUMN_ID_PREVIEW = "id_preview";
	public static final String NOMENCLATURES_IMAGES_COLUMN_POSITION = "pos";
	
	//таблица с информацией по ценам
	public static final String PRICE_TABLE_NAME = "price";
	public static final String PRICE_COLUMN_ROOM_ID = "id_room";
	public static final String PRICE_COLUMN_PRICE = "price";
	public static final String PRICE_WHERE_ROOM_ID = PRICE_COLUMN_ROOM_ID + "=?";
	/**
	 * Written as a literal, but it is the same column as COLUMN_NOM_ID.
	 */
	public static final String PRICE_WHERE_NOM_ID = "id_nom=?";
	/**
	 * Takes two arguments, nomenclature id first and room id second; e.g. {"7", "2"} matches the
	 * price of item 7 in room 2.
	 */
	public static final String PRICE_WHERE_NOM_ROOM_ID = "id_nom=? AND " + PRICE_COLUMN_ROOM_ID + "=?";
	
	//таблица с информацией о модификаторах
	public static final String MODIFIERS_TABLE_NAME = "modifier";
	public static final String MODIFIERS_COLUMN_INFORMATION = "information";
	public static final String MODIFIERS_COLUMN_GLOBAL = "global";
	public static final String MODIFIERS_COLUMN_BOUND = "bound";
	public static final String MODIFIERS_COLUMN_MULTIPLE = "multiple";
	
	//таблица с привязкой модификаторов к номенклатуре
	public static final String MODIFIERS_NOM_APPLY_TABLE_NAME = "modifier_nom_apply";
	/**
	 * The three modifier link tables below all use the same "id_modifier" column name.
	 */
	public static final String MODIFIERS_NOM_APPLY_COLUMN_MODIFIER_ID = "id_modifier";
	
	//таблица с содержанием для модификаторов
	public static final String MODIFIERS_INFO_ITEM_TABLE_NAME = "modifier_info_item";
	public static final String MODIFIERS_INFO_ITEM_COLUMN_MODIFIER_ID = "id_modifier";
	
	//таблица с привязкой номенклатуры и модификаторов
	public static final String MODIFIERS_NOM_ITEMS_TABLE_NAME = "modifier_nom_item";
	public static final String MODIFIERS_NOM_ITEMS_COLUMN_MODIFIER_ID = "id_modifier";
	
	//таблица с изображениями
	public static final String IMAGE_TABLE_NAME = "image";
	/**
	 * Stores the checksum that ImageStoreManager compares with the server's value to decide
	 * whether a stored row is still current.
	 */
	public static final String IMAGE_COLUMN_MD5 = "md5";
	public static final String IMAGE_COLUMN_IMAGE_PATH = "image_path";
	

	/**
	 * Protected, so other code gets the helper through Instance; external and demo go unchanged to
	 * the base helper.
	 */
	protected DatabaseHelper(Context context, boolean external, boolean demo) {
		super(context, DATABASE_VERSION, external, demo);
	}

	/**
	 * Instance.
	 * 
	 * @param context
	 *            the context
	 * @return the database helper
	 */
	public static DatabaseHelper Instance(Context context)
	{
		// "db_ver" is reset to -1 only when the instance is built, not on later calls.
		Log.i("DatabaseHelper", "get instance");
		// Only the first call uses the context and the settings; every later call returns the
		// cached helper and ignores its argument.
		SettingsManager sm = new SettingsManager();
		if (instance == null) {
			sm.setLongSetting(MyApplication.getAppContext(), "db_ver", -1L);
			// When the settings are not set, external_db defaults to false and demo defaults to
			// true.
			instance = new DatabaseHelper(context, sm.getBoolSetting(context, "external_db", false), 
					sm.getBoolSetting(context, "demo", true));
		}
		return instance;
	}

	@Override
	protected void afterUpgrade() {
		// Resets "db_ver" to -1 through the application context, the same way Instance does on the
		// first build.
		SettingsManager sm = new SettingsManager();
		sm.setLongSetting(MyApplication.getAppContext(), "db_ver", -1L);
	}

	@Override
	public void forceCreate(SQLiteDatabase db) {
		// The base create runs first, so the "db_ver" reset comes after the schema has been
		// rebuilt.
		super.forceCreate(db);
		afterUpgrade();
	}
}
