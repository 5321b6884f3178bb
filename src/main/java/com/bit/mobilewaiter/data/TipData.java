package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

/**
 * A tip the waiter can put on a precheck; id 0 stands for no tip.
 */
public class TipData extends BitNameData {

    public TipData(long id, String name) {
        super(id, 0, name);
    }
}
