/*
 * Reads each menu_item element of a server response and adds it to the model as a MenuItemData.
 * That record links a nomenclature entry to a menu at a position. Other elements are skipped, and
 * dataChanged is set only after an item is added.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.MenuItemData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class RMenuItemResponseParser extends ResponseParser {
	
	public RMenuItemResponseParser(final Model model) {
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
	protected void processData(final int eventType, final String tag,
			final XmlPullParser xpp) {
		if(eventType == xpp.START_TAG && tag.equals("menu_item")){
	
			final String id = xpp.getAttributeValue(null, "id");
			final String version = xpp.getAttributeValue(null, "version");
			final String id_menu = xpp.getAttributeValue(null, "id_menu");
			final String id_nomenclature = xpp.getAttributeValue(null, "id_nomenclature");
			final String pos = xpp.getAttributeValue(null, "pos");
			
			// The name slot gets an empty string because no name attribute is read from menu_item.
			// The ids, version and pos go through Str2Long.
			model.addRMenuItem(
					new MenuItemData(
							BitUtils.Str2Long(id),
							BitUtils.Str2Long(version),
							"",
							BitUtils.Str2Long(id_menu),
							BitUtils.Str2Long(id_nomenclature),
							BitUtils.Str2Long(pos)));
			dataChanged = true;
		}
	}

}
