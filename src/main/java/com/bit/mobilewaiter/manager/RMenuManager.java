/*
 * Syncs r-menus. It gives the shared sync logic the "r_menus" version key and the r-menu
 * endpoints, and it loads data through an RMenuResponseParser built on the shared Model.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.RMenuResponseParser;

import java.util.List;

public class RMenuManager extends Manager {

    // constructor
    public RMenuManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.RMENU;
    }

    @Override
    protected String getVersionType() {
        return "r_menus";
    }

    @Override
    protected String getVersionsSubURL() {
        return "/wt_r_menu_versions?did=";
    }

    @Override
    protected String getItemSubURL() {
        // Endpoint for fetching single r-menus; the device ID is appended after did=.
        return "/wt_r_menu_item?did=";
    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // A fresh parser is used for each call and loads one r-menu from its item URL.
        RMenuResponseParser loader = new RMenuResponseParser(model);
        loader.loadXML(buildItemRequestUrl(deviceID, id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        // Batch load: the ID list is sent by POST to the items URL in one request.
        RMenuResponseParser loader = new RMenuResponseParser(model);
        loader.loadXMLPost(buildItemsRequestUrl(deviceID), idList);

    }

}
