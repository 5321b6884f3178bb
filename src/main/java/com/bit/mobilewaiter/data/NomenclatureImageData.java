/*
 * Extends ImageData with either a position or a type: one constructor sets a position and an empty
 * type, the other a type and a null position, and both pass the request URL straight to ImageData,
 * which registers the image.
 */
package com.bit.mobilewaiter.data;

import bit.lib.common.BitServiceException;

public class NomenclatureImageData extends ImageData {
    protected Integer position;
    protected String type;
    /**
     * Hides ImageData.reqURL1 rather than changing it; the constructors here always take reqURL as
     * an argument instead.
     */
    protected static String reqURL1 = "efm_nom_img";

    public NomenclatureImageData() {
    }

    public NomenclatureImageData(String imageId, String md5, String deviceId, Integer position, String reqURL, boolean download) throws BitServiceException, Exception {
        super(imageId, md5, deviceId, reqURL, download);
        this.position = position;
        type          = "";
    }

    public NomenclatureImageData(String imageId, String md5, String deviceId, String type, String reqURL, boolean download) throws BitServiceException, Exception {
        super(imageId, md5, deviceId, reqURL, download);
        this.position = null;
        this.type     = type;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
