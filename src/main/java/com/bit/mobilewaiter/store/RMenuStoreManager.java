/*
 * Stores the r_menu table, where menus form a tree through id_parent, each with weekday flags, a
 * daily time window and an optional date period. getMenus returns the children of one menu that
 * are active at a given moment. addMenu writes the schedule in the forms that getMenus and
 * RMenuItemStoreManager.getMenuItems compare against: weekdays as 1/0 columns, times as
 * millisecond values and dates as strings.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.RMenuData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RMenuStoreManager extends StoreManager {

    public RMenuStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "r_menu";
    }

    /**
     * When newDB is true a new row is inserted; otherwise the row with the same _id is updated,
     * and the result is true for any non-null argument. start_time, finish_time, start_date and
     * finish_date are all dereferenced, so each must be set.
     */
    public boolean addMenu(RMenuData menuData, boolean newDB) {
        boolean result = false;
        if (menuData != null) {
            ContentValues values = new ContentValues();
            values.put("_id", menuData.getId());
            values.put("name", menuData.getName());
            values.put("version", menuData.getVer());
            values.put("id_parent", menuData.getId_Parent());
            values.put("mon", menuData.isMon());
            values.put("tue", menuData.isTue());
            values.put("wed", menuData.isWed());
            values.put("thu", menuData.isThu());
            values.put("fri", menuData.isFri());
            values.put("sat", menuData.isSat());
            values.put("sun", menuData.isSun());
            // The window checks compare these millisecond values with a current time built by
            // parsing an HH:mm:ss string through ISO8601TimeStr2Date. Stored times compare
            // correctly only when they share that same base.
            values.put("start_time", menuData.getStart_time().getTime());
            values.put("finish_time", menuData.getFinish_time().getTime());
            values.put("use_period", menuData.isUse_period());
            // Dates are kept as strings, and the queries compare them as strings with <= and >=.
            values.put("start_date", BitUtils.Date2ISO8601DateStr(menuData.getStart_date()));
            values.put("finish_date", BitUtils.Date2ISO8601DateStr(menuData.getFinish_date()));

            openDB();
            if (newDB)
                insert(getTableName(), null, values);
            else
                update(getTableName(), null, values, "_id=?", new String[]{String.valueOf(menuData.getId())});
            closeDB();
            result = true;
        }
        return result;
    }

    public ArrayList<RMenuData> getMenus(Date currentDateTime, long id_parent) {

        ArrayList<RMenuData> menuData = new ArrayList<>();

        openDB();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName());
        // A null projection reads every column, which the loop needs to rebuild the full schedule.
        String[] projection = null;
        SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
        // The English day abbreviation names the weekday column, e.g. a Friday gives "Fri" and so
        // tests fri=1.
        String currentDayOfWeek = sdf.format(currentDateTime);
        Date currentTime = BitUtils.ISO8601TimeStr2Date(String.format("%02d:%02d:%02d",currentDateTime.getHours(),currentDateTime.getMinutes(),currentDateTime.getSeconds()));
        String currentTimeStr = Long.toString(currentTime.getTime());
        String currentDateStr = BitUtils.Date2ISO8601DateStr(currentDateTime);

        // For an ordinary window such as 09:00–17:00, 12:00 matches. When start_time >=
        // finish_time the window wraps midnight: 22:00–02:00 matches 23:30 and 01:00, and equal
        // start and finish match all day. use_period=0 skips the date test.
        String selection = "id_parent=? AND " + currentDayOfWeek + "=1 AND ((start_time<finish_time AND start_time<=?  AND finish_time>=?) "+
                "OR (start_time>=finish_time AND (start_time<=? OR finish_time>=?))) " +
                "AND ((use_period=1 AND start_date<=? AND finish_date>=?) OR (use_period=0))";
        // The seven arguments follow the placeholders in order: parent id, the current time four
        // times, then the current date twice.
        String[] selectionArgs = new String[]{Long.toString(id_parent), currentTimeStr, currentTimeStr, currentTimeStr, currentTimeStr, currentDateStr, currentDateStr};
        String orderBy = "name";

        Cursor cursor;
        cursor = queryBuilder.query(wdb, projection, selection, selectionArgs, null, null, orderBy);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Integer version = cursor.getInt(cursor.getColumnIndex("version"));
                Integer id_parent_tmp = cursor.getInt(cursor.getColumnIndex("id_parent"));
                boolean mon = (cursor.getInt(cursor.getColumnIndex("mon")) == 1) ? true : false;
                boolean tue = (cursor.getInt(cursor.getColumnIndex("tue")) == 1) ? true : false;
                boolean wed = (cursor.getInt(cursor.getColumnIndex("wed")) == 1) ? true : false;
                boolean thu = (cursor.getInt(cursor.getColumnIndex("thu")) == 1) ? true : false;
                boolean fri = (cursor.getInt(cursor.getColumnIndex("fri")) == 1) ? true : false;
                boolean sat = (cursor.getInt(cursor.getColumnIndex("sat")) == 1) ? true : false;
                boolean sun = (cursor.getInt(cursor.getColumnIndex("sun")) == 1) ? true : false;
                // Times come back as Date from the stored milliseconds, and dates are parsed back
                // from their strings.
                Date start_time = new Date(cursor.getLong(cursor.getColumnIndex("start_time")));
                Date finish_time = new Date(cursor.getLong(cursor.getColumnIndex("finish_time")));
                boolean use_period = (cursor.getInt(cursor.getColumnIndex("use_period")) == 1) ? true : false;
                Date start_date = BitUtils.ISO8601DateStr2Date(cursor.getString(cursor.getColumnIndex("start_date")));
                Date finish_date = BitUtils.ISO8601DateStr2Date(cursor.getString(cursor.getColumnIndex("finish_date")));
                // A row with a NULL name is skipped; every other row becomes an RMenuData with its
                // full schedule, in name order.
                if (id != null && name != null && version != null && id_parent_tmp != null) {
                    RMenuData data = new RMenuData(id, version, name, id_parent_tmp, mon, tue, wed, thu, fri, sat, sun, start_time, finish_time, use_period, start_date, finish_date);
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
