/*
 * Shows one level of a room's menu tree, chosen by the id_parent extra, and lets the waiter build
 * the current order from it. Group rows open another instance of the same screen one level down,
 * while item rows react to tap, slides and long press through changeData, which adds, removes or
 * asks for a quantity via the model. Quantities already in the order are kept per nomenclature id
 * in a table that the adapter reads to draw each row, and each change to the order updates that
 * table before the list is redrawn. Each instance pushes itself onto the model's navigation stack
 * when created and pops it on back. A collapsible search box filters rows by name through the
 * adapter's filter, and model change events reload the list on the UI thread.
 */
package com.bit.mobilewaiter.forms.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.BitUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.RMenuData;
import com.bit.mobilewaiter.data.RMenuItemData;
import com.bit.mobilewaiter.forms.Quantity;
import com.bit.mobilewaiter.mvc.Model;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

// Иерархия меню
public class ListMenuHierarchy extends ListSwipeActivity {

    /**
     * Same list object the adapter holds as its displayed data, so a search that rewrites the
     * adapter's list also rewrites this one, and positions from gestures index the rows actually
     * visible.
     */
    private ArrayList<RMenuData> arrayItems; // данные по иерархии меню
    private ListView lvItems;

    /**
     * Recreated on every prepareList call, and each new adapter builds its own filter.
     */
    private ListAdapter mAdapter; // объект адаптера

    private SwipeListener mOnTouchListener;

    private long id_parent; // id родителя
    /**
     * Maps nomenclature id to the quantity already in the order at this menu level; loaded from
     * the model in prepareList, kept current by addQtyHash and read by the adapter for the count
     * badge.
     */
    private Hashtable<Long, Float> nomOrderItems;

    /**
     * Item id of the go-to-order action added in onCreateOptionsMenu.
     */
    public static final int MENU_ORDER = Menu.FIRST;

    /**
     * Null until onCreateOptionsMenu runs, so the code that collapses the search checks for null
     * first.
     */
    private MenuItem searchItem;

    private CollapsibleMenuUtils.OnQueryTextListener mOnQueryTextListener = new CollapsibleMenuUtils.OnQueryTextListener() {

        @Override
        public void onQueryTextSubmit(String query) {

        }

        @Override
        public void onQueryTextChange(String newText) {
            if (mAdapter != null) {
                // Every keystroke re-filters; an empty text brings back the full list because the
                // filter treats it like no constraint.
                mAdapter.getFilter().filter(newText);
            }
        }
    };

    private MenuItem.OnMenuItemClickListener onNomActListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // CHAINGOTOORDER tells the calling screen that the user chose to go to the order.
            setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOORDER);
            activityBack();
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "create menu");

        setContentView(R.layout.menu_act);

        // getExtras must not be null, so the caller always has to put at least one extra; a
        // missing id_parent reads as 0.
        id_parent = getIntent().getExtras().getLong("id_parent");
        Log.i(TAG, "getIntent id_parent=" + id_parent);

        String name = getIntent().getExtras().getString("menu_name");
        if (name == null)
            name = res.getString(R.string.menu_title);
        // The inherited status text is shown in the label below and is also handed down to child
        // menus in openHierarchyActivity.
        statusUpdate("");

        getSupportActionBar().setTitle(name);
        ((TextView) findViewById(R.id.lblTables)).setText(status);

        lvItems = (ListView) findViewById(R.id.lvMenu);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);

        // Only a placeholder until prepareList replaces it with the counts loaded from the model.
        nomOrderItems = new Hashtable<Long, Float>();

        // One touch listener is shared by every item row built in getView.
        mOnTouchListener = new SwipeListener(context);

        // Must run after lvItems is found, since it sets the adapter and the click listener on it.
        prepareList();

        // Pairs with the pop in onBackPressed; the long back press also walks this stack.
        model.navigationStack.push(this);
    }

    @Override
    protected boolean listEmpty() {
        // Null counts as empty, which is the state before prepareList has loaded data.
        return (arrayItems == null || arrayItems.isEmpty());
    }

    @Override
    protected void OnListItemClick(int position) {
        changeData(position, ITEM_CLICK);
    }

    @Override
    protected void onListItemLongPress(int position) {
        changeData(position, ITEM_LONG_CLICK);
    }

    @Override
    protected void onListItemRightSlide(int position) {
        changeData(position, ITEM_RIGHT_SLIDE);
    }

    @Override
    protected void onListItemLeftSlide(int position) {
        changeData(position, ITEM_LEFT_SLIDE);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        boolean res = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Pops and finishes at least one screen, then continues until one entry is left: with
            // four stacked screens three are finished and the bottom one stays, while with exactly
            // one it is popped and finished as well.
            do {
                Activity activity = model.navigationStack.pop();
                activity.finish();
            } while (model.navigationStack.size() > 1);
        } else {
            res = super.onKeyLongPress(keyCode, event);
        }

        return res;
    }

    @Override
    public void onBackPressed() {

        // super runs first; then the top entry is removed, with the guard leaving an empty stack
        // alone.
        super.onBackPressed();

        // при нажатии назад снимаем верхнюю форму
        if (!model.navigationStack.empty()) {
            model.navigationStack.pop();
        }
    }

    /**
     * Dispatches a gesture on an item row; group rows fall through untouched because plain clicks
     * on them are handled in prepareList. position indexes arrayItems, which matches the visible
     * rows because the filter rewrites that same list.
     */
    private void changeData(int position, int action) {

        RMenuData data = arrayItems.get(position);
        if (data != null && data instanceof RMenuItemData) {
            RMenuItemData castedData = (RMenuItemData) data;

            switch (action) {
                // нажатие
                case ITEM_CLICK:
                    // Tap: stop-listed items only show a toast, weighted items ask for a quantity,
                    // anything else adds one unit.
                    if (castedData.isStopList())
                        CustomToast(R.layout.bit_toast_light, context, res
                                .getString(R.string.stop_list), Toast.LENGTH_SHORT, BigSize).show();
                    else if (castedData.isWeightItem())
                        openQtyActivity(castedData.getId_nomenclature(),
                                castedData.getPrice());
                    else
                        addItem(castedData, 1);
                    break;
                // сдвиг вправо
                case ITEM_RIGHT_SLIDE:
                    // Right slide asks for a quantity even for items sold by the piece, unless the
                    // item is stop-listed.
                    if (castedData.isStopList())
                        CustomToast(R.layout.bit_toast_light, context, res
                                .getString(R.string.stop_list), Toast.LENGTH_SHORT, BigSize).show();
                    else
                        openQtyActivity(castedData.getId_nomenclature(),
                                castedData.getPrice());
                    break;
                // сдвиг влево
                case ITEM_LEFT_SLIDE:
                    // Left slide removes the last order line for this nomenclature; delLastItem
                    // does nothing when no quantity is counted.
                    delLastItem(castedData.getId_nomenclature());
                    break;

                // долгое нажатие
                case ITEM_LONG_CLICK:
                    ImageLoaderTask lTask = new ImageLoaderTask(
                            castedData.getId_nomenclature(), castedData.getName());
                    lTask.execute();

                    break;
            }
        }
    }

    /* Подготовка списка */
    @Override
    protected void prepareList() {

        Log.i(TAG, "prepareList id_parent=" + id_parent);

        // Закрываем строку поиска при обновлении списка
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
            if (mAdapter != null)
                mAdapter.getFilter().filter(null);
        }

        // Both loads replace the previous objects, so the adapter created next gets fresh data and
        // a fresh filter.
        arrayItems = model.getRMenuItems(roomID, id_parent);
        nomOrderItems = model.getCountsForOrderItemsByRMenuId(orderID, id_parent);
        // Called after arrayItems is reloaded so the empty view reflects the new list.
        showEmptyList();

        mAdapter = new ListAdapter(context, arrayItems);
        lvItems.setAdapter(mAdapter);

        // Only group rows react here; item rows get their gestures through the click, long-press
        // and slide callbacks that call changeData.
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Log.i(TAG, "itemClick: position=" + position + " id="
                        + id);

                // если это не позиция номенклатуры, открываем подгруппу
                RMenuData data = arrayItems.get(position);
                if (!(data instanceof RMenuItemData)) {
                    // id comes from getItemId, i.e. the group's own id, so it becomes the child
                    // screen's id_parent; clearTop is false, so the navigation stack is kept.
                    openHierarchyActivity(id, data.getName(), false);
                }

            }
        });

    }

    /**
     * A price of exactly 0 counts as missing: the waiter sees a toast and false comes back, so
     * callers add nothing; any other value, negative included, passes.
     */
    private boolean havePrice(float price) {

        boolean result = false;

        boolean zero = (price == 0);
        if (zero) {
            CustomToast(R.layout.bit_toast_light, context, res
                    .getString(R.string.price_zero), Toast.LENGTH_SHORT, BigSize).show();
        }

        result = !zero;

        return result;
    }

    /* Добавление позиции */
    protected void addItem(RMenuItemData data, float qty) {

        long id_nom = data.getId_nomenclature();
        float price = data.getPrice();

        if (havePrice(price)) {

            // The order line takes name and unit from the menu item, edit status and the default
            // course; the returned line id is what the modifier screen needs.
            long id_order_item = model.addOrderItem(orderID, id_nom, qty, data
                    .getPrice(), 0, data.getName(), data.getUnit(), Constants.COOK_STATUS_EDIT,
                    Constants.COOK_COURSE_DEFAULT, -1);
            Log.i(TAG, "OrderItemId=" + id_order_item + " qty:" + qty);

            // Must follow addOrderItem, because a required modifier is attached to the line just
            // created.
            checkBoundMod(id_order_item, id_nom);

            // The count and the redraw happen at once, even while the modifier screen is opening.
            addQtyHash(id_nom, qty);

            mAdapter.notifyDataSetChanged();

        }
    }

    // Удаление последней позиции
    protected void delLastItem(long id_nom) {

        // Only a positive tracked count triggers a deletion, so sliding an item that is not in the
        // order never calls the model.
        Float old_qty = nomOrderItems.get(id_nom);
        if (old_qty != null && old_qty > 0) {
            // The model returns the quantity of the line it removed, and subtracting it keeps the
            // badge in step, e.g. a count of 3 and a removed line of 2 leave 1.
            float qty = model.delLastOrderItem(orderID, id_nom);

            Log.i(TAG, "id_nom=" + id_nom + " qty:" + -qty);

            addQtyHash(id_nom, -qty);
            mAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("deprecation")
    private void openQtyActivity(long id_nom, float price) {

        Intent mQty = new Intent(context, Quantity.class);

        Log.i(TAG, "send id_nom=" + id_nom);
        // The quantity screen gets the item, room and price, with 0 as the starting quantity; its
        // confirmed answer is read back in onActivityResult under
        // ACTIVITY_RESULTCODE_QTY_CONFIRMED.
        mQty.putExtra("id_nom", id_nom);
        mQty.putExtra("id_room", roomID);
        mQty.putExtra("price", price);
        mQty.putExtra("qty", 0F);
        startActivityForResult(mQty, Constants.REQUEST_CODE_UPDATE);
    }



    /**
     * Adds a signed change to the tracked count of one nomenclature id, treating an unknown id as
     * 0. The sum goes through BitUtils.round with 2 and a negative result is stored as 0, e.g. a
     * count of 1 and a change of -3 are kept as 0 rather than -2.
     */
    protected void addQtyHash(long id_nom, float qty) {

        Float old_qty = nomOrderItems.get(id_nom);
        if (old_qty == null)
            old_qty = 0F;
        float new_qty = BitUtils.round(old_qty + qty, 2);
        new_qty = (new_qty < 0) ? 0 : new_qty;
        Log.i(TAG, "id_nom=" + id_nom + " old_qty:" + old_qty + " new_qty:"
                + new_qty);

        nomOrderItems.put(id_nom, new_qty);
    }

    @SuppressWarnings("deprecation")
    private void openHierarchyActivity(long id, String name, boolean clearTop) {

        Intent mMenuH = new Intent(context, ListMenuHierarchy.class);

        // Clearing only drops the stack entries and finishes none of those screens; the one caller
        // in this screen passes false.
        if (clearTop)
            model.navigationStack.clear();

        Log.i(TAG, "open menu id=" + String.valueOf(id));

        mMenuH.putExtra("id_parent", id);
        if (name != null)
            mMenuH.putExtra("menu_name", name);
        mMenuH.putExtra("status", status);

        // The quantity, child menu and modifier screens all share this request code, so
        // onActivityResult tells their answers apart by result code alone.
        startActivityForResult(mMenuH, Constants.REQUEST_CODE_UPDATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeping the item lets prepareList and dataChanged collapse the search later.
        searchItem = CollapsibleMenuUtils.addSearchMenuItem(menu, false, mOnQueryTextListener);

        MenuItem mOrder = menu.add(Menu.NONE, MENU_ORDER, Menu.NONE, R.string.to_order);
        mOrder.setIcon(R.drawable.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mOrder.setOnMenuItemClickListener(onNomActListener);

        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Получаем данные от вызываемой Activity при закрытии
        switch (resultCode) {
            // если Activity выбора количества
            case Constants.ACTIVITY_RESULTCODE_QTY_CONFIRMED:
                // A confirmed result without data or extras is ignored here but still handed to
                // super below.
                if (data != null) {

                    Bundle bundle = data.getExtras();

                    if (bundle != null) {

                        float price = bundle.getFloat("price");

                        // The price used is the one sent back by the quantity screen, not the menu
                        // row's, and a zero again blocks the addition.
                        if (havePrice(price)) {
                            float qty = bundle.getFloat("qty");
                            long id_nom = bundle.getLong("id_nom");
                            // Unlike addItem, name and unit are left empty because only the
                            // nomenclature id is known at this point.
                            long id_order_item = model.addOrderItem(orderID,
                                    id_nom, qty, price, 0, "", "", Constants.COOK_STATUS_EDIT,
                                    Constants.COOK_COURSE_DEFAULT, -1);

                            checkBoundMod(id_order_item, id_nom);


                            addQtyHash(id_nom, qty);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
        // The base class still sees every result, including QTY_CONFIRMED.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Проверка на обязательный модификатор
    private void checkBoundMod(long id_order_item, long id_nom) {
        // The model is queried with the id as a string; if the item has a required modifier, the
        // modifier screen opens for the new order line.
        boolean boundMod = model.haveBoundMod(String.valueOf(id_nom));
        if (boundMod)
            openModActivity(id_order_item, id_nom);
    }

    // Открытие формы с модификаторами
    @SuppressWarnings("deprecation")
    private void openModActivity(long id_order_item, long id_nom) {
        Intent mMod = new Intent(context, com.bit.mobilewaiter.forms.lists.ListModifier.class);
        Log.i(TAG, "send id_nom=" + id_nom);
        mMod.putExtra("id_order_item", id_order_item);
        mMod.putExtra("id_nom", id_nom);

        startActivityForResult(mMod, Constants.REQUEST_CODE_UPDATE);
    }

    // Пришли изменения по базе данных
    @Override
    public synchronized void dataChanged(int event_id) {

        // события, требующие обновления списка
        if ((event_id == Model.RMENU
                || event_id == Model.RMENU_ITEM
                || event_id == Model.NOMENCLATURE
                || event_id == Model.PRICE)
                && !updating) {

            // Only the four menu-related events reload, and only while the inherited updating flag
            // is false; the work is posted to the UI thread because the adapter and views belong
            // to it, and the flag is cleared once the refresh is done.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Refreshes arrayItems in place, so the adapter, which holds the same list,
                    // sees the change, and renews the adapter's copy that the search reads.
                    model.updateRMenuItems(arrayItems, roomID, id_parent);
                    mAdapter.setArrayMyData(arrayItems);

                    // Закрываем строку поиска при обновлении списка
                    if (searchItem != null && searchItem.isActionViewExpanded()) {
                        searchItem.collapseActionView();
                        if (mAdapter != null)
                            mAdapter.getFilter().filter(null);
                    }

                    showEmptyList();
                    mAdapter.notifyDataSetChanged();

                    updating = false;
                }
            });
        }
    }

    // Адаптер для экрана с позициями
    class ListAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mLayoutInflater;

        /**
         * The rows currently shown; it is the very list the activity passed in, so filtering edits
         * the activity's arrayItems too.
         */
        private ArrayList<RMenuData> filteredData;
        /**
         * Full snapshot taken in setArrayMyData; every search runs against it, so clearing a
         * search brings back all rows.
         */
        private ArrayList<RMenuData> origData;
        private Filter filter;

        public ListAdapter(Context ctx,
                           ArrayList<RMenuData> arr) {

            mLayoutInflater = LayoutInflater.from(ctx);
            setArrayMyData(arr);
        }

        public ArrayList<RMenuData> getArrayMyData() {
            return filteredData;
        }

        /**
         * Must be called again whenever the source list changes, or searches would run over an old
         * snapshot; dataChanged does this after reloading.
         */
        public void setArrayMyData(ArrayList<RMenuData> arrayMyData) {
            this.filteredData = arrayMyData;
            origData = new ArrayList<RMenuData>(filteredData);
        }

        public int getCount() {

            return filteredData.size();
        }

        public Object getItem(int position) {
            // Returns the position, not the row data; the activity reads rows from arrayItems
            // instead.
            return position;
        }

        /**
         * Row id is the menu entry's own id, or 0 for a null entry; the click listener passes it
         * on as the child screen's id_parent.
         */
        public long getItemId(int position) {

            RMenuData md = null;
            if (filteredData != null)
                md = filteredData.get(position);
            return (md != null ? md.getId() : 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (filteredData != null) {
                RMenuData md = filteredData.get(position);

                if (md instanceof RMenuItemData) {

                    // A new row is inflated on every call and convertView is never reused, so
                    // nothing left from an earlier row needs resetting.
                    convertView = mLayoutInflater.inflate(R.layout.item_menu_nom, null);

                    // если RMenuItem отображаем номенклатуру
                    RMenuItemData mid = (RMenuItemData) filteredData.get(position);

                    if (md != null) {
                        TextView vTitle = (TextView) convertView
                                .findViewById(R.id.textViewName);
                        TextView vPrice = (TextView) convertView
                                .findViewById(R.id.lblPrice);
                        TextView vQty = (TextView) convertView
                                .findViewById(R.id.lblQty);
                        ImageView imgQty = (ImageView) convertView
                                .findViewById(R.id.imgQty);

                        vTitle.setText(mid.getFullName());
                        vTitle.setTag(mid.getId_nomenclature());
                        vPrice.setText(BitUtils.MoneyFormat(mid.getPrice()));

                        // The badge shows only for a non-zero count; an id missing from the table
                        // counts as zero.
                        Float qty = nomOrderItems.get(mid.getId_nomenclature());
                        if (qty == null || qty == 0) {
                            vQty.setVisibility(View.GONE);
                            imgQty.setVisibility(View.GONE);
                        } else {
                            vQty.setText(BitUtils.Float2String(qty));
                            vQty.setVisibility(View.VISIBLE);
                            imgQty.setVisibility(View.VISIBLE);
                        }
                        // Stop list takes precedence over weighted when both are set.
                        if (mid.isStopList()) {
                            vPrice.setTextColor(res
                                    .getColor(R.color.stop_list_color));
                            vTitle.setTextColor(res
                                    .getColor(R.color.stop_list_color));
                        } else if (mid.isWeightItem()) {
                            vTitle.setTextColor(res
                                    .getColor(R.color.weight_color));
                            vPrice.setTextColor(res
                                    .getColor(R.color.weight_color));
                        } else {
                            vTitle.setTextColor(res.getColor(R.color.black));
                            vPrice.setTextColor(res.getColor(R.color.black));
                        }
                    }
                    // Only item rows carry the position tag and the shared touch listener; group
                    // rows get neither.
                    convertView.setTag(Integer.valueOf(position));
                    convertView.setOnTouchListener(mOnTouchListener);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.item_menu, null);

                    // Если RMenuData отображаем наименование
                    if (md != null) {
                        TextView vTitle = (TextView) convertView
                                .findViewById(R.id.textViewName);
                        vTitle.setText(md.getName());
                    }
                }
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {

            Log.i(TAG, "getFilter");

            // One filter serves every query, so a new query cancels one still waiting and results
            // can't arrive out of order.
            if (filter != null)
                return filter;

            // Filtering runs off the UI thread against origData, matching a substring of the name
            // without regard to case in the default locale, e.g. "sou" matches "Soup".
            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults result = new FilterResults();

                    if (constraint != null
                            && constraint.toString().length() > 0) {
                        // Ищем наименования по подстроке
                        String s = constraint.toString().toLowerCase(
                                Locale.getDefault());

                        ArrayList<RMenuData> found = new ArrayList<RMenuData>();

                        for (RMenuData item : origData) {
                            if (item.getName()
                                    .toLowerCase(Locale.getDefault())
                                    .contains(s))
                                found.add(item);
                        }

                        result.values = found;
                        result.count = found.size();
                    } else {
                        // No text or empty text restores every row of the snapshot; a null
                        // snapshot gives a count of 0.
                        result.values = origData;

                        if (origData == null)
                            result.count = 0;
                        else
                            result.count = origData.size();

                    }

                    return result;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    // Rewriting filteredData in place, instead of swapping in a new list, keeps it
                    // the same object as the activity's arrayItems, so gesture positions still
                    // line up with the rows shown.
                    filteredData.clear();

                    for (RMenuData item : (ArrayList<RMenuData>) results.values) {
                        filteredData.add(item);
                    }

                    notifyDataSetChanged();
                }

            };
            return filter;
        }
    }

}
