/*
 * Syncs order contents from the server into the model, either for one order by id or for several
 * orders sent in a POST body. Each order start tag saves the order header and totals and records
 * the ids of positions already stored for that order. Each position tag that follows is stored
 * again only if its version is newer, and modifier tags attach to the position last stored this
 * way. At the order end tag, stored positions missing from the response are deleted, so each
 * order's start and end tags must enclose its positions.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.mvc.Model;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class OrderResponseParser extends ResponseParser {
    /**
     * Id that addOrderItem returned for the current position, or -1 when the position was not
     * stored again. Modifier tags check it before attaching.
     */
    private long id_order_item = -1;
    /**
     * Set by loadOrder, and overwritten by an order tag that has an id_order attribute. Positions
     * and modifiers are stored under this id.
     */
    private long id_order;

    private static String subUrl = "/wt_order_content?did=";

    /**
     * Position ids that the model held for the current order before parsing. At the order end tag,
     * any of these not in loadedIDs are deleted.
     */
    private ArrayList<Long> storedIDs;
    /**
     * Position ids seen in this response for the current order, whether or not they were stored
     * again.
     */
    private ArrayList<Long> loadedIDs;
    /**
     * When true, every position of the order gets the precheck status, whatever its printed,
     * cooked and delivered flags are.
     */
    private boolean isPrecheck;


    public OrderResponseParser(Model model) {
        super(model);
    }
    @Override
    protected void beforeParseLoadResponse() {
    }

    @Override
    protected void afterParseLoadResponse() {
        super.afterParseLoadResponse();
    }

    @Override
    protected void processData(int eventType, String tagName, XmlPullParser xpp) {
        if (eventType == XmlPullParser.START_TAG && tagName.equals("order")) {
            String id_order_string = xpp.getAttributeValue(null,"id_order");
            if (id_order_string!=null) {
                // Without the attribute, the earlier id stays in use. An unreadable value becomes
                // 0.
                id_order = BitUtils.Str2Long(id_order_string, Long.valueOf(0));
            }
            // Taken before any position is handled, so positions added during this parse are not
            // in the list.
            storedIDs = model.getSentOrderItemPositionIDs(id_order);
            loadedIDs = new ArrayList<Long>();
            isPrecheck = false;
            String precheck = xpp.getAttributeValue(null,"precheck");
            // Only the value 1, after trimming, marks a precheck. The same test chooses the order
            // type below.
            isPrecheck = precheck.trim().equalsIgnoreCase("1");

            String session_num = xpp.getAttributeValue(null,"session_num");
            String sMinutes = xpp.getAttributeValue(null,"minutes");
            String sVer = xpp.getAttributeValue(null,"version");
            String sUserID = xpp.getAttributeValue(null,"id_user");
            String sTableID = xpp.getAttributeValue(null,"id_table");

            String total = xpp.getAttributeValue(null,"summ");
            String order_discount = xpp.getAttributeValue(null,"discount_summ");

            long ver = BitUtils.Str2Long(sVer, Long.valueOf(-1));
            long minutes = BitUtils.Str2Long(sMinutes, Long.valueOf(0));
            long id_table = BitUtils.Str2Long(sTableID, Long.valueOf(-1));
            long id_user =  BitUtils.Str2Long(sUserID, Long.valueOf(-1));

            int type;
            if (precheck.trim().equalsIgnoreCase("1")) {
                type =  Constants.COOK_STATUS_PRECHECK;
            } else {
                type =  Constants.COOK_STATUS_SENT;
            }

            // The order header is replaced only when the server's version is newer than the
            // model's. Totals are updated in every case.
            if (ver>model.getOrderVer(id_order)) {
                model.addOrder(new OrderData(id_order, ver, session_num, id_table, type, minutes, id_user, type));
            }
            model.updateOrderTotal(id_order, total, order_discount);
        }
        if (eventType == XmlPullParser.START_TAG && tagName.equals("position")) {
            String id_position = xpp.getAttributeValue(null,"id_position");
            String id_nom = xpp.getAttributeValue(null,"id_nom");
            String nom_name = xpp.getAttributeValue(null,"name");
            String nom_unit = xpp.getAttributeValue(null,"unit");
            String price = xpp.getAttributeValue(null,"price");
            String quantity = xpp.getAttributeValue(null,"quantity");
            String discount = xpp.getAttributeValue(null,"discount");
            String course = xpp.getAttributeValue(null,"curs");
            boolean printed = getBooleanAttribute(xpp, null, "printed");
            boolean cooked = getBooleanAttribute(xpp, null, "cooked");
            boolean delivered = getBooleanAttribute(xpp, null, "delivered");
            String sVer = xpp.getAttributeValue(null,"version");
            long ver = BitUtils.Str2Long(sVer, Long.valueOf(0));

            int cook_status;
            // For a sent order, the later flag wins: printed, then cooked, then delivered.
            // Example: printed and cooked true with delivered false gives COOK_STATUS_READY.
            if (isPrecheck) {
                cook_status = Constants.COOK_STATUS_PRECHECK;
            } else {
                //Заведен, готов, доставлен
                cook_status = Constants.COOK_STATUS_SENT;  // новый
                if (printed) {
                    cook_status = Constants.COOK_STATUS_PRINTED;
                }
                if (cooked) {
                    cook_status = Constants.COOK_STATUS_READY;
                }
                if (delivered) {
                    cook_status = Constants.COOK_STATUS_DELIVERED;
                }
            }

            // A missing or unreadable course uses COOK_COURSE_DEFAULT.
            int curs = BitUtils.Str2Integer(course, Constants.COOK_COURSE_DEFAULT);
            long id_pos = BitUtils.Str2Long(id_position, Long.valueOf(-1));

            // The modifiers that follow belong to this position, so they are added only when it is
            // stored anew.
            id_order_item = -1;
            // The version is looked up by the raw string id, but the delete uses the parsed id.
            // The old row is removed before the new one is added. Quantity, price and discount
            // must be numeric, or parseFloat throws.
            if (ver>model.getOrderItemVer(id_position)) {
                model.deleteOrderItemPosition(id_pos);
                id_order_item = model.addOrderItem(id_order, Long.parseLong(id_nom),
                        Float.parseFloat(quantity), Float.parseFloat(price), Float.parseFloat(discount),
                        nom_name, nom_unit, true, printed,
                        cook_status, curs, id_pos);
            }
            // Added even when the position was not stored again, so unchanged positions survive
            // the deletion at the order end.
            loadedIDs.add(id_pos);

            dataChanged = true;
        }
        if (eventType == XmlPullParser.START_TAG && (tagName.equals("mod_inf") || tagName.equals("mod_nom"))) {
            String id_mod = xpp.getAttributeValue(null,"id_mod");
            String id_mod_info = xpp.getAttributeValue(null,"id");

            // mod_inf tags always use quantity 1 and price 0. Only mod_nom tags read these values
            // from attributes.
            String mod_qty = "1";
            String mod_price = "0";
            if (tagName.equals("mod_nom")) {
                mod_qty = xpp.getAttributeValue(null,"quantity");
                mod_price = xpp.getAttributeValue(null,"price");
            }

            // Modifiers of positions that were not stored again are skipped, but dataChanged is
            // still set.
            if (id_order_item >= 0) {
                model.addOrderModifier(id_order_item, id_mod, id_mod_info, mod_qty, mod_price);
            }
            dataChanged = true;
        }
        if (eventType == XmlPullParser.END_TAG && tagName.equals("order")) {
            // drop stored positions that the server no longer returns
            for (long id : storedIDs) {
                // Example: stored ids 5, 6 and 7 with loaded ids 5 and 7 delete position 6 only.
                if (!loadedIDs.contains(id)) {
                    model.deleteOrderItemPosition(id);
                }
            }
        }
    }

    public void loadOrder(String android_id , long id_order) throws BitServiceException, Exception {
        // Set in advance so that an order tag without id_order still stores its data under the
        // requested order.
        this.id_order=id_order;
        BitSettingsManager settingsManager = new BitSettingsManager();
        StringBuilder url = settingsManager.getServerUrl();
        url.append(subUrl);
        url.append(android_id);
        url.append("&id_order=");
        url.append(id_order);
        Log.i(TAG, url.toString());
        loadXML(url.toString());
    }
    public void loadOrders(String android_id , List<String> orderNumbers) throws BitServiceException, Exception {
        BitSettingsManager settingsManager = new BitSettingsManager();
        StringBuilder url = settingsManager.getServerUrl();
        url.append(subUrl);
        url.append(android_id);
        Log.i(TAG, url.toString());
        // No id_order parameter is added here. The order numbers go to loadXMLPost, and the
        // per-order state is reset at each order start tag, which lets one response carry several
        // orders.
        loadXMLPost(url.toString(), orderNumbers);
    }
}
