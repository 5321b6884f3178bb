/*
 * Reads the server's database version response and adds a user message count and a user filter to
 * the library parser. processData first lets the library handle the tag, then captures the text of
 * a user_messages element. afterParseLoadResponse passes the captured value to the model.
 * getAdditionalParameters adds id_user to the request only when the model has a user id above
 * zero.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitUtils;
import bit.lib.parser.BitDbVerResponseParser;

import com.bit.mobilewaiter.mvc.Model;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DbVerResponseParser extends BitDbVerResponseParser {

    protected Model model;
    /**
     * Keeps its value from an earlier load when a response has no user_messages element, and that
     * older value is still passed to the model.
     */
    private long user_messages;

    public DbVerResponseParser(Model model) {
        super();
        this.model = model;
    }

    @Override
    protected String getSubUrl(){
        return "/wt_db_version?did=";
    }

    @Override
    protected void afterParseLoadResponse() {
        model.setUserMessages(user_messages);
    }

    @Override
    protected void processData(int eventType, String tagName, XmlPullParser xpp) {
        super.processData(eventType, tagName, xpp);
        if (eventType == XmlPullParser.START_TAG) {
            if (tagName.equals("user_messages")) {
                String s = null;
                try {
                    s = xpp.nextText();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If nextText fails, s stays null. -1 is passed to Str2Long as the fallback value.
                user_messages = BitUtils.Str2Long(s, Long.valueOf(-1));
            }
        }
    }
    @Override
    protected HashMap<String, String> getAdditionalParameters() {
        HashMap<String, String > additionalParameters;
        // A user id of zero or below uses the parent's parameters instead.
        if (model.getUserID()>0) {  // existing user selected - filter data by this user
            additionalParameters = new HashMap<String, String>(1);
            additionalParameters.put("id_user", String.valueOf(model.getUserID()));
            return additionalParameters;
        } else {
            return super.getAdditionalParameters();
        }
    }

}
