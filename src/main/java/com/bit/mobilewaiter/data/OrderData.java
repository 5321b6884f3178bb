/*
 * Holds one order: inherited id, version and name plus table, user, type, status, running total
 * and an absolute order time. The first constructor receives elapsed minutes and turns them into
 * that absolute time with a zero total, while the second takes time and total directly.
 * getTimeGone then measures elapsed time from the stored value, and the String getters format
 * through BitUtils.
 */
package com.bit.mobilewaiter.data;

import android.content.res.Resources;

import bit.lib.common.BitUtils;
import bit.lib.data.BitNameData;

public class OrderData extends BitNameData {
    private long  id_table;
    private int   type;
    private float total;
    private long  orderDateTime;
    /**
     * No constructor sets tableName, so it stays null until setTableName is called.
     */
    private String  tableName;
    private long id_user;
    private int orderStatus;

    // orderDateTime here is the number of minutes since the order was placed
    public OrderData(long idSch, long ver_id, String name, long id_table, int type, long orderDateTime, long id_user, int orderStatus) {
        super(idSch, ver_id, name);
        setId_table(id_table);
        setId_user(id_user);
        setType(type);
        // Multiplying by 60 puts the minutes in the seconds that getTimeGone measures: with now()
        // at 10000 and 5 minutes, 10000 - 300 = 9700 is stored.
        this.orderDateTime  = BitUtils.now() - 60*orderDateTime;
        setTotal(0);
        this.orderStatus = orderStatus;
    }

    public OrderData(long idSch, long ver_id, String name, long id_table, int type, long orderDateTime, float total, long id_user, int orderStatus) {
        super(idSch, ver_id, name);
        setId_table(id_table);
        setId_user(id_user);
        setType(type);
        // Stored as given, so this constructor expects the absolute time, not a minute count.
        this.orderDateTime = orderDateTime;
        setTotal(total);
        this.orderStatus = orderStatus;
    }

    public long getOrderDateTime() {
        return orderDateTime;
    }

    public void setOrderDateTime(long orderDateTime) {
        this.orderDateTime = orderDateTime;
    }

    public String getTimeGone(Resources resoureces) {
        // Elapsed seconds since the stored time: a stored 9700 read at now() 10060 gives 360.
        long secs = BitUtils.now() - this.orderDateTime;
        return BitUtils.TimeGoneFormat(secs, resoureces);
    }

    public float getTotal() {
        return total;
    }

    public String getTotalString() {
        return BitUtils.MoneyFormat(total);
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public long getId_table() {
        return id_table;
    }

    public void setId_table(long id_table) {
        this.id_table = id_table;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getId_user() {
        return id_user;
    }

    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }
}
