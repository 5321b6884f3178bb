/*
 * Tells the server that a user message has been confirmed. confirmUserMessage stores the message
 * id, builds the request URL from the server address, the device id, the message id and the user
 * id, and calls loadXML. processData only logs a success line that names the stored id.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class ConfirmUserMessageResponseParser extends ResponseParser {
    /**
     * Set before loadXML runs so that the log line in processData can name the message being
     * confirmed.
     */
    private long messageId;

    public ConfirmUserMessageResponseParser(Model model) {
        super(model);
    }

    @Override
    protected void beforeParseLoadResponse() {
    }

    @Override
    protected void processData(int eventType, String tagName, XmlPullParser xpp)
    {
        // The event type is not checked, so this line is logged for every event passed in, not
        // only once per response.
        Log.i(TAG, "user message with id="+messageId+" confirm success");
    }

    private static String subUrl = "/wt_confirm_message?did=";
    public void confirmUserMessage(String android_id, long id_message, long id_user) throws Exception {
        messageId = id_message;
        BitSettingsManager settingsManager = new BitSettingsManager();
        StringBuilder url = settingsManager.getServerUrl();
        url.append(subUrl);
        url.append(android_id);
        url.append("&id_message=");
        url.append(id_message);
        url.append("&id_user=");
        url.append(id_user);
        loadXML(url.toString());
    }
}
