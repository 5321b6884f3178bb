/*
 * Holds a price for one nomenclature id in one room id, with id and version passed to BitData;
 * unlike NomPriceData, ids here are long.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitData;

public class PriceData extends BitData {
    private long id_nom;
    private long id_room;
    private float price;

    public PriceData(long idSch, long ver_id, long id_nom, long id_room, float price) {
        super(idSch, ver_id);
        this.id_nom  = id_nom;
        this.id_room = id_room;
        this.price   = price;
    }

    public long getId_nom() {
        return id_nom;
    }

    /**
     * Both id setters take int and widen it, so ids beyond the int range can only come in through
     * the constructor.
     */
    public void setId_nom(int id_nom) {
        this.id_nom = id_nom;
    }

    public long getId_room() {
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
