package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.bit.mobilewaiter.data.AllOrdersListData;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.data.TableData;
import com.bit.mobilewaiter.forms.Main;
import com.bit.mobilewaiter.forms.lists.ListAllOrders;
import com.bit.mobilewaiter.forms.lists.ListMenuCategory;
import com.bit.mobilewaiter.forms.lists.ListOrder;
import com.bit.mobilewaiter.forms.lists.ListRooms;
import com.bit.mobilewaiter.forms.lists.ListTableOrders;
import com.bit.mobilewaiter.forms.lists.ListTables;
import com.bit.mobilewaiter.mvc.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTestBase {

    @Test
    public void loginByPinOpensTheRoomsAndAWrongPinIsRefused() throws Exception {
        Main main = startMain();
        ((EditText) main.findViewById(R.id.txtPin)).setText("9999");
        main.findViewById(R.id.btnLogin).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.wrong_pin), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());

        ((EditText) main.findViewById(R.id.txtPin)).setText("1234");
        main.findViewById(R.id.btnLogin).performClick();
        ListRooms rooms = next(main, ListRooms.class);
        assertEquals("Anna", rooms.getIntent().getStringExtra("status"));
        assertEquals(1, Model.getInstance().getUserID());
    }

    @Test
    public void roomsThenTablesWithStatusIconsAndSearch() throws Exception {
        ListRooms rooms = login("1234");
        ListView lvRooms = (ListView) rooms.findViewById(R.id.lvRooms);
        assertEquals(2, lvRooms.getAdapter().getCount());
        click(lvRooms, 0);
        ListTables tables = next(rooms, ListTables.class);
        waitUntil(() -> !isLoading());
        assertEquals("Anna / Hall", ((TextView) tables.findViewById(R.id.lblTables)).getText().toString());

        ListView lvTables = (ListView) tables.findViewById(R.id.lvTables);
        assertEquals(3, lvTables.getAdapter().getCount());
        View table2 = lvTables.getAdapter().getView(1, null, lvTables);
        assertEquals("Table 2", ((TextView) table2.findViewById(R.id.textViewName)).getText());
        assertEquals(View.VISIBLE, table2.findViewById(R.id.imgHaveOrders).getVisibility());
        assertEquals(View.INVISIBLE, lvTables.getAdapter().getView(0, null, lvTables).findViewById(R.id.imgHaveOrders).getVisibility());

        Menu menu = menuOf(tables);
        ((EditText) menu.getItem(0).getActionView()).setText("10");
        waitUntil(() -> lvTables.getAdapter().getCount() == 1);
        assertEquals("Table 10", ((TextView) lvTables.getAdapter().getView(0, null, lvTables).findViewById(R.id.textViewName)).getText());
    }

    @Test
    public void aNewOrderFromTheServerAppearsInTheTableListAndOpens() throws Exception {
        ListTableOrders orders = tableOrders(false);
        ListOrder order = next(orders, ListOrder.class);
        assertTrue(order.getIntent().getBooleanExtra("new_order", false));
        ListView list = (ListView) orders.findViewById(R.id.lvTableOrders);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, Model.getInstance().getOrders(1).size());
        // The search reads the refreshed orders.
        search(orders, "zzz");
        waitUntil(() -> list.getAdapter().getCount() == 0);
        search(orders, "");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // A new order has no items yet, so the menu opens at once.
        assertEquals(ListMenuCategory.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDemoModeANewOrderIsMadeLocally() throws Exception {
        settings().edit().putBoolean("demo", true).commit();
        ListTableOrders orders = tableOrders(true);
        next(orders, ListOrder.class);
        AllOrdersListData order = Model.getInstance().getOrders(1).get(0);
        assertEquals("1", order.getName());
    }

    private ListTableOrders tableOrders(boolean demo) throws Exception {
        ListTableOrders orders = openTable(demo ? "1111" : "1234", 0, 0);
        tap(menuOf(orders), 1);
        waitUntil(() -> shadowOf(orders).peekNextStartedActivity() != null);
        return orders;
    }

    @Test
    public void allOrdersListRoomsTablesAndOrdersAndEachRowOpensItsScreen() throws Exception {
        ListRooms rooms = login("1234");
        rooms.onOptionsItemSelected(item(rooms, menuOf(rooms), R.string.all_orders));
        ListAllOrders all = next(rooms, ListAllOrders.class);
        waitUntil(() -> !isLoading());
        ListView list = (ListView) all.findViewById(R.id.lvTableOrders);
        assertEquals(3, list.getAdapter().getCount());
        View room = list.getAdapter().getView(0, null, list);
        assertEquals("Hall", ((TextView) room.findViewById(R.id.lblOrderRoomName)).getText());
        View order = list.getAdapter().getView(2, null, list);
        assertEquals("Order 1", ((TextView) order.findViewById(R.id.textViewName)).getText());
        assertEquals("160.00 rub.", ((TextView) order.findViewById(R.id.lblTableOrderTotal)).getText());
        assertEquals("0:15", ((TextView) order.findViewById(R.id.lblOrderTime)).getText());

        click(list, 1);
        assertEquals(ListTableOrders.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        click(list, 2);
        assertEquals(ListOrder.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());

        // The Terrace gets a table named like one of the Hall, with an order: the table shows under
        // its own room, and the search reads the list as it is now.
        Model.getInstance().addTable(new TableData(6, 1, "Table 2", 2));
        Model.getInstance().addOrder(new OrderData(99, 1, "99", 6, 3, 0L, 1, 3));
        waitUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals("Terrace", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.lblOrderRoomName)).getText());
        assertEquals("Table 2", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.lblOrderRoomName)).getText());
        search(all, "zzz");
        waitUntil(() -> list.getAdapter().getCount() == 0);
        search(all, "");
        waitUntil(() -> list.getAdapter().getCount() == 6);
    }
}
