package com.bit.mobilewaiter.data;

import android.content.res.Resources;

import bit.lib.common.BitUtils;
import bit.lib.data.BitNameData;

import java.util.ArrayList;

/**
 * A row of the order lists: a room (type 1), a table (type 2) or an order (type 3), with the rows
 * below it in getChilds.
 */
public class AllOrdersListData extends BitNameData {
    private int type;
    private long date_time;
    private float total;
    private float discount;
    private String place;
    private int orderStatus;
    private long id_room;
    private ArrayList<AllOrdersListData> childs = new ArrayList<AllOrdersListData>();

    public AllOrdersListData(long id, String name, int type, long date_time, float total, float discount,
                             String place, int orderStatus, long id_room) {
        super(id, 0, name);
        this.type = type;
        this.date_time = date_time;
        this.total = total;
        this.discount = discount;
        this.place = place;
        this.orderStatus = orderStatus;
        this.id_room = id_room;
    }

    public int getType() {
        return type;
    }

    public String getPlace() {
        return place;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public long getId_room() {
        return id_room;
    }

    public ArrayList<AllOrdersListData> getChilds() {
        return childs;
    }

    /**
     * The order's total less its discount.
     */
    public String getTotalString() {
        return BitUtils.MoneyFormat(total - discount);
    }

    public String getTimeGone(Resources res) {
        return BitUtils.TimeGoneFormat(BitUtils.now() - date_time, res);
    }
}
