/*
 * Wraps an HTTP request to the server and a pull-parse of its XML reply for subclasses. loadXML
 * (GET) and loadXMLPost (form POST of ids) append the stored lang_url setting to the URL, execute
 * the request, and hand the body to parseResponse, closing the stream afterwards. parseResponse
 * calls beforeParseLoadResponse, reads the server time and the result status, and forwards events
 * to processData only after an ok result. It then calls afterParseLoadResponse and throws
 * BitServiceException if the status was error.
 */
package bit.lib.parser;

import android.util.Xml;

import bit.lib.common.BitApplication;
import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * Класс - обертка для чтения данных с сервера
 */
public abstract class BitResponseParser {

	/**
	 * Evaluated at runtime, so logs carry the concrete subclass name.
	 */
	protected String TAG = getClass().getSimpleName();

	/**
	 * Set from the response element's datetime attribute on each parse.
	 */
	protected Date serverDateTime;
	/**
	 * Defaults to false, and nothing in this class sets it.
	 */
	protected boolean dataChanged = false;

	public void loadXML(String url) throws BitServiceException, Exception {
		Log.i(TAG, "Start load xml");

		BitSettingsManager sm = new BitSettingsManager();
		// Empty string when unset, so the URL is then used as given.
		String lang_url = sm.getStringSetting(BitApplication.getAppContext(), "lang_url", "");

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet method = new HttpGet(url + lang_url);
		Log.i(TAG, "url:" + url + lang_url);

		//устанавливаем кодировку запроса
		method.setHeader("Content-Type", "application/x-www-form-urlencoded");

		HttpResponse httpResponse = httpClient.execute(method);

		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream inputStream = httpEntity.getContent();

		try {
			parseResponse(inputStream);
		} finally {
			// Closed in finally, so the stream is released even when parsing throws.
			inputStream.close();
		}
		Log.i(TAG, "Finish load xml");
	}

	public void loadXMLPost(String url, List<String> ids) throws BitServiceException, Exception {
		Log.i(TAG, "Start load xml");

		BitSettingsManager sm = new BitSettingsManager();
		String lang_url = sm.getStringSetting(BitApplication.getAppContext(), "lang_url", "");

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost method = new HttpPost(url + lang_url);
		Log.i(TAG, "url:" + url + lang_url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(ids.size());
		int i = 0;
		for (String id : ids) {
			// Parameters are numbered by position: ids ["a","b"] become id0=a and id1=b.
			nameValuePairs.add(new BasicNameValuePair("id" + i++, id));
		}
		method.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		//устанавливаем кодировку запроса
		method.setHeader("Content-Type", "application/x-www-form-urlencoded");

		HttpResponse httpResponse = httpClient.execute(method);

		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream inputStream = httpEntity.getContent();

		try {
			parseResponse(inputStream);
		} finally {
			inputStream.close();
		}
		Log.i(TAG, "Finish load xml");
	}

	protected void parseResponse(InputStream inputStream) throws BitServiceException, Exception {

		XmlPullParser xpp = Xml.newPullParser();
		// Decoded with the platform default charset, since no encoding is passed.
		InputStreamReader isReader = new InputStreamReader(inputStream);

		xpp.setInput(isReader);
		int eventType;
		String name;
		boolean doJob = true;
		String result = null;
		String description = "";
		String type = "";
		int code = 0;
		boolean isError = false;

		beforeParseLoadResponse();

		while (doJob) {
			eventType = xpp.next();
			name = xpp.getName();

			if (eventType == XmlPullParser.START_TAG && name.equals("response")) {
				String datetime = xpp.getAttributeValue(null, "datetime");
				SimpleDateFormat iso8601DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The pattern has no time zone, so the text is read in the device's default zone;
				// text that does not match the pattern throws ParseException and aborts the load.
				serverDateTime = iso8601DateTimeFormat.parse(datetime);
			}

			//если это конец - выходим
			if (eventType == XmlPullParser.END_TAG && name.equals("response") || eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}

			//если что-то считали и ошибка - прекращаем разбор
			if (eventType == XmlPullParser.START_TAG && name.equals("result")) {
				// nextText moves the parser to the result's end tag, so the status applies to all
				// later events; items placed before result are never forwarded.
				String text = xpp.nextText();
				if (text != null) {
					result = text.trim();
				}
			}
			// Once the status is error, every later event takes this branch, and the continue
			// keeps processData from seeing it.
			if (result != null && result.equals("error")) {
				isError = true;

				if (eventType == XmlPullParser.START_TAG && name.equals("description")) {
					String text = xpp.nextText();
					if (text != null) {
						description = text.trim();
						Log.i(TAG, "error descr: " + description);
					}
				}

				if (eventType == XmlPullParser.START_TAG && name.equals("error_type")) {
					String text = xpp.nextText();
					if (text != null) {
						type = text.trim();
						Log.i(TAG, "error type: " + type);
					}
				}

				if (eventType == XmlPullParser.START_TAG && name.equals("error_code")) {
					String text = xpp.nextText();
					if (text != null) {
						// A non-numeric code throws NumberFormatException instead of the service
						// exception.
						code = Integer.parseInt(text.trim());
						Log.i(TAG, "error code: " + code);
					}
				}
				continue;
			}

			if (result != null && result.equals("ok")) {
				processData(eventType, name, xpp);
			}
		}

		// Runs for error replies as well, before the exception is raised.
		afterParseLoadResponse();

		if (isError) {
			inputStream.close();
			throw new BitServiceException(description, type, code);
		}
	}

	protected abstract void beforeParseLoadResponse();
	protected abstract void afterParseLoadResponse();

	protected abstract void processData(int eventType, String name, XmlPullParser xpp);

	public boolean isDataChanged() {
		return dataChanged;
	}

	protected boolean getBooleanAttribute(XmlPullParser xpp, String namespace, String name) {
		return BitUtils.Str2Boolean(xpp.getAttributeValue(namespace, name), false);
	}

}
