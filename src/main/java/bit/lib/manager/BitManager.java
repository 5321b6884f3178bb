/*
 * Base for managers that keep one data type in step with a server, where each item carries its own
 * version. loadData compares the stored version of the type with the server's. On a mismatch it
 * fetches per-item versions, deletes items the server no longer lists and loads new or changed
 * ones, either in one batch call or one by one with progress. It then records the new type
 * version. Subclasses supply storage, the version type, sub-URLs and loading calls; the resources
 * manager records versions.
 */
package bit.lib.manager;

import android.content.Context;
import android.text.TextUtils;

import bit.lib.common.BitException;
import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.IProgressTracker;
import bit.lib.common.Log;
import bit.lib.parser.BitLoadVersionResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/* an abstract class for data managers */
public abstract class BitManager {

    protected Integer loadVersion;
    protected Integer storedVersion;
    protected Hashtable<String, Long> parseData;
    protected Context context;
    protected IProgressTracker mProgressTracker;
    /**
     * Set by loadData whenever an item or batch fails to load; each later failure overwrites the
     * text.
     */
    public String ErrorMessage;
    public boolean dataChanged;
    protected BitResourcesManager resourcesManager;
    protected String TAG;


    public BitManager(Context context, BitResourcesManager resourcesManager) {
        this.context = context;
        this.resourcesManager = resourcesManager;
        dataChanged = true;
        TAG = getClass().getSimpleName();
        mProgressTracker = null;
    }

    protected String getItemIDSubURL() {
        // Placed between the device id and the item id by buildItemRequestUrl.
        return "&id=";
    }

    protected void updateVersion(long ver) throws BitServiceException, Exception {
        Log.i(TAG, "updateVersion " + getVersionType() + "=" + ver);
        // Saves the type's version through the shared resources manager; loadData calls this only
        // after a run with no failure.
        resourcesManager.updateVersion(getVersionType(), ver);
    }

    public Hashtable<String, Long> loadDataVersions(String deviceId) throws BitServiceException, Exception {
        BitLoadVersionResponseParser loader = new BitLoadVersionResponseParser();
        // The versions URL is the subclass sub-URL with the device id appended; the returned table
        // maps item ids to item versions.
        return loader.loadDataVersions(getVersionsSubURL() + deviceId);
    }

    public void setProgressTracker(IProgressTracker progressTracker) {
        Log.i(TAG, "set progressTracker=" + (progressTracker == null ? "null" : ""));
        mProgressTracker = progressTracker;
    }

    protected void progressSecondaryMax(int value) {
        Log.i(TAG, "progressUpdate");
        // Progress calls are dropped without effect while no tracker is set.
        if (mProgressTracker != null) {
            mProgressTracker.setSecondaryMax(value);
        }
    }

    protected void progressSecondaryUpdate(int value) {
        Log.i(TAG , "progressUpdate");
        if (mProgressTracker != null) {
            mProgressTracker.setSecondaryProgress(value);
        }
    }



    /**
     * Returns true when the data is current or was synced without error, and false when the server
     * gave no version for this type or any item failed. Example: stored {"menu":5} and loaded
     * {"menu":6} syncs the items and stores 6. Loaded {"menu":5} does nothing and returns true. A
     * loaded table without "menu" returns false and stores nothing.
     */
    public boolean loadData(String deviceId, Hashtable<String,Long> storedVersions, Hashtable<String,Long> loadVersions)
            throws BitServiceException,Exception {
        String dataType = getVersionType();
        Log.i(TAG, "LoadData: " + dataType);
        Long storedVersion = null;
        Long loadVersion = null;
        if  (storedVersions != null) {
            storedVersion = storedVersions.get(dataType);
        }
        if (loadVersions != null) {
            loadVersion = loadVersions.get(dataType);
        }
        Log.i(TAG, "load data: stored version is " + BitUtils.toPrint(storedVersion) +
                ", loaded version is " + BitUtils.toPrint(loadVersion));
        boolean res = true;
        boolean update = true;
        // update can stay true only inside this branch, so the unboxing of loadVersion for
        // updateVersion at the end never sees null.
        if (loadVersion != null) {
            if ((storedVersion != null) && (loadVersion.equals(storedVersion))) {
                update = false;
            } else {
                Log.i(TAG, "Start data loading: stored version is " + BitUtils.toPrint(storedVersion) +
                        ", loaded version is " + BitUtils.toPrint(loadVersion));
                // With no stored type version, the local items are cleared before their versions
                // are read, so the sync works from the server's full list.
                if (storedVersion == null) {
                    deleteAllStoredItems();
                }
                Hashtable<String, Long> storedDataVersions = getStoredVersions();
                Hashtable<String, Long> loadDataVersions = loadDataVersions(deviceId);
                Log.i(TAG, "storedDataVersions.size=" + storedDataVersions.size());
                BitSettingsManager sm = new BitSettingsManager();
                // The stored server code picks the loading mode: codes of 1008938 and above use
                // one batch request, while lower codes, including 0 when unset, load item by item
                // with progress.
                long serverVersionCode = sm.getLongSetting(context, BitSettingsManager.PARAMETER_SERVER_CODE, 0);
                if (serverVersionCode < 1008938) {
                    progressSecondaryMax(loadDataVersions.size());
                }
                // Deletion runs before loading and removes every stored item id that the server's
                // per-item table no longer contains.
                Enumeration<String> e = storedDataVersions.keys();
                while (e.hasMoreElements()) {
                    String itemId = e.nextElement();
                    if (loadDataVersions.get(itemId) == null) {
                        Log.i(TAG, "deleteStoredItem: " + itemId);
                        deleteStoredItem(itemId);
                    }
                }
                if (serverVersionCode >= 1008938) {
                    List<String> idsForSync = new ArrayList<String>();
                    e = loadDataVersions.keys();
                    while (e.hasMoreElements()) {
                        String loadItemId = e.nextElement();
                        Long loadItemVersion = loadDataVersions.get(loadItemId);
                        Long storedItemVersion = storedDataVersions.get(loadItemId);
                        // An id is queued when it is new locally or its version differs; equal
                        // versions are skipped, so the list may be empty.
                        if (storedItemVersion == null) {
                            idsForSync.add(loadItemId);
                            Log.i(TAG, "new data item with id=" + loadItemId + " added to sync id list");
                        } else {
                            if (! loadItemVersion.equals(storedItemVersion)) {
                                idsForSync.add(loadItemId);
                                Log.i(TAG, "updated data item with id=" + loadItemId + " added to sync id list");
                            }
                        }
                    }
                    // One failure of the batch call marks the whole run failed, so the type
                    // version is not saved and the next run compares again.
                    try {
                        loadDataItems(deviceId, idsForSync);
                    } catch (Exception ex) {
                        ErrorMessage = "Not loaded data items: idsForSync = " + TextUtils.join(",", idsForSync) +
                                ". error: " + ex.getMessage();
                        Log.e(TAG, ErrorMessage);
                        ex.printStackTrace();
                        res = false;
                        update = false;
                    }
                } else {
                    int i = 0;
                    e = loadDataVersions.keys();
                    while (e.hasMoreElements()) {
                        String loadItemId = e.nextElement();
                        // The counter follows Hashtable enumeration order, which is unspecified,
                        // and runs from 0 to size minus 1 against the maximum set above.
                        progressSecondaryUpdate(i++);
                        Long loadItemVersion = loadDataVersions.get(loadItemId);
                        Long storedItemVersion = storedDataVersions.get(loadItemId);
                        try {
                            if (storedItemVersion == null) {
                                Log.i(TAG, "Start to add data item: " + loadItemId);
                                loadDataItem(deviceId, loadItemId);
                                Log.i(TAG, "Added data item: " + loadItemId);
                            } else {
                                if (loadItemVersion.equals(storedItemVersion)) {
                                } else {
                                    Log.i(TAG, "Start to update data item: " + loadItemId);
                                    Log.i(TAG, "loadItemVersion " + loadItemVersion);
                                    Log.i(TAG, "storedItemVersion " + storedItemVersion);
                                    Log.i(TAG, "item deleted");
                                    loadDataItem(deviceId, loadItemId);
                                    Log.i(TAG, "Updated data item: " + loadItemId);
                                }
                            }
                        } catch (Exception ex) {
                            // A failing item does not stop the loop: the remaining items are still
                            // tried, but the type version is not saved.
                            ErrorMessage = "Not loaded data item: id = " + BitUtils.toPrint(loadItemId) + ". error: " + ex.getMessage();
                            Log.e(TAG, ErrorMessage);
                            ex.printStackTrace();
                            res = false;
                            update = false;
                        }
                    }
                }
                Log.i(TAG, "Finish data loading");
            }
        } else {
            res = false;
            update = false;
        }

        if (update) {
            updateVersion(loadVersion);
        }
        return res;
     }





    protected abstract void loadDataItem(String deviceId, String id) throws BitServiceException,Exception;
    protected abstract void loadDataItems(String deviceId, List<String> ids) throws BitServiceException, Exception;
    protected abstract void deleteStoredItem(String id) throws BitException;
    protected abstract void deleteAllStoredItems() throws BitException;
    protected abstract String getVersionType();
    protected abstract String getVersionsSubURL();
    protected abstract String getItemSubURL();
    protected abstract Hashtable<String, Long> getStoredVersions() throws BitException;

    protected String buildItemRequestUrl(String deviceId, String id) throws UnsupportedEncodingException {
        BitSettingsManager sm = new BitSettingsManager();
        StringBuilder url = sm.getServerUrl();
        url.append(getItemSubURL());
        url.append(deviceId);
        url.append(getItemIDSubURL());
        url.append(id);
        Log.i(TAG, url.toString());

        return url.toString();
    }

    /**
     * The same as the single-item URL without the id part, used for the batch load.
     */
    protected String buildItemsRequestUrl(String deviceId) throws UnsupportedEncodingException {
        BitSettingsManager sm = new BitSettingsManager();
        StringBuilder url = sm.getServerUrl();
        url.append(getItemSubURL());
        url.append(deviceId);
        Log.i(TAG, url.toString());

        return url.toString();
    }

}
