/*
 * Turns each user element of a server response into a UserData record with id, version, name and
 * pin_hash, adds it to the model and sets dataChanged. Other events are ignored.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.UserData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class UserResponseParser extends ResponseParser {
	public UserResponseParser(final Model model) {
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
		if(eventType == xpp.START_TAG && tag.equals("user")){
			final String id = xpp.getAttributeValue(null, "id");
			final String name = xpp.getAttributeValue(null, "name");
			final String version = xpp.getAttributeValue(null, "version");
			final String pin_hash = xpp.getAttributeValue(null, "pin_hash");
			
			// pin_hash is passed on as the raw attribute string, with no conversion here.
			model.addUser(new UserData(BitUtils.Str2Long(id),BitUtils.Str2Long(version),name,pin_hash));
			dataChanged = true;
		}
	}
}
