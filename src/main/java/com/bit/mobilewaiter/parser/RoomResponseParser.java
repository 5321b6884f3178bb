/*
 * Turns each room element of a server response into a RoomData record (id, version, name) added to
 * the model, and sets dataChanged. Other events are ignored.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.RoomData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class RoomResponseParser extends ResponseParser {
	
	public RoomResponseParser(Model model) {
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
		if(eventType == xpp.START_TAG && tag.equals("room")){
			final String id = xpp.getAttributeValue(null, "id");
			final String name = xpp.getAttributeValue(null, "name");
			final String version = xpp.getAttributeValue(null, "version");
			
			// The name is stored as read, while id and version go through Str2Long.
			model.addRoom(new RoomData(BitUtils.Str2Long(id),BitUtils.Str2Long(version),name));
			dataChanged = true;
		}
	}

}
