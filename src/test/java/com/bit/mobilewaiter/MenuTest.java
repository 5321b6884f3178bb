package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bit.mobilewaiter.data.OrderItemData;
import com.bit.mobilewaiter.forms.FullScreenViewActivity;
import com.bit.mobilewaiter.forms.Quantity;
import com.bit.mobilewaiter.forms.lists.ListMenuCategory;
import com.bit.mobilewaiter.forms.lists.ListMenuHierarchy;
import com.bit.mobilewaiter.forms.lists.ListMenuNom;
import com.bit.mobilewaiter.forms.lists.ListModifier;
import com.bit.mobilewaiter.forms.lists.ListOrder;
import com.bit.mobilewaiter.mvc.Model;

import java.time.Duration;
import java.util.ArrayList;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {

    /** A finger put on a row at fromX and lifted at toX; held when a long press is wanted. */
    private static void touch(ListView list, int position, float fromX, float toX, boolean hold) {
        View row = list.getAdapter().getView(position, null, list);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private ArrayList<OrderItemData> items() throws Exception {
        return Model.getInstance().getOrderItems(current("orderID"), false);
    }

    /** Opens the items of a menu of a category tab of a new order on Table 1. */
    private ListMenuNom menu(int tab, int menu) throws Exception {
        ListOrder order = newOrder(0, 0);
        ListMenuCategory categories = next(order, ListMenuCategory.class);
        ActionBar bar = categories.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        bar.selectTab(bar.getTabAt(tab));
        ListView menus = (ListView) categories.findViewById(R.id.lvMenu);
        click(menus, menu);
        return next(categories, ListMenuNom.class);
    }

    @Test
    public void categoryMenuItemsAddRefuseAskQuantityAndSwipeBack() throws Exception {
        ListMenuNom nom = menu(1, 0);
        assertEquals("Hot dishes", nom.getSupportActionBar().getTitle());
        ListView list = (ListView) nom.findViewById(R.id.lvNom);

        touch(list, 0, 50, 50, false);
        assertEquals(6, items().get(0).getId_nom());
        assertEquals("1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblQty)).getText());
        // The steak's doneness is a bound modifier.
        assertEquals(ListModifier.class.getName(), shadowOf(nom).getNextStartedActivity().getComponent().getClassName());

        touch(list, 2, 50, 50, false);
        assertEquals(nom.getString(R.string.stop_list), toast());
        touch(list, 2, 10, 100, false);
        assertNull(shadowOf(nom).getNextStartedActivity());
        touch(list, 1, 50, 50, false);
        assertEquals(Quantity.class.getName(), shadowOf(nom).getNextStartedActivity().getComponent().getClassName());
        touch(list, 0, 10, 100, false);
        assertEquals(6, shadowOf(nom).getNextStartedActivity().getLongExtra("id_nom", 0));

        touch(list, 0, 100, 10, false);
        assertTrue(items().isEmpty());

        tap(menuOf(nom), 1);
        assertTrue(nom.isFinishing());
        assertEquals(3, shadowOf(nom).getResultCode());
    }

    @Test
    public void zeroPricedItemIsRefused() throws Exception {
        ListView list = (ListView) menu(1, 1).findViewById(R.id.lvNom);
        touch(list, 1, 50, 50, false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.price_zero), toast());
        assertTrue(items().isEmpty());
    }

    @Test
    public void hierarchyMenuDescendsAddsAndGoesBackUpOnLongBackOnEachVisit() throws Exception {
        settings().edit().putLong("menu_mode", 1).commit();
        ListOrder order = newOrder(0, 0);
        for (int visit = 1; visit <= 2; visit++) {
            ListMenuHierarchy top = next(order, ListMenuHierarchy.class);
            ListView list = (ListView) top.findViewById(R.id.lvMenu);
            assertEquals(2, list.getAdapter().getCount());
            click(list, 1);
            ListMenuHierarchy kitchen = next(top, ListMenuHierarchy.class);
            assertEquals("Kitchen", kitchen.getSupportActionBar().getTitle());
            ListView items = (ListView) kitchen.findViewById(R.id.lvMenu);
            assertEquals(2, items.getAdapter().getCount());
            touch(items, 1, 50, 50, false);
            assertEquals(1, items().get(0).getId_nom());

            click(items, 0);
            ListMenuHierarchy grill = next(kitchen, ListMenuHierarchy.class);
            // The lobster is on the stop list: a right swipe asks no quantity.
            touch((ListView) grill.findViewById(R.id.lvMenu), 1, 10, 100, false);
            assertNull(shadowOf(grill).getNextStartedActivity());
            grill.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(grill.isFinishing());
            assertTrue(kitchen.isFinishing());
            assertFalse(top.isFinishing());

            // "To order", then Add for the next visit.
            tap(menuOf(top), 1);
            returnTo(order, top);
            order.onOptionsItemSelected(item(order, menuOf(order), R.string.add));
        }
        // The search reads the items as they are after a change.
        ListMenuHierarchy top = next(order, ListMenuHierarchy.class);
        click((ListView) top.findViewById(R.id.lvMenu), 1);
        ListMenuHierarchy kitchen = next(top, ListMenuHierarchy.class);
        ListView items = (ListView) kitchen.findViewById(R.id.lvMenu);
        Model.getInstance().deleteItem(Model.RMENU_ITEM, "11");
        search(kitchen, "Bor");
        waitUntil(() -> items.getAdapter().getCount() == 0);
    }

    @Test
    public void theSearchOfTheCategoriesReadsTheMenusAsTheyAreAfterAChange() throws Exception {
        ListMenuCategory categories = next(newOrder(0, 0), ListMenuCategory.class);
        categories.getSupportActionBar().selectTab(categories.getSupportActionBar().getTabAt(1));
        ListView menus = (ListView) categories.findViewById(R.id.lvMenu);
        Model.getInstance().deleteItem(Model.MENU, "1");
        search(categories, "Sou");
        waitUntil(() -> menus.getAdapter().getCount() == 0);
    }

    @Test
    public void longPressShowsTheItemsPicturesOrSaysThereAreNone() throws Exception {
        ListMenuNom soups = menu(1, 1);
        ListView list = (ListView) soups.findViewById(R.id.lvNom);
        touch(list, 0, 50, 50, true);
        waitUntil(() -> shadowOf(soups).peekNextStartedActivity() != null);
        FullScreenViewActivity viewer = next(soups, FullScreenViewActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.indicator).getVisibility());

        touch(list, 1, 50, 50, true);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(soups.getString(R.string.no_pictures), toast());
    }
}
