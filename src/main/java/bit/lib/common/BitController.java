/*
 * Abstract base for a controller that checks a database version on a server and loads data when
 * that version changes. The constructor can schedule LoadTask to call loadData repeatedly;
 * loadData lets only one run proceed at a time. doLoadData compares the version stored in settings
 * under "db_ver" with the one returned by a parser the subclass supplies, and when needed runs
 * startLoadTables, loadTables and loadConfiguration. The outcome is reported through optional
 * progress, after-show and online-status listeners. Subclasses provide the parser, prepareNewDb,
 * setInstanceNull and getSteps.
 */
package bit.lib.common;

import android.content.Context;

import bit.lib.manager.BitResourcesManager;
import bit.lib.manager.BitSettingsManager;
import bit.lib.manager.BitVersionManager;
import bit.lib.parser.BitDbVerResponseParser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BitController {
    /**
     * Built from the runtime class, so log lines name the concrete subclass.
     */
    protected String TAG = this.getClass().getSimpleName();
    
    public static final int DEFAULT_TYPE = 0;
    protected int  loaderType = DEFAULT_TYPE;
    protected boolean haveError;
    /**
     * Static, so every controller shares it; startLoadTables clears it and loadData sets it from a
     * caught exception.
     */
    public static String ErrorMessage = "";
    /**
     * Stays -1 until getDBVersionServer succeeds, then holds the latest server version, which
     * updateVersions saves.
     */
    protected long dbVersionServer; 
    /**
     * Static flag, cleared at the start of startLoadTables and set when loadConfiguration reloads
     * settings.
     */
    protected static boolean isChangeVersion; 
    
    protected boolean isDataLoading = false;
    protected BitResourcesManager resourcesManager;  
    protected BitVersionManager versionManager;
    protected BitSettingsManager sm;
    
    protected Context context;
    
    protected Timer reloadTimer;
    protected long timerPeriod;
    
    protected IProgressTracker mProgressTracker; 
    protected IControllerAfterShow mControllerAfterShow;
    protected IShowOnline mShowOnline;
    protected BitDbVerResponseParser loadDBversion;  
    
	/**
	 * serverPeriod is in seconds: 30 gives timerPeriod 30000 ms, with the first run after 30 s and
	 * then every 30 s. Zero or a negative value leaves reloadTimer null and timerPeriod 0, so
	 * restart schedules nothing.
	 */
	protected BitController(BitResourcesManager rm, BitVersionManager vm,
			long serverPeriod, Context context) {
		this.context = context;
		dbVersionServer = -1;
		resourcesManager = rm;
		versionManager = vm;
		mProgressTracker = null;
		mControllerAfterShow = null;
		mShowOnline = null;
		sm = new BitSettingsManager();
		TimerTask timerTask = new LoadTask();
		Log.i(TAG, "server period: " + serverPeriod);
		if (serverPeriod > 0) {
		    timerPeriod = 1000 * serverPeriod;
    		reloadTimer = new Timer();
    		Log.i(TAG, "reloadTimer start");
    		reloadTimer.schedule(timerTask, timerPeriod, timerPeriod);
		}
	}

	public void cancel() {
    	stop();
    	setInstanceNull();
	}
	
    /**
     * Also clears isDataLoading, so the next loadData call is not refused; any exception from
     * cancelling is ignored.
     */
    public void stop() {
    	if (reloadTimer != null) {
			try {
	    		reloadTimer.cancel();
	    		reloadTimer.purge();
	            isDataLoading = false;
		    	Log.i(TAG, "reloadTimer stop");    	
			} catch (Exception e) {
			}
    	}
    }

    /**
     * A new Timer and a new LoadTask are needed because java.util.Timer rejects work after cancel
     * and a TimerTask cannot be scheduled twice.
     */
    public void restart() {
    	stop();   
    	if (timerPeriod > 0) {
        	TimerTask timerTask = new LoadTask();
    		reloadTimer = new Timer();
	    	Log.i(TAG, "reloadTimer start " + timerPeriod);    	
	        reloadTimer.schedule(timerTask, timerPeriod, timerPeriod);
    	}
    }
    
	public void setType(int type) {
		loaderType = type;
	}
	
	public int getType() {
		return loaderType;
	}

    protected abstract BitDbVerResponseParser newDbVerParser(); 
    protected abstract void prepareNewDb(long storedVersion, long loadedVersion);
    protected abstract void setInstanceNull();
    public abstract int getSteps();

    /**
     * Read through the application context; returns an empty string when no id is stored.
     */
    public String getDeviceId() {
    	return sm.getStringSetting(BitApplication.getAppContext(), "device_id", "");
    }
    
    // progress listener
    public void setProgressTracker(IProgressTracker progressTracker) {
    	Log.i(TAG, "set progressTracker");
    	mProgressTracker = progressTracker;
    }

    /**
     * Does nothing without a tracker, and loadData clears the tracker after each run, so it must
     * be set again before every run.
     */
    protected void progressPrimaryUpdate(String step) {
    	Log.i(TAG, "progressUpdate");
    	if (mProgressTracker != null) {
    		mProgressTracker.nextPrimaryProgress(step);
    	}
    }
    
    // after show listener
    public void setControllerAfterShow(IControllerAfterShow controllerAS) {
    	Log.i(TAG, "set controllerAfterShow");
    	mControllerAfterShow = controllerAS;
    }
    
    // show online listener
    public void setShowOnline(IShowOnline showOnlineStatus) {
    	Log.i(TAG, "set showOnlineStatus");
    	mShowOnline = showOnlineStatus;
    }
    
    /**
     * loadData calls this in its finally block, so it runs after every load, whether it succeeded
     * or failed.
     */
    public void afterShow() {
    	Log.i(TAG, "afterShow");
    	if (mControllerAfterShow != null) {
    		mControllerAfterShow.doAfterShow();
    	} else{
    		Log.i(TAG, "mControllerAfterShow is null");
    	}
    }

    /**
     * In DEFAULT_TYPE tables load only when the server version is not negative and is newer or
     * there is no local version: stored -1 with server 5 loads, stored 3 with server 5 loads, 5
     * with 5 skips, and server -1 skips. Other types always load. Unless an exception is thrown,
     * the server value is saved as the local version, even when loading was skipped.
     */
    protected void doLoadData() throws BitServiceException, Exception {
        String devID = getDeviceId();
        Log.i(TAG, "deviceID=" + devID);
        Log.i(TAG, "getStoredVersion");
        long storedVersion = getDbVersionLocal();
        Log.i(TAG, "getLoadVersion");
        long loadedVersion = getDBVersionServer(devID);
        Log.i(TAG, "stored DB: " + storedVersion);
        Log.i(TAG, "server DB: " + loadedVersion);

        // Runs before the decision to load, whatever the two versions are.
        prepareNewDb(storedVersion, loadedVersion);

        haveError = false;
        if (loaderType == DEFAULT_TYPE) {
            // Проверка на "пустую версию" или на то, что версия на сервере больше локальной.
            if (!(loadedVersion < 0 || (storedVersion >= 0 && loadedVersion <= storedVersion))) {
                startLoadTables(devID, storedVersion);
            }
        } else {
            startLoadTables(devID, storedVersion);
        }

        if (!haveError) {
            setDBVersionLocal(loadedVersion);
        }
    }

    /**
     * The stored per-table versions are passed as null when storedVersion is negative, meaning no
     * local database version has been saved yet.
     */
    private void startLoadTables(String devID, long storedVersion) throws BitServiceException, Exception {
        ErrorMessage = "";
        isChangeVersion = false;
        
        Log.i(TAG, "getVersions");
        Hashtable<String, Long> versionsStored = (storedVersion < 0) ? null : resourcesManager.getVersions();
        if (versionsStored != null) {
        	Log.i(TAG, "versionsLocal.size=" + versionsStored.size()); 
        }
        Log.i(TAG, "versionsServer");
        Hashtable<String, Long> versionsServer = versionManager.loadVersions(devID);
        
        Log.i(TAG, "load tables");
        loadTables(devID, versionsStored, versionsServer);
        Log.i(TAG, "versionsServer: " + versionsServer.size());
    }

    /**
     * Runs on the Timer's own background thread, not on the caller's thread.
     */
    protected class LoadTask extends TimerTask {
    	@Override
        public void run() {
    		loadData();
    	}
    }
    
    /**
     * The flag is reset in finally, so a run that fails does not block later runs.
     */
    public void loadData() {
        Log.i(TAG, "loadData");
    	// The check and the set are one step, so a timer run and a caller can't both start.
    	synchronized (this) {
    		if (isDataLoading) {
    			Log.i(TAG, "already is loading");
    			return;
    		}
    		isDataLoading = true;
    	}
        Log.i(TAG, "Start version monitoring");
        try {
            doLoadData();    
            setOnline(true);
        } catch (IOException e) {
            ErrorMessage = e.getMessage();
            Log.e(TAG, "Loading error: \'" + ErrorMessage  + "\'");
            e.printStackTrace();

            setOnline(false);
            haveError = false;
        } catch (Exception e) {
            ErrorMessage = e.getMessage();
            Log.e(TAG, "Loading error: \'" + ErrorMessage + "\'");
            e.printStackTrace();
            haveError = true;
        } finally {
    		isDataLoading = false;
	    	setProgressTracker(null);
            Log.i(TAG, "Finish version monitoring");    	
            afterShow();
        }
    }
    
    /**
     * The base version loads only configuration; subclasses can override it to load more.
     */
    protected void loadTables(String devID, Hashtable<String, Long> versionsStored, 
    		Hashtable<String, Long> versionsServer) throws BitServiceException, Exception {
        progressPrimaryUpdate(" configuration");
        loadConfiguration(devID, versionsStored, versionsServer); 
    }

    /**
     * Settings reload when a server version exists and either nothing is stored or the server's is
     * greater: 3 and 4 reloads, 4 and 4 skips. The base getLoadVersion asks the server again for
     * the database version.
     */
    protected void loadConfiguration(String devID, Hashtable<String, Long> versionsStored, 
    		Hashtable<String, Long> versionsServer) throws BitServiceException, Exception {
        Long storedConfigVersion = getStoredVersion(devID, versionsStored);
        Long loadConfigVersion = getLoadVersion(devID, versionsServer);

        Log.i(getClass().getName(), "storedConfigVersion = " + storedConfigVersion);
        Log.i(getClass().getName(), "loadConfigVersion = " + loadConfigVersion);

        if ((loadConfigVersion != null) && 
            ((storedConfigVersion == null) || (loadConfigVersion > storedConfigVersion))) {
            Log.i(TAG, "Start settings loading: stored version is " + BitUtils.toPrint(storedConfigVersion) + ", loaded version is " + BitUtils.toPrint(loadConfigVersion));
            resourcesManager.updateSettings();
            isChangeVersion = true;
            Log.i(TAG, "Finish settings loading");
        }
    }
    
    protected Long getStoredVersion(String devID, Hashtable<String, Long> versionsStored) {
        return getDbVersionLocal();
    }

    protected Long getLoadVersion(String devID, Hashtable<String, Long> versionsServer) throws BitServiceException, Exception {
        return getDBVersionServer(devID); 
    }

    /**
     * Saves dbVersionServer under "db_ver", the same key getDbVersionLocal reads.
     */
    protected void updateVersions(Hashtable<String, Long> versionsServer) throws BitServiceException, Exception {
        resourcesManager.updateVersions(versionsServer);
        Log.i(TAG, "save db version " + dbVersionServer);
        sm.setLongSetting(BitApplication.getAppContext(), "db_ver", dbVersionServer);
    }
    
	public boolean isHaveError() {
		return haveError;
	}
	
	/**
	 * The online state is kept in settings and reads as false before it is first set.
	 */
	public boolean isOnline() {
		boolean res = sm.getBoolSetting(context, "online", false);
		Log.v(TAG, "get online: " + res);
		return res;
	}
	
	/**
	 * Writes and notifies only on a change, so the listener sees transitions, not repeats.
	 */
	public void setOnline(boolean state) {
		Log.v(TAG, "set online: " + state);
		if (isOnline() != state) {
			sm.setBoolSetting(context, "online", state);
			if (mShowOnline != null)
				mShowOnline.ShowOnlineStatus(state);
		}
	}	

	/**
	 * -1 means no version is stored; doLoadData treats any negative value as none.
	 */
	protected long getDbVersionLocal() {
		return sm.getLongSetting(context, "db_ver", -1L);
	}
	
	protected void setDBVersionLocal(long version) {
		sm.setLongSetting(context, "db_ver", version);
	}
    
    /**
     * The parser is created once, on first use, and reused afterwards.
     */
    protected long getDBVersionServer(String devID) throws BitServiceException, Exception {
        if (loadDBversion == null) {
            loadDBversion = newDbVerParser();
        }
        dbVersionServer = loadDBversion.getDbVersion(devID);
        return dbVersionServer;
    }
}
