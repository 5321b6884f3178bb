/*
 * A singleton controller that reloads only orders for the current user, through its own
 * OrderManager over the shared Model. It is separate from Controller's instance. Callers obtain it
 * through the five-argument getInstance first, and setParams records room, table and order
 * identifiers.
 */
package com.bit.mobilewaiter.common;

import android.content.res.Resources;

import bit.lib.common.BitException;
import bit.lib.common.BitServiceException;
import bit.lib.common.Log;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.manager.OrderManager;
import com.bit.mobilewaiter.manager.ResourcesManager;
import com.bit.mobilewaiter.manager.VersionManager;
import com.bit.mobilewaiter.mvc.Model;

public class OrderController extends CommonController {

    /**
     * Separate from Controller.instance, so both singletons can exist at once.
     */
    protected static OrderController instance;

    private long roomID = 0;
    private long tableID = 0;
    private long orderID = 0;
    
    public OrderManager orderManager;

    protected OrderController(ResourcesManager resourcesManager,
            VersionManager versionManager, long serverPeriod, Resources res, Model model) {
        super(resourcesManager, versionManager, serverPeriod, model);

        orderManager = new OrderManager(MyApplication.getAppContext(), resourcesManager, model);

    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public synchronized static OrderController getInstance(
            ResourcesManager resourcesManager,
            VersionManager versionManager, long loadPeriod, Resources res, Model model) {
        Log.i("OrderController", "OrderController getInstance");
        if (instance == null) {
            Log.i("OrderController", "create OrderController");
            instance = new OrderController(resourcesManager, versionManager, loadPeriod, res, model);
        }
        return instance;
    }
    
    public synchronized static OrderController getInstance() {
        return instance;
    }

    @Override
    public int getSteps() {
        // One progress step, since doLoadData runs a single orders load.
        return 1;
    }

    @Override
    protected void doLoadData() throws BitServiceException, Exception {
        Log.i(TAG, "load orders");
        // Nothing loads unless a user is set in the model. A user id of 0 or below leaves
        // haveError and ErrorMessage as they were from the previous pass.
        if (model.getUserID() > 0) {
            String deviceID = getDeviceId();
            Log.i(TAG, "deviceID=" + deviceID);
            // Error state is reset on each pass so that an earlier failure does not carry over.
            haveError = false;
            ErrorMessage = "";

            if (versionManager != null)
                if (!orderManager.loadData(deviceID, resourcesManager.getVersions(), versionManager.loadVersions(deviceID))) haveError = true;
            else Log.i(TAG, "no versionManager");

            progressPrimaryUpdate("");
        }
    }

    /**
     * Each identifier stays 0 until this is called.
     */
    public void setParams(long roomID, long tableID, long orderID) {
        this.roomID = roomID;
        this.tableID = tableID;
        this.orderID = orderID;
    }

    @Override
    protected void setInstanceNull() {
        instance = null;
    }

    @Override
    protected void prepareNewDb(long dbVersionLocal, long dbVersionServer) {
        // Same rule as Controller: a negative local version means a new database, so all orders
        // are deleted. A failure is printed, without the log line that Controller writes.
        if (dbVersionLocal < 0) {
            try {
                // новая база, удаляем все заказы
                model.deleteAllItems(Model.ORDER);
            } catch (BitException e) {
                e.printStackTrace();
            }
        }
    }

}
