/*
 * Requests per-table order counts from the server and returns them as a map from table id to order
 * count. getTablesStat creates a fresh map, builds the request URL from the configured server
 * address, the device id and the user id, and calls loadXML. processData adds one entry to that
 * map for each table start tag. The map is returned once loadXML returns, and the next call starts
 * again from an empty map.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.mvc.Model;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class AllRoomsStatResponseParser extends ResponseParser {
    /**
     * processData writes into this map, so it must exist before loadXML runs; getTablesStat
     * replaces it on every call.
     */
    Hashtable<Integer, Integer> stat;

    private static String subUrl = "/wt_all_room_stat?did=";

    private String errorDescription;
    private int errorCode;

    public AllRoomsStatResponseParser(Model model) {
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
    protected void processData(int eventType, String tagName, XmlPullParser xpp)
    {
        if (eventType == XmlPullParser.START_TAG ) {
            if (tagName.equals("table")) {
                String id = xpp.getAttributeValue(null, "id");
                String orders = xpp.getAttributeValue(null, "orders");
                // Both attributes are parsed with parseInt, so a missing or non-numeric value
                // throws NumberFormatException. A repeated table id overwrites the earlier count.
                stat.put(Integer.parseInt(id), Integer.parseInt(orders));
            }
        }
    }

    public Hashtable<Integer, Integer> getTablesStat(String android_id, long id_user) throws BitServiceException, Exception {
        stat = new Hashtable<Integer, Integer>();
        BitSettingsManager settingsManager = new BitSettingsManager();
        StringBuilder url = settingsManager.getServerUrl();
        url.append(subUrl);
        url.append(android_id);
        url.append("&id_user=");
        url.append(id_user);
        Log.i(TAG, url.toString());
        loadXML(url.toString());
        return stat;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
