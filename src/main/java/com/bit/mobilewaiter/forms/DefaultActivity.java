/*
 * Base class for the app's screens, giving each one shared setup, an inactivity timer, result-code
 * chaining and background data loading. onCreate fills the common fields (resources, managers, the
 * Model singleton, toast sizes) and installs a crash handler that leads to showCrashDialog. The
 * static fields for user, room, order, table and demo mode are shared by every screen and go
 * through the saved instance state. Subclasses start a load with startSynq, which runs a
 * LoadDataTask against a CommonController. The task receives progress through IProgressTracker
 * callbacks, then repaints the online/offline status bar through showOnline.
 */
package com.bit.mobilewaiter.forms;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.BitController;
import bit.lib.common.DoubleProgressDialog;
import bit.lib.common.ICrashDialog;
import bit.lib.common.IProgressTracker;
import bit.lib.common.Log;
import bit.lib.crash_report.ExceptionHandler;

import com.actionbarsherlock.app.SherlockActivity;
import com.bit.mobilewaiter.MyApplication;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.CommonController;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.common.Controller;
import com.bit.mobilewaiter.forms.lists.ListOrder;
import com.bit.mobilewaiter.forms.lists.ListRooms;
import com.bit.mobilewaiter.manager.ResourcesManager;
import com.bit.mobilewaiter.manager.SettingsManager;
import com.bit.mobilewaiter.manager.VersionManager;
import com.bit.mobilewaiter.mvc.IDataChanged;
import com.bit.mobilewaiter.mvc.Model;

import java.util.List;

public abstract class DefaultActivity extends SherlockActivity implements
		ICrashDialog, IDataChanged {
	protected Context context;
	protected String TAG;
	protected Controller loader;
	protected Resources res;
	/**
	 * Toast text sizes read from dimension resources in onCreate, truncated to whole pixels.
	 */
	protected int SmallSize;
	protected int MidSize;
	protected int BigSize;
	protected boolean updating;
	protected ResourcesManager resManager;
	protected SettingsManager settingsManager;
	protected VersionManager verManager;
	protected String absolutePath;
	protected AlertDialog wiFiDialog;
	protected long serverPeriod;
	protected String status;
	protected Model model;
	/**
	 * Static, so every screen reads and writes the same session values; onSaveInstanceState and
	 * onRestoreInstanceState carry them over when the system recreates a screen.
	 */
	protected static String userName;
	protected static long roomID;
	protected static long orderID;
	protected static long tableID;
	protected static boolean mDemo;

	/**
	 * Holds the task most recently started by startSynq.
	 */
	LoadDataTask loadDataTask;

	/**
	 * Created with the activity on the main thread, so runnables posted here from doInBackground
	 * run on the UI thread.
	 */
	protected Handler activityHandler = new Handler();
	protected Handler disconnectHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		try {
			res = getResources();
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String name = pInfo.versionName;
			int code = pInfo.versionCode;
			setTitle(res.getString(R.string.copyright) + " "
					+ res.getString(R.string.app_name) + " v." + name + " ("
					+ code + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		updating = false;
		absolutePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// absolutePath must already be set, because the handler is constructed with it.
		setCrashHandler();

		TAG = getClass().getSimpleName();
		res = getResources();
		settingsManager =  new SettingsManager();

		loader = Controller.getInstance();
		if (loader != null)
			loader.setShowOnline(null);

		Log.i(TAG, "get BigSize");

		BigSize = (int) res.getDimension(R.dimen.toast_big_size);
		MidSize = (int) res.getDimension(R.dimen.toast_mid_size);
		SmallSize = (int) res.getDimension(R.dimen.toast_small_size);
		resManager = ResourcesManager.getInstance();
		verManager = VersionManager.getInstance();
		model = Model.getInstance();

	}

	// after the inactivity period, go back towards the login screen
	private Runnable disconnectCallback = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "inaction "
					+ settingsManager.getLongSetting(context, "wait_period",SettingsManager.PARAMETER_WAIT_PERIOD_DEFAULT));
			
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Takes the most recent task, first in the list; numActivities above 1 means a screen
			// lies below this one, so the timer never finishes the root screen.
			List< ActivityManager.RunningTaskInfo > taskList = manager.getRunningTasks(10);
			ActivityManager.RunningTaskInfo task=taskList.get(0);
			if (task.numActivities>1) {
				Log.i(TAG, "jump to login");
				// This result is passed up by onActivityResult in each screen until Main is reached.
				setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOMENU);
				activityBack();
			}
		}
	};

	public void resetDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
		// The delay is wait_period minutes in milliseconds, e.g. a wait_period of 5 gives 60 *
		// 1000 * 5 = 300000 ms; removing first leaves a single pending callback.
		disconnectHandler.postDelayed(disconnectCallback, 60 * 1000
				* settingsManager.getLongSetting(context, "wait_period", SettingsManager.PARAMETER_WAIT_PERIOD_DEFAULT));
	}

	public void stopDisconnectTimer() {
		disconnectHandler.removeCallbacks(disconnectCallback);
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key press restarts the countdown.
		resetDisconnectTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetDisconnectTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stopped screen never fires the jump; onResume arms the timer again.
		stopDisconnectTimer();
	}

	private boolean mIsDestroyed;
	private DoubleProgressDialog mProgressDialog;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked by LoadDataTask.onPostExecute and ShowOfflineExceptionMessage, which can run
		// after destruction and must not show dialogs then.
		mIsDestroyed = true;
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	protected void setCrashHandler() {
		ExceptionHandler exceptionHandler = new ExceptionHandler(
				this, absolutePath);
		exceptionHandler.setmCrashDialog(this);
		// The handler is process-wide, so each new screen's onCreate replaces it and the newest
		// activity becomes the ICrashDialog.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		userName = savedInstanceState.getString("userName");
		status = savedInstanceState.getString("status");
		// The user id is kept in the Model singleton, not in a static field of this class.
		model.setUserID(savedInstanceState.getLong("userID"));
		roomID = savedInstanceState.getLong("roomID");
		orderID = savedInstanceState.getLong("orderID");
		tableID = savedInstanceState.getLong("tableID");
		mDemo = savedInstanceState.getBoolean("mDemo");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		outState.putString("userName", userName);
		outState.putString("status", status);
		outState.putLong("userID", model.getUserID());
		outState.putLong("roomID", roomID);
		outState.putLong("orderID", orderID);
		outState.putLong("tableID", tableID);
		outState.putBoolean("mDemo", mDemo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes chain back: each screen finishes with the same code until the target
		// screen, compared by simple class name, is on top. CHAINCLOSEAPP closes everything.
		switch (resultCode) {
		case Constants.ACTIVITY_RESULTCODE_CHAINCLOSEAPP:// close all activities
			setResult(Constants.ACTIVITY_RESULTCODE_CHAINCLOSEAPP);
			activityBack();
			break;
		case Constants.ACTIVITY_RESULTCODE_CHAINGOTOMENU: // jump to login
			// Main ends the CHAINGOTOMENU chain by staying open; every other screen passes the
			// code on to its caller and closes.
			if (!getClass().getSimpleName().equals(Main.class.getSimpleName())) {
				setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOMENU);
				activityBack();
			}
			break;
		case Constants.ACTIVITY_RESULTCODE_CHAINGOTOORDER: // show orders
			if (!getClass().getSimpleName().equals(
					ListOrder.class.getSimpleName())) {
				setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOORDER);
				activityBack();
			}
			break;
		case Constants.ACTIVITY_RESULTCODE_CHAINGOTOROOM: // show rooms
			if (!getClass().getSimpleName().equals(
					ListRooms.class.getSimpleName())) {
				setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOROOM);
				activityBack();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The single exit path used by these screens; a subclass can override it to change how it
	 * leaves.
	 */
	protected void activityBack() {
		finish();
	}

	protected class ShowData implements Runnable {
		@Override
		public void run() {
			showOnline();
		}
	}

	public void showOnline() {
		// Demo mode forces the online flag on, so the bar always shows the online colour.
		if (mDemo) {
			settingsManager.setOnline(true);
		}

		Log.i(TAG, "online status: " + settingsManager.getOnline());

		// showOnline is reached from background threads as well, so the view work is posted to the
		// UI thread; a layout without layStatus only logs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout layStatus = (RelativeLayout) findViewById(R.id.layStatus);
				if (layStatus != null) {
					if (settingsManager.getOnline()) {
						Log.i(TAG, "show online color");
						layStatus.setBackgroundResource(R.color.menu_color);
					} else {
						Log.i(TAG, "show offline color");
						layStatus.setBackgroundResource(R.color.red);
					}
				} else {
					Log.i(TAG, "layStatus null");
				}
			}
		});
	}

	class ShowOfflineExceptionMessage implements Runnable {
		private Exception exception;

		public ShowOfflineExceptionMessage(Exception exception) {
			// The constructor runs on the background thread inside doInBackground, so the status
			// bar is refreshed as soon as the error is caught, before the dialog runnable reaches
			// the UI thread.
			showOnline();
			this.exception = exception;
		}

		@Override
		public void run() {
			// A screen destroyed meanwhile has no window for the dialog.
			if (mIsDestroyed) {
				return;
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(context).setTitle(
					R.string.error).setMessage(exception.getMessage());
			ad.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.cancel();
				}
			});
			AlertDialog alert = ad.create();
			alert.show();
		}
	}

	/**
	 * Unlike ShowOfflineExceptionMessage, it neither refreshes the status bar nor checks
	 * mIsDestroyed.
	 */
	class ShowExceptionMessage implements Runnable {
		private Exception exception;

		public ShowExceptionMessage(Exception exception) {
			this.exception = exception;
		}

		@Override
		public void run() {
			AlertDialog.Builder ad = new AlertDialog.Builder(context).setTitle(
					R.string.error).setMessage(exception.getMessage());
			ad.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.cancel();
				}
			});
			AlertDialog alert = ad.create();
			alert.show();
		}
	}

	/**
	 * Runs the controller's loadData off the UI thread; the progress dialog is used only when
	 * getType() is DEFAULT_TYPE.
	 */
	protected class LoadDataTask extends AsyncTask<String, String, String>
			implements IProgressTracker {
		private CommonController mLoader;
		private String waitMes;
		/**
		 * Number of primary steps reported so far; it is set to 0 only when onPreExecute builds
		 * the dialog, and nextPrimaryProgress increments it only for DEFAULT_TYPE.
		 */
		private Integer progressValue;

		public LoadDataTask(CommonController loader) {
			Log.i(TAG, "progressDialog create");
			mLoader = loader;
		}

		@Override
		protected String doInBackground(String... params) {
			// A task cancelled before it runs skips the load but still returns "finish", which
			// onPostExecute only logs.
			if (!isCancelled())
				try {
					mLoader.setProgressTracker(this);
					mLoader.loadData();
					// On success the status bar is refreshed through ShowData; on an exception
					// ShowOfflineExceptionMessage shows its message instead.
					activityHandler.post(new ShowData());
				} catch (Exception e) {
					Log.i(TAG, "LoadDataTask exception: " + e.getMessage());
					activityHandler.post(new ShowOfflineExceptionMessage(e));
				}
			return "finish";
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "progressDialog show");
			super.onPreExecute();
			if (mLoader.getType() == BitController.DEFAULT_TYPE) {
				mProgressDialog = new DoubleProgressDialog(context);
				waitMes = context.getString(R.string.loading_data_from_server)
						+ " ";
				mProgressDialog.setMessage(waitMes);
				// The primary maximum is the step count of the activity's loader field, while
				// progress arrives through mLoader's tracker callbacks.
				mProgressDialog.setMax(loader.getSteps());
				// The secondary maximum stays 0 until the loader reports one through
				// setSecondaryMax.
				mProgressDialog.setSecondaryMax(0);
				mProgressDialog.setIndeterminate(false);
				// Not cancelable, so the user cannot dismiss it while the load runs.
				mProgressDialog.setCancelable(false);
				progressValue = 0;
				mProgressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "result=" + result);
			if (mLoader.getType() == BitController.DEFAULT_TYPE) {
				if (!mIsDestroyed) {
					Log.i(TAG, "progressDialog delete");
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					// Errors the loader records without throwing are shown from the static
					// BitController.ErrorMessage in a dialog without a title.
					if (mLoader.isHaveError()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(BitController.ErrorMessage)
								.setCancelable(false)
								.setNegativeButton("ОК",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						AlertDialog alert = builder.create();
						alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						alert.show();
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (mLoader.getType() == BitController.DEFAULT_TYPE)
				if (mProgressDialog != null) {
					// values[0] picks the update kind; "1" carries the primary value in values[1]
					// and a message in values[2], while "2" and "3" carry one number in values[1].
					switch (values[0]) {
					// next value of primary progress bar
					case "1":
						mProgressDialog.setProgress(Integer.parseInt(values[1]));
						mProgressDialog.setMessage(waitMes + values[2]);
						mProgressDialog.setSecondaryProgress(0);
						break;
					// secondary progress max
					case "2":
						mProgressDialog.setSecondaryMax(Integer
								.parseInt(values[1]));
						mProgressDialog.setSecondaryProgress(0);
						break;
					// secondary progress value
					case "3":
						mProgressDialog.setSecondaryProgress(Integer
								.parseInt(values[1]));
						break;
					}
				}
		}

		@Override
		public void nextPrimaryProgress(String message) {
			if (mLoader.getType() == BitController.DEFAULT_TYPE) {
				// Example: the third call publishes ("1", "3", message), which sets primary
				// progress to 3 and resets the secondary bar to 0.
				progressValue++;
				Log.i(TAG, "progress value = (" + progressValue + ") " + message);
				publishProgress("1", String.valueOf(progressValue), message);
			}
		}

		@Override
		public void setSecondaryMax(int value) {
			// Always published; onProgressUpdate ignores it when the type is not DEFAULT_TYPE.
			publishProgress("2", String.valueOf(value));
		}

		@Override
		public void setSecondaryProgress(int value) {
			publishProgress("3", String.valueOf(value));
		}

	}

	/**
	 * Builds but does not show a toast: it inflates layoutID, puts the text into R.id.text with
	 * height as the text size in scaled pixels, centres it and sets the duration; the caller must
	 * call show().
	 */
	public Toast CustomToast(int layoutID, Context context, CharSequence text,
			int duration, int height) {
		LayoutInflater inflater = getLayoutInflater();

		Toast toast;
		View layout = inflater.inflate(layoutID,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(text);

		textView.setTextSize(height);

		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		return toast;
	}

	@SuppressLint("NewApi")
	protected boolean SettingsEmpty() {
		// Demo mode never counts as empty settings.
		boolean res = false;
		if (!mDemo) {
			SettingsManager sm = new SettingsManager();
			String deviceId = sm.getStringSetting(
					MyApplication.getAppContext(), "device_id", "");
			String server_url = sm.getStringSetting(
					MyApplication.getAppContext(), "server_url", "");
			res = deviceId.isEmpty()
					|| server_url.isEmpty()
					|| server_url.equals("http://");
		}
		return res;
	}

	protected void startSynq(boolean checkWiFI,
			final CommonController loader) {
		// With empty settings nothing is loaded, and afterShow is not called either.
		if (!SettingsEmpty()) {
			if (!mDemo) {
				loadDataTask = new LoadDataTask(loader);
				loadDataTask.execute();		
			} else {
				// Demo mode skips the background load and calls afterShow directly on the calling
				// thread.
				loader.afterShow();
			}
		}
	}

	@Override
	public void showCrashDialog(Context context) {
		Intent intent = new Intent(context, CrashActivity.class);
		context.startActivity(intent);

		// The crash screen is requested first; the process is then ended, so in-memory state,
		// including the static session fields, is lost.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

}
