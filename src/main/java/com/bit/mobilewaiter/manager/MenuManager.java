/*
 * Syncs menus. It gives the shared sync logic the "menus" version key and the menu endpoints, and
 * it loads data through a MenuResponseParser built on the shared Model.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.MenuResponseParser;

import java.util.List;

public class MenuManager extends Manager {

    // constructor
    public MenuManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.MENU;
    }

    @Override
    protected String getVersionType() {
        return "menus";
    }

    @Override
    protected String getVersionsSubURL() {
        return "/wt_menu_versions?did=";
    }

    @Override
    protected String getItemSubURL() {
        // Endpoint for fetching single menus; the device ID is appended after did=.
        return "/wt_menu_item?did=";
    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // A fresh parser is used for each call and loads one menu from its item URL.
        MenuResponseParser loader = new MenuResponseParser(model);
        loader.loadXML(buildItemRequestUrl(deviceID, id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        // Batch load: the ID list is sent by POST to the items URL, so several menus are fetched
        // in one request.
        MenuResponseParser loader = new MenuResponseParser(model);
        loader.loadXMLPost(buildItemsRequestUrl(deviceID), idList);

    }


}
