/*
 * Holds one menu item as an RMenuData node: id, version, name and parent id go to RMenuData, and
 * this class adds nomenclature id, price, unit, the weight-item and stop-list flags and an
 * order-item link. getUnit and getFullName give the display text.
 */
package com.bit.mobilewaiter.data;

public class RMenuItemData extends RMenuData {
    private long    id_menu;
    private long    id_nomenclature;
    private float   price;
    private String  unit;
    private boolean weightItem;
    private boolean stopList;

    private long id_order_item;

    public RMenuItemData(long idSch, long ver_id, String name, long id_parent, long id_nomenclature, float price, String unit, boolean weightItem, boolean stopList) {
        super(idSch, ver_id, name, id_parent);
        // id_menu is not among the arguments, so it holds 0 until setId_menu is called.
        this.id_nomenclature = id_nomenclature;
        this.price           = price;
        // Starts at -1 until setId_order_item assigns a value.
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
        return (unit == null) ? "" : unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFullName() {
        // Same text as MenuItemData.getFullName: the name, a space, then the unit in parentheses,
        // with a null unit shown as ().
        return getName() + " (" + getUnit() + ")";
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
