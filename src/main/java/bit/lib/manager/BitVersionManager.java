/*
 * Fetches a version table from the server over HTTP GET and parses the XML reply into
 * type-to-version pairs. The request URL is the server base from BitSettingsManager plus the
 * subclass sub-URL and the given id. A pull parser reads the body and either returns the table for
 * an "ok" result or throws BitServiceException built from the error fields.
 */
package bit.lib.manager;

import android.util.Xml;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public abstract class BitVersionManager {
    /**
     * This field is static, so one slot is shared by this class and every subclass.
     */
    protected static BitVersionManager instance = null;

    protected BitVersionManager() {};

    public static final String VERSION_TYPE_FONT = "font";
    public static final String VERSION_TYPE_CONFIG = "config";
    public static final String VERSION_TYPE_MENU = "menu";
    public static final String VERSION_TYPE_MODIFIER = "modifier";
    public static final String VERSION_TYPE_NOMENCLATURE = "nomenclature";
    protected abstract String getSubUrl();

    public Hashtable<String, Long> loadVersions(String mid) throws  BitServiceException,Exception {
        String url = buildRequestUrl(mid);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet method = new HttpGet(url);
        method.setHeader("Content-Type", "application/x-www-form-urlencoded");
        HttpResponse httpResponse = httpClient.execute(method);
        HttpEntity httpEntity = httpResponse.getEntity();
        InputStream inputStream = httpEntity.getContent();
        // The content stream is closed whether parsing returns or throws.
        try {
            return parseResponse(inputStream);
        } finally {
            inputStream.close();
        }
    }

    private String buildRequestUrl(String mid) throws UnsupportedEncodingException
    {
        BitSettingsManager sm = new BitSettingsManager();
        StringBuilder url = sm.getServerUrl();
        url.append(getSubUrl());
        // mid is appended exactly as given, with no encoding.
        url.append(mid);

        return url.toString();
    }

    private static String TAG = "BitVersionManager";

    // parsing  XML
    private static Hashtable<String, Long> parseResponse(InputStream inputStream) throws Exception {
        // Example: <response><result>ok</result><item type="menu" version="12"/></response>
        // returns {"menu":12}. Items are read only after the result text has been seen, so any
        // that come before it are dropped.
        Hashtable<String, Long> parseData = new Hashtable<String, Long>();
        XmlPullParser parser = Xml.newPullParser();
        InputStreamReader reader = new InputStreamReader(inputStream);
        parser.setInput(reader);
        boolean doJob = true;
        String result = null;
        String description = "";
        String error_type = "";
        int code = 0;
        boolean isError = false;
        while (doJob) {
            int event = parser.next();
            String name = parser.getName();
            // && binds tighter than ||, and the event test comes first, so name, which is null on
            // text and end-of-document events, is only compared on tags.
            if (event == XmlPullParser.END_TAG && name.equals("response") || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG && name.equals("result")) {
                // nextText moves the parser to the closing tag, but event and name still hold the
                // start tag's values for the checks below, which do not match "result".
                String nextText = parser.nextText();
                if (nextText != null) {
                    result = nextText.trim();
                }
            }

            if (result != null) {
                if (result.equals("ok")) {
                    if (event == XmlPullParser.START_TAG && name.equals("item")) {
                        String type = parser.getAttributeValue(null,  "type");
                        // An item may give its type in "name" when "type" is absent; items lacking
                        // a type or a version are skipped, and a repeated type keeps the last
                        // version.
                        if (type == null) {
                            type = parser.getAttributeValue(null,  "name");
                        }
                        String version = parser.getAttributeValue(null,  "version");
                        Log.i(TAG,"version: " + type + " #" + version);
                        if (type != null && !type.isEmpty() && version != null && !version.isEmpty()) {
                            // A non-numeric version throws NumberFormatException out of the parse.
                            parseData.put(type.trim(), Long.parseLong(version.trim()));
                        }
                    }
                } else if (result.equals("error")) {
                    // Error fields are collected until the response or document ends and are then
                    // thrown together; any missing field stays "", "" or 0.
                    isError = true;
                    if (event == XmlPullParser.START_TAG && name.equals("description")) {
                        String nextText = parser.nextText();
                        if (nextText != null) {
                            description = nextText.trim();
                        }
                    }
                    if (event == XmlPullParser.START_TAG && name.equals("error_type")) {
                        String nextText = parser.nextText();
                        if (nextText != null) {
                            error_type = nextText.trim();
                        }
                    }
                    if (event == XmlPullParser.START_TAG && name.equals("error_code")) {
                        String nextText = parser.nextText();
                        if (nextText != null) {
                            code = Integer.parseInt(nextText.trim());
                        }
                    }
                }
            }
        }
        if (isError) {
            throw new BitServiceException(description,error_type,  code);
        }
        return parseData;
    }

}
