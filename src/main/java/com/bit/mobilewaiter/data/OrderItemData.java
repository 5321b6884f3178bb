/*
 * Holds one line of an order: inherited id, version and name plus order and nomenclature ids,
 * quantity, price, discount, curs, unit, modifier text, sent and printed flags, status, an
 * additional sum and a position id. The totals combine price, quantity and add_sum, and the String
 * getters format the values through BitUtils.
 */
package com.bit.mobilewaiter.data;

import bit.lib.common.BitUtils;
import bit.lib.data.BitNameData;

public class OrderItemData extends BitNameData {
    private long id_order;
    private long id_nom;
    private float qty;
    private float price;
    private float discount;
    private int curs;
    /**
     * The constructor does not set this, so it starts null; getModifString reads that as an empty
     * string.
     */
    private String modifString;
    private String unit;
    private boolean sent;
    private boolean printed;
    private int status;
    private float add_sum;
    private long id_position;

    public OrderItemData(long idSch, long ver_id, String name, long id_order, long id_nom, float qty, float price, float discount, int curs, String unit, boolean sent, boolean printed, int status, float add_sum, long id_position) {
        super(idSch, ver_id, name);
        this.id_order       = id_order;
        this.id_nom         = id_nom;
        this.qty            = qty;
        this.price          = price;
        this.discount       = discount;
        this.curs           = curs;
        setUnit(unit);
        this.sent           = sent;
        setPrinted(printed);
        setStatus(status);
        setAdd_sum(add_sum);
        this.id_position    = id_position;
    }

    public long getId_order() {
        return id_order;
    }

    public void setId_order(long id_order) {
        this.id_order = id_order;
    }

    public long getId_nom() {
        return id_nom;
    }

    public void setId_nom(long id_nom) {
        this.id_nom = id_nom;
    }

    public float getQty() {
        return qty;
    }

    public String getQtyString() {
        // Gives the formatted quantity, a space, then the unit exactly as stored.
        return BitUtils.Float2String(qty) + " " + unit;
    }

    public void setQty(float qty) {
        this.qty = qty;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getCurs() {
        return curs;
    }

    public void setCurs(int curs) {
        this.curs = curs;
    }

    public float getTotal() {
        // Discount is not part of this sum: price 150, qty 2 and add_sum 30 give 150*2 + 30 = 330.
        return price*qty + add_sum;
    }

    public String getTotalString() {
        // Formats getTotal, so it includes add_sum and leaves out discount in the same way.
        return  BitUtils.MoneyFormat(getTotal());
    }

    public String getModifString() {
        return (modifString == null) ? "" : modifString;
    }

    public void setModifString(String modifString) {
        this.modifString = modifString;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getAdd_sum() {
        return add_sum;
    }

    public void setAdd_sum(float add_sum) {
        this.add_sum = add_sum;
    }

    public long getId_position() {
        return id_position;
    }

    /**
     * Takes an int while the field and getter are long; the value widens on assignment.
     */
    public void setId_position(int id_position) {
        this.id_position = id_position;
    }
}
