/*
 * Loads the orders at a table for a user. loadTableOrders stores the table, user and device in
 * fields, fetches the order list and returns the ids found. For each order element, processData
 * records the id. When the server version is newer than the model's, it adds a fresh OrderData and
 * loads that order's details at once with a nested OrderResponseParser. Failures from those nested
 * loads are kept instead of thrown during parsing, and are rethrown after loadXML returns.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.mvc.Model;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TableOrdersResponseParser extends ResponseParser {	

	private long id_table;
	private long id_user;
	private String deviceId;
	/**
	 * Holds the last failure from a nested order load. loadTableOrders throws it once parsing
	 * finishes.
	 */
	private Exception error;
	
	private static String subUrl = "/wt_table_orders?did=";
	
	private ArrayList<Long> orderIDs;
	
	public TableOrdersResponseParser(Model model) {
		super(model);
	}
	
	@Override
	protected void beforeParseLoadResponse() {
		// A new list is made for each parse, so ids from an earlier call are not mixed in.
		// loadTableOrders returns this same list.
		orderIDs = new ArrayList<Long>();		
	}

	@Override
	protected void afterParseLoadResponse() {
		super.afterParseLoadResponse();
	}
	
	@Override
	protected void processData(final int eventType, final String tag,
			final XmlPullParser xpp) {
		if(eventType == xpp.START_TAG && tag.equals("order")){
			final String id = xpp.getAttributeValue(null, "id");

			final String session_num = xpp.getAttributeValue(null, "session_num");
			final String precheck = xpp.getAttributeValue(null, "precheck");
			final String sMinutes = xpp.getAttributeValue(null, "minutes");
			final String sVer = xpp.getAttributeValue(null, "version");
			
			long ver = BitUtils.Str2Long(sVer, Long.valueOf(-1L));
			
			long minutes = BitUtils.Str2Long(sMinutes, Long.valueOf(0L));
			
			int type;
			
			// order type: 6 = precheck printed, 3 = sent order
			if(precheck.trim().equalsIgnoreCase("1")){
				type = Constants.COOK_STATUS_PRECHECK;				
			} else {
				type = Constants.COOK_STATUS_SENT;
			}
									
			long id_order = BitUtils.Str2Long(id, Long.valueOf(-1L));
			
			orderIDs.add(id_order);

			// Only orders whose version is higher than the model's stored one are re-added and
			// reloaded, but every order id is still collected above.
			if(ver > model.getOrderVer(id_order)){
				model.addOrder(new OrderData(id_order, ver, session_num, id_table, type, minutes, id_user, type));
				OrderResponseParser orderResponseParser = new OrderResponseParser(model);
				
				try {
					orderResponseParser.loadOrder(deviceId, id_order);
				}catch(BitServiceException ex){
					error = ex;
					ex.printStackTrace();
				}catch (Exception ex) {
					error = ex;
					ex.printStackTrace();
				}				
			}
			
			dataChanged = true;
		}
	}	
	
    public ArrayList<Long> loadTableOrders(final String deviceId, final long userId, final long tableId) throws BitServiceException, Exception {   	
    	id_table = tableId;
    	id_user = userId;
    	this.deviceId = deviceId;
    	
    	final BitSettingsManager sm = new BitSettingsManager();
    	final StringBuilder url = sm.getServerUrl();

    	url.append(subUrl);
    	url.append(deviceId);
    	url.append("&id_table=");
    	url.append(tableId);
    	url.append("&id_user=");
   		url.append(userId);

   		Log.i(TAG, url.toString());
   		
    	loadXML(url.toString());
    	
    	
    	
    	if(error != null){
    		throw error;
    	}
    	
    	return orderIDs;
    }
}
