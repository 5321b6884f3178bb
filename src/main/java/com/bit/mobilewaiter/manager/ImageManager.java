/*
 * Stores and decodes nomenclature images that arrive as Base64 text or as raw streams. Both save
 * methods write into a nomenclature_images folder under the app's external cache directory. Each
 * file is named from the nomenclature ID and the extension, and the method returns its absolute
 * path. getImageBitmap turns Base64 text back into a Bitmap, and deleteImageFile removes a saved
 * file by its path.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bit.lib.common.Base64;

import com.bit.mobilewaiter.MyApplication;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ImageManager {

    private static final String NOMENCLATURE_IMAGES_DIR = "nomenclature_images";

    /**
     * Returns null for a null or empty string. Otherwise it decodes the Base64 text to bytes and
     * lets BitmapFactory build the bitmap, which gives null when the bytes are not a supported
     * image format.
     */
    public static Bitmap getImageBitmap(String image) throws Exception
    {
        Bitmap imageBitmap = null;
        if (image != null && image.length() > 0) {
            byte[] binData = Base64.decode(image);
            imageBitmap = BitmapFactory.decodeByteArray(binData, 0, binData.length);
        }
        return imageBitmap;
    }

    public static String saveNomenclatureImage(String nomenclatureID, String extension, String image) throws Exception
    {
        // The folder is created before the arguments are checked, so it exists even when nothing
        // gets saved; the result of mkdirs is not checked.
        File imageDir = getNomenclatureImageDir();
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        String res = null;
        if (image != null && image.length() > 0
                && nomenclatureID != null && nomenclatureID.length() > 0){
            // Example: ID "105" and extension "png" give nomenclature_images/105.png; a null
            // extension becomes the text "null" in the name.
            File imageFile = new File(imageDir, nomenclatureID + "." + extension);
            byte[] binData = Base64.decode(image);
            FileManager.saveFile(imageFile, binData);
            res = imageFile.getAbsolutePath();
        }
        return res;
    }

    public static String saveNomenclatureImageNew(String nomenclatureID, String extension, InputStream stream)
            throws Exception {
        File imageDir = getNomenclatureImageDir();
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        String res = null;
        if (stream != null
                && nomenclatureID != null && nomenclatureID.length() > 0) {
            File imageFile = new File(imageDir, nomenclatureID + "." + extension);
            // Reads the stream to its end into memory; the stream is not closed here, so the
            // caller keeps ownership of it.
            byte[] binData = IOUtils.toByteArray(stream);
            FileManager.saveFile(imageFile, binData);
            res = imageFile.getAbsolutePath();
        }
        return res;
    }

    private static File getNomenclatureImageDir() {
        Context context = MyApplication.getAppContext();
        // The system may clear cache files, so a saved path can stop existing later;
        // getExternalCacheDir returns null when shared storage is unavailable.
        File imgDir = context.getExternalCacheDir();
        File nomImgDir = new File(imgDir, NOMENCLATURE_IMAGES_DIR);
        return nomImgDir;
    }

    public static void deleteImageFile(String path) {
        // A missing file is ignored, and the result of delete is not reported to the caller.
        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }
    }
}
