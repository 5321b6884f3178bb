/*
 * Describes one image and registers it with ImageStoreManager. Each constructor fills the id and
 * device id, clears the file path, then calls setMd5, which turns a null hash into an empty string
 * and passes this object, a request URL and a download flag to addImage. The bitmap is built
 * lazily from filePath and dropped whenever the path changes.
 */
package com.bit.mobilewaiter.data;

import android.graphics.drawable.BitmapDrawable;

import bit.lib.common.BitServiceException;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.store.ImageStoreManager;

public class ImageData {
    protected String imageId;
    protected String filePath;
    protected BitmapDrawable bitmap;
    protected String md5;
    protected static String reqURL1 = "wt_image";
    protected String deviceId;

    public ImageData() {
    }

    public ImageData(String imageId, String md5, String deviceId, String reqURL, boolean download) throws BitServiceException, Exception {
        this.md5 = "";
        this.imageId = imageId;
        setDeviceId(deviceId);
        // Device id and empty path are in place before setMd5 hands this object to addImage, and
        // any exception from the store propagates out of the constructor.
        setFilePath("");
        setMd5(md5, reqURL, download);
    }

    public ImageData(String imageId, String md5, String deviceId, boolean download) throws BitServiceException, Exception {
        this.md5 = "";
        this.imageId = imageId;
        setDeviceId(deviceId);
        setFilePath("");
        setMd5(md5, reqURL1, download);
    }

    public String getImageId() {
        return this.imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // Clearing the cached bitmap makes the next getBitmap call load from the new path.
        this.bitmap = null;
    }

    public BitmapDrawable getBitmap() {
        // Returns null while the path is null or empty; otherwise the first call loads the file
        // and later calls reuse that drawable.
        if ((this.bitmap == null) && (this.filePath != null) && (this.filePath.length() > 0)) {
            this.bitmap = new BitmapDrawable(this.filePath);
        }

        return this.bitmap;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5, String reqURL, boolean download) throws BitServiceException, Exception {
        if (md5 == null) {
            this.md5 = "";
        } else {
            this.md5 = md5;
        }

        ImageStoreManager imageStoreManager = new ImageStoreManager(MyApplication.getAppContext());
        imageStoreManager.addImage(this, reqURL, download);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
