/*
 * Exercises an open order screen end to end. Each test logs in, opens a new order on a table and
 * puts items into the shared Model as if they were chosen on the menu screen. It then drives the
 * order through its menu, row buttons and dialogs. The fields keep that screen, the order id and
 * the Model between helper calls, so orderWith must run before items, row or menu. Server-backed
 * steps end asynchronously, which is why most checks poll with waitUntil and also wait for loading
 * to stop.
 */
package com.bit.mobilewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.bit.mobilewaiter.data.OrderItemData;
import com.bit.mobilewaiter.forms.Course;
import com.bit.mobilewaiter.forms.Quantity;
import com.bit.mobilewaiter.forms.lists.ListModifier;
import com.bit.mobilewaiter.forms.lists.ListOrder;
import com.bit.mobilewaiter.mvc.Model;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderTest extends AppTestBase {

    private ListOrder order;
    private long orderId;
    private Model model;

    /** A new order on a table with the given items (nomenclature id, qty), back from the menu. */
    private void orderWith(int room, int table, long... items) throws Exception {
        // The PIN follows the demo flag, so a test that turns demo on must do it before calling
        // this.
        order = newOrder(settings().getBoolean("demo", false) ? "1111" : "1234", room, table);
        // The activity the order screen started is kept so that it can be answered below.
        Intent menu = shadowOf(order).getNextStartedActivity();
        orderId = current("orderID");
        model = Model.getInstance();
        // Items come in pairs of nomenclature id and quantity, and an odd count would read past
        // the array. Nomenclature 1 costs 250 and any other costs 1200, so orderWith(1, 0, 1, 2)
        // makes one line of 2 × 250 = 500.
        for (int i = 0; i < items.length; i += 2) {
            model.addOrderItem(orderId, items[i], items[i + 1], items[i] == 1 ? 250 : 1200, 0, "", "", 5, 4, -1L);
        }
        // Returns to the order screen with result code 3 once the items are already in the Model.
        shadowOf(order).receiveResult(menu, 3, null);
    }

    private ArrayList<OrderItemData> items() {
        return model.getOrderItems(orderId, false);
    }

    private View row(int position) {
        ListView list = (ListView) order.findViewById(R.id.lvDishes);
        return list.getAdapter().getView(position, null, list);
    }

    private void menu(int title) {
        Menu menu = menuOf(order);
        order.onOptionsItemSelected(item(order, menu, title));
    }

    @Test
    public void sentOrderComesBackFromTheServerWithDiscountAndAPrecheckWithATipMarksItPrinted() throws Exception {
        orderWith(1, 0, 1, 2);
        menu(R.string.send_order);
        waitUntil(() -> !items().isEmpty() && items().get(0).isSent() && !isLoading());
        assertTrue(items().get(0).getId_position() > 0);
        assertEquals(1, items().size());
        // Terrace 1 has a 10 % discount on the server.
        assertEquals("500.00 rub.", ((TextView) order.findViewById(R.id.tvSumm)).getText());
        assertEquals("50.00 rub.", ((TextView) order.findViewById(R.id.tvDiscount)).getText());
        // The 10 % of 500 is 50, so the total is 500 − 50 = 450.
        assertEquals("450.00 rub.", ((TextView) order.findViewById(R.id.tvTotal)).getText());

        menu(R.string.print_order);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> model.getOrderType(orderId) == 6 && !isLoading());
        assertEquals(6, items().get(0).getStatus());
    }

    @Test
    public void quantityCourseAndModifiersOfASelectedItemReachTheOrderAndItsTotal() throws Exception {
        // Item 0 is nomenclature 1 at 250 and item 1 is nomenclature 2 at 1200, a total of 1450
        // before any change.
        orderWith(0, 0, 1, 1, 2, 1);
        click((ListView) order.findViewById(R.id.lvDishes), 0);

        row(0).findViewById(R.id.layOrderQty).performClick();
        Quantity quantity = next(order, Quantity.class);
        ((EditText) quantity.findViewById(R.id.txtQty)).setText("3");
        // The quantity screen recomputes the line at once: 3 × 250 = 750.
        assertEquals("750.00 rub.", ((TextView) quantity.findViewById(R.id.lblNomTotal)).getText());
        quantity.findViewById(R.id.btnSave).performClick();
        returnTo(order, quantity);
        assertEquals(3f, items().get(0).getQty(), 0);
        // 750 for the first item plus 1200 for the untouched second gives 1950.
        assertEquals("1950.00 rub.", ((TextView) order.findViewById(R.id.tvTotal)).getText());

        click((ListView) order.findViewById(R.id.lvDishes), 1);
        row(1).findViewById(R.id.layOrderDel).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, items().size());
        // Deleting the 1200 line leaves only 750.
        assertEquals("750.00 rub.", ((TextView) order.findViewById(R.id.tvTotal)).getText());
        // A search after the deletion finds only what the order still holds.
        ListView dishes = (ListView) order.findViewById(R.id.lvDishes);
        search(order, "zzz");
        waitUntil(() -> dishes.getAdapter().getCount() == 0);
        search(order, "");
        waitUntil(() -> dishes.getAdapter().getCount() == 1);

        click((ListView) order.findViewById(R.id.lvDishes), 0);
        row(0).findViewById(R.id.layOrderCourse).performClick();
        Course course = next(order, Course.class);
        course.findViewById(R.id.btnCourse1).performClick();
        returnTo(order, course);
        assertEquals(1, items().get(0).getCurs());

        click((ListView) order.findViewById(R.id.lvDishes), 0);
        row(0).findViewById(R.id.layOrderModif).performClick();
        ListModifier modifiers = next(order, ListModifier.class);
        ListView list = (ListView) modifiers.findViewById(R.id.lvModifiers);
        assertEquals(3, list.getAdapter().getCount());
        click(list, 1);
        click(list, 1);
        click(list, 2);
        modifiers.onOptionsItemSelected(item(modifiers, menuOf(modifiers), R.string.ok));
        returnTo(order, modifiers);
        String shown = ((TextView) row(0).findViewById(R.id.lblModif)).getText().toString();
        assertTrue(shown, shown.contains("EXTRAS: Bread ,Sour cream (2 x 30.00 rub.)"));
        // The row text starts with the quantity 3 and the course chosen earlier, so the steps
        // above must keep this order.
        assertTrue(shown, shown.startsWith("3 bowl\nCourse 1"));
    }

    @Test
    public void aSentPositionRemovedOnTheServerIsGoneAfterTheNextSync() throws Exception {
        // Nomenclature 1 and 6, one of each; once both are sent, removing the first must leave
        // only nomenclature 6.
        orderWith(0, 0, 1, 1, 6, 1);
        menu(R.string.send_order);
        waitUntil(() -> items().size() == 2 && items().get(1).isSent() && !isLoading());

        // Confirming the dialog for the sent first row removes it. The test then sees the stored
        // db_ver drop to 0 and rise again before it counts the items.
        click((ListView) order.findViewById(R.id.lvDishes), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> settings().getLong("db_ver", -1) == 0);
        // The order is loaded again at once.
        waitUntil(() -> settings().getLong("db_ver", 0) > 0 && !isLoading());
        assertEquals(1, items().size());
        assertEquals(6, items().get(0).getId_nom());
    }

    @Test
    public void aDeletedOrderLeavesItsTable() throws Exception {
        orderWith(0, 0, 1, 1);
        assertEquals(1, model.getOrders(current("tableID")).size());
        menu(R.string.delete_order);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(order.isFinishing());
        assertTrue(model.getOrders(current("tableID")).isEmpty());
    }

    @Test
    public void inDemoModeSendingAndPrecheckChangeOnlyTheLocalOrder() throws Exception {
        // Demo must be on before orderWith, which picks the demo PIN from this flag.
        settings().edit().putBoolean("demo", true).commit();
        orderWith(0, 0, 1, 1);
        menu(R.string.send_order);
        waitUntil(() -> items().get(0).isSent());
        // No server id was given to the position, so it keeps -1.
        assertEquals(-1, items().get(0).getId_position());
        menu(R.string.print_order);
        waitUntil(() -> model.getOrderType(orderId) == 6);
    }
}
