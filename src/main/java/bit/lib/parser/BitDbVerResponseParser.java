package bit.lib.parser;

import bit.lib.common.BitApplication;
import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the server for its database version and keeps the server facts that come with it
 * (server code and version, company name, currency) in the settings.
 */
public abstract class BitDbVerResponseParser extends BitResponseParser {
    protected long dbVersion;

    protected abstract String getSubUrl();

    /**
     * Extra request parameters; none by default.
     */
    protected HashMap<String, String> getAdditionalParameters() {
        return null;
    }

    public long getDbVersion(String deviceId) throws BitServiceException, Exception {
        BitSettingsManager sm = new BitSettingsManager();
        StringBuilder url = sm.getServerUrl();
        url.append(getSubUrl());
        url.append(deviceId);
        HashMap<String, String> parameters = getAdditionalParameters();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                url.append("&").append(parameter.getKey()).append("=").append(parameter.getValue());
            }
        }
        Log.i(TAG, url.toString());
        loadXML(url.toString());
        return dbVersion;
    }

    @Override
    protected void beforeParseLoadResponse() {
        dbVersion = -1;
    }

    @Override
    protected void afterParseLoadResponse() {
    }

    @Override
    protected void processData(int eventType, String name, XmlPullParser xpp) {
        if (eventType != XmlPullParser.START_TAG) {
            return;
        }
        try {
            BitSettingsManager sm = new BitSettingsManager();
            switch (name) {
                case "db_version":
                    dbVersion = BitUtils.Str2Long(xpp.nextText(), -1L);
                    break;
                case "sys_server_version":
                    sm.setLongSetting(BitApplication.getAppContext(), BitSettingsManager.PARAMETER_SERVER_CODE,
                            BitUtils.Str2Long(xpp.nextText(), -1L));
                    break;
                case BitSettingsManager.PARAMETER_SERVER_VER:
                case BitSettingsManager.PARAMETER_COMPANY_NAME:
                case BitSettingsManager.PARAMETER_CURRENCY:
                    sm.setStringSetting(BitApplication.getAppContext(), name, xpp.nextText().trim());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "db version: " + e.getMessage());
        }
    }
}
