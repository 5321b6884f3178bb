/*
 * Represents one row of a modifier list, carrying a modifier id, display name, row type, quantity,
 * price, info id and the bound and info flags. The class defines three DATATYPE codes for the type
 * field, but the constructor and setType accept any int. Quantity and price can be read raw or as
 * text formatted by BitUtils.Float2String.
 */
package com.bit.mobilewaiter.data;

import bit.lib.common.BitUtils;

public class ModifierListData {
    public static final int DATATYPE_HEADER = 1;
    public static final int DATATYPE_MULTI  = 2;
    public static final int DATATYPE_SINGLE = 3;

    private long    id_mod;
    private String  name;
    private int     type;
    private float   qty;
    private float   price;
    private long    id_inf;
    private boolean bound;
    private boolean info;

    public ModifierListData(long id_mod, String name, int type, float qty, float price, long id_inf, boolean bound, boolean info) {
        this.id_mod = id_mod;
        this.name   = name;
        this.type   = type;
        this.qty    = qty;
        this.price  = price;
        this.id_inf = id_inf;
        this.bound  = bound;
        this.info   = info;
    }

    public long getId_mod() {
        return id_mod;
    }

    public void setId_mod(long id_mod) {
        this.id_mod = id_mod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getQty() {
        return qty;
    }

    public String getQtyS() {
        return BitUtils.Float2String(qty);
    }

    public void setQty(float qty) {
        this.qty  = qty;
    }

    public void incQty() {
        // Steps by one whole unit with no upper bound.
        this.qty++;
    }

    public void decQty() {
        // Subtracts only while qty is above zero: from 2, two calls reach 0 and a third leaves it
        // at 0.
        if (qty > 0)
            this.qty--;
    }

    public long getId_inf() {
        return id_inf;
    }

    public void setId_inf(long id_inf) {
        this.id_inf = id_inf;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isInfo() {
        return info;
    }

    public void setInfo(boolean info) {
        this.info = info;
    }

    public float getPrice() {
        return price;
    }

    public String getPriceS() {
        return BitUtils.Float2String(price);
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
