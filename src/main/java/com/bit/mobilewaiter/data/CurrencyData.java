/*
 * Holds one currency record: the id, version and name passed up to BitNameData, plus a character
 * code and three float figures (nominal, value and factor), all set in the constructor and
 * changeable through plain setters.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class CurrencyData extends BitNameData {
    private String charcode;
    private float  nominal;
    private float  value;
    private float  factor;

    public CurrencyData(int id, int ver, String name, String charcode, float nominal, float value, float factor) {
        // The last four arguments are stored as given with no checks, so a null charcode or a zero
        // nominal is kept.
        super(id, ver, name);
        this.charcode = charcode;
        this.nominal  = nominal;
        this.value    = value;
        this.factor   = factor;
    }

    public String getCharcode() {
        return charcode;
    }

    public void setCharcode(String charcode) {
        this.charcode = charcode;
    }

    public float getNominal() {
        return nominal;
    }

    public void setNominal(float nominal) {
        this.nominal = nominal;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getFactor() {
        return factor;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }
}
