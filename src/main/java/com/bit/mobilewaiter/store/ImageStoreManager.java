/*
 * Keeps the image table in step with the server: each row is an image id, a checksum and the path
 * of a local file. addImage looks up the row by id and checksum and checks the file. If needed it
 * downloads the image, either with the XML protocol (loadImage, parseImageResponse, saveImage) or
 * with the raw-bytes protocol (loadImageNew), and then writes the row. Which protocol is used
 * depends on the server code setting read in the constructor. Deleting an image removes its file
 * and then its row. Each public method opens the database itself and closes it when done.
 */
package com.bit.mobilewaiter.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Xml;

import bit.lib.common.BitServiceException;
import bit.lib.common.Log;

import com.bit.mobilewaiter.data.ImageData;
import com.bit.mobilewaiter.manager.ImageManager;
import com.bit.mobilewaiter.manager.SettingsManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public class ImageStoreManager extends StoreManager{
	private static String TAG = "ImageStoreManager";

	/**
	 * reqURL0 is used only by the raw-bytes request; reqURL2 and reqURL3 are used only by the XML
	 * request.
	 */
	protected static String reqURL0 = "/image?id=";
	protected static String reqURL2 = "?did=";
	protected static String reqURL3 = "&id=";
	/**
	 * Read once, in the constructor, so a later change to the setting is not seen by an existing
	 * instance; -1 when the setting is not set.
	 */
	private long serverVerCode = -1;

	public ImageStoreManager(Context context) {
		super(context);
		SettingsManager sm = new SettingsManager();
		serverVerCode = sm.getLongSetting(context,"server_code",-1L);
	}

	/**
	 * Метод закачивает изображение с сервера по его идентификатору и записывает его в базу (таблица image)
	 * @param img класс, содержащий данные об изображении и с результатом закачки
	 * @param subURL вид запроса в URL
	 * @param checkFile проверка наличия файла на диске
	 * @throws BitServiceException
	 * @throws Exception
	 */
	public boolean addImage(ImageData img, String subURL, boolean checkFile) throws BitServiceException, Exception{
		// Returns false for a null image without touching the database.
		if(img == null)
			return false;
		String imageID = img.getImageId();
		String newMd5 = img.getMd5();
		// Starts as checkFile, so when no row matches (an unknown id or a changed checksum) a
		// download happens only if checkFile is true.
		boolean mustDownload = checkFile;
		boolean foundRecord = false;
		String imageFilePath = "";
		File imageFile;

		Log.i(TAG, "add image start: " + imageID);
		Log.i(TAG, "newMd5=" + newMd5);
		String[] selectionArgs={imageID, newMd5};
		// A row must match both the id and the checksum, so when the server sends a new checksum
		// the old row is treated as not found.
		String selection = BaseColumns._ID+"=? AND "+DatabaseHelper.IMAGE_COLUMN_MD5+"=?";
		openDB();
		Cursor cursor = wdb.rawQuery("SELECT "+DatabaseHelper.IMAGE_COLUMN_IMAGE_PATH+
										" FROM "+DatabaseHelper.IMAGE_TABLE_NAME+
										" WHERE "+selection, selectionArgs);

		Log.i(TAG, "start check image file");
		if (cursor.moveToFirst()) { // имеем картинку в бд
			foundRecord = true;
			imageFilePath = cursor.getString(cursor.getColumnIndex(DatabaseHelper.IMAGE_COLUMN_IMAGE_PATH));
			Log.i(TAG, "oldFilePath:" + imageFilePath);

			if(imageFilePath == null || imageFilePath.isEmpty()) {
				//файла нет
				mustDownload = true;
			} else {
				mustDownload = false;
			}
			// The file on disk is checked only when the caller asked for it and the row holds a
			// non-empty path.
			if (!mustDownload && checkFile) {
				//проверяем на наличие
				imageFile = new File(imageFilePath);
				if (!imageFile.exists()) {
					//файла нет
					mustDownload = true;
				}
			}

			
		}

		cursor.close();
		
		// The database opened above is closed even when the download throws.
		try {
			Log.i(TAG, "try to save image file");
			if (mustDownload){
				// The constructor's default of -1 falls below this value, so with no stored server
				// code the XML loader is used.
				if (serverVerCode>1008300) {
					this.loadImageNew(img, subURL);
				} else {
					this.loadImage(img, subURL);
				}
			} else {
				// No download is needed, so the image keeps the path already stored.
				img.setFilePath(imageFilePath);
			}

			// With no matching row and checkFile false, imageFilePath is still "" and that empty
			// path is written; on the next call the row matches with an empty path, so the image
			// is downloaded then.
			if (mustDownload || (!foundRecord)) {
				//если не нашли записей или поменялась картинка
				//записываем новый путь
				ContentValues values = new ContentValues();
				values.put(BaseColumns._ID, imageID);
				values.put(DatabaseHelper.IMAGE_COLUMN_IMAGE_PATH, img.getFilePath());
				values.put(DatabaseHelper.IMAGE_COLUMN_MD5, newMd5);
				Log.i(TAG, "write image path: "+img.getFilePath());
				// The loaders' boolean results are not checked here; the row gets whatever path
				// the image holds after the loader ran.
				this.update(this.getTableName(), values, "_id=?", new String[]{imageID});
			}
		} finally {
			closeDB();
		}
		Log.i(TAG, "add image finish "+ img.getFilePath());
		// Gives true for any non-null image that got through without an exception, whether or not
		// a file was saved.
		return true;
	}
	
	/**
	 * Метод закачки с сервера (см. parseImageResponse и saveImage)
	 * @throws BitServiceException
	 * @throws Exception
	 */
	public boolean loadImage(ImageData img, String subURL) throws BitServiceException, Exception{
		// Uses the XML protocol: the server's status line is not checked, and an error reply in
		// the body becomes a BitServiceException thrown from parseImageResponse.
		Log.i(TAG, "start to download image from server");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(buildImageRequestUrl(subURL, img.getDeviceId(), img.getImageId()));
		httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		String filePath;
		// The stream is closed and the client shut down even when parsing throws, so the exception
		// reaches addImage with the connection already released.
		try {
			filePath = parseImageResponse(in);
		} finally {
			in.close();
			httpclient.getConnectionManager().shutdown();
		}
		img.setFilePath(filePath);
		Log.i(TAG, "downloaded image from server");
		// A null or empty path from the parser (no <image> element) gives false, and the image's
		// path is set to that value.
		if (filePath !=null && filePath.length()>0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the raw-bytes protocol: only a 200 reply with a body is saved, and the file type comes
	 * from the reply's MIME type, not from XML attributes.
	 */
	public boolean loadImageNew(ImageData img, String subURL) throws BitServiceException, Exception{
		Log.i(TAG, "NEW start to download image from server");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(buildImageRequestUrlNew(img.getImageId()));
		httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
		HttpResponse response = httpclient.execute(httpget);

		// The connection is released on every path, a refused status included.
		try {
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// тип файла определяется по MIME-типу ответа
					ContentType contentType = ContentType.get(entity);
					// E.g. "image/pjpeg" gives "jpg"; a missing or unlisted MIME type leaves
					// imageType as "" and it is still passed on to the save call.
					String mimeType = (contentType != null) ? contentType.getMimeType() : "";
					String imageType = "";
					switch(mimeType) {
						case "image/jpeg":
						case "image/pjpeg":
							imageType = "jpg";
							break;
						case "image/png":
							imageType = "png";
							break;
						case "image/gif":
							imageType = "gif";
							break;
						case "image/bmp":
						case "image/x-windows-bmp":
							imageType = "bmp";
							break;
					}
					Log.i(TAG, "image type: "+imageType);
					InputStream in = entity.getContent();
					String filePath = ImageManager.saveNomenclatureImageNew(img.getImageId(), imageType, in);
					img.setFilePath(filePath);
					// If the save throws, this close is skipped, but the finally block still shuts
					// down the connection manager.
					in.close();
					Log.i(TAG, "NEW downloaded image from server");
					if (filePath !=null && filePath.length()>0) {
						return true;
					} else {
						return false;
					}
				}
			}
			// For a non-200 status or an empty body, the result is false and the image's path is
			// not changed.
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Метод построения запроса к серверу
	 * @throws UnsupportedEncodingException
	 */
	private String buildImageRequestUrl(String subURL, String deviceId, String imageId) throws UnsupportedEncodingException{
		// Builds server URL + "/" + subURL + "?did=" + deviceId + "&id=" + imageId; e.g. "img",
		// "d1", "42" gives ".../img?did=d1&id=42". The values are appended without URL encoding.
		SettingsManager sm = new SettingsManager();
		StringBuilder url = sm.getServerUrl();
		url.append("/");
		url.append(subURL);
		url.append(reqURL2);
		url.append(deviceId);
		url.append(reqURL3);
		url.append(imageId);
		Log.i(TAG, url.toString());
		return url.toString();
	}

	private String buildImageRequestUrlNew(String imageId) throws UnsupportedEncodingException{
		// Builds server URL + "/image?id=" + imageId; e.g. id "42" gives ".../image?id=42".
		SettingsManager sm = new SettingsManager();
		StringBuilder url = sm.getServerUrl();
		url.append(reqURL0);
		url.append(imageId);
		Log.i(TAG, url.toString());
		return url.toString();
	}
	
	/**
	 * Метод обработки данных с сервера
	 * @throws Exception
	 */
	private static String parseImageResponse(InputStream in) throws Exception {
		// Walks the pull events until </response> or the end of the document. It remembers
		// <result>, gathers the error details when the result is "error", and saves each <image>
		// when the result is "ok".
		String filePath = null;
		boolean doJob = true;
		String result = null;
		String description = "";
		String error_type = "";
		int code = 0;
		boolean isError = false;

		XmlPullParser parser = Xml.newPullParser();
		InputStreamReader reader = new InputStreamReader(in);
		parser.setInput(reader);

		while (doJob) {
			int eventType = parser.next();
			String tagName = parser.getName();

			// The event type is checked before the tag name on both sides, so a null name on a
			// text event is never dereferenced.
			if ((eventType == XmlPullParser.END_TAG && tagName
					.equals("response"))
					|| eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (eventType == XmlPullParser.START_TAG && tagName.equals("result")) {
				String temp = parser.nextText();
				if (temp != null)
					result = temp.trim();
			}

			// Detail tags are read only after <result> has been read, so error tags placed before
			// <result> are ignored.
			if (result != null && result.equals("error")) {
				isError = true;
				if (eventType == XmlPullParser.START_TAG && tagName.equals("description")) {
					String temp = parser.nextText();
					if (temp != null) {
						description = temp.trim();
					}
				}

				if (eventType == XmlPullParser.START_TAG && tagName.equals("error_type")) {
					String temp = parser.nextText();
					if (temp != null) {
						error_type = temp.trim();
					}
				}

				if (eventType == XmlPullParser.START_TAG && tagName.equals("error_code")) {
					String temp = parser.nextText();
					if (temp != null) {
						// A non-numeric error code throws NumberFormatException, which takes the
						// place of the service exception.
						code = Integer.parseInt(temp.trim());
					}
				}
			} else {
				if ((result != null) && (result.equals("ok"))
						&& eventType == XmlPullParser.START_TAG && tagName.equals("image")) {
					// When there are several <image> elements, each is saved, but only the path of
					// the last one is returned.
					filePath = saveImage(parser);
				}

			}
		}

		// E.g. result "error", description "x" and error_code 5 throw BitServiceException("x", "",
		// 5) once the loop ends.
		if (isError) {
			throw new BitServiceException(description, error_type, code);
		}

		return filePath;
	}

	/**
	 * Метод сохраняет изображение в папку
	 * @throws Exception
	 */
	private static String saveImage(XmlPullParser parser) throws Exception {
		// Reads the id and img_type attributes first, because nextText moves the parser on to the
		// image's end tag, after which attributes can no longer be read; the caller's loop then
		// goes on from that point.
		String filePath = null;
		String id = parser.getAttributeValue(null, "id");
		String imageType = parser.getAttributeValue(null, "img_type");
		String data = null;
		String temp = parser.nextText();
		if (temp != null) {
			data = temp.trim();
		}
		filePath = ImageManager.saveNomenclatureImage(id, imageType, data);
		return filePath;
	}

	/**
	 * Метод удаления изображения
	 */
	public void deleteImage(String imageId){
		// Deletes the file of every row with this id, then deletes the rows, so file paths are
		// read before the rows that hold them are gone.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName());
		String[] projectionIn = new String[]{DatabaseHelper.IMAGE_COLUMN_IMAGE_PATH};
		String[] selectionArgs = new String[]{imageId};
		String WHERE = BaseColumns._ID+"=?";
		openDB();
		Cursor cursor = qb.query(wdb, projectionIn, WHERE, selectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String filePath = cursor.getString(cursor.getColumnIndex(DatabaseHelper.IMAGE_COLUMN_IMAGE_PATH));
				ImageManager.deleteImageFile(filePath);
				cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();
		wdb.delete(getTableName(), WHERE, selectionArgs);
		closeDB();
	}

	@Override
	protected void deleteTables() {}

	@Override
	protected String getTableName() {
		return DatabaseHelper.IMAGE_TABLE_NAME;
	}

	@Override
	public void deleteRecord(String id) {
		// Goes through deleteImage, so deleting a record also removes its image file.
		this.deleteImage(id);
	}
}
