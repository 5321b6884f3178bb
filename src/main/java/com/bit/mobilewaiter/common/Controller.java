/*
 * Loads the waiter app's reference data and orders from the server through one manager per data
 * kind, all created once in a process-wide singleton over a shared Model. A full load runs the
 * managers in a fixed order: users, rooms, tables, then one of two menu manager pairs chosen by
 * the stored menu_mode setting, then nomenclature, prices and modifiers. Orders load on every
 * pass. Each manager holds the shared progress tracker only while it loads. After loading, the
 * server's table versions and database version are saved, and a negative local database version
 * deletes all stored orders.
 */
package com.bit.mobilewaiter.common;

import android.content.Context;
import android.content.res.Resources;

import bit.lib.common.BitException;
import bit.lib.common.BitServiceException;
import bit.lib.common.Log;

import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.manager.MenuItemManager;
import com.bit.mobilewaiter.manager.MenuManager;
import com.bit.mobilewaiter.manager.ModifierManager;
import com.bit.mobilewaiter.manager.NomenclatureManager;
import com.bit.mobilewaiter.manager.OrderManager;
import com.bit.mobilewaiter.manager.PriceManager;
import com.bit.mobilewaiter.manager.RMenuItemManager;
import com.bit.mobilewaiter.manager.RMenuManager;
import com.bit.mobilewaiter.manager.ResourcesManager;
import com.bit.mobilewaiter.manager.RoomManager;
import com.bit.mobilewaiter.manager.SettingsManager;
import com.bit.mobilewaiter.manager.TableManager;
import com.bit.mobilewaiter.manager.UserManager;
import com.bit.mobilewaiter.manager.VersionManager;
import com.bit.mobilewaiter.mvc.Model;

import java.util.Hashtable;

public class Controller extends CommonController {

    /**
     * Used only to look up the localized progress messages shown before each load step.
     */
    private Resources res;
    /**
     * Singleton holder, set by the five-argument getInstance and cleared by setInstanceNull.
     */
    protected static Controller instance;

    public UserManager userManager;
    public RoomManager roomManager;
    public TableManager tableManager;
    public MenuManager menuManager;
    public MenuItemManager menuItemManager;
    public NomenclatureManager nomenclatureManager;
    public PriceManager priceManager;
    public ModifierManager modifierManager;
    public OrderManager orderManager;
    public RMenuManager rMenuManager;
    public RMenuItemManager rMenuItemManager;

    protected Controller(ResourcesManager resourcesManager,
            VersionManager versionManager, long serverPeriod, Resources res, Model model) {
        super(resourcesManager, versionManager, serverPeriod, model);
        this.res = res;

        Context context = MyApplication.getAppContext();

        // Every manager receives the same application context, resources manager and Model
        // instance.
        userManager = new UserManager(context, resourcesManager, model);
        roomManager = new RoomManager(context, resourcesManager, model);
        tableManager = new TableManager(context, resourcesManager, model);
        menuManager = new MenuManager(context, resourcesManager, model);
        menuItemManager = new MenuItemManager(context, resourcesManager, model);
        nomenclatureManager = new NomenclatureManager(context, resourcesManager, model);
        priceManager = new PriceManager(context, resourcesManager, model);
        modifierManager = new ModifierManager(context, resourcesManager, model);
        orderManager = new OrderManager(context, resourcesManager, model);
        rMenuManager = new RMenuManager(context, resourcesManager, model);
        rMenuItemManager = new RMenuItemManager(context, resourcesManager, model);

        // Settings are refreshed once at construction. Any failure is only printed, so a failed
        // refresh never stops the controller from being created.
        try {
            resourcesManager.updateSettings();
        } catch (BitServiceException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the controller on the first call only. Later calls return the existing instance and
     * ignore all their arguments, so the first caller's managers, period and model stay in effect
     * until setInstanceNull runs. The method is synchronized so that two threads cannot both
     * create an instance.
     */
    public synchronized static Controller getInstance(
            ResourcesManager resourcesManager,
            VersionManager versionManager, long loadPeriod, Resources res, Model model) {
        Log.i("Controller", "Controller getInstance");
        if (instance == null) {
            Log.i("Controller", "create Controller");
            instance = new Controller(resourcesManager, versionManager, loadPeriod, res, model);
        }
        return instance;
    }
    
    /**
     * Returns null until the five-argument getInstance has run, and again after setInstanceNull.
     */
    public synchronized static Controller getInstance() {
        return instance;
    }

    @Override
    public int getSteps() {
        return 10;
    }

    @Override
    protected void loadTables(String deviceID,
            Hashtable<String, Long> storedVersions,
            Hashtable<String, Long> loadVersions)
            throws BitServiceException, Exception {
        // Runs the inherited loading before any of this class's managers.
        super.loadTables(deviceID, storedVersions, loadVersions);
        
        
        // full reload
        if (loaderType == DEFAULT_TYPE) {
            // Full reload only. Each manager gets the shared tracker just for its own load and is
            // detached afterwards. A false result from loadData only sets haveError, so later
            // steps still run after a failed one.
            userManager.setProgressTracker(mProgressTracker);
            progressPrimaryUpdate(res.getString(R.string.log_load_users));
            if (!userManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
            userManager.setProgressTracker(null);

            roomManager.setProgressTracker(mProgressTracker);
            progressPrimaryUpdate(res.getString(R.string.log_load_rooms));
            if (!roomManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
            roomManager.setProgressTracker(null);

            tableManager.setProgressTracker(mProgressTracker);
            progressPrimaryUpdate(res.getString(R.string.log_load_tables));
            if (!tableManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
            tableManager.setProgressTracker(null);
            
            SettingsManager settingsManager = new SettingsManager();
            // The menu layout comes from the stored menu_mode setting, which defaults to
            // two-level. Two-level loads menuManager and menuItemManager, and multiple-level loads
            // rMenuManager and rMenuItemManager. Any other value loads neither pair, and the
            // remaining steps still run.
            long menu_mode = settingsManager.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
            Log.i(TAG, "menu_mode=" + ((menu_mode == SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL) ? "category" : "hierarchy"));
            
            if (menu_mode == SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL) {
        
                menuManager.setProgressTracker(mProgressTracker);
                progressPrimaryUpdate(res.getString(R.string.log_load_menu));
                if (!menuManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
                menuManager.setProgressTracker(null);
                
                menuItemManager.setProgressTracker(mProgressTracker);
                progressPrimaryUpdate(res.getString(R.string.log_load_menu_items));
                if (!menuItemManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
                menuItemManager.setProgressTracker(null);
            } else
            if (menu_mode == SettingsManager.PARAMETER_MENU_MODE_MULTIPLE_LEVEL) {
        
                rMenuManager.setProgressTracker(mProgressTracker);
                progressPrimaryUpdate(res.getString(R.string.log_load_menu));
                if (!rMenuManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
                rMenuManager.setProgressTracker(null);
                
                rMenuItemManager.setProgressTracker(mProgressTracker);
                progressPrimaryUpdate(res.getString(R.string.log_load_menu_items));
                if (!rMenuItemManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
                rMenuItemManager.setProgressTracker(null);
            }

            nomenclatureManager.setProgressTracker(mProgressTracker);
            progressPrimaryUpdate(res.getString(R.string.log_load_nomenclature));
            if (!nomenclatureManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
            nomenclatureManager.setProgressTracker(null);

            priceManager.setProgressTracker(mProgressTracker);
            progressPrimaryUpdate(res.getString(R.string.log_load_price));
            if (!priceManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
            priceManager.setProgressTracker(null);

            modifierManager.setProgressTracker(mProgressTracker);
            progressPrimaryUpdate(res.getString(R.string.log_load_modifiers));
            if (!modifierManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
            modifierManager.setProgressTracker(null);
        }

        // заказы (восстанавливаем при входе все)
        orderManager.setProgressTracker(mProgressTracker);
        // Orders load on every pass, including loader types that skip all the reference data
        // above.
        progressPrimaryUpdate(res.getString(R.string.log_load_orders));
        if (!orderManager.loadData(deviceID, storedVersions, loadVersions)) haveError = true;
        orderManager.setProgressTracker(null);
    }

    @Override
    protected void updateVersions(Hashtable<String, Long> loadVersions)
            throws BitServiceException, Exception {
        // The loaded per-table versions are saved first. Then dbVersionServer, a field inherited
        // from the base class, is stored as the long setting db_ver.
        resourcesManager.updateVersions(loadVersions);
        // сохраним версию бд
        SettingsManager sm = new SettingsManager();
        Log.i(TAG, "save db version " + dbVersionServer);
        sm.setLongSetting(MyApplication.getAppContext(), "db_ver", dbVersionServer);
    }

    @Override
    protected void setInstanceNull() {
        // Clears only this class's singleton, because OrderController keeps its own separate
        // instance.
        instance = null;
    }

    @Override
    protected void prepareNewDb(long dbVersionLocal, long dbVersionServer) {
        // A negative local version is treated as a new database, so all stored orders are deleted.
        // A failed delete is only printed and does not propagate.
        if (dbVersionLocal < 0) {
            try {
                // новая база, удаляем все заказы
                Log.i(TAG, "новая база, удаляем все заказы");
                model.deleteAllItems(Model.ORDER);
            } catch (BitException e) {
                e.printStackTrace();
            }
        }
    }

}
