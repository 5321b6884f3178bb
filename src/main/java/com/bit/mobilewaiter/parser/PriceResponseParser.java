/*
 * Turns each nom_price element of a server response into a PriceData record in the model, tying a
 * price to an id_nom and an id_room. Other events are ignored.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.data.PriceData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class PriceResponseParser extends ResponseParser {

	public PriceResponseParser(final Model model) {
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
		if(eventType == xpp.START_TAG && tag.equals("nom_price")){
			
			final String id = xpp.getAttributeValue(null, "id");
			final String id_nom = xpp.getAttributeValue(null, "id_nom");
			final String id_room = xpp.getAttributeValue(null, "id_room");			
			final String price = xpp.getAttributeValue(null, "price");
			final String version = xpp.getAttributeValue(null, "version");
			
			// The price attribute is converted with a 0f fallback. The id, version, id_nom and
			// id_room attributes go through the single-argument Str2Long.
			model.addPrice(new PriceData(BitUtils.Str2Long(id),BitUtils.Str2Long(version),
							BitUtils.Str2Long(id_nom),
							BitUtils.Str2Long(id_room),
							BitUtils.Str2Float(price,0f)));
			
			dataChanged = true;
		}
	}

}
