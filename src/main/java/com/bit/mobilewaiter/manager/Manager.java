/*
 * Base for the data managers that each sync one kind of item with the server. It answers
 * BitManager's storage hooks (stored versions, delete one, delete all) by forwarding them to the
 * shared Model. Each subclass picks the item kind through getDataType.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;

import bit.lib.common.BitException;
import bit.lib.manager.BitManager;
import bit.lib.manager.BitResourcesManager;

import com.bit.mobilewaiter.mvc.Model;

import java.util.Hashtable;

public abstract class Manager extends BitManager {

    protected Model model;

    public Manager(Context context, BitResourcesManager resourcesManager, Model model) {
        super(context, resourcesManager);
        this.model = model;
    }

    @Override
    protected Hashtable<String, Long> getStoredVersions() throws BitException {
        return model.getStoredVersions(getDataType());
    }

    @Override
    protected void deleteStoredItem(String id) throws BitException {
        model.deleteItem(getDataType(), id);
    }

    @Override
    protected void deleteAllStoredItems() throws BitException {
        model.deleteAllItems(getDataType());
    }

    /**
     * Returns a Model type constant; every stored-data call above is keyed by it, so a wrong value
     * reads or deletes another kind's data.
     */
    protected abstract int getDataType();

}
