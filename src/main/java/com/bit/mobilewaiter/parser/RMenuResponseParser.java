/*
 * Turns each menu element of a server response into an RMenuData record in the model. The record
 * holds the name, the parent menu and an availability schedule by weekday, time of day and
 * optional date range. Which attributes are read depends on the server_code setting, which
 * ServerVersionResponseParser stores. A low or missing code gives every menu the fixed fallback
 * schedule.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitApplication;
import bit.lib.common.BitUtils;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.data.RMenuData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class RMenuResponseParser extends ResponseParser {

	public RMenuResponseParser(Model model) {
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
		if(eventType == xpp.START_TAG && tag.equals("menu")){
	
			final String id = xpp.getAttributeValue(null, "id");
			final String name = xpp.getAttributeValue(null, "name");
			final String id_parent = xpp.getAttributeValue(null, "id_parent");
			final String version = xpp.getAttributeValue(null, "version");			
			
			long server_code;
			boolean is1861Version = false;
			
			final BitSettingsManager sm = new BitSettingsManager();
			// The stored code is read again for every menu element. A missing setting yields 0,
			// which selects the fallback values.
			server_code = sm.getLongSetting(BitApplication.getAppContext(), "server_code", 0L);
			// Example: a stored code of 1008601 or more reads the schedule attributes from the
			// element. A code of 1008600, or the default 0, uses the constants below.
			if(server_code >= 1008601L){
				is1861Version = true;
			}				
			
			// Older servers do not send schedule attributes; use always-available defaults
			final String mon = is1861Version? xpp.getAttributeValue(null, "mon") : "1";
			final String tue = is1861Version? xpp.getAttributeValue(null, "tue") : "1";
			final String wed = is1861Version? xpp.getAttributeValue(null, "wed") : "1";
			final String thu = is1861Version? xpp.getAttributeValue(null, "thu") : "1";
			final String fri = is1861Version? xpp.getAttributeValue(null, "fri") : "1";
			final String sat = is1861Version? xpp.getAttributeValue(null, "sat") : "1";
			final String sun = is1861Version? xpp.getAttributeValue(null, "sun") : "1";
			final String start_time = is1861Version? xpp.getAttributeValue(null, "start_time") : "00:00:00";
			final String finish_time = is1861Version? xpp.getAttributeValue(null, "finish_time") : "23:59:59";
			final String use_period = is1861Version? xpp.getAttributeValue(null, "use_period") : "0";
			final String start_date = is1861Version? xpp.getAttributeValue(null, "start_date") : "1970-01-01";
			final String finish_date = is1861Version? xpp.getAttributeValue(null, "finish_date") : "2100-01-01";
						
			// Weekday flags and use_period are converted with true as their fallback argument. The
			// two times go through the ISO 8601 time converter and the two dates through the ISO
			// 8601 date converter.
			model.addRMenu(
					new RMenuData(
							BitUtils.Str2Long(id),
							BitUtils.Str2Long(version),
							name,
							BitUtils.Str2Long(id_parent),
							BitUtils.Str2Boolean(mon,true),
							BitUtils.Str2Boolean(tue,true),
							BitUtils.Str2Boolean(wed,true),
							BitUtils.Str2Boolean(thu,true),
							BitUtils.Str2Boolean(fri,true),
							BitUtils.Str2Boolean(sat,true),
							BitUtils.Str2Boolean(sun,true),
							BitUtils.ISO8601TimeStr2Date(start_time),
							BitUtils.ISO8601TimeStr2Date(finish_time),
							BitUtils.Str2Boolean(use_period,true),
							BitUtils.ISO8601DateStr2Date(start_date),
							BitUtils.ISO8601DateStr2Date(finish_date)));
			dataChanged = true;
		}
	}

}
