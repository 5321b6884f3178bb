/*
 * Turns menu_item elements from a server response into MenuItemData records and hands each one to
 * the model. Only start tags named menu_item are used, and each one adds a record and sets
 * dataChanged.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.MenuItemData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class MenuItemResponseParser extends ResponseParser {
    public MenuItemResponseParser(Model model) {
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
        if (eventType == XmlPullParser.START_TAG && tagName.equals("menu_item")) {
            // make data from attrs and send to model
            String id = xpp.getAttributeValue(null,"id");
            String version = xpp.getAttributeValue(null,"version");
            String id_menu = xpp.getAttributeValue(null,"id_menu");
            String id_nomenclature = xpp.getAttributeValue(null,"id_nomenclature");
            String pos = xpp.getAttributeValue(null,"pos");
            // The name argument is always an empty string. Id, version, menu id, nomenclature id
            // and position are each converted with Str2Long, without a fallback argument.
            model.addMenuItem(new MenuItemData(BitUtils.Str2Long(id), BitUtils.Str2Long(version), "",
                    BitUtils.Str2Long(id_menu),  BitUtils.Str2Long(id_nomenclature), BitUtils.Str2Long(pos)));
            dataChanged = true;
        }
    }
}
