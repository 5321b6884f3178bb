/*
 * Holds one modifier: inherited id, version and name, four boolean flags (global, bound, multiple,
 * information) and three lists, infoData of ModifierInfoData plus two string lists of nomenclature
 * items and links. Both constructors create three fresh empty lists, so a new object never shows a
 * null list; the setters replace a list reference outright.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

import java.util.ArrayList;

public class ModifierData extends BitNameData {
    private boolean global;
    private boolean bound;
    private boolean multiple;
    private boolean information;
    private ArrayList<ModifierInfoData> infoData;
    private ArrayList<String> nomenclatureItems;
    private ArrayList<String> nomenclatureLinks;

    /**
     * The no-argument form leaves the inherited fields as BitNameData's own no-argument
     * constructor sets them, and all four flags false.
     */
    public ModifierData() {
        setInfoData(new ArrayList<ModifierInfoData>());
        setNomenclatureItems(new ArrayList<String>());
        setNomenclatureLinks(new ArrayList<String>());
    }

    public ModifierData(long id, long ver_id, String name, boolean global, boolean bound, boolean multiple, boolean information) {
        super(id, ver_id, name);
        this.global      = global;
        this.bound       = bound;
        this.multiple    = multiple;
        this.information = information;
        setInfoData(new ArrayList<ModifierInfoData>());
        setNomenclatureItems(new ArrayList<String>());
        setNomenclatureLinks(new ArrayList<String>());
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isInformation() {
        return information;
    }

    public void setInformation(boolean information) {
        this.information = information;
    }

    /**
     * The getters return the stored list itself, not a copy, so adding to or removing from it
     * changes this modifier.
     */
    public ArrayList<String> getNomenclatureItems() {
        return nomenclatureItems;
    }

    public void setNomenclatureItems(ArrayList<String> nomenclatureItems) {
        this.nomenclatureItems = nomenclatureItems;
    }

    public ArrayList<String> getNomenclatureLinks() {
        return nomenclatureLinks;
    }

    public void setNomenclatureLinks(ArrayList<String> nomenclatureLinks) {
        this.nomenclatureLinks = nomenclatureLinks;
    }

    public ArrayList<ModifierInfoData> getInfoData() {
        return infoData;
    }

    /**
     * Storing null here makes getInfoData return null afterwards; the same holds for the two
     * nomenclature setters.
     */
    public void setInfoData(ArrayList<ModifierInfoData> infoData) {
        this.infoData = infoData;
    }
}
