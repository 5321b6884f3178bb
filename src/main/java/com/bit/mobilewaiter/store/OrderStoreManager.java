/*
 * Stores and reads restaurant orders in SQLite, using the orders, order_item and order_item_mod
 * tables, and joins tables, room, user, nomenclature and price for display data. Adding, deleting
 * or re-quantifying a single item usually recomputes the owning order's total through updateTotal,
 * which also zeroes that order's version. Most public methods wrap their work in openDB and
 * closeDB on the inherited wdb handle, often inside a transaction. getOrderIdOfItem, updateTotal,
 * deleteOrderItemMods and getOrderItemQty use wdb as it is, so the caller must already have it
 * open. getAllOrders turns one joined result into a room, table and order tree and returns it
 * flattened for a list.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.common.NaturalOrderComparator;

import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.AllOrdersListData;
import com.bit.mobilewaiter.data.ModifierListData;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.data.OrderItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class OrderStoreManager extends StoreManager {

	public OrderStoreManager(Context context) {
		super(context);
	}

	/**
	 * Supplies "orders" as this manager's table name to StoreManager; the item and modifier tables
	 * are named directly in the methods below.
	 */
	@Override
	protected String getTableName() {
		return "orders";
	}

	@Override
	protected void deleteTables() {
		// Clears children before parents, so no modifier or item row is left pointing at an
		// already removed parent. The single transaction rolls all three deletes back if any one
		// fails. This method does not call openDB, so wdb must already be open.
		try {
			wdb.beginTransaction();
			wdb.delete("order_item_mod", null, null);
			wdb.delete("order_item", null, null);
			wdb.delete("orders", null, null);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
	}

	public void deleteTableOrders(long id_table) {
	}

	/**
	 * Purges every item flagged sent=1 across all orders. The two follow-up deletes find orphans
	 * through NOT IN subqueries, so they must run after the item delete to see its effect.
	 * Example: an order with a sent item A and an unsent item B keeps itself and B, while an order
	 * whose items were all sent loses its row too. An order that never had items is also deleted.
	 */
	public void deleteSentOrders() {
		openDB();
		try {
			wdb.beginTransaction();
			// Удаляем переданные позиции заказов
			wdb.execSQL("DELETE FROM order_item WHERE sent=1");
			// Удаляем модификаторы удаленных позиций заказов
			wdb.execSQL("DELETE FROM order_item_mod WHERE id_order_item NOT IN (SELECT _id FROM order_item)");
			// Удаляем заказы без позиций
			wdb.execSQL("DELETE FROM orders WHERE _id NOT IN (SELECT DISTINCT id_order FROM order_item)");
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();

		}
		closeDB();
	}

	/**
	 * Removes one order with all its items and their modifiers in one transaction. The modifier
	 * delete must run first, because its subquery finds the order's item ids in order_item; once
	 * the items are gone, those modifiers could no longer be matched.
	 */
	public void deleteOrder(long id) {
		Log.i(TAG, "delete order " + id);
		String idS = String.valueOf(id);

		// The id comes from a long through String.valueOf, so only digits and a possible minus
		// sign are appended to the SQL.
		StringBuilder query = new StringBuilder(
				"DELETE FROM order_item_mod WHERE id_order_item IN (SELECT _id FROM order_item WHERE id_order=");
		query.append(idS);
		query.append(")");

		openDB();
		try {
			wdb.beginTransaction();
			wdb.execSQL(query.toString());
			wdb.delete("order_item", "id_order=?", new String[] { idS });
			deleteRecord("orders", idS);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
	}

	/**
	 * Reads the version column of the first row matching where, with the single id bound as its
	 * only argument. Returns -1 when nothing matches. This helper opens and closes the database
	 * itself.
	 */
	private long getVer(String table, String where, String id) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		String selection = where;
		String[] selectionArgs = new String[] { id };
		String[] proections = new String[] { "version" };
		openDB();
		Cursor cursor = queryBuilder.query(wdb, proections, selection,
				selectionArgs, null, null, null);
		long res = -1;
		if (cursor.moveToFirst()) {
			res = cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();
		return res;
	}

	public long getOrderVer(long id) {
		return getVer("orders", "_id=?", String.valueOf(id));
	}

	/**
	 * Matches on id_position, not on the local _id, so the caller passes the position identifier
	 * as text.
	 */
	public long getOrderItemVer(String id) {
		return getVer("order_item", "id_position=?", id);
	}

	/**
	 * First drops this order's items whose id_position is -1, along with any orphaned modifiers.
	 * The order row is then deleted only if none of its items remain, so an order that still has
	 * other items survives. deleteSentOrderItems begins its own transaction, which runs nested
	 * inside this one.
	 */
	public void deleteSentOrder(long id) {
		String idS = String.valueOf(id);

		openDB();
		try {
			wdb.beginTransaction();
			deleteSentOrderItems(idS);
			wdb.delete("orders",
					"_id=? AND _id NOT IN (SELECT DISTINCT id_order FROM order_item)",
					new String[] { idS });
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();

		}
		closeDB();
	}

	/**
	 * Only this order's rows with id_position exactly -1 are removed. The modifier cleanup that
	 * follows then drops every modifier in the whole table whose item no longer exists, not just
	 * this order's.
	 */
	public void deleteSentOrderItems(String idS) {
		openDB();
		try {
			wdb.beginTransaction();
			wdb.delete("order_item", "id_order=? AND id_position=-1",
					new String[] { idS });
			wdb.delete("order_item_mod",
					"id_order_item NOT IN (SELECT _id FROM order_item)", null);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
	}

	/**
	 * Returns the id_position of each sent item of the order. A negative id_order adds no WHERE
	 * clause at all, so the position id of every item in the table comes back, sent or not.
	 */
	public ArrayList<Long> getSentOrderItemPositionIDs(long id_order) {
		ArrayList<Long> items = new ArrayList<Long>();

		StringBuilder query = new StringBuilder("SELECT ");
		query.append("id_position");
		query.append(" FROM ");
		query.append("order_item");

		String[] arg = null;
		if (id_order >= 0) {
			query.append(" WHERE ");
			query.append("id_order=? AND sent=1");
			arg = new String[] { String.valueOf(id_order) };
		}

		openDB();
		Cursor cursor = wdb.rawQuery(query.toString(), arg);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// A primitive long autoboxed to Long can never be null, so every row read is
				// added.
				Long id = cursor.getLong(cursor.getColumnIndex("id_position"));
				if (id != null) {
					items.add(id);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();

		return items;
	}

	/**
	 * The owning order id is read before the item row is deleted. Reading it afterwards would find
	 * no row and give "-1", so the real order's total would not be recomputed. The modifier
	 * delete, item delete and total update share one transaction.
	 */
	public void deleteOrderItem(long id) {
		String idS = String.valueOf(id);
		openDB();
		try {
			wdb.beginTransaction();
			String idOrderS = getOrderIdOfItem(idS);
			deleteOrderItemMods(idS);
			deleteRecord("order_item", idS);
			updateTotal(idOrderS);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
	}

	/**
	 * Removes the local item that carries the given id_position, if one exists. A negative value
	 * does nothing, and the database is not even opened. When several items share the position,
	 * only the first row the cursor returns is removed.
	 */
	public void deleteOrderItemPosition(long id_position) {
		if (id_position >= 0) {
			StringBuilder query = new StringBuilder("SELECT ");
			query.append("_id");
			query.append(", ");
			query.append("id_order");
			query.append(" FROM ");
			query.append("order_item");
			query.append(" WHERE ");
			query.append("id_position=?");

			String[] arg = new String[] { String.valueOf(id_position) };
			openDB();
			try {
				wdb.beginTransaction();

				Cursor cursor = wdb.rawQuery(query.toString(), arg);
				String idS = null;
				String idOrderS = null;
				if (cursor.moveToFirst()) {
					idS = cursor.getString(cursor.getColumnIndex("_id"));
					idOrderS = cursor.getString(cursor.getColumnIndex("id_order"));
				}
				if (cursor != null) {
					cursor.close();
				}

				// When an item is found, the "orders" row in versions is also set to 0, the same
				// write that addOrderItem and resetVersion make. updateTotal has already zeroed
				// the order's own version column.
				if (idS != null && !idS.isEmpty()) {
					deleteOrderItemMods(idS);
					deleteRecord("order_item", idS);
					updateTotal(idOrderS);

					ContentValues values = new ContentValues();
					values.put("_id", "orders");
					values.put("version", 0); // reset orders version
					wdb.update("versions", values, "_id=?",
							new String[] { "orders" });
				}

				wdb.setTransactionSuccessful();
			} finally {
				wdb.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * Uses wdb directly without openDB, so callers must already hold the database open, as
	 * deleteOrderItem, deleteOrderItemPosition and saveOrderModifiers do.
	 */
	public void deleteOrderItemMods(String id_order_item) {
		wdb.delete("order_item_mod", "id_order_item=?",
				new String[] { id_order_item });
	}

	/**
	 * Adding and updating follow the same path: the row goes to the inherited update helper, keyed
	 * by _id.
	 */
	public boolean addOrder(OrderData data) {
		Log.i(TAG, "try to add order");
		return updateOrder(data);
	}

	/**
	 * Returns false only for null data. Otherwise it returns true whatever row count update
	 * reports; that count is only logged.
	 */
	private boolean updateOrder(OrderData data) {
		Log.i(TAG, "try to update order");
		if (data != null) {
			long id = data.getId();
			Log.i(TAG, "orderID=" + id + " ver=" + data.getVer());
			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("name", data.getName());
			values.put("version", data.getVer());
			values.put("order_time", data.getOrderDateTime());
			values.put("order_type", data.getType());
			values.put("id_table", data.getId_table());
			values.put("id_user", data.getId_user());
			openDB();
			long rec = update("orders", null, values, "_id=?",
					new String[] { String.valueOf(id) });
			closeDB();
			Log.i(TAG, "inserted record: " + rec);
			return true;
		}
		return false;
	}

	/**
	 * total and discount are written as the given strings, and id_order is bound as a Long
	 * argument through execSQL.
	 */
	public void updateOrderTotal(long id_order, String total, String discount) {
		String query = "UPDATE orders SET total=?, discount=? WHERE _id=?";
		openDB();
		wdb.execSQL(query, new Object[] { total, discount, id_order });
		closeDB();
	}

	/**
	 * запрос заказов по id стола и id официанта, возвращает список id заказов
	 * - с учетом того что id стола может быть 0, а id официанта пустым -
	 * значит он не задан
	 */
	public ArrayList<Long> getOrderIDs(long id_table, String id_user) {
		ArrayList<Long> items = new ArrayList<Long>();

		StringBuilder query = new StringBuilder("SELECT ");
		query.append("_id");
		query.append(" FROM ");
		query.append("orders");
		query.append(" ");

		String[] arg;

		// Chooses one of four filters. When both are set, it filters on id_user and id_table; when
		// only one is set, it filters on that one; when neither is set, it returns every order. An
		// id_table of 0 or below counts as unset. id_user must not be null, because isEmpty is
		// called on it. Example: (5, "") queries WHERE id_table=? with the argument "5".
		if (id_table > 0 && (!id_user.isEmpty())) {
			query.append("WHERE ");
			query.append("id_user=? AND id_table=? ");

			arg = new String[] { id_user, String.valueOf(id_table) };
		} else if (id_table > 0) {
			query.append("WHERE ");
			query.append("id_table=? ");

			arg = new String[] { String.valueOf(id_table) };
		} else if (!id_user.isEmpty()) {
			query.append("WHERE ");
			query.append("id_user=? ");

			arg = new String[] { id_user };
		} else {
			arg = null;
		}

		openDB();
		Cursor cursor = wdb.rawQuery(query.toString(), arg);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));
				if (id != null) {
					items.add(id);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();

		return items;
	}

	/**
	 * запрос всех заказов по id стола и id официанта, возвращаем список
	 * заказов, сгруппированный по залам и столам - с учетом того что id стола
	 * может быть 0, а id официанта пустым - значит он не задан
	 */
	public ArrayList<AllOrdersListData> getAllOrders(long id_table,
			String id_user) {
		Log.i(TAG, "get orders for user " + id_user + " table:" + id_table);

		// Builds one row per order. The inner joins to tables, room and user leave out any order
		// whose table, room or user row is missing. The LEFT JOINs to items and to the per-item
		// modifier sums keep orders that have no items. max(i.cook_status) gives the highest
		// status among the order's items.
		StringBuilder query = new StringBuilder("SELECT ");
		query.append("o.*");
		query.append(", ");
		query.append("SUM(CASE WHEN i.id_position<0 THEN i.qty*i.price-i.discount+ifnull(nm.add_sum,0) ELSE 0 END) AS total_add");
		query.append(", ");
		query.append("t.name AS table_name");
		query.append(", ");
		query.append("r.name AS room_name");
		query.append(", ");
		query.append("u.name AS username");
		query.append(", ");
		query.append("t.id_room AS id_room");
		query.append(", ");
		query.append("o.order_type AS type");
		query.append(", ");
		query.append("max(i.cook_status) AS cook_status");

		query.append(" FROM ");

		query.append("orders o");
		query.append(" JOIN ");
		query.append("tables t");
		query.append(" ON ");
		query.append("t._id=o.id_table");

		query.append(" JOIN ");
		query.append("room r");
		query.append(" ON ");
		query.append("r._id=t.id_room");

		query.append(" JOIN ");
		query.append("user u");
		query.append(" ON ");
		query.append("u._id=o.id_user");

		query.append(" LEFT JOIN ");
		query.append("order_item i");
		query.append(" ON ");
		query.append("o._id=i.id_order");
		query.append(" ");

		String[] arg;

		query.append("LEFT JOIN ");
		query.append("(");

		query.append("SELECT ");
		query.append("m.id_order_item, ");
		query.append("SUM(ROUND(m.qty*m.price, 2)) AS add_sum");
		query.append(" ");

		query.append("FROM ");
		query.append("order_item_mod m");
		query.append(" ");

		query.append("GROUP BY 1 ");
		query.append(") AS nm ");
		query.append("ON ");
		query.append("nm.id_order_item=i._id ");

		// Uses the same four-way filter as getOrderIDs, with the columns qualified by the orders
		// alias o.
		if ((id_table > 0) && (!id_user.isEmpty())) {
			query.append("WHERE ");
			query.append("o.id_user=? AND o.id_table=? ");

			arg = new String[] { id_user, String.valueOf(id_table) };
		} else if (id_table > 0) {
			query.append("WHERE ");
			query.append("o.id_table=? ");

			arg = new String[] { String.valueOf(id_table) };
		} else if (!id_user.isEmpty()) {
			query.append("WHERE ");
			query.append("o.id_user=? ");

			arg = new String[] { id_user };
		} else {
			arg = null;
		}
		query.append("GROUP BY ");
		query.append("o._id");
		query.append(" ");

		// Sorting by room name and then table name, ignoring case, lets the loop below spot a new
		// room or table simply by comparing each row's names with the previous row's.
		query.append("ORDER BY ");
		query.append("room_name collate nocase, table_name collate nocase, o._id ");

		String cur_room = "";
		String cur_table = "";

		StringBuilder place = new StringBuilder();
		StringBuilder placeTable = new StringBuilder();
		// root is only a holder. Its children are room nodes, each room holds table nodes and each
		// table holds order nodes; the third constructor argument gives the level, 1, 2 or 3.
		// Nodes with id 0 are placeholders that the flattening at the end skips.
		AllOrdersListData root = new AllOrdersListData(0, null, 0, 0, 0F, 0F,
				null, 0, 0);
		boolean multipleRooms;

		// check multiple rooms
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("room");
		String[] proections = new String[] { "_id" };
		openDB();
		Cursor cursor = queryBuilder.query(wdb, proections, null, null, null,
				null, null);
		// Room nodes are created only when the room table has more than one row; with a single
		// room, tables go under a placeholder room instead.
		multipleRooms = cursor.getCount() > 1 ? true : false;
		if (cursor != null)
			cursor.close();

		// The room cursor is closed before this reassignment, so only one cursor is open at a
		// time.
		cursor = wdb.rawQuery(query.toString(), arg);

		AllOrdersListData lastRoomData = null;
		AllOrdersListData lastTableData = null;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"))
						.trim();
				Long date_time = cursor.getLong(cursor
						.getColumnIndex("order_time"));
				long id_room = cursor.getLong(cursor.getColumnIndex("id_room"));
				String username = cursor.getString(
						cursor.getColumnIndex("username")).trim();
				String room_name = cursor.getString(
						cursor.getColumnIndex("room_name")).trim();
				String table_name = cursor.getString(
						cursor.getColumnIndex("table_name")).trim();
				float total = cursor.getFloat(cursor.getColumnIndex("total"));
				float discount = cursor.getFloat(cursor
						.getColumnIndex("discount"));
				Long order_type = cursor.getLong(cursor.getColumnIndex("type"));
				Integer cook_status = cursor.getInt(cursor
						.getColumnIndex("cook_status"));

				// With id_table 0, the rows build room and table nodes. With a specific table,
				// both branches are skipped, and every order lands under the placeholder room and
				// table created at the first row.
				if (id != null && name != null) {
					if (id_table == 0 && multipleRooms
							&& !room_name.equalsIgnoreCase(cur_room)) {
						AllOrdersListData roomData = new AllOrdersListData(
								id_room, room_name, 1, 0, 0F, 0F, username, 0,
								id_room);
						root.getChilds().add(roomData);
						cur_room = room_name;
						// A new room starts its own tables, even one named like the last table.
						cur_table = "";
						placeTable.setLength(0);
						placeTable.append(username).append(" / ")
								.append(room_name);
					}
					// A table node starts when the table name differs, ignoring case, from the
					// previous row's. It is attached to the last room node, or to a new
					// placeholder room when there is none, which is the single-room case. Example:
					// one room with rows for tables T1, T1 and T2 gives a placeholder room holding
					// T1 with two orders and T2 with one.
					if (id_table == 0 && !table_name.equalsIgnoreCase(cur_table)) {
						long table_id = cursor.getLong(cursor
								.getColumnIndex("id_table"));
						AllOrdersListData tableData = new AllOrdersListData(
								table_id, table_name, 2, 0, 0F, 0F,
								placeTable.toString(), 0, id_room);

						// take the last room
						if (root.getChilds().size() > 0) {
							lastRoomData = root.getChilds().get(
									root.getChilds().size() - 1);
						} else {
							lastRoomData = null;
						}
						// or add dummy room
						if (lastRoomData == null) {
							lastRoomData = new AllOrdersListData(0, null, 1, 0,
									0F, 0F, null, 0, 0);
							root.getChilds().add(lastRoomData);
						}
						lastRoomData.getChilds().add(tableData);
						lastTableData = tableData;
						cur_table = table_name;
					}

					// add table order
					place.setLength(0);
					place.append(placeTable.toString());
					place.append(" / ").append(table_name);
					// order type 6 forces cook status 6
					if (order_type == Constants.COOK_STATUS_PRECHECK) {
						cook_status = Constants.COOK_STATUS_PRECHECK;
					}
					AllOrdersListData orderData = new AllOrdersListData(id,
							name, 3, date_time, total, discount,
							place.toString(), cook_status, id_room);
					// check room data
					if (lastRoomData == null) {
						lastRoomData = new AllOrdersListData(0, null, 1, 0, 0F,
								0F, null, 0, 0);
						// add dummy table if none chosen
						if (lastTableData == null) {
							lastTableData = new AllOrdersListData(0, null, 2,
									0, 0F, 0F, null, 0, 0);
							lastRoomData.getChilds().add(lastTableData);
							root.getChilds().add(lastRoomData);
						}
					}
					// add order to the last (possibly dummy) table
					lastTableData.getChilds().add(orderData);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();

		// sorted, flat and return as ArrayList
		List<AllOrdersListData> res = new ArrayList<AllOrdersListData>();
		for (AllOrdersListData room : root.getChilds()) {
			if (room.getId() != 0) {
				res.add(room);
			}
			if (room.getChilds().size() > 0) {
				Collections.sort(room.getChilds(), new Comparator<AllOrdersListData>() {
					@Override
					public int compare(AllOrdersListData lhs, AllOrdersListData rhs) {
						return ((lhs != null) && (rhs != null)) ? NaturalOrderComparator.compare(lhs.getName(), rhs.getName()) : 0;
					}
				});
				for (AllOrdersListData table : room.getChilds()) {
					if (table.getId() != 0) {
						res.add(table);
					}
					for (AllOrdersListData order : table.getChilds()) {
						if (order.getId() != 0) {
							res.add(order);
						}
					}
				}
			}
		}
		Log.i(TAG, "getAllOrders: " + res.size());
		// The cast holds because res was created as an ArrayList.
		return (ArrayList<AllOrdersListData>) res;
	}

	/**
	 * True when the order has items not yet sent. The writers here store sent as 0 or 1, so
	 * SUM(sent) counts the sent items. Example: 5 items with 3 sent gives 5 > 3, which is true; an
	 * order with no items has a count of 0, which gives false.
	 */
	public boolean haveOrderItemsToSend(long id_order) {
		boolean res = false;
		String query = "SELECT COUNT(*) AS total, SUM(sent) AS sent FROM order_item WHERE id_order=?";

		openDB();
		Cursor cursor = wdb.rawQuery(query,
				new String[] { String.valueOf(id_order) });
		if (cursor.moveToFirst()) {
			int sent = cursor.getInt(cursor.getColumnIndex("sent"));
			int total = cursor.getInt(cursor.getColumnIndex("total"));
			res = (total > sent);
		}
		if (cursor != null) {
			cursor.close();
		}

		closeDB();

		return res;
	}

	/**
	 * True only when the order has at least one item and every item is sent. Example: 3 items all
	 * sent gives true; 3 items with 2 sent gives false, and so does an order with no items.
	 */
	public boolean haveOrderItemsToPrecheck(long id_order) {
		boolean res = false;
		String query = "SELECT COUNT(*) AS total, SUM(sent) AS sent FROM order_item WHERE id_order=?";

		openDB();
		Cursor cursor = wdb.rawQuery(query,
				new String[] { String.valueOf(id_order) });
		if (cursor.moveToFirst()) {
			int sent = cursor.getInt(cursor.getColumnIndex("sent"));
			int total = cursor.getInt(cursor.getColumnIndex("total"));
			res = (total > 0 && total == sent);
		}
		if (cursor != null) {
			cursor.close();
		}

		closeDB();

		return res;
	}

	/**
	 * Selects all columns only to count the matching rows; any matching row makes the result true.
	 */
	public boolean orderExist(long id_order) {
		boolean res = false;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("orders");
		String selection = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id_order) };

		openDB();
		Cursor cursor = queryBuilder.query(wdb, null, selection, selectionArgs,
				null, null, null);
		res = cursor.getCount() > 0;
		if (cursor != null)
			cursor.close();
		closeDB();

		return res;
	}

	/**
	 * new_data limits the list to unsent items. Rows come with sent items first, then ordered by
	 * id_position and local _id. The inner joins to orders and tables drop items whose order or
	 * table row is missing. Each item's modifier text is fetched with a separate query, using the
	 * room of the order's table so modifier prices match that room.
	 */
	public ArrayList<OrderItemData> getOrderItems(long id_order,
			boolean new_data) {
		Log.i(TAG, "get order items of order " + id_order);
		ArrayList<OrderItemData> items = new ArrayList<OrderItemData>();

		String query = "SELECT i._id, i.id_nom, i.curs, i.qty, "
				+ "COALESCE(n.name, i.name, '') AS name, "
				+ "COALESCE(n.unit, '') AS unit, i.price, i.discount, "
				+ "i.sent, i.printed, i.cook_status, "
				+ "t.id_room, "
				+ "ifnull(nm.add_sum, 0) AS add_sum, "
				+ "i.id_position FROM order_item i LEFT JOIN nomenclature n ON i.[id_nom]=n._id JOIN orders o ON i.id_order=o._id JOIN tables t ON t._id=o.id_table LEFT JOIN (SELECT m.id_order_item, SUM(ROUND(m.qty*m.price, 2)) AS add_sum FROM order_item_mod m GROUP BY 1 ) AS nm ON nm.id_order_item=i._id WHERE id_order = ?";
		if (new_data) query += " AND NOT(sent)";
		query += " ORDER BY sent DESC, i.id_position, i._id";

		openDB();
		Cursor cursor = wdb.rawQuery(query,
				new String[] { String.valueOf(id_order) });

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long id_nom = cursor.getLong(cursor.getColumnIndex("id_nom"));
				Long id_room = cursor.getLong(cursor.getColumnIndex("id_room"));
				String cursStr = cursor.getString(cursor.getColumnIndex("curs"));
				float qty = cursor.getFloat(cursor.getColumnIndex("qty"));
				float price = cursor.getFloat(cursor.getColumnIndex("price"));
				float discount = cursor.getFloat(cursor
						.getColumnIndex("discount"));
				int sent = cursor.getInt(cursor.getColumnIndex("sent"));
				int printed = cursor.getInt(cursor.getColumnIndex("printed"));
				String unit = cursor.getString(cursor.getColumnIndex("unit"));
				int status = cursor.getInt(cursor.getColumnIndex("cook_status"));
				float add_sum = cursor.getFloat(cursor.getColumnIndex("add_sum"));
				int id_position = cursor.getInt(cursor
						.getColumnIndex("id_position"));

				// curs is stored as text. An empty value, a non-numeric one, or a null (whose
				// isEmpty throws inside the try) all leave COOK_COURSE_DEFAULT.
				int curs = Constants.COOK_COURSE_DEFAULT;
				try {
					curs = !cursStr.isEmpty() ? Integer.parseInt(cursStr) : Constants.COOK_COURSE_DEFAULT;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (id != null && name != null) {
					OrderItemData data = new OrderItemData(id, 0L, name,
							id_order, id_nom, qty, price, discount, curs, unit,
							sent == 1, printed == 1, status, add_sum,
							id_position);
					// Passing false asks getModifierString for the readable text form rather than
					// XML.
					data.setModifString(getModifierString(id, id_room, false));
					items.add(data);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();
		return items;
	}

	/**
	 * The first argument is matched against id_order. The result maps each id_nom in the order
	 * that also appears in the given r_menu_item menu to the summed qty of its items. Example: two
	 * items of the same nom with qty 1 and 2 give one entry of 3.0.
	 */
	public Hashtable<Long, Float> getCountsForOrderItemsByRMenuId(
			long id_order_item, long id_menu) {
		Hashtable<Long, Float> res = new Hashtable<Long, Float>();
		String ioiString = String.valueOf(id_order_item);
		String imString = String.valueOf(id_menu);

		String query = "select id_nom, sum(qty) as qty from order_item where id_order=? and id_nom in (select id_nom from r_menu_item where id_menu=?) group by id_nom";

		openDB();
		Cursor cursor = wdb.rawQuery(query, new String[] { ioiString, imString });

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id_nom = cursor.getLong(cursor.getColumnIndex("id_nom"));
				Float qty = cursor.getFloat(cursor.getColumnIndex("qty"));
				res.put(id_nom, qty);
				cursor.moveToNext();
			}
		}
		cursor.close();
		closeDB();
		return res;
	}

	/**
	 * Gives the same sums as getCountsForOrderItemsByRMenuId but filters through menu_item
	 * instead. An id_menu of -1 drops both the menu filter and the second argument, so every nom
	 * in the order is counted.
	 */
	public Hashtable<Long, Float> getCountsForOrderItemsByMenuId(
			long id_order_item, long id_menu) {
		Hashtable<Long, Float> res = new Hashtable<Long, Float>();
		String ioiString = String.valueOf(id_order_item);
		String imString = String.valueOf(id_menu);

		String query = "select id_nom, sum(qty) as qty from order_item where id_order=?";
		if (id_menu != -1) {
			query += " and id_nom in (select id_nom from menu_item where id_menu=?)";
		}
		query += " group by id_nom";

		openDB();
		Cursor cursor = wdb.rawQuery(query,
				id_menu == -1 ? new String[] { ioiString } : new String[] { ioiString, imString });

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Long id_nom = cursor.getLong(cursor.getColumnIndex("id_nom"));
				Float qty = cursor.getFloat(cursor.getColumnIndex("qty"));
				res.put(id_nom, qty);
				cursor.moveToNext();
			}
		}
		cursor.close();
		closeDB();
		return res;
	}

	/**
	 * Runs on wdb without openDB or closeDB, so the database must already be open. Returns 0 when
	 * no item has that id.
	 */
	public float getOrderItemQty(long id_order_item) {
		float res = 0F;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("order_item");
		String selection = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id_order_item) };
		String[] proections = new String[] { "qty" };

		Cursor cursor = queryBuilder.query(wdb, proections, selection,
				selectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			res = cursor.getFloat(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return res;
	}

	/**
	 * Holds the three sums that getOrderTotal reads.
	 */
	public class TotalAndDiscount {
		private float total;
		private float discount;
		private float total_add;

		public TotalAndDiscount() {
			total = 0F;
			discount = 0F;
			total_add = 0F;
		}

		public float getTotal() {
			return total;
		}

		/**
		 * Net amount, computed as total minus discount; for example, 120.0 and 20.0 give 100.0.
		 */
		public float getTotalDiscount() {
			return total - discount;
		}

		public void setTotal(float total) {
			this.total = total;
		}

		public float getDiscount() {
			return discount;
		}

		public void setDiscount(float discount) {
			this.discount = discount;
		}

		public float getTotal_add() {
			return total_add;
		}

		public void setTotal_add(float total_add) {
			this.total_add = total_add;
		}

	}

	/**
	 * total and discount are copied from the order row. total_add covers only items with a
	 * negative id_position. Each of those items is priced at the price-table entry for its nom in
	 * the table's room, not at the item's stored price, then its modifier sum is added and each
	 * term is rounded to 2 places. Example: qty 2 at a room price of 3.50 with modifiers worth
	 * 1.00 gives 8.00.
	 */
	public TotalAndDiscount getOrderTotal(long id_order) {
		TotalAndDiscount res = new TotalAndDiscount();
		String query = "SELECT o.total, o.discount, "
				+ "sum(ROUND(p.price*i.qty+ifnull(add_sum, 0),2)) AS "
				+ "total_add " + "FROM orders o "
				+ "JOIN tables t " + "ON o.id_table = t._id "
				+ "LEFT JOIN order_item i "
				+ "ON i.id_order = o._id " + "AND i.id_position<0 "
				+ "LEFT JOIN price p "
				+ "ON p.id_nom = i.id_nom AND p.id_room = t.id_room"
				+ " LEFT JOIN " + "(" + "SELECT " + "m.id_order_item,"
				+ "SUM(ROUND(m.qty*m.price, 2)) AS add_sum " + "FROM "
				+ "order_item_mod m " + "GROUP BY 1 "
				+ ") AS nm " + "ON nm.id_order_item=i._id " + "WHERE o._id = ?";

		openDB();
		Cursor cursor = wdb.rawQuery(query,
				new String[] { String.valueOf(id_order) });
		if (cursor.moveToFirst()) {
			res.setTotal(cursor.getFloat(cursor.getColumnIndex("total")));
			res.setDiscount(cursor.getFloat(cursor.getColumnIndex("discount")));
			res.setTotal_add(cursor.getFloat(cursor.getColumnIndex("total_add")));
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();
		return res;
	}

	/**
	 * Inserts the item, recomputes the order total and zeroes the "orders" row in versions, all in
	 * one transaction, so either all three take effect or none do. Returns the new row id from
	 * insert, which is -1 when the insert fails. cook_course is stored as text in curs, and the
	 * booleans as 1 or 0.
	 */
	public long addOrderItem(long id_order, long id_nom, float qty,
			float price, float discount, String name, String unit,
			boolean sent, boolean printed, int cook_status, int cook_course,
			long id_position) {
		long res;

		openDB();
		try {
			wdb.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("id_order", id_order);
			values.put("id_nom", id_nom);
			values.put("name", name);
			values.put("qty", qty);
			values.put("price", price);
			values.put("discount", discount);
			values.put("curs", String.valueOf(cook_course));
			values.put("sent", sent ? 1 : 0);
			values.put("printed", printed ? 1 : 0);
			values.put("cook_status", cook_status);
			values.put("id_position", id_position);

			res = wdb.insert("order_item", null, values);

			updateTotal(Long.toString(id_order));

			ContentValues values1 = new ContentValues();
			values1.put("_id", "orders");
			values1.put("version", 0); // reset orders version
			wdb.update("versions", values1, "_id=?",
					new String[] { "orders" });

			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
		return res;
	}

	/**
	 * Deletes the item with the highest _id for this nom in the order and returns that item's qty.
	 * When the order has no such item, nothing is deleted and 0 is returned.
	 */
	public float delLastOrderItem(long id_order, long id_nom) {
		long id = -1;
		float qty = 0;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("order_item");
		String selection = "id_order=? AND id_nom=?";
		String[] selectionArgs = new String[] { String.valueOf(id_order),
				String.valueOf(id_nom) };
		String[] proections = new String[] { "_id", "qty" };

		openDB();
		Cursor cursor = queryBuilder.query(wdb, proections, selection,
				selectionArgs, null, null, "_id DESC");
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
			qty = cursor.getFloat(1);
		}
		if (cursor != null) {
			cursor.close();
		}
		// id stays at -1 when the cursor is empty, and that is what selects the no-op branch.
		if (id >= 0) {
			deleteRecord("order_item", String.valueOf(id));
			updateTotal(String.valueOf(id_order));
		} else {
			qty = 0;
		}
		closeDB();
		return qty;
	}

	/**
	 * cook_course is stored as text, as in addOrderItem, so getOrderItems can parse it back. The
	 * method returns whatever the inherited update helper returns.
	 */
	public long updateOrderItem(long id_order_item, long id_order,
			long id_nom, float qty, float price, float discount, String name,
			boolean sent, int cook_course) {
		ContentValues values = new ContentValues();
		values.put("_id", id_order_item);
		values.put("id_order", id_order);
		values.put("id_nom", id_nom);
		values.put("qty", qty);
		values.put("price", price);
		values.put("discount", discount);
		values.put("curs", String.valueOf(cook_course));
		values.put("sent", sent ? 1 : 0);

		openDB();
		long res = update("order_item", null, values, "_id=?",
				new String[] { String.valueOf(id_order_item) });
		closeDB();
		return res;
	}

	/**
	 * Both values come from an int and a long, so concatenating them into the SQL yields plain
	 * numerals.
	 */
	public void updateOrderItemCourse(long id_order_item, int cook_course) {
		String query = "UPDATE order_item SET curs=" + String.valueOf(cook_course)
				+ " WHERE _id=" + String.valueOf(id_order_item);

		openDB();
		wdb.execSQL(query);
		closeDB();
	}

	/**
	 * After qty changes, the order total is recomputed; getOrderIdOfItem runs while the database
	 * is still open, before closeDB. An unknown item id gives "-1", and updateTotal then changes
	 * no order.
	 */
	public void updateOrderItemQty(long id_order_item, float qty) {
		String query = "UPDATE order_item SET qty=" + String.valueOf(qty)
				+ " WHERE _id=" + String.valueOf(id_order_item);
		openDB();
		wdb.execSQL(query);
		updateTotal(getOrderIdOfItem(String.valueOf(id_order_item)));
		closeDB();
	}

	/**
	 * Does not open the database. Returns "-1" when no item has this id.
	 */
	private String getOrderIdOfItem(String id_order_item) {
		Cursor cursor = wdb.rawQuery("SELECT id_order FROM order_item WHERE _id=?",
				new String[] { id_order_item });
		String res = cursor.moveToFirst() ? cursor.getString(0) : "-1";
		cursor.close();
		return res;
	}

	/**
	 * Does not open the database. Recomputes the order's total from its items.
	 */
	private void updateTotal(String idOrderS) {
		// total becomes the plain sum of price*qty over the order's items; discounts and modifier
		// sums are not included. Example: items of 2 x 3.00 and 1 x 4.50 give 10.50. An order with
		// no items gets NULL, which is what SQL SUM returns over no rows.
		String updateTotalQuery = "UPDATE orders SET version=0, total=(SELECT sum(price*qty) FROM order_item WHERE id_order=?) WHERE _id=?";
		Log.i(TAG, updateTotalQuery);
		wdb.execSQL(updateTotalQuery, new String[] { idOrderS, idOrderS });
	}

	/**
	 * Returns -1 when no order has this id.
	 */
	public int getOrderType(long id_order) {
		int res = -1;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("orders");
		String selection = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(id_order) };
		String[] proections = new String[] { "order_type" };
		openDB();
		Cursor cursor = queryBuilder.query(wdb, proections, selection,
				selectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			res = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();
		return res;
	}
	
	/**
	 * Replaces the item's modifiers. All existing rows for the item are deleted, then one row is
	 * inserted for each entry with qty above 0. Example: entries with qty 2, 0 and 1 leave two
	 * rows. An empty list simply clears the modifiers.
	 */
	public void saveOrderModifiers(long id_order_item, ArrayList<ModifierListData> data) {
		openDB();
		deleteOrderItemMods(String.valueOf(id_order_item));
		for (ModifierListData item : data) {
			if (item.getQty() > 0) {
				ContentValues values = new ContentValues();
				values.put("id_order_item", id_order_item);
				values.put("id_mod", item.getId_mod());
				values.put("id_info", item.getId_inf());
				values.put("qty", item.getQty());
				values.put("price", item.getPrice());
				wdb.insert("order_item_mod", null, values);
			}
		}
		closeDB();
	}
	
	/**
	 * Inserts one modifier row with the string values as given. There is no qty check and no
	 * removal of earlier rows, so repeated calls add further rows.
	 */
	public void addOrderModifier(long id_order_item, String id_mod, String id_info, String qty, String price) {
		openDB();
		
		ContentValues values = new ContentValues();
		values.put("id_order_item", id_order_item);
		values.put("id_mod", id_mod);
		values.put("id_info", id_info);
		values.put("qty", qty);
		values.put("price", price);
		wdb.insert("order_item_mod", null, values);
		
		closeDB();
	}

	/**
	 * Builds either an XML fragment or readable text listing the item's modifiers. The UNION
	 * combines info modifiers, which always carry price 0, with nomenclature modifiers priced from
	 * the price table for id_room, or 0 when no price exists. Only rows with qty above 0 appear,
	 * sorted by category and then name.
	 */
	public String getModifierString(long id_order_item, long id_room, boolean xml) {
		StringBuilder res = new StringBuilder();
		String idS = String.valueOf(id_order_item);
		String idRoomS = String.valueOf(id_room);

		String query = "SELECT a.name AS mod_cat, m.name AS mod_name, o.qty AS qty, 0 AS price, "
				+ "a.information AS inf, a._id AS id_mod, m._id AS _id"
				+ " FROM modifier_info_item AS m"
				+ " JOIN modifier AS a on m.id_modifier=a._id"
				+ " JOIN order_item_mod AS o ON m._id=o.id_info"
				+ " AND m.id_modifier=o.id_mod AND o.qty>0"
				+ " WHERE o.id_order_item=? "
				+ "UNION SELECT a.name AS mod_cat, n.name AS mod_name, o.qty, ifnull(p.price, 0) AS price, "
				+ "a.information AS inf, a._id AS id_mod, n._id AS _id"
				+ " FROM modifier_nom_item AS m"
				+ " JOIN modifier AS a on m.id_modifier=a._id "
				+ "JOIN nomenclature AS n ON n._id=m.id_nom "
				+ "JOIN order_item_mod AS o ON m.id_nom=o.id_info"
				+ " AND m.id_modifier=o.id_mod AND o.qty>0"
				+ " LEFT JOIN price AS p ON n._id=p.id_nom AND p.id_room=? "
				+ "WHERE o.id_order_item=? "
				+ "ORDER BY mod_cat, mod_name";

		openDB();
		Cursor cursor = wdb.rawQuery(query, new String[] { idS, idRoomS, idS });

		String mod_cat;
		String mod_name;
		String mod_inf;
		String old_mod_cat = "";
		String id_mod;
		String id;
		float qty;
		float price;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				mod_cat = cursor.getString(cursor
						.getColumnIndex("mod_cat"));
				mod_name = cursor.getString(cursor
						.getColumnIndex("mod_name"));
				mod_inf = cursor.getString(cursor
						.getColumnIndex("inf"));
				id_mod = cursor.getString(cursor
						.getColumnIndex("id_mod"));
				id = cursor.getString(cursor
						.getColumnIndex("_id"));
				qty = cursor.getFloat(cursor.getColumnIndex("qty"));
				price = cursor.getFloat(cursor.getColumnIndex("price"));
				
				// Every row starts with a space, so the result begins with one whenever there is
				// any modifier.
				res.append(" ");
				if (xml) {
					// An information value of "1", ignoring case and surrounding spaces, marks an
					// info modifier; anything else is written as a nomenclature modifier. qty is
					// formatted with %s from a float, so a quantity of 2 appears as 2.0.
					if (mod_inf.trim().equalsIgnoreCase("1")) {
						res.append(String.format("<mod_inf id_mod=\"%s\" id=\"%s\" quantity=\"%s\"/>", id_mod, id, qty));
					} else {
						res.append(String.format("<mod_nom id_mod=\"%s\" id=\"%s\" quantity=\"%s\"/>", id_mod, id, qty));
					}					
				} else {
					// In text form, a new category opens a new line with the category name and a
					// colon, and further names in the same category follow a comma. Example:
					// Sauce/Ketchup followed by Sauce/Mayo with qty 2 and no price gives a space,
					// a line break, then "Sauce: Ketchup ,Mayo" and the quantity in parentheses.
					if (!old_mod_cat.equalsIgnoreCase(mod_cat)) {
						res.append("\n");
						res.append(mod_cat).append(": ");
						old_mod_cat = mod_cat;
					} else {
						res.append(",");
					}
					res.append(mod_name);
					// A priced modifier shows quantity times price; an unpriced one shows its
					// quantity only when it is above 1.
					if (price > 0) {
						res.append(" (").append(BitUtils.Float2String(qty)).append(" x ")
								.append(BitUtils.MoneyFormat(price)).append(")");
					} else if (qty>1) {
						res.append(" (").append(BitUtils.Float2String(qty)).append(")");
					}
				}
				
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();
		return res.toString();
	}

	/**
	 * Creates a local order whose id and name are one more than the largest existing _id, then
	 * saves it through addOrder. Reading the maximum and saving happen as separate steps, with the
	 * database closed in between.
	 */
	public OrderData demoNewOrder(long id_user, long id_table) {
		long id = -1;
		String query = "SELECT max(_id) FROM orders";
		openDB();
		Cursor cursor = wdb.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDB();

		id += 1;
		OrderData data = new OrderData(id, 0L, String.valueOf(id), id_table,
				Constants.COOK_STATUS_EDIT, 0L, id_user, Constants.COOK_STATUS_EDIT);
		addOrder(data);
		return data;
	}

	/**
	 * Marks every item of the order as sent and sets the order's order_type to 2 in one
	 * transaction, so both updates take effect together or not at all.
	 */
	public void demoSendOrder(long orderId) {
		String query = "UPDATE order_item SET sent=1 WHERE id_order="
				+ String.valueOf(orderId);
		openDB();
		try {
			wdb.beginTransaction();
			wdb.execSQL(query);
			query = "UPDATE orders SET order_type=2 WHERE _id="
					+ String.valueOf(orderId);
			wdb.execSQL(query);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
	}

	/**
	 * Works like demoSendOrder but sets printed on the items and order_type to 6, again with both
	 * updates in one transaction.
	 */
	public void demoPrintOrder(long orderId) {
		String query = "UPDATE order_item SET printed=1 WHERE id_order="
				+ String.valueOf(orderId);
		openDB();
		try {
			wdb.beginTransaction();
			wdb.execSQL(query);
			query = "UPDATE orders SET order_type=6 WHERE _id="
					+ String.valueOf(orderId);
			wdb.execSQL(query);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
	}

	/**
	 * Zeroes the version of the "orders" row in versions. _id is also put in values, but with the
	 * same value the WHERE clause matches, so the row key does not change.
	 */
	public void resetVersion() {
		ContentValues values = new ContentValues();
		values.put("_id", "orders");
		// Сбрасываем версию
		values.put("version", 0);

		openDB();
		try {
			wdb.beginTransaction();
			// Обновляем данные
			wdb.update("versions", values, "_id=?",
					new String[] { "orders" });
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		closeDB();
	}
}
