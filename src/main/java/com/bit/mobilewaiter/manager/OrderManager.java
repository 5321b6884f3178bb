/*
 * Handles a waiter's orders. It syncs stored orders through the shared versioned mechanism, with
 * the version list requested per user and order content fetched by order ID. It also opens, sends
 * and prints orders, fetches tips and removes positions by calling request parsers, then keeps the
 * Model in step. The parsers for these actions are created once and reused, so state such as the
 * last error or the last tip list stays on them between calls. The order-content parsers are
 * created fresh for each load.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;

import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.data.OrderItemData;
import com.bit.mobilewaiter.data.TipData;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.AllRoomsStatResponseParser;
import com.bit.mobilewaiter.parser.OpenOrderResponseParser;
import com.bit.mobilewaiter.parser.OrderResponseParser;
import com.bit.mobilewaiter.parser.PrintOrderResponseParser;
import com.bit.mobilewaiter.parser.RemoveOrderPositionResponseParser;
import com.bit.mobilewaiter.parser.SendOrderResponseParser;
import com.bit.mobilewaiter.parser.TableOrdersResponseParser;
import com.bit.mobilewaiter.parser.TipsResponseParser;
import com.bit.mobilewaiter.store.OrderStoreManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class OrderManager extends Manager {

    /**
     * Created once in the constructor and reused for every call, unlike the order-content parsers
     * used in loadDataItem and loadDataItems.
     */
    private OpenOrderResponseParser newOrderRequest;
    private SendOrderResponseParser sendOrderRequest;
    private PrintOrderResponseParser printOrderRequest;
    private TableOrdersResponseParser tableOrdersRequest;
    private TipsResponseParser tipOrderRequest;
    private RemoveOrderPositionResponseParser removeOrderPositionResponseParser;

    /**
     * Public flag that starts true and is set true each time a stored order is deleted through
     * deleteStoredItem; nothing in this class clears it.
     */
    public boolean itemsDataChanged = true;

    /**
     * Error text from the last failed newOrder call; a successful call leaves it unchanged, so it
     * may still describe an earlier failure.
     */
    private String errorDescription;

    // constructor
    public OrderManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
        newOrderRequest = new OpenOrderResponseParser(model);
        sendOrderRequest = new SendOrderResponseParser(model);
        printOrderRequest = new PrintOrderResponseParser(model);
        tableOrdersRequest = new TableOrdersResponseParser(model);
        // This parser alone gets no Model reference; tips are read back from it with getTips.
        tipOrderRequest = new TipsResponseParser();
        removeOrderPositionResponseParser = new RemoveOrderPositionResponseParser(model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.ORDER;
    }

    @Override
    protected String getVersionType() {
        return "orders";
    }

    @Override
    protected String getVersionsSubURL() {

        // The versions request is scoped to the Model's current user ID. Example: user 5 gives
        // "/wt_user_orders?id_user=5&did=".
        String res = "/wt_user_orders?id_user=" + model.getUserID() + "&did=";
        return res;
    }

    @Override
    protected String getItemSubURL() {
        return "/wt_order_content?did=";
    }

    @Override
    protected String getItemIDSubURL() {
        // Supplies the query segment for the order ID in item requests, so orders are addressed by
        // id_order.
        return "&id_order=";
    }

    @Override
    protected void deleteStoredItem(String id) {
        // Orders are removed through Model.deleteOrder, not the generic deleteItem. The ID must be
        // a decimal number, or parseLong throws NumberFormatException before the flag is set.
        deleteOrder(Long.parseLong(id));
        itemsDataChanged = true;
    }

    public OrderData newOrder(String deviceID, long idRoom) {
        // Only a non-null result is added to the Model; on null the parser's error text is kept
        // for getErrorDescription.
        OrderData res = newOrderRequest.newOrder(deviceID, model.getUserID(), idRoom);
        if (res != null) {
            model.addOrder(res);
        } else {
            errorDescription = newOrderRequest.getErrorDescription();
        }
        return res;
    }

    public void loadTableOrders(String deviceID, long idRoom) throws BitServiceException, Exception {
        // The first list holds the order IDs the Model stores for this room; the second holds the
        // IDs returned by the table-orders request.
        ArrayList<Long> ordersOnServer = model.getOrderIDs(idRoom);
        ArrayList<Long> ordersOnLocal = tableOrdersRequest.loadTableOrders(deviceID, model.getUserID(), idRoom);

        // Deletes each stored order the response does not list. Example: stored {1,2,3} and
        // returned {2,3,4} delete order 1; order 4 is not added here.
        for (Long idOrder : ordersOnServer) {
            if (!ordersOnLocal.contains(idOrder)) {
                model.deleteOrder(idOrder);
            }
        }

    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // The string ID is parsed to a long before loading, and a fresh parser is used for each
        // call.
        OrderResponseParser orderResponseParser = new OrderResponseParser(model);
        orderResponseParser.loadOrder(deviceID, Long.parseLong(id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        OrderResponseParser orderResponseParser = new OrderResponseParser(model);
        orderResponseParser.loadOrders(deviceID, idList);
    }

    public OrderStoreManager.TotalAndDiscount getOrderTotal(long idOrder) {
        return model.getOrderTotal(idOrder);
    }

    public void removeOrderPosition(String deviceID, long idPosition, long userId) throws Exception {
        // Only the server request is made here; the Model is not changed by this method.
        removeOrderPositionResponseParser.removeOrderPosition(deviceID, idPosition, userId);
    }

    public void deleteOrder(long idOrder) {
        model.deleteOrder(idOrder);
    }

    public void sendOrder(String deviceID, long idOrder, boolean demo) throws BitServiceException, Exception {
        // In demo mode only the Model handles the order and nothing goes to the server; otherwise
        // the order is serialized to XML and sent.
        if (demo) {
            model.demoSendOrder(idOrder);
        } else {
            sendOrderRequest.sendOrderNew(deviceID, idOrder, getOrderDataToSend(idOrder));
        }
    }

    public void printOrder(String deviceID, long idOrder, long idTipAccount, boolean demo)
            throws BitServiceException, Exception {
        if (demo) {
            model.demoPrintOrder(idOrder);
        } else {
            // The print request takes both IDs as strings.
            printOrderRequest.printOrderNew(deviceID, String.valueOf(idOrder), String.valueOf(idTipAccount));
        }
    }

    public List<TipData> getOrderTips(String deviceID, long userId) throws BitServiceException, Exception {
        // The request must run first, because getTips then reads what it left on the shared
        // parser.
        tipOrderRequest.sendTipRequestForOrderNew(deviceID, userId);
        List<TipData> res = tipOrderRequest.getTips();
        return res;
    }

    /**
     * Builds the XML body for sending an order. Example: order 7 with one item of id_nom 12,
     * quantity 2 and curs 1 gives <order id_order="7"><item id_nom="12" quantity="2"
     * curs="1">modifiers</item></order> after the XML declaration. A null item list gives an order
     * element with no items.
     */
    private String getOrderDataToSend(long idOrder) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append(String.format("<order id_order=\"%d\">", idOrder));

        OrderItemData oItem;
        ArrayList<OrderItemData> oItems = model.getOrderItems(idOrder, true);
        if (oItems != null) {
            for (int i = 0; i < oItems.size(); i++) {
                oItem = oItems.get(i);

                sb.append(String.format("<item id_nom=\"%s\" quantity=\"%s\" curs=\"%s\">",
                        oItem.getId_nom(), oItem.getQty(), oItem.getCurs()));
                // Each item's modifier markup comes from the Model and is nested inside its item
                // element.
                sb.append(model.getModifierString(oItem.getId(), 0L, true));
                sb.append("</item>");
            }
        }
        sb.append("</order>");
        // The whole body is logged before it is returned.
        Log.i(TAG, sb.toString());
        return sb.toString();
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void loadOrders(String deviceID) throws BitServiceException, Exception {
        Log.i(TAG, "loadOrders");
        AllRoomsStatResponseParser allRoomsStatResponseParser = new AllRoomsStatResponseParser(model);
        // Each key of the returned statistics is passed as the room ID to loadTableOrders, and the
        // values are not used. An exception for one key stops the loop, so later keys are skipped.
        // Hashtable keys come in no fixed order.
        Hashtable<Integer, Integer> tableStats = allRoomsStatResponseParser.getTablesStat(deviceID, model.getUserID());
        Enumeration<Integer> e = tableStats.keys();
        while (e.hasMoreElements()) {
            Integer itemId = e.nextElement();
            loadTableOrders(deviceID, itemId.intValue());
        }
    }

    public float delLastOrderItem(long id_order, long id_nom) {
        return model.delLastOrderItem(id_order, id_nom);
    }
}
