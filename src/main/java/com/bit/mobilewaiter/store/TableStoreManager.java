/*
 * Keeps dining tables in the "tables" table, each linked to a room through id_room. addTable
 * writes rows the same way rooms are written. getTables runs one raw SQL query that joins tables
 * with orders and their items. For each table in a room it reports whether there are orders and
 * the highest cook status, optionally counting only one user's orders, and then re-sorts the
 * result by name.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import bit.lib.common.NaturalOrderComparator;

import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.TableData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TableStoreManager extends StoreManager {

    public TableStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "tables";
    }

    public boolean addTable(TableData tableData, boolean newDB) {
        boolean added = false;
        if (tableData != null) {
            ContentValues values = new ContentValues();
            values.put("_id", tableData.getId());
            values.put("name", tableData.getName());
            values.put("id_room", tableData.getId_room());
            values.put("version", tableData.getVer());
            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update(getTableName(), null, values, "_id=?", new String[]{String.valueOf(tableData.getId())});
            closeDB();

            added = true;
        }
        return added;
    }

    /**
     * An empty id_user counts orders of all users. id_user must not be null, because isEmpty is
     * called on it.
     */
    public ArrayList<TableData> getTables(long id_room, String id_user) {
        ArrayList<TableData> tables = new ArrayList<TableData>();
        openDB();

        // The subquery yields one row per order, carrying the highest cook_status among its items,
        // or 5 when the order has no items. The outer LEFT JOIN keeps tables without orders,
        // giving them n_orders 0 and status 0. For example, a table with two orders whose items
        // peak at 2 and 3 gets n_orders 2 and status 3.
        String query=
                "SELECT t.*, count(a._id) AS n_orders, max(IFNULL(a.status, 0)) AS status FROM tables t " +
                        "LEFT JOIN (SELECT o.id_table, o._id, IFNULL(MAX(i.cook_status),5) AS status FROM orders AS o " +
                        "LEFT JOIN order_item AS i ON o._id=i.id_order ";
        // The user filter sits inside the subquery. A table with no orders from that user still
        // appears, with n_orders 0.
        if (!id_user.isEmpty())
            query += "WHERE o.id_user=? ";
        query += "GROUP BY o.id_table, o._id) AS a ON t._id=a.id_table " +
                        "WHERE t.id_room = ?" +
                        "GROUP BY t._id "+
                        "ORDER BY t.name";
        // Arguments must follow the order of the placeholders in the text. The user id comes first
        // because its placeholder is inside the subquery; the room id comes second.
        String[] arg;
        if (!id_user.isEmpty())
            arg = new String[]{id_user, String.valueOf(id_room)};
        else
            arg = new String[]{String.valueOf(id_room)};
        Cursor cursor = wdb.rawQuery(query, arg);

        if (cursor.moveToFirst())
            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Integer version = cursor.getInt(cursor.getColumnIndex("version"));
                boolean hasOrders = cursor.getInt(cursor.getColumnIndex("n_orders")) > 0;
                // The status is read as a string so that a NULL or empty value falls back to
                // COOK_STATUS_EDIT instead of being parsed.
                String status_s = cursor.getString(cursor.getColumnIndex("status"));
                int status = Constants.COOK_STATUS_EDIT;
                if (status_s != null && !status_s.isEmpty())
                    status = Integer.parseInt(status_s);

                if ((id != null) && (name != null)) {
                    TableData tableData = new TableData(id, version, name, id_room, hasOrders, status);
                    tables.add(tableData);
                }
                cursor.moveToNext();
            }
        if (cursor != null)
            cursor.close();
        closeDB();

        // The rows are sorted again with NaturalOrderComparator on the names, which replaces the
        // SQL name order.
        Collections.sort(tables, new Comparator<TableData>() {
            @Override
            public int compare(TableData lhs, TableData rhs) {
                // If either element is null, the pair is treated as equal.
                if (lhs == null || rhs == null)
                    return 0;

                return NaturalOrderComparator.compare(lhs.getName(), rhs.getName());
            }
        });

        return tables;
    }
}
