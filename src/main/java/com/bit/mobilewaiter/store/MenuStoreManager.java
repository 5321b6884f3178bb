/*
 * Stores menus in the "menu" table and reads back those that are active at a given moment, or the
 * set of categories they belong to. addMenu writes one row from a MenuData, turning clock times
 * into millisecond numbers and dates into ISO 8601 date strings. getMenus filters on the same
 * encodings and rebuilds MenuData objects sorted by name. getCategories lists the distinct
 * categories with display labels. Each public method calls openDB before it uses wdb and calls
 * closeDB before it returns.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.data.MenuCategoryData;
import com.bit.mobilewaiter.data.MenuData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MenuStoreManager extends StoreManager {
    /**
     * Key of the extra entry that getCategories appends. getMenus has no special case for it: a
     * caller that wants every category passes null, which drops the category filter.
     */
    public static final String CATEGORY_ALL = "all";


    public MenuStoreManager(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "menu";
    }


    /**
     * When newDB is true a new row is inserted; otherwise the row whose _id matches is updated.
     * The method returns false only for a null menu, and true otherwise no matter how many rows
     * the write changed.
     */
    public boolean addMenu(MenuData menu, boolean newDB) {
        if (null != menu) {
            ContentValues values = new ContentValues();
            values.put("_id", menu.getId());
            values.put("name", menu.getName());
            values.put("version", menu.getVer());
            values.put("category", menu.getCategory());
            values.put("mon", menu.isMon());
            values.put("tue", menu.isTue());
            values.put("wed", menu.isWed());
            values.put("thu", menu.isThu());
            values.put("fri", menu.isFri());
            values.put("sat", menu.isSat());
            values.put("sun", menu.isSun());
            // Clock times are stored as milliseconds. getMenus compares them with the current time
            // of day after converting it through BitUtils.ISO8601TimeStr2Date, so both values must
            // use that same base.
            values.put("start_time", menu.getStart_time().getTime());
            values.put("finish_time", menu.getFinish_time().getTime());
            values.put("use_period", menu.isUse_period());
            // Dates are stored as strings, and getMenus compares them as strings with the current
            // date converted by this same helper.
            values.put("start_date", BitUtils.Date2ISO8601DateStr(menu.getStart_date()));
            values.put("finish_date", BitUtils.Date2ISO8601DateStr(menu.getFinish_date()));
            openDB();
            if (newDB) {
                insert(this.getTableName(), null, values);
            } else {
                update(this.getTableName(), null, values, "_id=?", new String[]{String.valueOf(menu.getId())});
            }
            closeDB();
            return true;
        }
        return false;
    }


    public ArrayList<MenuData> getMenus(Date currentDate, String category) {
        ArrayList<MenuData> menus = new ArrayList<MenuData>();

        String whereClause;
        String[] selectionArgs;


        openDB();

        SQLiteQueryBuilder sbBuilder = new SQLiteQueryBuilder();
        sbBuilder.setTables(this.getTableName());

        // The "EE" pattern with Locale.ENGLISH gives "Mon", "Tue" and so on whatever the device
        // language is. SQLite column names ignore case, so the result names one of the mon..sun
        // columns directly.
        SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
        String WEEKDAY = sdf.format(currentDate);
        // Formats only hours, minutes and seconds and parses them again, which removes the
        // calendar date so the value can be compared with the stored start_time and finish_time.
        Date currentTime =
                BitUtils.ISO8601TimeStr2Date(
                        String.format("%02d:%02d:%02d",
                                currentDate.getHours(),
                                currentDate.getMinutes(),
                                currentDate.getSeconds()
                        )
                );
        String s_currentTime = Long.toString(currentTime.getTime());
        String s_currentDate = BitUtils.Date2ISO8601DateStr(currentDate);

        if (category != null) {
            // The weekday is joined into the SQL text because a column name cannot be a bound
            // parameter. If start_time is before finish_time, the window is an inclusive range.
            // Otherwise it wraps past midnight: with start 22:00 and finish 02:00, both 23:30 and
            // 01:00 match. When start equals finish, every time matches. Rows with use_period=0
            // skip the date check; other rows need start_date <= today <= finish_date.
            whereClause = "category=? AND " + WEEKDAY + "=1 AND ((start_time<finish_time AND start_time<=?  AND finish_time>=?) OR (start_time>=finish_time AND (start_time<=? OR finish_time>=?))) AND ((use_period=1 AND start_date<=? AND finish_date>=?) OR (use_period=0))";
            selectionArgs = new String[]{
                    category,
                    s_currentTime,
                    s_currentTime,
                    s_currentTime,
                    s_currentTime,
                    s_currentDate,
                    s_currentDate
            };
        } else {
            // Same filter without the category condition, so the arguments start with the time
            // instead of the category.
            whereClause = WEEKDAY + "=1 AND ((start_time<finish_time AND start_time<=?  AND finish_time>=?) OR (start_time>=finish_time AND (start_time<=? OR finish_time>=?))) AND ((use_period=1 AND start_date<=? AND finish_date>=?) OR (use_period=0))";
            selectionArgs = new String[]{
                    s_currentTime,
                    s_currentTime,
                    s_currentTime,
                    s_currentTime,
                    s_currentDate,
                    s_currentDate
            };
        }

        Cursor cursor = sbBuilder.query(wdb, null, whereClause, selectionArgs, null, null, "name");

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // getInt returns a primitive, so id and version are never null. Only name and
                // category_ can fail the null check below.
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Integer version = cursor.getInt(cursor.getColumnIndex("version"));
                String category_ = cursor.getString(cursor.getColumnIndex("category"));
                // Flags are read back as true only when the stored value is exactly 1.
                boolean mon = 1 == cursor.getInt(cursor.getColumnIndex("mon")) ? true : false;
                boolean tue = 1 == cursor.getInt(cursor.getColumnIndex("tue")) ? true : false;
                boolean wed = 1 == cursor.getInt(cursor.getColumnIndex("wed")) ? true : false;
                boolean thu = 1 == cursor.getInt(cursor.getColumnIndex("thu")) ? true : false;
                boolean fri = 1 == cursor.getInt(cursor.getColumnIndex("fri")) ? true : false;
                boolean sat = 1 == cursor.getInt(cursor.getColumnIndex("sat")) ? true : false;
                boolean sun = 1 == cursor.getInt(cursor.getColumnIndex("sun")) ? true : false;
                Date start_time = new Date(cursor.getLong(cursor.getColumnIndex("start_time")));
                Date finish_time = new Date(cursor.getLong(cursor.getColumnIndex("finish_time")));
                boolean use_period = 1 == cursor.getInt(cursor.getColumnIndex("use_period")) ? true : false;
                Date start_date = BitUtils.ISO8601DateStr2Date(cursor.getString(cursor.getColumnIndex("start_date")));
                Date finish_date = BitUtils.ISO8601DateStr2Date(cursor.getString(cursor.getColumnIndex("finish_date")));


                // A row with a null name or category is skipped, not returned.
                if (id != null && name != null && version != null && category_ != null) {
                    menus.add(new MenuData(id, version, name, category_, mon, tue, wed, thu, fri, sat, sun, start_time, finish_time, use_period, start_date, finish_date));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDB();

        return menus;
    }


    /**
     * Returns one entry for each distinct non-null category. The stored keys "cuisine", "bar" and
     * "action" are matched without regard to case and shown with localized labels; any other key
     * is shown as it is stored.
     */
    public ArrayList<MenuCategoryData> getCategories() {
        ArrayList<MenuCategoryData> menus = new ArrayList<MenuCategoryData>();

        openDB();

        SQLiteQueryBuilder sbBuilder = new SQLiteQueryBuilder();
        sbBuilder.setTables(this.getTableName());
        sbBuilder.setDistinct(true);

        // DISTINCT applies to the single selected column, so ten menus in the category "bar"
        // produce one entry.
        Cursor cursor = sbBuilder.query(wdb, new String[]{"category"}, null, null, null, null, "name");

        Resources res = context.getResources();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(cursor.getColumnIndex("category"));
                if (category != null) {
                    String category_name = category;

                    if (category.equalsIgnoreCase("cuisine")) {
                        category_name = res.getString(R.string.cuisine);
                    } else if (category.equalsIgnoreCase("bar")) {
                        category_name = res.getString(R.string.bar);
                    } else if (category.equalsIgnoreCase("action")) {
                        category_name = res.getString(R.string.action);
                    }

                    menus.add(new MenuCategoryData(category, category_name));
                }
                cursor.moveToNext();
            }
        }

        // Added after the loop, so the list always ends with the "all" entry and has at least one
        // element even when the table is empty.
        menus.add(new MenuCategoryData(CATEGORY_ALL, res.getString(R.string.all)));

        if (cursor != null) {
            cursor.close();
        }

        closeDB();

        return menus;
    }

}
