package com.bit.mobilewaiter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bit.mobilewaiter.common.Controller;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.forms.Main;
import com.bit.mobilewaiter.forms.lists.ListOrder;
import com.bit.mobilewaiter.forms.lists.ListRooms;
import com.bit.mobilewaiter.forms.lists.ListTableOrders;
import com.bit.mobilewaiter.forms.lists.ListTables;
import com.bit.mobilewaiter.mvc.Model;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import restaurant.RestaurantServer;

/**
 * Starts the restaurant server stand-in on a free loopback port for each test, points the app's
 * settings at it and drops the app's singletons, so each test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RestaurantServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new RestaurantServer(new File("stubs/server/restaurant.xml"));
        server.start(0);
        context = RuntimeEnvironment.getApplication();
        settings().edit().putString("server_url", "127.0.0.1").putString("server_port", String.valueOf(server.getPort()))
                .putString("device_id", "1").putBoolean("demo", false).putLong("server_period", 0).commit();
        Controller controller = Controller.getInstance();
        if (controller != null) {
            // A sync the last test left running ends before the app starts afresh.
            waitUntil(() -> !isLoading());
            controller.cancel();
        }
        setStatic(Model.class, "instance", null);
        setStatic(bit.lib.manager.BitResourcesManager.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences settings() {
        return context.getSharedPreferences("settings", 0);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The order, table or room the screens share (DefaultActivity's orderID, tableID, roomID). */
    protected static long current(String name) throws Exception {
        Field field = com.bit.mobilewaiter.forms.DefaultActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getLong(null);
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the launcher and waits for its first sync to end. */
    protected Main startMain() throws InterruptedException {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        waitUntil(() -> Controller.getInstance() != null && !isLoading());
        return main.get();
    }

    protected static boolean isLoading() {
        try {
            Field field = bit.lib.common.BitController.class.getDeclaredField("isDataLoading");
            field.setAccessible(true);
            return (Boolean) field.get(Controller.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in by PIN on a fresh Main and opens the rooms after their orders are synced. */
    protected ListRooms login(String pin) throws InterruptedException {
        Main main = startMain();
        ((EditText) main.findViewById(R.id.txtPin)).setText(pin);
        main.findViewById(R.id.btnLogin).performClick();
        ListRooms rooms = next(main, ListRooms.class);
        waitUntil(() -> !isLoading());
        return rooms;
    }

    /** The action bar menu the activity builds, as ActionBarSherlock hands it over. */
    protected static Menu menuOf(SherlockActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected static MenuItem item(Activity activity, Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Types into the search field that each list screen puts first in its action bar. */
    protected static void search(SherlockActivity activity, String text) {
        ((EditText) menuOf(activity).getItem(0).getActionView()).setText(text);
    }

    /** Taps an action bar item that has its own click listener. */
    protected static void tap(Menu menu, int index) {
        ((MenuBuilder) menu).performItemAction(menu.getItem(index), 0);
    }

    /** Logs in and opens the orders of a table of a room. */
    protected ListTableOrders openTable(String pin, int room, int table) throws InterruptedException {
        ListRooms rooms = login(pin);
        click((ListView) rooms.findViewById(R.id.lvRooms), room);
        ListTables tables = next(rooms, ListTables.class);
        waitUntil(() -> !isLoading());
        click((ListView) tables.findViewById(R.id.lvTables), table);
        ListTableOrders orders = next(tables, ListTableOrders.class);
        waitUntil(() -> !isLoading());
        return orders;
    }

    /** Opens a new order on a table from the server, with no items yet. */
    protected ListOrder newOrder(int room, int table) throws InterruptedException {
        return newOrder("1234", room, table);
    }

    protected ListOrder newOrder(String pin, int room, int table) throws InterruptedException {
        ListTableOrders orders = openTable(pin, room, table);
        tap(menuOf(orders), 1);
        waitUntil(() -> shadowOf(orders).peekNextStartedActivity() != null);
        ListOrder order = next(orders, ListOrder.class);
        waitUntil(() -> !isLoading());
        return order;
    }

    /** Hands the result a child screen set back to the screen that started it. */
    protected static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Presses a button of the dialog on screen. */
    protected static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a list as the user would. */
    protected static void click(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
