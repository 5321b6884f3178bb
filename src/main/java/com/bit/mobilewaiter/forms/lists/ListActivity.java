/*
 * Base screen for list activities: it hooks the screen into the loader and the model, shows an
 * empty-list label, builds a status line and runs reloads with a progress bar. Subclasses supply
 * prepareList and listEmpty. updateData starts a loader run of type 1 and shows pbar. When the
 * loader reports back through doAfterShow, the bar is hidden and dataChanged(Model.ORDER)
 * refreshes the list on the UI thread. ImageLoaderTask counts an item's images in the background
 * and opens the full-screen viewer only when there is at least one.
 */
package com.bit.mobilewaiter.forms.lists;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.BitController;
import bit.lib.common.IControllerAfterShow;
import bit.lib.common.IShowOnline;
import bit.lib.common.Log;

import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.forms.DefaultActivity;
import com.bit.mobilewaiter.forms.FullScreenViewActivity;
import com.bit.mobilewaiter.mvc.Model;

public abstract class ListActivity extends DefaultActivity implements IShowOnline, IControllerAfterShow {
	
	protected TextView tvEmpty;
	/**
	 * Static, so one value is shared by every list screen; ListAllOrders sets it on each row tap.
	 */
	protected static boolean haveItems;
	protected ProgressBar pbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registering here, and again in onStart and onActivityResult, makes this screen the
        // loader's after-show target and the model's change listener each time it comes back to
        // the front.
        if (loader != null) {
        	loader.setControllerAfterShow(this);
        }
        model.setIDataChanged(this);
	}
	
	@Override
 	protected void onStart(){
		Log.i(TAG, "onStart");
		super.onStart();
        if (loader != null) {
        	loader.setControllerAfterShow(this);
        }
	}
	
	protected abstract void prepareList();
	
	protected abstract boolean listEmpty();
	
	/**
	 * Relies on the subclass's listEmpty and on tvEmpty having been found before this runs.
	 */
	protected void showEmptyList(){
		if (listEmpty()){
			tvEmpty.setVisibility(View.VISIBLE);
		} else {
			tvEmpty.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds status from the "status" extra on each call, so repeated calls do not stack
	 * suffixes; extra "Hall 1" with add_status "Table 3" gives "Hall 1 / Table 3". The launching
	 * intent must carry extras.
	 */
	protected void statusUpdate(String add_status){
		Log.i(TAG, "add status: " + add_status);
		Bundle extras = getIntent().getExtras();
		status = extras.getString("status");
		statusPrepare(add_status);
		showOnline();
	}
	
	/**
	 * A null or empty add_status leaves status as it is.
	 */
	protected void statusPrepare(String add_status){
		if ((add_status != null) && (add_status.length() > 0)){
			status += " / " + add_status;
		}
		Log.i(TAG, "new status: " + status);
	}
	
	protected void updateData(){
		Log.i(TAG, "update order data");
		if (loader != null){
			// Type 1 marks the loader run as started from here. doAfterShow resets it to DEFAULT_TYPE when
			// the load ends.
			loader.setType(1);
			if (pbar != null){
				pbar.setVisibility(View.VISIBLE);
			}
			startSynq(false, loader);
		}
	}
	
	@Override
	public void doAfterShow() {
		Log.i(TAG, "hide progress");
			// May be called off the UI thread, so the view change and refresh are posted to it.
			// dataChanged(Model.ORDER) runs only when a progress bar exists.
			if (loader != null){
				loader.setType(BitController.DEFAULT_TYPE);
				if (pbar != null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pbar.setVisibility(View.GONE);
							dataChanged(Model.ORDER);
						}
					});
				}
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
        if (loader != null) {
        	loader.setControllerAfterShow(this);
        }
        model.setIDataChanged(this);
        showOnline();
	}
	
	@Override
	public void ShowOnlineStatus(boolean online) {
		showOnline();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(TAG, "RestoreInstanceState");
		prepareList();
	}
	
	protected View.OnClickListener onBackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			activityBack();
		}
	};
	
	protected class ImageLoaderTask extends AsyncTask<String, Void, Integer>{
		/**
		 * Created with the task, so each run needs a new task instance; it is shown in
		 * onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog dialog = new ProgressDialog(context);
		private long id_nom;
		private String name;
		int image_count;
		
		public ImageLoaderTask(long _id_nom, String _name) {
			id_nom = _id_nom;
			name = _name;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage(res.getString(R.string.image_load));
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			image_count = model.getImageList(String.valueOf(id_nom)).size();
			return image_count;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (image_count > 0){
				openImageActivity(id_nom, name);
			} else {
				CustomToast(R.layout.bit_toast_light, context, res.getString(R.string.no_pictures), Toast.LENGTH_SHORT, BigSize).show();
			}
		}
	}
	
	/**
	 * The id goes into the extra as a string, so 42 is sent as "42".
	 */
	private void openImageActivity(long id_nom, String name) {
		final Intent intent = new Intent(context, FullScreenViewActivity.class);
		intent.putExtra("id_nom", String.valueOf(id_nom));
		intent.putExtra("nom_name", name);
		Log.i(TAG, "start Images");
		startActivity(intent);
    }
}
