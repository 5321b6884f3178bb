/*
 * Holds one nomenclature item: inherited id, version and name plus unit, price and the weight-item
 * and stop-list flags, each assigned through its setter in the constructor.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class NomenclatureData extends BitNameData {
    private String  unit;
    private float   price;
    private boolean weight_item;
    private boolean stop_list;

    public NomenclatureData(long idSch, long ver_id, String name, String unit, float price, boolean weight_item, boolean stop_list) {
        super(idSch, ver_id, name);
        setUnit(unit);
        setPrice(price);
        setWeight_item(weight_item);
        setStop_list(stop_list);
    }

    public String getUnit() {
        // A null unit is reported as an empty string, while the field itself still holds null.
        return (unit == null) ? "" : unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        // Price is stored as given; no range check applies.
        this.price = price;
    }

    public boolean isWeight_item() {
        return weight_item;
    }

    public void setWeight_item(boolean weight_item) {
        this.weight_item = weight_item;
    }

    public boolean isStop_list() {
        return stop_list;
    }

    public void setStop_list(boolean stop_list) {
        this.stop_list = stop_list;
    }
}
