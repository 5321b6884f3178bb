/*
 * Syncs nomenclature items. Its versions request carries the current menu_mode setting, so the
 * server can answer for the configured menu layout. Items are loaded through a
 * NomenclatureResponseParser built on the shared Model: one item by its URL, or a batch by POST.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.parser.NomenclatureResponseParser;

import java.util.List;

public class NomenclatureManager extends Manager {

    // constructor
    public NomenclatureManager(Context context, ResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager, model);
    }

    // implements superclass functions

    @Override
    protected int getDataType() {
        return Model.NOMENCLATURE;
    }

    @Override
    protected String getVersionType() {
        return "nomenclature";
    }

    @Override
    protected String getVersionsSubURL() {
        SettingsManager sm = new SettingsManager();
        // The setting is read on every call, so a changed menu_mode applies to the next versions
        // request; the two-level constant is used when no value is stored.
        long menuMode = sm.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
        // Example: a stored mode of 2 gives "/wt_nomenclature_versions?r_menu=2&did=", with the
        // device ID following did=.
        String res = "/wt_nomenclature_versions?r_menu=" + Long.toString(menuMode) + "&did=";
        return res;
    }

    @Override
    protected String getItemSubURL() {
        return "/wt_nomenclature_item?did=";
    }

    @Override
    protected void loadDataItem(String deviceID, String id) throws BitServiceException, Exception {
        // A fresh parser is used for each call and loads one nomenclature item.
        NomenclatureResponseParser loader = new NomenclatureResponseParser(model);
        loader.loadXML(buildItemRequestUrl(deviceID, id));
    }

    @Override
    protected void loadDataItems(String deviceID, List<String> idList) throws BitServiceException, Exception {
        // Batch load: the ID list is sent by POST to the items URL in one request.
        NomenclatureResponseParser loader = new NomenclatureResponseParser(model);
        loader.loadXMLPost(buildItemsRequestUrl(deviceID), idList);

    }


}
