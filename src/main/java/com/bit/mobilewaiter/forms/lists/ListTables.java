/*
 * Lists the tables of the room in the shared roomID field, each with an icon for the cook status
 * of its orders, and lets the user search them by name. Tapping a table stores its id in tableID
 * and whether it has orders in haveItems, then opens ListTableOrders for REQUEST_CODE_UPDATE. A
 * menu item opens ListAllOrders with the same request code. On any return, onActivityResult
 * reloads, and dataChanged replaces the list with a fresh one from model.getTables on the UI
 * thread. The adapter shows the activity's arrayData object directly and filters a copy of it.
 */
package com.bit.mobilewaiter.forms.lists;

import android.content.Context;
import android.content.Intent;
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

import bit.lib.common.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.TableData;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.store.RoomStoreManager;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ListTables extends ListActivity{

	private ListView lvTables;
	private ArrayList<TableData> arrayData;
	private ListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"create tables");
        setContentView(R.layout.tables);
		
        RoomStoreManager sm=new RoomStoreManager(context);
 		String rname=sm.getName(roomID);
        
       	getSupportActionBar().setTitle(R.string.tables);
       	
        lvTables=(ListView) findViewById(R.id.lvTables);
        pbar=(ProgressBar) findViewById(R.id.progressBar1);
        tvEmpty=(TextView) findViewById(R.id.tvEmpty);
 		
        Log.i(TAG,"online: "+settingsManager.getOnline());
        
 		statusUpdate(rname);
 		
        TextView tv=(TextView) findViewById(R.id.lblTables);
        tv.setText(status);
		// The views above must be found before prepareList uses lvTables and tvEmpty.
		prepareList();
        updateData();
	}
	
	@Override
    protected void prepareList(){
		Log.i(TAG,"prepare list");
        arrayData=model.getTables(roomID);
        showEmptyList();
        // The empty label is hidden here, whatever showEmptyList decided just before.
        tvEmpty.setVisibility(View.GONE);
        
	    mAdapter=new ListAdapter(context,arrayData);
	    lvTables.setAdapter(mAdapter);
	    lvTables.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG,"itemClick: position = " + position + ", id = "   + id);
				
				// id is the table id from getItemId. It reaches ListTableOrders through the shared
				// tableID field rather than as an extra.
				tableID =(int)id;
				// Indexing arrayData by the filtered position works because the filter rewrites
				// arrayData itself, so both hold the same rows.
				haveItems=arrayData.get(position).Have_orders();
				Intent orderIntent = new Intent(context, ListTableOrders.class);
				orderIntent.putExtra( "status", status);
				startActivityForResult(orderIntent, Constants.REQUEST_CODE_UPDATE);
			}
	    });
	    if (mAdapter!=null) mAdapter.notifyDataSetChanged();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	    case(Constants.REQUEST_CODE_UPDATE) : {
	    	updateData();
	    	break;
	    }
    	
	    }
	    // Any returning activity triggers a table reload, in addition to updateData for
	    // REQUEST_CODE_UPDATE.
	    dataChanged(Model.ORDER);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

   		CollapsibleMenuUtils.addSearchMenuItem(menu, false, mOnQueryTextListener);
       	
   		com.actionbarsherlock.view.MenuItem menuItem = menu.add(R.string.all_orders);
           menuItem.setIcon(R.drawable.tables_menu_icon)
           .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
           menuItem.setOnMenuItemClickListener(onAllOrdersListener);

           return true;
	}
	
	private CollapsibleMenuUtils.OnQueryTextListener mOnQueryTextListener = new CollapsibleMenuUtils.OnQueryTextListener() {

		@Override
		public void onQueryTextSubmit(String s) {
		}

		@Override
		public void onQueryTextChange(String s) {
			// Filter runs performFiltering on a worker thread and publishResults on the UI thread.
			if (mAdapter!=null) mAdapter.getFilter().filter( s );
		}
	};

    private com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener onAllOrdersListener=new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
            	Intent intent = new Intent(context, ListAllOrders.class);
            	// Uses REQUEST_CODE_UPDATE as well, so coming back from all orders also runs
            	// updateData.
            	startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
    			return false;
    		}
	    };

	
	
	
	
	@Override
	public synchronized void dataChanged(int type) {
		// Refreshes for TABLE or ORDER changes unless an update is running. The work is posted to
		// the UI thread so that callers on other threads can use this method.
		if ((type==Model.TABLE || type==Model.ORDER) && !updating){
		    runOnUiThread(new Runnable(){
		        @Override
		        public void run() {
		        	// A new list object replaces arrayData, and the adapter takes a new copy, so
		        	// any search in effect is dropped until the query text changes.
		        	arrayData=model.getTables(roomID);
		    	    mAdapter.setArrayMyData(arrayData);
			        mAdapter.notifyDataSetChanged();
					showEmptyList();
					// The updating flag is cleared only after the adapter has been refreshed.
					updating=false;
		        }
		    });

		  }
	}

	@Override
	protected boolean listEmpty(){
		// Null counts as empty. A search with no match also empties arrayData, since the filter
		// rewrites it in place.
		if (arrayData==null) return true;
		return arrayData.isEmpty();
	}

	
	/**
	 * Shows filteredData, which is the activity's arrayData object, and searches origData, a copy
	 * taken in setArrayMyData.
	 */
	class ListAdapter extends BaseAdapter implements Filterable{

		private LayoutInflater mLayoutInflater;
		private ArrayList<TableData> filteredData;
		private ArrayList<TableData> origData;

		 public ListAdapter(Context ctx,ArrayList<TableData> arr) {
		     mLayoutInflater = LayoutInflater.from(ctx);
		     setArrayMyData(arr);
		 }
		 
		 public void setArrayMyData(ArrayList<TableData> arrayMyData) {
		     this.filteredData = arrayMyData;
		     // A separate copy, so publishResults can clear filteredData without losing the full
		     // set that an empty search restores.
		     this.origData= new ArrayList<TableData>(filteredData);
		 }
		 
		@Override
		public int getCount() {
			return filteredData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the table object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			Log.i(TAG,"get Client ID for position "+String.valueOf(position));
			TableData md=filteredData.get(position);
			// A null entry gets id 0.
			return  (md!=null)?md.getId():0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the name, icon and icon visibility are all set again
			// below.
			if (convertView==null) convertView=mLayoutInflater.inflate(R.layout.item_table,null);
			
			TextView vTitle = (TextView) convertView.findViewById(R.id.textViewName);

			TableData md=filteredData.get(position);
			vTitle.setText(md.getName());
			
			ImageView img=(ImageView) convertView.findViewById(R.id.imgHaveOrders);
			// Both branches set the icon's visibility, so a recycled row never keeps another
			// table's icon. INVISIBLE keeps the icon's space, so names stay aligned.
			if (md.Have_orders()) {
				
				// Each of the four listed cook statuses has its own icon; any other status shows
				// edit_icon.
				switch (md.getStatus()) {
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

				img.setVisibility(View.VISIBLE);
			}
			else img.setVisibility(View.INVISIBLE);
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {

		    Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
		        protected FilterResults performFiltering(CharSequence constraint) {

			        // Query and names are both lowercased in the default locale, so typing AB
			        // matches a table named ab3.
			        constraint = constraint.toString().toLowerCase(Locale.getDefault());
			        FilterResults result = new FilterResults();
			        
			        if (constraint != null && constraint.toString().length() > 0) {
	
			            ArrayList<TableData> founded = new ArrayList<TableData>();
			            for (TableData item : origData) {
			                if (item.getName().toLowerCase(Locale.getDefault()).contains(constraint))
			                	founded.add(item);
			            }
			            result.values = founded;
			            result.count = founded.size();
			        }else {
					    // An empty query hands back origData itself, restoring every table.
					    result.values = origData;
					    result.count = origData.size();
			        }
			        Log.i(TAG,String.valueOf(result.count));
			        return result;
		        }

				@SuppressWarnings("unchecked")
				@Override
		        protected void publishResults(CharSequence constraint, FilterResults results) {

            	// filteredData is arrayData, so this rewrites the activity's list in place, which
            	// keeps positions used in onItemClick in step with the rows shown.
            	filteredData.clear();
	            for (TableData item : (ArrayList<TableData>) results.values) {
	            	filteredData.add(item);
	            }
		        
		            notifyDataSetChanged();
		        }
		    };
		    return filter;
		}
	}

		
}
