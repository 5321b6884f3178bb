/*
 * Holds the app-wide resources for the sync managers: a persistent store of data version numbers,
 * mirrored in the inherited versions cache, and the display currency. Version writes go to the
 * VersionStoreManager first and then to the in-memory cache. getVersions reads the store directly
 * rather than the cache.
 */
package com.bit.mobilewaiter.manager;

import android.content.Context;
import android.content.res.Resources;

import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitResourcesManager;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.store.VersionStoreManager;

import java.util.Hashtable;

public class ResourcesManager extends BitResourcesManager {

    private VersionStoreManager versionStoreManager;

    // static functions

    public synchronized static ResourcesManager getInstance() {
        if (instance == null) {
            instance = new ResourcesManager();
        }
        return (ResourcesManager) instance;
    }

    // protected functions

    @Override
    protected void createManager() {
        Log.i(TAG, "create manager");
        // Opens the version store with the application context and seeds the inherited cache with
        // every stored version.
        versionStoreManager = new VersionStoreManager(MyApplication.getAppContext());
        setVersions(versionStoreManager.getAllVersions());
    }

    // public

    @Override
    public void updateSettings() throws BitServiceException, Exception {
        SettingsManager sm = new SettingsManager();
        Context context = MyApplication.getAppContext();
        // Currency code from settings, "RUB" when none is stored.
        String cur = sm.getStringSetting(context, "currency", "RUB");
        Resources res = context.getResources();
        // known currency codes are replaced by their localized names, others are used as is
        switch (cur) {
            case "RUB":
                cur = res.getString(R.string.rub);
                break;
            case "USD":
                cur = res.getString(R.string.usd);
                break;
            default:
                break;
        }
        // The resulting text becomes the currency used by the shared utilities.
        BitUtils.setCurrency(cur);
    }

    @Override
    public Hashtable<String, Long> getVersions() {
        // Reads from the store on each call, so the result reflects persisted values even if the
        // cache differs.
        return versionStoreManager.getAllVersions();
    }

    @Override
    public void updateVersions(Hashtable<String, Long> hashtable) throws BitServiceException, Exception {
        Log.i(TAG, "update db versions");
        // Replaces the whole set: all stored versions are deleted before the new ones are added,
        // and the cache is then reset to the given table.
        versionStoreManager.deleteAllVersions();
        versionStoreManager.addVersions(hashtable);
        setVersions(hashtable);
    }

    @Override
    public void updateVersion(String key, long value) throws BitServiceException, Exception {
        Log.i(TAG, "update version " + key + "=" + value);
        // The store is updated first, then the cache; Hashtable rejects a null key with a
        // NullPointerException.
        versionStoreManager.updateVersion(key, value);
        versions.put(key, value);
    }

}
