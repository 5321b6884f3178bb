/*
 * Holds one user: inherited id, version and name plus a pin_hash string stored as given; the
 * no-argument constructor sets it to an empty string.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class UserData extends BitNameData {

    private String pin_hash;

    public UserData() {
        setPin_hash("");
    }

    public UserData(long idSch, long ver_id, String name, String pin_hash) {
        super(idSch, ver_id, name);
        setPin_hash(pin_hash);
    }

    public String getPin_hash() {
        return pin_hash;
    }

    public void setPin_hash(String pin_hash) {
        this.pin_hash = pin_hash;
    }
}
