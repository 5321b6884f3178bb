/*
 * Holds a price for one nomenclature id in one room id, with id and version passed to BitData; all
 * ids are int here, where PriceData keeps the same fields as long.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitData;

public class NomPriceData extends BitData {
    private int id_nom;
    private int id_room;
    private float price;

    public NomPriceData(int id, int ver_id, int id_nom, int id_room, float price) {
        // Values are stored as given with no checks.
        super(id, ver_id);
        this.id_nom  = id_nom;
        this.id_room = id_room;
        this.price   = price;
    }

    public int getId_nom() {
        return id_nom;
    }

    public void setId_nom(int id_nom) {
        this.id_nom = id_nom;
    }

    public int getId_room() {
        return id_room;
    }

    public void setId_room(int id_room) {
        this.id_room = id_room;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }
}
