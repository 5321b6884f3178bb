package com.bit.mobilewaiter.common;

public class Constants {

    /**
     * Result codes must stay distinct from each other. REQUEST_CODE_UPDATE is a request code, so
     * sharing value 1 with a result code does not clash.
     */
    public static final int ACTIVITY_RESULTCODE_CHAINCLOSEAPP = 1;
    public static final int ACTIVITY_RESULTCODE_CHAINGOTOMENU = 2;
    public static final int ACTIVITY_RESULTCODE_CHAINGOTOORDER = 3;
    public static final int ACTIVITY_RESULTCODE_CHAINGOTOROOM = 4;
    public static final int ACTIVITY_RESULTCODE_QTY_CONFIRMED = 5;
    public static final int ACTIVITY_RESULTCODE_QTY_CANCELED = 6;
    public static final int ACTIVITY_RESULTCODE_CONFIRMED = 8;
    public static final int ACTIVITY_RESULTCODE_CANCELED = 9;
    public static final int ACTIVITY_RESULTCODE_COURSE_CONFIRMED = 10;
    public static final int ACTIVITY_RESULTCODE_COURSE_CANCELED = 11;
    public static final int REQUEST_CODE_UPDATE = 1;

    // статус заказа: подготовка блюд отсутствующая вообще
    public static final int COOK_STATUS_NODATA = 0;
    /**
     * Status values are plain ints from 0 to 6, so keep each one unique when adding a status.
     */
    public static final int COOK_STATUS_DELIVERED = 1;
    public static final int COOK_STATUS_PRINTED = 2;
    // статус заказа: подготовка блюд "отослал"
    public static final int COOK_STATUS_SENT = 3;
    // статус заказа: подготовка блюд "выдал"
    public static final int COOK_STATUS_READY = 4;
    // статус заказа: заказ имеет измененные блюда, не отправленные в подготовку
    public static final int COOK_STATUS_EDIT = 5;
    public static final int COOK_STATUS_PRECHECK = 6;
    // по умолчанию считаем, что курс 4
    public static final int COOK_COURSE_DEFAULT = 4;

    // проверка соединения с wifi при заказе блюд
    public static final boolean CHECK_WIFI_ORDER = false;

}
