/*
 * Asks the server to print an order. printOrderNew builds the request URL and hands it to loadXML.
 * Each event passed to processData only logs success, and the inherited after-step stores the
 * server time in the model.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class PrintOrderResponseParser extends ResponseParser {

	private static String subUrl = "/wt_precheck?did=";
	
	public PrintOrderResponseParser(Model model) {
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
		Log.i(TAG, "order print success");
	}	
	
    /**
     * Example: mid "7", idOrder "15" and idTip "2" append /wt_precheck?did=7&id=15&id_tip=2 to the
     * server URL.
     */
    public void printOrderNew(final String mid, final String idOrder, final String idTip) throws BitServiceException, Exception {    	
    	final BitSettingsManager sm = new BitSettingsManager();
    	final StringBuilder url = sm.getServerUrl();

    	url.append(subUrl);
    	url.append(mid);
    	url.append("&id=");
    	url.append(idOrder);
    	url.append("&id_tip=");
    	url.append(idTip);

    	loadXML(url.toString());
    } 
	
}
