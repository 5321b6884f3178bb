/*
 * Fetches the text messages for a user and gathers each text_message element into a
 * UserMessageData list, read through getUserMessages. userMessagesRequest builds the URL from the
 * device and user ids and calls loadXML. The results are not written to any Model.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;
import bit.lib.parser.BitResponseParser;

import com.bit.mobilewaiter.data.UserMessageData;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class UserMessagesResponseParser extends BitResponseParser {

	private static String subUrl = "/wt_user_messages?did=";
	private List<UserMessageData> userMessages;

	public List<UserMessageData> getUserMessages() {
		return userMessages;
	}

	@Override
	protected void beforeParseLoadResponse() {
		// The list is replaced for each parse, so getUserMessages returns only the messages of the
		// most recent response.
		userMessages = new ArrayList<UserMessageData>();
	}

	@Override
	protected void afterParseLoadResponse() {
	}

	@Override
	protected void processData(int eventType, String tag, XmlPullParser xpp) {
		// Any exception while reading an element is printed and swallowed, so a bad message is
		// skipped instead of propagating out of processData.
		try {
			if(eventType == xpp.START_TAG && tag.equals("text_message")){
				
				final String idAttribute = xpp.getAttributeValue(null, "id");
				final String datetimeAttribute = xpp.getAttributeValue(null, "datetime");
				final String sourceAttribute = xpp.getAttributeValue(null, "source");
				final String contentAttribute = xpp.getAttributeValue(null, "content");

				// The datetime attribute goes through the ISO 8601 date-time converter. Source and
				// content are kept as plain strings.
				this.userMessages.add(new UserMessageData(BitUtils.Str2Long(idAttribute), BitUtils.ISO8601DateTimeStr2Date(datetimeAttribute), sourceAttribute, contentAttribute));
				
				Log.i(TAG, "UserMessage id: "+idAttribute+", datetime: "+datetimeAttribute);
			}			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
    public void userMessagesRequest(final String deviceID, final long idUser) throws Exception {
       	final BitSettingsManager sm = new BitSettingsManager();
    	final StringBuilder url = sm.getServerUrl();

    	url.append(subUrl);
    	url.append(deviceID);
    	url.append("&id_user=");
    	url.append(idUser);
    	
    	Log.i(TAG, url.toString());
    	loadXML(url.toString());
    }
}
