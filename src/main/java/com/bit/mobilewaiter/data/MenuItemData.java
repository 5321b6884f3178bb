/*
 * Holds one menu entry: inherited id, version and name plus menu and nomenclature ids, position,
 * price, unit, the weight-item and stop-list flags and an order-item id. The two constructors
 * differ in what they fill, and getUnit and getFullName build the display text from name and unit.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class MenuItemData extends BitNameData {
    private long    id_menu;
    private long    id_nomenclature;
    private long    pos;
    private float   price;
    private String  unit;
    private boolean weightItem;
    private boolean stopList;

    /**
     * Starts at -1 in both constructors and only changes through setId_order_item.
     */
    private long id_order_item;

    public MenuItemData(long idSch, long ver_id, String name, long id_menu, long id_nomenclature, long pos) {
        super(idSch, ver_id, name);
        this.id_menu = id_menu;
        this.id_nomenclature = id_nomenclature;
        this.pos     = pos;
        // The shorter constructor takes no price, unit or flags: price is 0, unit is empty, and
        // weightItem and stopList keep the boolean default false.
        this.price   = 0;
        this.id_order_item = -1;
        this.unit = "";
    }

    public MenuItemData(long idSch, long ver_id, String name, long id_menu, long id_nomenclature, long pos, float price, String unit, boolean weightItem, boolean stopList) {
        super(idSch, ver_id, name);
        this.id_menu         = id_menu;
        this.id_nomenclature = id_nomenclature;
        this.pos             = pos;
        this.price           = price;
        this.id_order_item   = -1;
        this.unit            = unit;
        setWeightItem(weightItem);
        setStopList(stopList);
    }

    public long getId_menu() {
        return id_menu;
    }

    public void setId_menu(long id_menu) {
        this.id_menu = id_menu;
    }

    public long getId_nomenclature() {
        return id_nomenclature;
    }

    public void setId_nomenclature(long id_nomenclature) {
        this.id_nomenclature = id_nomenclature;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getId_order_item() {
        return id_order_item;
    }

    public void setId_order_item(long id_order_item) {
        this.id_order_item = id_order_item;
    }

    public String getUnit() {
        // A null unit, possible through setUnit(null) or the longer constructor, reads as an empty
        // string.
        return (unit == null) ? "" : unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFullName() {
        // Appends the unit in parentheses: name Soup with unit ml gives Soup (ml), and an empty or
        // null unit gives Soup ().
        final StringBuilder builder = new StringBuilder(getName());
        builder.append(" (");
        builder.append(getUnit());
        builder.append(")");
        return builder.toString();
    }

    public boolean isWeightItem() {
        return weightItem;
    }

    public void setWeightItem(boolean weightItem) {
        this.weightItem = weightItem;
    }

    public boolean isStopList() {
        return stopList;
    }

    public void setStopList(boolean stopList) {
        this.stopList = stopList;
    }
}
