/*
 * Reads the sys_server_version element and saves its text as the long server_code setting.
 * RMenuResponseParser uses that setting to choose which menu attributes to read. No Model is
 * involved.
 */
package com.bit.mobilewaiter.parser;

import android.content.Context;

import bit.lib.common.BitApplication;
import bit.lib.common.BitUtils;
import bit.lib.manager.BitSettingsManager;
import bit.lib.parser.BitResponseParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerVersionResponseParser extends BitResponseParser {

	private Context context;
	private BitSettingsManager sm;
	
	@Override
	protected void beforeParseLoadResponse() {
		// Both are created before parsing because processData needs them to store the value.
		context = BitApplication.getAppContext();
		sm = new BitSettingsManager();
	}

	@Override
	protected void afterParseLoadResponse() {
	}

	@Override
	protected void processData(int eventType, String tag, XmlPullParser xpp) {
		if(eventType == XmlPullParser.START_TAG && tag.equals("sys_server_version")){
			String version = "";
			
			try {
				version = xpp.nextText();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// -1 is the fallback passed to Str2Long, which is below the threshold
			// RMenuResponseParser checks.
			sm.setLongSetting(context, "server_code", BitUtils.Str2Long(version, Long.valueOf(-1L)));		
		}

	}

}
