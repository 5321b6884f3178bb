/*
 * Sends an order to the server and, after the response is parsed, removes that order's sent items
 * from the model through deleteSentOrderItems. sendOrderNew stores the order id in a field before
 * loadXML so that processData can pass it on as a string.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.Base64;
import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class SendOrderResponseParser extends ResponseParser {
	private static String subUrl = "/wt_send_order?did=";
	
	private long orderId;
	
	public SendOrderResponseParser(Model model) {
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
	protected void processData(final int eventType, String tag, XmlPullParser xpp) {		
		Log.i(TAG, "order sent success");
		model.deleteSentOrderItems(String.valueOf(orderId));
	}
	
    public void sendOrderNew(final String mid, final long orderId, final String data) throws BitServiceException, Exception {
    	this.orderId = orderId;
    	
       	final BitSettingsManager sm = new BitSettingsManager();
    	final StringBuilder url = sm.getServerUrl();

    	url.append(subUrl);
    	url.append(mid);
    	url.append("&data=");
    	// The order payload is Base64-encoded and placed in the data query parameter, after the
    	// device value in did.
    	url.append(Base64.encodeString(data).toString());
    	
    	loadXML(url.toString());
    }	
}
