/*
 * Holds one info entry for modifiers: inherited id, version and name plus a modifier_id value
 * stored as given; ModifierData keeps lists of these objects.
 */
package com.bit.mobilewaiter.data;

import bit.lib.data.BitNameData;

public class ModifierInfoData extends BitNameData {
    private long modifier_id;

    public ModifierInfoData(long id, long ver_id, String name, long modifier_id) {
        super(id, ver_id, name);
        this.modifier_id = modifier_id;
    }

    public long getModifier_id() {
        return modifier_id;
    }

    public void setModifier_id(long modifier_id) {
        this.modifier_id = modifier_id;
    }
}
