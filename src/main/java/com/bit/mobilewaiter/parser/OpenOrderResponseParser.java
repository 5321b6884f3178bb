/*
 * Asks the server to open a new order for a table and turns the reply into an OrderData. newOrder
 * builds the URL from the server address, the device id, the user id and the table id, resets the
 * result fields, and calls loadXML. processData reads the texts of the new_order_id and
 * session_num elements into those fields. Exceptions from loading are caught and their messages
 * stored in errorDescription, so newOrder returns null instead of throwing.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.mvc.Model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpenOrderResponseParser extends ResponseParser {

    /**
     * Stays at -1 unless the reply has a non-empty new_order_id. newOrder treats any negative
     * value as failure.
     */
    private int orderId;
    private String orderName;
    private static String subUrl = "/wt_open_order?did=";

    private String errorDescription;
    private int errorCode;


    public OpenOrderResponseParser(Model model) {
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
        if (eventType == XmlPullParser.START_TAG) {
            if (tagName.equals("new_order_id")) {
                String number = null;
                try {
                    number = xpp.nextText();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    errorDescription = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorDescription = e.getMessage();
                }
                // Empty or unreadable text gives -1, so newOrder returns null. A non-numeric value
                // makes parseInt throw NumberFormatException.
                if (number!=null && number.length()>0) {
                    orderId = Integer.parseInt(number);
                } else {
                    orderId = -1;
                }
            } else if (tagName.equals("session_num")) {
                try {
                    // The session number text becomes the order name. If reading fails, the name
                    // is set to an empty string.
                    orderName = xpp.nextText();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    errorDescription = e.getMessage();
                    orderName="";
                } catch (IOException e) {
                    e.printStackTrace();
                    errorDescription = e.getMessage();
                    orderName="";
                }
            }
        }
    }

    public OrderData newOrder(String android_id , long id_user, long id_table) {
        BitSettingsManager settingsManager = new BitSettingsManager();
        StringBuilder url = settingsManager.getServerUrl();
        url.append(subUrl);
        url.append(android_id);
        url.append("&id_user=");
        url.append(id_user);
        url.append("&id_table=");
        url.append(id_table);
        Log.i(TAG, url.toString());
        // Results from an earlier call are cleared first, so a failed load cannot return the
        // previous order.
        orderId = -1;
        orderName = "";
        errorDescription = null;
        try {
            loadXML(url.toString());
        } catch (BitServiceException e) {
            e.printStackTrace();
            orderId = -1;
            orderName = "";
            errorDescription = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            orderId = -1;
            orderName = "";
            errorDescription = e.getMessage();
        }
        // Zero counts as a valid id. Example: a reply with new_order_id 42 and session_num 7 gives
        // an order with id 42 and name 7, the given table and user, zeros in the two numeric
        // slots, and COOK_STATUS_EDIT in both status slots.
        if (orderId>=0) {
            return new OrderData(orderId, 0, orderName, id_table, Constants.COOK_STATUS_EDIT, 0L, id_user, Constants.COOK_STATUS_EDIT);
        } else {
            return null;
        }

    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
