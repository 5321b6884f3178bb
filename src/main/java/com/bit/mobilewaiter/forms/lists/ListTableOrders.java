/*
 * Lists the orders of the table in the shared tableID field and lets the user search them by name,
 * open one, or create a new one. onCreate finds the views, builds the adapter in prepareList from
 * model.getOrders, and then calls updateData. A tapped row or a newly created order starts
 * ListOrder for REQUEST_CODE_UPDATE, and its return calls updateData again. Creating an order runs
 * openNewOrder, which either makes a demo order in the model or asks the server through loader
 * while a progress dialog shows. dataChanged rebuilds the shown list from the model on the UI
 * thread when tables or orders change.
 */
package com.bit.mobilewaiter.forms.lists;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.AllOrdersListData;
import com.bit.mobilewaiter.data.OrderData;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.store.TableStoreManager;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ListTableOrders extends ListActivity {

	private ListView lvTables;
	private ArrayList<AllOrdersListData> arrayItems;
	private ListAdapter mAdapter;
	private String orderPreName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"create table_orders");
        setContentView(R.layout.table_orders);
        
        // Prefix plus one space, put before every order name in the rows; a prefix P and a name 7
        // show as P 7.
        orderPreName=res.getString(R.string.order_pre_name)+" ";
        TableStoreManager sm=new TableStoreManager(context);
 		String tname=sm.getName(tableID);
 		Log.i(TAG, tname);
 		statusUpdate(tname);
 		
       	getSupportActionBar().setTitle(R.string.table_orders);
       	
		TextView tv=(TextView) findViewById(R.id.lblTableName);
		tv.setText(status);
		
        // lvTables must be set before prepareList, which gives it the adapter and click listener.
        lvTables=(ListView) findViewById(R.id.lvTableOrders);
        pbar=(ProgressBar) findViewById(R.id.progressBar1);
        tvEmpty=(TextView) findViewById(R.id.tvEmpty);
        
        prepareList();
        updateData();
	}
	
	@Override
	protected boolean listEmpty(){
		// No list from the model counts as empty. The adapter filters this same list in place, so
		// a search that matches nothing also makes it empty.
		if (arrayItems==null) return true;
		return arrayItems.isEmpty();
	}
	
	@Override
	public void onBackPressed() {
	    activityBack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

       	//search and new order add options
   		CollapsibleMenuUtils.addSearchMenuItem(menu, false, mOnQueryTextListener);
       	
   		// The add item starts openNewOrder through onNewOrderListener.
   		com.actionbarsherlock.view.MenuItem menuItem = menu.add(R.string.add);
           menuItem.setIcon(R.drawable.order_add)
           .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
           menuItem.setOnMenuItemClickListener(onNewOrderListener);

           return true;
	}
	
	private CollapsibleMenuUtils.OnQueryTextListener mOnQueryTextListener = new CollapsibleMenuUtils.OnQueryTextListener() {

		@Override
		public void onQueryTextSubmit(String s) {
		}

		@Override
		public void onQueryTextChange(String s) {
			// mAdapter stays null when model.getOrders returned null, and typing then has no
			// effect. Filter runs performFiltering on a worker thread and publishResults on the UI
			// thread.
			if (mAdapter!=null) mAdapter.getFilter().filter( s );
		}
	};

    private com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener onNewOrderListener=new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener(){

		@Override
		public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
			// A new task is made on each click, since an AsyncTask instance can run only once.
			openNewOrder task=new openNewOrder();
			task.execute();
			return false;
		}
    	
    };

	

	@Override
	protected void prepareList(){
		Log.i(TAG,"prepare list");
        // getOrders may return null; then no adapter or click listener is set.
        arrayItems=model.getOrders(tableID);
        if (arrayItems!=null){

        	showEmptyList();
            
	    mAdapter=new ListAdapter(context,arrayItems);
	    lvTables.setAdapter(mAdapter);
	    lvTables.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG,"itemClick: position = " + position + ", id = "   + id);
				
				// id comes from getItemId, so it is the order id of the row as currently filtered.
				// The name is left empty, and the order is not marked new.
				openOrderActivity(id,"",false);
			}
	    });
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	    // REQUEST_CODE_UPDATE comes from openOrderActivity. The list reloads on return whatever the
	    // result code.
	    case(Constants.REQUEST_CODE_UPDATE) : {
	    	updateData();
	    	break;
	    }
    	
	    }
	}

	
	private class openNewOrder extends AsyncTask<String,Void,String>{
    	/**
    	 * One dialog per task: shown in onPreExecute and dismissed in onPostExecute.
    	 */
    	ProgressDialog dialog = new ProgressDialog(context);
    	OrderData newOrder;
    	
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
			Log.i(TAG,"openNewOrder preExecute");
			
			// Cleared so that onPostExecute can tell success from failure by null.
			newOrder=null;
			
     	    if (mDemo) dialog.setMessage(res.getString(R.string.demo_mode));
     	    else dialog.setMessage(res.getString(R.string.server_request));
     	    dialog.show();
    	}
		
		@Override
		protected String doInBackground(String...args) {
        	// In demo mode the order is made locally and an ORDER refresh is posted. Otherwise the
        	// server is asked through loader. With no loader, newOrder stays null and no message
        	// is shown.
        	if (mDemo) { //demo mode
        		newOrder=model.demoNewOrder(tableID);
        		// dataChanged posts its refresh to the UI thread itself, so it can be called from
        		// this worker thread.
        		dataChanged(Model.ORDER);
        	}else if (loader!=null) 
        		newOrder=loader.orderManager.newOrder(loader.getDeviceId(), tableID);
			// The result string is unused; the outcome travels in newOrder.
			return null;
		}
    	@Override
    	protected void onPostExecute(String result) {
    		 super.onPostExecute(result);
  		 Log.i(TAG,"openNewOrder postExecute");
  		  //network results
  		 dialog.dismiss();
  		 
  		 // A created order opens with its own id and name and is flagged as new.
  		 if (newOrder!=null) openOrderActivity(newOrder.getId(),newOrder.getName(),true);
    	 else if (loader!=null){
    		 
    		 String descr=loader.orderManager.getErrorDescription();
    		 if (!descr.isEmpty()){
	    		 // The toast text is the cant_open_order string followed by the description in
	    		 // parentheses.
	    		 CustomToast(R.layout.bit_toast_light,
	    				  context,res.getString(R.string.cant_open_order)+" ("+descr+")",
	    		 Toast.LENGTH_SHORT, BigSize).show();
    		 }
    	 }
    	}
	}
	
    private void openOrderActivity(long id,String  name,boolean newOrder){
    	Log.i(TAG,"send id_order="+String.valueOf(id));
        // The chosen order is stored in the shared orderID field before ListOrder starts.
        orderID=id;

        Intent orderIntent = new Intent(context, ListOrder.class);
        // ListOrder receives the order name, the table status line and whether the order was just
        // created.
        orderIntent.putExtra( "order_name", name);
        orderIntent.putExtra( "status", status);
        orderIntent.putExtra( "new_order", newOrder);

        startActivityForResult(orderIntent, Constants.REQUEST_CODE_UPDATE);
        
    }
	
	@Override
	public synchronized void dataChanged(int type) {		
		Log.i(TAG,"start dataChanged");
		// Only TABLE and ORDER changes refresh, and only when an adapter exists and no update is running.
		if (mAdapter!= null && !updating)
			if (type==Model.TABLE ||  type==Model.ORDER){
		    // Posted to the UI thread because dataChanged is also reached from openNewOrder's
		    // worker thread, while the adapter and views may only change on the UI thread.
		    runOnUiThread(new Runnable(){
		        @Override
		        public void run() {
		        	// arrayItems is the same list object the adapter shows as filteredData. The
		        	// search filter reads origData, a copy that is renewed here.
		        	model.updateOrders(arrayItems,tableID);
		        	mAdapter.setArrayMyData(arrayItems);
		    		showEmptyList();

					mAdapter.notifyDataSetChanged();
					// The updating flag is cleared only after the list has been redrawn.
					updating=false;
		        }
		    });

		  }
	}

	/**
	 * Shows filteredData, which is the activity's arrayItems object itself, and searches origData,
	 * a copy taken in setArrayMyData.
	 */
	class ListAdapter extends BaseAdapter implements Filterable{

		private LayoutInflater mLayoutInflater;
		private ArrayList<AllOrdersListData> filteredData;
		private ArrayList<AllOrdersListData> origData;

		 public ListAdapter(Context ctx,ArrayList<AllOrdersListData> arrayTables) {
		     mLayoutInflater = LayoutInflater.from(ctx);
		     setArrayMyData(arrayTables);
		 }
		 
		 public void setArrayMyData(ArrayList<AllOrdersListData> arrayMyData) {
		     this.filteredData = arrayMyData;
		     // A separate copy, so publishResults can clear filteredData without losing the full
		     // set that an empty search brings back.
		     this.origData= new ArrayList<AllOrdersListData>(filteredData);
		 }
		 
		@Override
		public int getCount() {
			return filteredData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the order object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			AllOrdersListData md=null;
			if (filteredData!=null) md=filteredData.get(position);
			// A null entry gets id 0.
			return  (md!=null)?md.getId():0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (filteredData!=null){
			// Recycled rows are reused; when the entry is non-null, every text and the icon are
			// set again below, so no values from an earlier row remain.
			if (convertView==null) convertView=mLayoutInflater.inflate(R.layout.item_table_orders,null);
			
			AllOrdersListData md=filteredData.get(position);
			
			if (md!=null){
				TextView vTitle = (TextView) convertView.findViewById(R.id.textViewName);
				TextView vTotal = (TextView) convertView.findViewById(R.id.lblTableOrderTotal);
				TextView vTime = (TextView) convertView.findViewById(R.id.lblOrderTime);
				vTitle.setText(orderPreName+md.getName());
				vTotal.setText(md.getTotalString());
				vTime.setText(md.getTimeGone(res));
				
				ImageView img=(ImageView) convertView.findViewById(R.id.imgOrderStatus);
				// Each of the four listed cook statuses has its own icon; any other status shows
				// edit_icon.
				switch (md.getOrderStatus()) {
					case Constants.COOK_STATUS_DELIVERED:
						img.setImageResource(R.drawable.dish_deliver);
						break;
					case Constants.COOK_STATUS_PRINTED:
						img.setImageResource(R.drawable.printer);
						break;
					case Constants.COOK_STATUS_READY:
						img.setImageResource(R.drawable.dish_ready);
						break;
					case Constants.COOK_STATUS_PRECHECK:
						img.setImageResource(R.drawable.precheck);
						break;
				default:
					img.setImageResource(R.drawable.edit_icon);
					break;
				}
			}
			}
			return convertView;
		}
		
		@Override
		public Filter getFilter() {

		    Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
		        protected FilterResults performFiltering(CharSequence constraint) {

			        // Query and names are both lowercased in the default locale, so typing AB
			        // matches a name ab12.
			        constraint = constraint.toString().toLowerCase(Locale.getDefault());
			        FilterResults result = new FilterResults();
			        
			        if (constraint != null && constraint.toString().length() > 0) {
	
			            ArrayList<AllOrdersListData> founded = new ArrayList<AllOrdersListData>();
			            // Searches origData rather than the shown list, so both narrowing and
			            // widening a query work from the full set.
			            for (AllOrdersListData item : origData) {
			                if (item.getName().toLowerCase(Locale.getDefault()).contains(constraint))
			                	founded.add(item);
			            }
			            result.values = founded;
			            result.count = founded.size();
			        }else {
					    // An empty query hands back origData itself, restoring every order.
					    result.values = origData;
					    if (origData == null) result.count = 0;
					    else result.count = origData.size();
			        }

			        return result;
		        }

				@SuppressWarnings("unchecked")
				@Override
		        protected void publishResults(CharSequence constraint, FilterResults results) {

            	// filteredData is arrayItems, so this rewrites the activity's list in place, and
            	// listEmpty follows the search result.
            	filteredData.clear();
	            for (AllOrdersListData item : (ArrayList<AllOrdersListData>) results.values) {
	            	filteredData.add(item);
	            }
		        
		            notifyDataSetChanged();
		        }
		    };
		    return filter;
		}
	}

	
}
