/*
 * A named room record with only the id, version and name kept by BitNameData.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class RoomData extends BitNameData {
    public RoomData(long idSch, long ver_id, String name) {
        super(idSch, ver_id, name);
    }
}
