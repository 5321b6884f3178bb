/*
 * Syncs nomenclature prices. The versions URL carries the current menu_mode setting, and
 * single-item URLs use the price endpoint with an id parameter. A PriceResponseParser built on the
 * shared Model loads single items by their URL and batches by POST.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.PriceResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class PriceManager extends Manager {

    // constructor
    public PriceManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.PRICE;
    }

    @Override
    protected String getVersionType() {
        return "nom_prices";
    }

    @Override
    protected String getVersionsSubURL() {
        SettingsManager sm = new SettingsManager();
        // The setting is read on every call, so a changed menu_mode applies to the next versions
        // request; the two-level constant is used when no value is stored.
        long menuMode = sm.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
        // Example: a stored mode of 2 gives "/wt_nom_prices_versions2?r_menu=2&did=".
        String res = "/wt_nom_prices_versions2?r_menu=" + Long.toString(menuMode) + "&did=";
        return res;
    }

    @Override
    protected String getItemSubURL() {
        return "/wt_nom_price_item2?did=";
    }

    @Override
    protected String buildItemRequestUrl(String did, String id) throws UnsupportedEncodingException {
        BitSettingsManager sm = new BitSettingsManager();
        StringBuilder url = sm.getServerUrl();
        url.append(getItemSubURL());
        url.append(did);
        url.append("&id=");
        url.append(id);
        Log.i(TAG, url.toString());
        return url.toString();
    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // A fresh parser is used for each call and loads one price from the URL built above.
        PriceResponseParser loader = new PriceResponseParser(model);
        loader.loadXML(buildItemRequestUrl(deviceID, id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        // Batch load: the ID list is sent by POST to the items URL in one request.
        PriceResponseParser loader = new PriceResponseParser(model);
        loader.loadXMLPost(buildItemsRequestUrl(deviceID), idList);

    }

}
