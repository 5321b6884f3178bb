/*
 * Syncs r-menu items. It gives the shared sync logic the "r_menu_items" version key and the
 * matching endpoints, and it loads data through an RMenuItemResponseParser built on the shared
 * Model.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.RMenuItemResponseParser;

import java.util.List;

public class RMenuItemManager extends Manager {

    // constructor
    public RMenuItemManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.RMENU_ITEM;
    }

    @Override
    protected String getVersionType() {
        return "r_menu_items";
    }

    @Override
    protected String getVersionsSubURL() {
        return "/wt_r_menu_items_versions?did=";
    }

    @Override
    protected String getItemSubURL() {
        // Endpoint for fetching single items; the device ID is appended after did=.
        return "/wt_menu_item_item?did=";
    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // A fresh parser is used for each call and loads one item from its item URL.
        RMenuItemResponseParser loader = new RMenuItemResponseParser(model);
        loader.loadXML(buildItemRequestUrl(deviceID, id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        // Batch load: the ID list is sent by POST to the items URL, so many items are fetched in
        // one request.
        RMenuItemResponseParser loader = new RMenuItemResponseParser(model);
        loader.loadXMLPost(buildItemsRequestUrl(deviceID), idList);

    }

}
