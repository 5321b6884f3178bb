/*
 * Downloads a versions document and collects each item's id and version into a table.
 * loadDataVersions builds the URL, then the inherited loadXML runs the parse, which resets the
 * table first and then feeds parser events to processData.
 */
package bit.lib.parser;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Класс для парсинга xml для получения версий данных
 */
public class BitLoadVersionResponseParser extends BitResponseParser {

	/**
	 * Replaced on every parse, so it holds only the items of the latest response.
	 */
	protected Hashtable<String, Long> parseData;

	@Override
	protected void beforeParseLoadResponse() {
		parseData = new Hashtable<String, Long>();
	}

	@Override
	protected void afterParseLoadResponse() {
	}

	protected String getIdValue(XmlPullParser xpp) {
		return xpp.getAttributeValue(null, "id");
	}

	@Override
	protected void processData(int eventType, String name, XmlPullParser xpp) {
		if ((eventType == XmlPullParser.START_TAG) && (name.equals("item"))) {
			String id = getIdValue(xpp);
			String version = xpp.getAttributeValue(null, "version");
			if (id != null && !id.isEmpty() && version != null && !version.isEmpty()) {
				// Ids are trimmed and a later duplicate overwrites an earlier one; e.g. id=" news
				// " version="12" stores "news"→12, while a non-numeric version throws and aborts
				// the load.
				parseData.put(id.trim(), Long.parseLong(version.trim()));
			}
		}
	}

	/**
	 * 
	 * @return версии данных по идентификаторам
	 * @throws BitServiceException 
	 * @throws Exception 
	 */
	public Hashtable<String, Long> loadDataVersions(String versionsSubURL) throws BitServiceException, Exception {
		loadXML(buildVersionsRequestUrl(versionsSubURL));
		return parseData;
	}

	/**
	 * loadXML appends the lang_url setting after the URL built here.
	 */
	protected String buildVersionsRequestUrl(String versionsSubURL) throws UnsupportedEncodingException {
		BitSettingsManager sm = new BitSettingsManager();
		StringBuilder sb = sm.getServerUrl();
		sb.append(versionsSubURL);
		Log.i(TAG, sb.toString());
		return sb.toString();
	}

}
