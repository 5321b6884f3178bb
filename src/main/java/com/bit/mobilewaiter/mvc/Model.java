/*
 * Holds one shared model that fronts a dozen store managers, each built from the application
 * context when the model is constructed. Reads pass straight through to the matching store. Writes
 * go to the store first and then report the affected integer type constant to a single registered
 * IDataChanged listener. The update* methods rebuild a list that the caller already holds, filling
 * it in place from a fresh store query. The type constants also select a store for the generic
 * version and delete operations through getStore, and every add call hands the store the current
 * newDB flag.
 */
package com.bit.mobilewaiter.mvc;

import android.app.Activity;
import android.content.Context;

import bit.lib.common.BitException;
import bit.lib.common.Log;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.data.AllOrdersListData;
import com.bit.mobilewaiter.data.ImageData;
import com.bit.mobilewaiter.data.MenuCategoryData;
import com.bit.mobilewaiter.data.MenuData;
import com.bit.mobilewaiter.data.MenuItemData;
import com.bit.mobilewaiter.data.ModifierData;
import com.bit.mobilewaiter.data.ModifierListData;
import com.bit.mobilewaiter.data.NomenclatureData;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.data.OrderItemData;
import com.bit.mobilewaiter.data.PriceData;
import com.bit.mobilewaiter.data.RMenuData;
import com.bit.mobilewaiter.data.RoomData;
import com.bit.mobilewaiter.data.TableData;
import com.bit.mobilewaiter.data.UserData;
import com.bit.mobilewaiter.store.ImageStoreManager;
import com.bit.mobilewaiter.store.MenuItemStoreManager;
import com.bit.mobilewaiter.store.MenuStoreManager;
import com.bit.mobilewaiter.store.ModifierStoreManager;
import com.bit.mobilewaiter.store.NomenclatureStoreManager;
import com.bit.mobilewaiter.store.OrderStoreManager;
import com.bit.mobilewaiter.store.PriceStoreManager;
import com.bit.mobilewaiter.store.RMenuItemStoreManager;
import com.bit.mobilewaiter.store.RMenuStoreManager;
import com.bit.mobilewaiter.store.RoomStoreManager;
import com.bit.mobilewaiter.store.StoreManager;
import com.bit.mobilewaiter.store.TableStoreManager;
import com.bit.mobilewaiter.store.UserStoreManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Obtained through getInstance, so all callers share one set of stores, one listener, one server
 * time and one user message count.
 */
public class Model {
	
	/**
	 * Type constants from 1 to 12, all distinct. getStore maps them to stores, notifyDataChanges
	 * passes them to the listener, and typeToString turns them into log text.
	 */
	public static final int USER = 10;
	public static final int TABLE = 9;
	public static final int ROOM = 8; 
	public static final int PRICE = 7;
	public static final int ORDER = 6;
	public static final int NOMENCLATURE = 5;
	public static final int MODIFIER = 4;
	public static final int MENU_ITEM = 3;
	public static final int MENU = 2;
	public static final int IMAGE = 1;
	public static final int RMENU = 11;
	public static final int RMENU_ITEM = 12;
	
	private static String TAG; 
	private static Model instance;
	/**
	 * Static, so only one listener exists at a time. setIDataChanged replaces any earlier
	 * listener, and each constructor call resets it to null.
	 */
	private static IDataChanged mIDataChanged;

	private ImageStoreManager storeImage;
	private MenuStoreManager storeMenu;
	private MenuItemStoreManager storeMenuItem;
	private RMenuStoreManager storeRMenu;
	private RMenuItemStoreManager storeRMenuItem;
	private ModifierStoreManager storeModifier;
	private NomenclatureStoreManager storeNomenclature;
	private OrderStoreManager storeOrder;
	private PriceStoreManager storePrice;
	private RoomStoreManager storeRoom;
	private TableStoreManager storeTable;
	private UserStoreManager storeUser;
	
	/**
	 * Stays null until setServerDateTime is called. getServerDateTime falls back to the device
	 * clock while it is null.
	 */
	private Date serverDateTime;
	private long userMessages;
	/**
	 * Passed unchanged as the second argument of every add* call to the stores.
	 */
	private boolean newDB;
	
	/**
	 * Public and created empty in the constructor. Nothing in this class pushes to it or pops from
	 * it.
	 */
	public Stack<Activity> navigationStack;
	
	public Model(){
		// Every store is created from the application context rather than from an activity
		// context.
		Context context = MyApplication.getAppContext();
		
		TAG = this.getClass().getSimpleName();
		// Clears any listener registered before this instance existed, so callers must register
		// again after construction.
		mIDataChanged = null;
		
		storeImage = new ImageStoreManager(context);
		storeMenu = new MenuStoreManager(context);
		storeMenuItem = new MenuItemStoreManager(context);
		storeRMenu = new RMenuStoreManager(context);
		storeRMenuItem = new RMenuItemStoreManager(context);
		storeModifier = new ModifierStoreManager(context);
		storeNomenclature = new NomenclatureStoreManager(context);
		storeOrder = new OrderStoreManager(context);
		storePrice = new PriceStoreManager(context);
		storeRoom = new RoomStoreManager(context);
		storeTable = new TableStoreManager(context);
		storeUser = new UserStoreManager(context);
		
		navigationStack = new Stack<>(); 
	}

	// data changed
	public void setIDataChanged(IDataChanged iDataChanged){
		mIDataChanged = iDataChanged;
	}

	public void setServerDateTime(Date date){
		serverDateTime = date;
	}
	public Date getServerDateTime(){
		// A fresh Date is built on each call while no server time is set, so two calls can return
		// different times. getMenus, getRMenus and getRMenuItems pass this value on to their
		// stores.
		return (serverDateTime == null) ? new Date() : serverDateTime;
	}
	public void setUserMessages(long value){
		userMessages = value;
		// Message count changes are reported under the USER type, the same type that user
		// additions and successful PIN checks use.
		notifyDataChanges(USER);
	}
	public long getUserMessages(){
		return userMessages;
	}
	
    /**
     * Synchronized, so concurrent first calls still build only one Model. Every later call returns
     * that same instance.
     */
    public static synchronized Model getInstance() {
        if (instance == null) {
    		Log.i(TAG, "create Model");
           instance = new Model();
        }
        return instance;
    }
   
    /**
     * Maps a type constant to its store. Any value outside 1 to 12 throws BitException(UNDEFINIED_TYPE).
     */
    private StoreManager getStore(int type) throws BitException {
        StoreManager storeManager;
        
        switch (type) {
        case IMAGE:
        	storeManager = storeImage;
        	break;
        	
        case MENU:
        	storeManager = storeMenu;
        	break;

        case MENU_ITEM:
        	storeManager = storeMenuItem;
        	break;

        case RMENU:
        	storeManager = storeRMenu;
        	break;

        case RMENU_ITEM:
        	storeManager = storeRMenuItem;
        	break;

        case MODIFIER:
        	storeManager = storeModifier;
        	break;

        case NOMENCLATURE:
        	storeManager = storeNomenclature;
        	break;

        case ORDER:
        	storeManager = storeOrder;
        	break;

        case PRICE:
        	storeManager = storePrice;
        	break;

        case ROOM:
        	storeManager = storeRoom;
        	break;

        case TABLE:
        	storeManager = storeTable;
        	break;

        case USER:
        	storeManager = storeUser;
        	break;
        
        default:
        	throw new BitException(BitException.UNDEFINIED_TYPE);
        }
        
        return storeManager;
    }

    /**
     * Returns the selected store's map from record key to version. An unknown type throws before
     * any store is touched.
     */
    public Hashtable<String, Long> getStoredVersions(int type) throws BitException {
        return getStore(type).getAllVersions();
    }
    
    /**
     * If getStore throws for an unknown type, nothing is deleted and no notification is sent. The
     * listener is told only after deleteRecord returns.
     */
    public void deleteItem(int type, String id) throws BitException {
        getStore(type).deleteRecord(id);
        notifyDataChanges(type);
    }

    public void deleteAllItems(int type) throws BitException {
        getStore(type).deleteAll();
        notifyDataChanges(type);
    }

	// user
	public void addUser(UserData uData) {
		Log.i(TAG, "add user");
		// Logs, stores the user under the current newDB flag, then notifies listeners under USER.
		storeUser.addUser(uData, newDB);
		notifyDataChanges(USER);
	}
	
	public long getUserID(){
		// Reads and writes the user id directly on the user store's field, so every place that
		// reads storeUser.userID sees the same value.
		return storeUser.userID;
	}
	
	public void setUserID(long id){
		storeUser.userID = id;
	}
	
	public String getUserName(){
		return storeUser.userName;
	}
	
	public boolean checkPin(String pin){
		// Listeners are notified only when the PIN matches. A failed check returns false and
		// changes nothing observable here.
		boolean res = storeUser.checkPin(pin);
		if (res)
			notifyDataChanges(USER);
		return res;
	}

	// table
	public void addTable(TableData data) {
		storeTable.addTable(data, newDB);
		notifyDataChanges(TABLE);
	}

	public ArrayList<TableData> getTables(long room_id) {
		// The store receives an empty string as its second argument, as it also does in getOrders
		// and getOrderIDs.
		return storeTable.getTables(room_id, "");
	}
	
	//room
	public void addRoom(RoomData data) {
		storeRoom.addRoom(data, newDB);
		notifyDataChanges(ROOM);
	}
	
	public ArrayList<RoomData> getRooms() {
		return storeRoom.getRooms();
	}

	// price
	public void addPrice(PriceData priceData) {
		Log.i(TAG, "add price");
		storePrice.addPrice(priceData, newDB);
		Log.i(TAG, "notify");
		notifyDataChanges(PRICE);
		Log.i(TAG, "end of add price");
	}
    
	// order
	public ArrayList<AllOrdersListData> getOrders(long id_table){
		return storeOrder.getAllOrders(id_table, "");
	}
	
	/**
	 * Makes listData mirror the store's current orders while keeping the same list object, so any
	 * holder of that reference sees the new contents. Example: with 5 old entries and 3 stored,
	 * positions 0 to 2 are overwritten and positions 3 and 4 are cleared, leaving 3 entries. With
	 * 2 old entries and 4 stored, positions 0 and 1 are overwritten and 2 entries are appended.
	 * listData must not be null.
	 */
	public void updateOrders(ArrayList<AllOrdersListData> listData, long id_table){
		ArrayList<AllOrdersListData> sourceData = storeOrder.getAllOrders(id_table, "");
		
		int ind = 0;
		int count = listData.size();
		
		for (AllOrdersListData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		Log.i(TAG, "new size="+countSource);

		
		// Trimming is needed only when the old list was longer. count still holds the old size
		// because it was read before any entries were appended.
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}

	public ArrayList<OrderItemData> getOrderItems(long orderID, boolean history) {
		return storeOrder.getOrderItems(orderID, history);
	}
	
	public Hashtable<Long, Float> getCountsForOrderItemsByMenuId(long id_order, long id_menu) {
		return storeOrder.getCountsForOrderItemsByMenuId(id_order, id_menu);	
	}	

	public Hashtable<Long, Float> getCountsForOrderItemsByRMenuId(long id_order, long id_menu_path) {
		return storeOrder.getCountsForOrderItemsByRMenuId(id_order, id_menu_path);	
	}	

	/**
	 * Uses the same overwrite, append and trim steps as updateOrders, here over the order items
	 * for one order and history flag.
	 */
	public void updateOrderItems(ArrayList<OrderItemData> listData, long orderID, boolean history){
		ArrayList<OrderItemData> sourceData = storeOrder.getOrderItems(orderID, history);
		
		int ind = 0;
		int count = listData.size();
		
		for (OrderItemData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}
	
	public boolean orderExist(long orderID){
		return storeOrder.orderExist(orderID);
	}
	
	public float getQty(long id_order_item){
		return storeOrder.getOrderItemQty(id_order_item);
	}
	
	public String getOrderName(long id_order){
		return storeOrder.getName(id_order);
	}
	
	/**
	 * A zero or negative quantity stores nothing, sends no notification and returns -1. A positive
	 * quantity is stored as neither sent nor printed, and the store's new id is returned.
	 */
	public long addOrderItem(long id_order, long id_nom, float qty, float price, float discount, String name, String unit, int cook_status, int cook_course, long id_position) {
		long id_order_item;
		if (qty>0){
			id_order_item = storeOrder.addOrderItem(id_order, id_nom, qty, price, discount, name, unit, false, false, cook_status, cook_course, id_position); 
			notifyDataChanges(ORDER);
		} else {
			id_order_item = -1;
		}
		
		return id_order_item;
	}

	/**
	 * Unlike the overload above, this one has no quantity check. The caller sets the sent and
	 * printed flags, and the model always notifies after storing.
	 */
	public long addOrderItem(long id_order, long id_nom, float qty, float price, float discount, String name, String unit, boolean sent, boolean printed, int cook_status, int cook_course, long id_position) {
		long id_order_item;
		id_order_item = storeOrder.addOrderItem(id_order, id_nom, qty, price, discount, name, unit, sent, printed, cook_status, cook_course, id_position);
		notifyDataChanges(ORDER);
		return id_order_item;
	}

	public void updateOrderItemQty(long order_item_id, float qty) {
		Log.i(TAG, "update order item qty: "+ order_item_id);
		// A quantity of zero or less removes the item instead of saving it. For example, 0 deletes
		// the row and 2.5 updates it. Both paths then notify under ORDER.
		if (qty <= 0){
			storeOrder.deleteOrderItem(order_item_id);
		} else {
			storeOrder.updateOrderItemQty(order_item_id, qty);
		}
		notifyDataChanges(ORDER);
	}

	public void updateOrderItemCourse(long order_item_id, int course) {
		Log.i(TAG, "update order item course: "+ order_item_id + ": " + course);
		storeOrder.updateOrderItemCourse(order_item_id, course);
		notifyDataChanges(ORDER);
	}

	public boolean haveOrderItemsToSend(long id){
		return storeOrder.haveOrderItemsToSend(id);
	}

	public boolean haveOrderItemsToPrecheck(long id){
		return storeOrder.haveOrderItemsToPrecheck(id);
	}
	
	public int getOrderType(long id){
		return storeOrder.getOrderType(id);
	}

	public void saveOrderModifiers(long order_item_id, ArrayList<ModifierListData> mods){
		storeOrder.saveOrderModifiers(order_item_id, mods);
		notifyDataChanges(ORDER);
	}
	
	public OrderData demoNewOrder(long table_id){
		// The new order is tied to the user id currently held by the user store, so setUserID or
		// user loading must happen before this call for the right user to be recorded.
		OrderData res = storeOrder.demoNewOrder(getUserID(), table_id);
		notifyDataChanges(ORDER);
		return res;
	}

	public void demoSendOrder(long orderId){
		storeOrder.demoSendOrder(orderId);
		notifyDataChanges(ORDER);
	}
	
	public void demoPrintOrder(long orderId){
		storeOrder.demoPrintOrder(orderId);
		notifyDataChanges(ORDER);
	}
	
	public void deleteSentOrders(){
		storeOrder.deleteSentOrders();
		notifyDataChanges(ORDER);
	}
	
	public void deleteOrder(long orderId){
		storeOrder.deleteOrder(orderId);
		notifyDataChanges(ORDER);
	}

	public long getOrderVer(long order_id){
		return storeOrder.getOrderVer(order_id);
	}

	public long getOrderItemVer(String order_items_ids){
		return storeOrder.getOrderItemVer(order_items_ids);
	}

	public void deleteSentOrder(long orderId){
		storeOrder.deleteSentOrder(orderId);
		notifyDataChanges(ORDER);
	}
	
	public void deleteSentOrderItems(String order_items_ids){
		storeOrder.deleteSentOrderItems(order_items_ids);
		notifyDataChanges(ORDER);
	}

	public ArrayList<Long> getSentOrderItemPositionIDs(long orderId){
		return storeOrder.getSentOrderItemPositionIDs(orderId);
	}

	public void deleteOrderItem(long id){
		storeOrder.deleteOrderItem(id);
		notifyDataChanges(ORDER);
	}
	public void deleteOrderItemPosition(long id){
		storeOrder.deleteOrderItemPosition(id);
		notifyDataChanges(ORDER);
	}
	
	public void deleteOrderItemMods(String id){
		storeOrder.deleteOrderItemMods(id);
		notifyDataChanges(ORDER);
	}
	
	public void addOrder(OrderData data){
		storeOrder.addOrder(data);
		notifyDataChanges(ORDER);
	}
	
	public void updateOrderTotal(long id_order, String total, String discount) {
		storeOrder.updateOrderTotal(id_order, total, discount);
		notifyDataChanges(ORDER);
	}
	
	public ArrayList<Long> getOrderIDs(long table_id){
		return storeOrder.getOrderIDs(table_id, "");
	}
	
	public OrderStoreManager.TotalAndDiscount getOrderTotal(long orderId){
		return storeOrder.getOrderTotal(orderId);
	}

	/**
	 * Returns whatever quantity the store reports as removed, and notifies under ORDER even when
	 * that quantity is zero.
	 */
	public float delLastOrderItem(long table_id, long nomenclature_id){
		float removed_qty;
		removed_qty = storeOrder.delLastOrderItem(table_id, nomenclature_id);
		notifyDataChanges(ORDER);
		return removed_qty;
	}
	
	public void addOrderModifier(long order_item_id, String modifier_id, String modifier_info_id, String qty, String priceString) {
		storeOrder.addOrderModifier(order_item_id, modifier_id, modifier_info_id, qty, priceString);
		notifyDataChanges(ORDER);
	}
	
	public String getModifierString(long order_item_id, long history, boolean use_price) {
		return storeOrder.getModifierString(order_item_id, history, use_price);	
	}	

	public void resetOrdersVer(){
		// Resets the order store's version without notifying listeners.
		storeOrder.resetVersion();
	}
	
	//nomenclature
	public void addNom(NomenclatureData data) {
		storeNomenclature.addNom(data, newDB);
		notifyDataChanges(NOMENCLATURE);
	}
		/**
		 * Asks the nomenclature store by nomenclature id. The other haveBoundMod, which takes a
		 * long, asks the modifier store by order item id and returns a String.
		 */
		public boolean haveBoundMod(String nom_id){
			return storeNomenclature.haveBoundMod(nom_id);
		}
			
	public ArrayList<ImageData> getImageList(String nom_id) {
		return storeNomenclature.getImageList(nom_id);
	}
	
	public NomenclatureData getNomenclature(long nom_id, long history) {
		return storeNomenclature.getNomenclature(nom_id, history);
	}

	public void add_nom_image(long id_nom, int ver, long id_main, String md5_main, long id_preview, String md5_preview) {
		// Neither this method nor prepareNomImageToUpdate notifies listeners. Only
		// finishNomImageUpdate and del_nom_image report NOMENCLATURE, so listeners hear of image
		// changes only at those points.
		storeNomenclature.add_nom_image(id_nom, ver, id_main, md5_main, id_preview, md5_preview);
	}

	public void prepareNomImageToUpdate(String id_nom) {
		storeNomenclature.prepareNomImageToUpdate(id_nom);
	}


	public void finishNomImageUpdate(String id_nom) {
		storeNomenclature.finishNomImageUpdate(id_nom);
		notifyDataChanges(NOMENCLATURE);
	}

	public void del_nom_image(String id_nom) {
		storeNomenclature.del_nom_image(id_nom);
		notifyDataChanges(NOMENCLATURE);
	}

	/**
	 * Read from the modifier store, although it sits with the nomenclature methods. The history
	 * argument is passed through as a string.
	 */
	public ArrayList<ModifierListData> getModifierList(String id_nom, String id_order_item, String history) {
		return storeModifier.getModifierList(id_nom, id_order_item, history);
	}
	public void updateModifierList(ArrayList<ModifierListData> listData, String id_nom, String id_order_item, String history){
		// Applies the overwrite, append and trim steps from updateOrders to the modifier list for
		// one nomenclature and order item.
		ArrayList<ModifierListData> sourceData = storeModifier.getModifierList(id_nom, id_order_item, history);
		
		int ind = 0;
		int count = listData.size();
		
		for (ModifierListData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}

	public String haveBoundMod(long id_order_item) {
		// The order item id is turned into its decimal string before the modifier store is
		// queried.
		return storeModifier.haveBoundMod(String.valueOf(id_order_item));
	}

	//modifier
	public void addModifier(ModifierData data) {
		storeModifier.addModifier(data, newDB);
		notifyDataChanges(MODIFIER);
	}
	
	public ModifierData getModifier(String id) {
		return storeModifier.getModifier(id);
	}

	public void deleteModifier(String id) {
		storeModifier.deleteModifier(id);
		notifyDataChanges(MODIFIER);
	}

	public void deleteModifierInfo(String id) {
		storeModifier.deleteModifierInfo(id);
		notifyDataChanges(MODIFIER);
	}

	//menu
	public void addMenu(MenuData data) {
		storeMenu.addMenu(data, newDB);
		notifyDataChanges(MENU);
	}
	public ArrayList<MenuCategoryData> getCategories() {
		return storeMenu.getCategories();
	}
	
	public ArrayList<MenuData> getMenus(String category_id) {
		// The store receives the server time, or the device time if none is set, along with the
		// category id.
		return storeMenu.getMenus(getServerDateTime(), category_id);
	}
	public void updateMenus(ArrayList<MenuData> listData, String category_id){
		// Rebuilds the caller's menu list in place, with the same time as getMenus and the same
		// overwrite, append and trim steps.
		ArrayList<MenuData> sourceData = storeMenu.getMenus(getServerDateTime(), category_id);
		
		int ind = 0;
		int count = listData.size();
		
		for (MenuData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}

	//menu item
	public void addMenuItem(MenuItemData data) {
		storeMenuItem.addMenuItem(data, newDB);
		notifyDataChanges(MENU_ITEM);
	}
	public void updateMenuItems(ArrayList<MenuItemData> listData, long room_id, long parent_id ){
		// Goes through getMenuItems, so a negative parent_id becomes an empty menu id string
		// before the store sees it.
		ArrayList<MenuItemData> sourceData = getMenuItems(room_id, parent_id);
		
		int ind = 0;
		int count = listData.size();
		
		for (MenuItemData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}

	public ArrayList<MenuItemData> getMenuItems(long room_id, long menu_id) {
		// Negative menu ids become an empty string and others become their decimal form. For
		// example, -1 becomes "" and 7 becomes "7". Room id is always converted.
		String c_menu_id = "";
		if (menu_id >= 0)
			c_menu_id = String.valueOf(menu_id);
		return storeMenuItem.getMenuItems(String.valueOf(room_id), c_menu_id);
	}

	//r menu
	public void addRMenu(RMenuData data) {
		// R menus are saved through the R menu store's addMenu and reported under RMENU, not MENU.
		storeRMenu.addMenu(data, newDB);
		notifyDataChanges(RMENU);
	}
	
	public ArrayList<RMenuData> getRMenus(long parent_id) {
		// Like getMenus, this passes the server time, here with a numeric parent id instead of a
		// category string.
		return storeRMenu.getMenus(getServerDateTime(), parent_id);
	}
	
	public void updateRMenus(ArrayList<RMenuData> listData, long parent_id){
		// Same in-place refresh as updateMenus, using the R menu store's query for the given
		// parent id.
		ArrayList<RMenuData> sourceData = storeRMenu.getMenus(getServerDateTime(), parent_id);
		
		int ind = 0;
		int count = listData.size();
		
		for (RMenuData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}
	
	//r menu item
	public void addRMenuItem(MenuItemData data) {
		// Takes a MenuItemData like addMenuItem, but writes to the R menu item store and notifies
		// under RMENU_ITEM.
		storeRMenuItem.addMenuItem(data, newDB);
		notifyDataChanges(RMENU_ITEM);
	}
	
	public ArrayList<RMenuData> getRMenuItems(long room_id, long menu_id) {
		// Returns RMenuData entries. Unlike getMenuItems, both ids are converted as they are, so a
		// menu id of -1 is sent as "-1".
		return storeRMenuItem.getMenuItems(getServerDateTime(), String.valueOf(room_id), String.valueOf(menu_id));
	}
	
	public void updateRMenuItems(ArrayList<RMenuData> listData, long room_id, long menu_id ){
		// Uses getRMenuItems as its source, then applies the same overwrite, append and trim steps
		// as the other update methods.
		ArrayList<RMenuData> sourceData = getRMenuItems(room_id, menu_id);
		
		int ind = 0;
		int count = listData.size();
		
		for (RMenuData curData : sourceData){
			if (ind < count)
				listData.set(ind, curData);
			else
				listData.add(curData);
			ind ++;
		}
		
		int countSource = sourceData.size();
		
		if (count > countSource)
			listData.subList(countSource, count).clear();
	}

	// data changed
	private void notifyDataChanges(int storeId) {
		// Always logs. The listener is then called on the same thread as the write that triggered
		// it, and only if one is registered.
		Log.i(TAG, "model data changed " + typeToString(storeId));
		if (mIDataChanged != null)
			mIDataChanged.dataChanged(storeId);
	}

	/**
	 * Used only for log text. An unknown type gives "UNDEFINIED_TYPE" here instead of an
	 * exception, unlike getStore.
	 */
	private String typeToString(int type) {
		String res;
		switch (type){
			case Model.USER:
				res = "USER";
				break;
	
			case Model.TABLE:
				res = "TABLE";
				break;
	
			case Model.ROOM:
				res = "ROOM";
				break;

			case Model.PRICE:
				res = "PRICE";
				break;

			case Model.ORDER:
				res = "ORDER";
				break;

			case Model.NOMENCLATURE:
				res = "NOMENCLATURE";
				break;

			case Model.MODIFIER:
				res = "MODIFIER";
				break;

			case Model.MENU_ITEM:
				res = "MENU_ITEM";
				break;

			case Model.MENU:
				res = "MENU";
				break;

			case Model.IMAGE:
				res = "IMAGE";
				break;

			case Model.RMENU:
				res = "RMENU";
				break;

			case Model.RMENU_ITEM:
				res = "RMENU_ITEM";
				break;

			default:
				res = "UNDEFINIED_TYPE";
			}
		
		return res;	
	}

	
}
