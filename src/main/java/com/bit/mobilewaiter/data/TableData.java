/*
 * Holds one table: inherited id, version and name plus its room id, a have_orders flag and an int
 * status.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class TableData extends BitNameData {
    private long id_room;
    private int status;
    private boolean have_orders;

    public TableData(long idSch, long ver_id, String name, long id_room) {
        super(idSch, ver_id, name);
        setId_room(id_room);
        // Without the extra arguments a table starts with have_orders false and status 0.
        setHave_orders(false);
        setStatus(0);
    }

    public TableData(long idSch, long ver_id, String name, long id_room, boolean have_orders, int status) {
        super(idSch, ver_id, name);
        setId_room(id_room);
        setHave_orders(have_orders);
        setStatus(status);
    }

    public long getId_room() {
        return id_room;
    }

    public void setId_room(long id_room) {
        this.id_room = id_room;
    }

    /**
     * Getter for have_orders despite the missing get or is prefix.
     */
    public boolean Have_orders() {
        return have_orders;
    }

    public void setHave_orders(boolean have_orders) {
        this.have_orders = have_orders;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
