/*
 * Turns each table element of a server response into a TableData added to the model, carrying its
 * room through id_room, and sets dataChanged. Other events pass through untouched.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.TableData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class TableResponseParser extends ResponseParser {
	
	public TableResponseParser(Model model) {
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
		if(eventType == xpp.START_TAG && tag.equals("table")){
			final String id = xpp.getAttributeValue(null, "id");
			final String name = xpp.getAttributeValue(null, "name");
			final String version = xpp.getAttributeValue(null, "version");
			final String id_room = xpp.getAttributeValue(null, "id_room");
			// The name is stored as read, while id, version and id_room are converted with
			// Str2Long.
			model.addTable(new TableData(BitUtils.Str2Long(id),BitUtils.Str2Long(version),name, BitUtils.Str2Long(id_room)));
			dataChanged = true;
		}
	}

}
