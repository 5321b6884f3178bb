/*
 * Converts each menu start tag in a server response into a MenuData record and adds it to the
 * model. Each record has day flags, a time window, a period flag and a date range. These schedule
 * fields start from fixed defaults and are read from the element's attributes only when the stored
 * server_code setting reaches the threshold. All strings are then converted with BitUtils, and the
 * record is added and dataChanged is set.
 */
package com.bit.mobilewaiter.parser;

import bit.lib.common.BitApplication;
import bit.lib.common.BitUtils;
import bit.lib.manager.BitSettingsManager;

import com.bit.mobilewaiter.data.MenuData;
import com.bit.mobilewaiter.mvc.Model;

import org.xmlpull.v1.XmlPullParser;

public class MenuResponseParser extends ResponseParser {
    public MenuResponseParser(Model model) {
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
    protected void processData(int eventType, String tagName, XmlPullParser xpp) {
        if (eventType == XmlPullParser.START_TAG && tagName.equals("menu")) {
            // make data from attrs and send to model
            String id = xpp.getAttributeValue(null,"id");
            String name = xpp.getAttributeValue(null,"name");
            String version = xpp.getAttributeValue(null,"version");
            String category = xpp.getAttributeValue(null,"category");
            // Defaults for the schedule: 1 for each weekday flag, a window from 00:00:00 to
            // 23:59:59, use_period 0, and dates from 1970-01-01 to 2100-01-01.
            String mon = "1";
            String tue = "1";
            String wed = "1";
            String thu = "1";
            String fri = "1";
            String sat = "1";
            String sun = "1";
            String start_time = "00:00:00";
            String finishTime = "23:59:59";
            String use_period = "0";
            String start_date = "1970-01-01";
            String finish_date = "2100-01-01";

            // A new settings manager is created for every menu element. The check reads
            // server_code with 0 as the default, so the defaults are used when no setting is
            // stored.
            BitSettingsManager mBitSettingsManager = new BitSettingsManager();

            // newer servers send the schedule attributes; older ones get the defaults above
            if (mBitSettingsManager.getLongSetting(BitApplication.getAppContext(),"server_code", 0) >= 1008601L) {
                // In this branch, an attribute that the element lacks comes back null from
                // getAttributeValue and replaces its default.
                mon = xpp.getAttributeValue(null,"mon");
                tue = xpp.getAttributeValue(null,"tue");
                wed = xpp.getAttributeValue(null,"wed");
                thu = xpp.getAttributeValue(null,"thu");
                fri = xpp.getAttributeValue(null,"fri");
                sat = xpp.getAttributeValue(null,"sat");
                sun = xpp.getAttributeValue(null,"sun");
                start_time = xpp.getAttributeValue(null,"start_time");
                finishTime = xpp.getAttributeValue(null,"finish_time");
                use_period = xpp.getAttributeValue(null,"use_period");
                start_date = xpp.getAttributeValue(null, "start_date");
                finish_date = xpp.getAttributeValue(null, "finish_date");
            }

            // true is passed as the fallback for every flag, including use_period, even though
            // use_period's default string above is 0. Times go through ISO8601TimeStr2Date and
            // dates through ISO8601DateStr2Date.
            model.addMenu(new MenuData(BitUtils.Str2Long(id), BitUtils.Str2Long(version), name, category,
                    BitUtils.Str2Boolean(mon, true),  BitUtils.Str2Boolean(tue, true), BitUtils.Str2Boolean(wed, true),  BitUtils.Str2Boolean(thu, true),
                    BitUtils.Str2Boolean(fri, true),  BitUtils.Str2Boolean(sat, true), BitUtils.Str2Boolean(sun, true),
                    BitUtils.ISO8601TimeStr2Date(start_time), BitUtils.ISO8601TimeStr2Date(finishTime),
                    BitUtils.Str2Boolean(use_period, true),
                    BitUtils.ISO8601DateStr2Date(start_date), BitUtils.ISO8601DateStr2Date(finish_date)));
            dataChanged = true;
        }
    }
}
