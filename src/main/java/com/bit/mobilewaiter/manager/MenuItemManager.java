/*
 * Syncs menu items. It gives the shared sync logic its version key and server endpoints, and it
 * loads item data through a MenuItemResponseParser built on the shared Model.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.MenuItemResponseParser;

import java.util.List;

public class MenuItemManager extends Manager {

    // constructor
    public MenuItemManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.MENU_ITEM;
    }

    @Override
    protected String getVersionType() {
        // Name under which the version number for this data kind is tracked.
        return "menu_items";
    }

    @Override
    protected String getVersionsSubURL() {
        return "/wt_menu_items_versions?did=";
    }

    @Override
    protected String getItemSubURL() {
        return "/wt_menu_item_item?did=";
    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // A fresh parser is used for each call and loads one item from its item URL.
        MenuItemResponseParser loader = new MenuItemResponseParser(model);
        loader.loadXML(buildItemRequestUrl(deviceID, id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        // Batch load: the ID list is sent by POST to the items URL built for this device, so many
        // items are fetched in one request.
        MenuItemResponseParser loader = new MenuItemResponseParser(model);
        loader.loadXMLPost(buildItemsRequestUrl(deviceID), idList);

    }


}
