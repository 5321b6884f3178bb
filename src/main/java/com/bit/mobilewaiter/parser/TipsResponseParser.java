/*
 * Requests the tips for a user and collects each tip element into a TipData list. Callers read
 * that list through getTips after sendTipRequestForOrderNew returns. It extends BitResponseParser
 * directly, so nothing goes to a Model and no server time is stored.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;
import bit.lib.parser.BitResponseParser;

import com.bit.mobilewaiter.data.TipData;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class TipsResponseParser extends BitResponseParser {

	private static String subUrl = "/wt_tips?did=";
	private List<TipData> tips;

	@Override
	protected void beforeParseLoadResponse() {
		// A fresh list is made for each parse, so getTips reflects only the latest response.
		tips = new ArrayList<TipData>();
	}

	@Override
	protected void afterParseLoadResponse() {
	}

	@Override
	protected void processData(int eventType, String tag, XmlPullParser xpp) {
		try {
			if(eventType == xpp.START_TAG && tag.equals("tip")){
				
				final String idAttribute = xpp.getAttributeValue(null, "id");
				final String nameAttribute = xpp.getAttributeValue(null, "name");
				// The id goes through Long.parseLong, so a missing or non-numeric id throws. The
				// catch below handles it, and only that tip is dropped.
				this.tips.add(new TipData(Long.parseLong(idAttribute), nameAttribute));
				
				Log.i(TAG, "Tip id: "+idAttribute+", name: "+nameAttribute);
			}			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
    public void sendTipRequestForOrderNew(final String deviceID, final long idUser) throws BitServiceException, Exception {
       	final BitSettingsManager sm = new BitSettingsManager();
    	final StringBuilder url = sm.getServerUrl();

    	url.append(subUrl);
    	url.append(deviceID);
    	url.append("&id_user=");
    	url.append(idUser);
    	
    	Log.i(TAG, url.toString());
    	loadXML(url.toString());
    }

	public List<TipData> getTips() {
		return this.tips;
	}

	public void setTips(List<TipData> tips) {
		this.tips = tips;
	}
}
