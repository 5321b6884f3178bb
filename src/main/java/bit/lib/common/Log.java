/*
 * Wraps android.util.Log and also keeps error messages in a static list of at most 500 timestamped
 * lines. saveLog writes that list to settings under "log_size" and "log_0" onward, and loadLog
 * reads it back. Logging turns info output on or off, and SaveLog turns recording on or off.
 */
package bit.lib.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import bit.lib.manager.BitSettingsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Log {
	public static boolean Logging = true;
	public static boolean SaveLog = true;
	public static ArrayList<String> logSB;
	
	@SuppressLint("SimpleDateFormat")
	private static void recordLog (String TAG, String msg) {
		if (SaveLog) {
	        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm:ss");
	        String currentTimeString = sdf.format(new Date());
			getLogSB();
			logSB.add(currentTimeString + ": " + TAG + ": " + msg);
			// Removes the oldest entries first, so the newest 500 remain.
			while (logSB.size() > 500) {
				logSB.remove(0);
			}
		}
	}

	public static void e (String TAG, String msg) {
		android.util.Log.e(TAG, msg);
		recordLog (TAG, msg);
	}
	
	/**
	 * Only info output depends on Logging, and only the e methods record to the list.
	 */
	public static void i (String TAG, String msg) {
		if (Logging) {
			android.util.Log.i(TAG, msg);
		}
	}
	
	public static void d (String TAG, String msg) {
		android.util.Log.d(TAG, msg);
	}
	
	public static void w (String TAG, String msg) {
		android.util.Log.w(TAG, msg);
	}
	
	public static void v (String TAG, String msg) {
		android.util.Log.v(TAG, msg);
	}
	
	private static void getLogSB() {
		if (logSB == null) {
			logSB = new ArrayList<String>();
		}
	}
	
	public static void loadLog(Context context) {
	    BitSettingsManager sm = new BitSettingsManager();
	    int size;
		getLogSB();
		logSB.clear();
		
	    // Replaces the list with the saved entries; an entry missing from settings comes back as
	    // null.
	    size = (int) sm.getLongSetting(context, "log_size", 0L);
	    for (int i = 0; i < size; i++) {
	    	logSB.add(sm.getStringSetting(context, "log_" + i, null));
	    }
	}

	public static void saveLog (Context context) {
	    BitSettingsManager sm = new BitSettingsManager();
	    int oldSize, size;
	    
	    oldSize = (int) sm.getLongSetting(context, "log_size", 0L);
	    getLogSB();
	    size = logSB.size();
	    sm.setLongSetting(context, "log_size", size);
	    for (int i = 0; i < size; i++) {
	    	sm.setStringSetting(context, "log_" + i, logSB.get(i));
	    }
	    // Removes entries left from a longer earlier save: old size 10 and new size 4 removes
	    // log_4 through log_9.
	    for (int i = size; i < oldSize; i++) {
	    	sm.removeSetting(context, "log_" + i);
	    }
	}
	
	public static void e(String TAG, String msg, SQLiteException e) {		
		android.util.Log.e(TAG, msg, e);
		recordLog (TAG, msg);
	}
}
