/*
 * Asks the server to delete one order position and, once the response is parsed, removes the same
 * position from the model. removeOrderPosition stores the id in a field before calling loadXML,
 * because processData has no other way to know which position the response refers to.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class RemoveOrderPositionResponseParser extends ResponseParser {
	
	private static String subUrl = "/wt_remove_order_position?did=";
	
	/**
	 * Set by removeOrderPosition and read in processData. It holds the id used by the most recent
	 * request.
	 */
	private long orderPositionId;
	
	public RemoveOrderPositionResponseParser(Model model) {
		super(model);
	}
	
	@Override
	protected void beforeParseLoadResponse() {
	}

	@Override
	protected void afterParseLoadResponse() {
		// server date time is not updated when removing an order position
	}

	@Override
	protected void processData(final int eventType, String tag, XmlPullParser xpp) {
		Log.i(TAG, "order position with id=" + orderPositionId + " remove success");
		
		model.deleteOrderItemPosition(orderPositionId);		
	}	
	
    public void removeOrderPosition(final String deviceId, final long orderPositionId, final long userId) throws Exception {    	
    	this.orderPositionId = orderPositionId;
    	
    	final BitSettingsManager sm = new BitSettingsManager();
    	final StringBuilder url = sm.getServerUrl();

    	url.append(subUrl);
    	url.append(deviceId);
    	url.append("&id_order_position=");
    	url.append(orderPositionId);
    	url.append("&id_user=");
    	url.append(userId);

    	loadXML(url.toString());
    } 
}
