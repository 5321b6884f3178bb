/*
 * Shows one combined list of rooms, tables and orders from the model, with a search box that
 * filters rows by name. onCreate finds the views, builds the list with prepareList and starts a
 * reload with updateData. When a change is reported, dataChanged re-reads the orders into the same
 * list on the UI thread. A row tap stores the room, table or order id in shared fields and opens
 * the child screen, and its return through REQUEST_CODE_UPDATE starts another reload. The
 * adapter's visible list is the same ArrayList held in arrayItems, so filtering changes what each
 * row position points to.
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
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.AllOrdersListData;
import com.bit.mobilewaiter.mvc.Model;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Mixed list of rooms, tables and orders. Tapping a row opens the matching child screen with
 * REQUEST_CODE_UPDATE.
 */
public class ListAllOrders extends ListActivity {
	private ListView lvData;
	private ArrayList<AllOrdersListData> arrayItems;
	private ListAdapter mAdapter;
	private String orderPreName;
	/**
	 * Position of the last tapped row, pulled back into range after each refresh.
	 */
	private int lastPosition;
	/**
	 * Row tapped last; its type picks which child screen opens.
	 */
	private AllOrdersListData synqData;
	
	/**
	 * Each text change re-filters the adapter; submitting does nothing more.
	 */
	private CollapsibleMenuUtils.OnQueryTextListener mOnQueryTextListener = new CollapsibleMenuUtils.OnQueryTextListener() {

		@Override
		public void onQueryTextChange(String newText) {
			if (mAdapter != null){
				mAdapter.getFilter().filter(newText);
			}
		}

		@Override
		public void onQueryTextSubmit(String query) {

		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "create table_orders");
        setContentView(R.layout.all_orders);
        lastPosition = 0;
        // Prefix for order rows: if the string is "Order", an order named "12" is titled "Order
        // 12".
        orderPreName = res.getString(R.string.order_pre_name) + ' ';
        
        getSupportActionBar().setTitle(R.string.all_orders);
        
        lvData = (ListView) findViewById(R.id.lvTableOrders);
        pbar = (ProgressBar)findViewById(R.id.progressBar1);
        tvEmpty = (TextView)findViewById(R.id.tvEmpty);
		
		// The list is built first from the model's current data, then updateData asks the loader
		// for fresh data and shows pbar until doAfterShow.
		prepareList();
		updateData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		CollapsibleMenuUtils.addSearchMenuItem(menu, false, mOnQueryTextListener);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Set before leaving so the caller receives CHAINGOTOROOM.
		setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOROOM);
		
		activityBack();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQUEST_CODE_UPDATE:
			// Any child screen started from this list returns with REQUEST_CODE_UPDATE and triggers a
			// reload.
			updateData();
			break;
		default:
			break;
		}
	}
	
	protected void prepareList(){
		// A null result leaves the list without an adapter and only logs; the same argument 0 is
		// passed to updateOrders on refresh.
		arrayItems = model.getOrders(0);
		if (arrayItems != null){
			showEmptyList();
			tvEmpty.setVisibility(View.GONE);
    		// The adapter keeps arrayItems itself as its visible list, so the positions the click
    		// listener receives index the filtered rows.
    		mAdapter = new ListAdapter(context, arrayItems);
    		lvData.setAdapter(mAdapter);

    		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					haveItems = true;
					lastPosition = position;
					// arrayItems is the adapter's list, so after a search the position still
					// matches the row the user sees.
					synqData = arrayItems.get(position);
					// 1 - room, 2 - table, 3 - order
					switch (synqData.getType()) {
					case 1:
						// Ids are narrowed from long to int for the shared roomID, tableID and
						// orderID fields.
						roomID = (int)synqData.getId_room();
						final Intent intent = new Intent(context, ListTables.class);
						// Each child gets the row's place text as its "status" extra, which its
						// statusUpdate reads.
						intent.putExtra("status", synqData.getPlace());
						startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
						break;
					case 2:
						tableID = (int)synqData.getId();
						roomID = (int)synqData.getId_room();
						final Intent intent1 = new Intent(context, ListTableOrders.class);
						intent1.putExtra("status", synqData.getPlace());
						startActivityForResult(intent1, Constants.REQUEST_CODE_UPDATE);
						break;
					case 3:
						orderID = (int)synqData.getId();
						roomID = (int)synqData.getId_room();
						final Intent intent2 = new Intent(context, ListOrder.class);
						intent2.putExtra("order_name", synqData.getName());
						intent2.putExtra("status", synqData.getPlace());
						// Marks the opened order as an existing one.
						intent2.putExtra("new_order", false);
						startActivityForResult(intent2, Constants.REQUEST_CODE_UPDATE);
						break;
					default:
						break;
					}
				}
			});
		} else Log.i(TAG, "arrayData is NULL");
	}
	
	@Override
    public synchronized void dataChanged(int type) {
		// update orders data
		if (mAdapter != null && !updating && (type == Model.ORDER || type == Model.ROOM || type == Model.TABLE)){
			// Skipped while updating is set, and only room, table and order changes count; the
			// work is posted to the UI thread, so the adapter and views are touched only there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The model fills the same list in place, then setArrayMyData takes a new
					// snapshot of it, so later searches see the new rows.
					model.updateOrders(arrayItems, 0);
					mAdapter.setArrayMyData(arrayItems);
					mAdapter.notifyDataSetChanged();
					// Keeps lastPosition inside the list: with 3 rows a stored 5 becomes 2, and an
					// empty list gives -1.
					if (lastPosition >= arrayItems.size()){
						lastPosition = arrayItems.size() - 1;
					}
					showEmptyList();
					// updating is cleared here, after a refresh has run.
					updating = false;
				}
			});
		}
    }

	@Override
	protected boolean listEmpty() {
		return (arrayItems == null || arrayItems.isEmpty());
	}
	
	/**
	 * Adapter over two lists: filteredData is the list passed in and shown, and origData is a copy
	 * taken by setArrayMyData that searches read from.
	 */
	class ListAdapter extends BaseAdapter implements Filterable {
		private ArrayList<AllOrdersListData> filteredData;
		private ArrayList<AllOrdersListData> origData;
		
		private LayoutInflater mLayoutInflater;
		
		public ListAdapter(Context ctx, ArrayList<AllOrdersListData> arr) {
			mLayoutInflater = LayoutInflater.from(ctx);
			setArrayMyData(arr);
		}

		public ArrayList<AllOrdersListData> getArrayMyData() {
			return filteredData;
		}

		public void setArrayMyData(ArrayList<AllOrdersListData> arrayMyData) {
			this.filteredData = arrayMyData;
			// The copy is what a cleared search restores; without it, filtering would lose the
			// rows it hides.
			this.origData = new ArrayList<AllOrdersListData>(this.filteredData);
		}

		public int getCount() {
			return filteredData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * A row id is the item's id, or 0 when there is no item; the click listener uses the
		 * position rather than this id.
		 */
		public long getItemId(int position) {
			AllOrdersListData md = null;
			if (filteredData != null) {
				md = filteredData.get(position);
			}
			return (md != null) ? md.getId() : 0;
		}

		/**
		 * There are three row layouts, so a new view is inflated for every row instead of reusing
		 * convertView; an unknown type returns convertView as given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			AllOrdersListData md;
			TextView vTitle;
			TextView vTotal;
			TextView vTime;
			ImageView orderStatus;
			
			if (filteredData != null) {
				md = filteredData.get(position);
				if (md != null) {
					switch (md.getType()) {
					case 3:
						convertView = mLayoutInflater.inflate(R.layout.item_table_orders, null);
						vTitle = (TextView) convertView.findViewById(R.id.textViewName);
						vTotal = (TextView) convertView.findViewById(R.id.lblTableOrderTotal);
						vTime = (TextView) convertView.findViewById(R.id.lblOrderTime);
						orderStatus = (ImageView) convertView.findViewById(R.id.imgOrderStatus);
						vTitle.setText(orderPreName + md.getName());
						vTotal.setText(md.getTotalString());
						vTime.setText(md.getTimeGone(res));
						// The cook status picks the order icon; any other status shows the edit
						// icon.
						switch (md.getOrderStatus()) {
						case Constants.COOK_STATUS_DELIVERED:
							orderStatus.setImageResource(R.drawable.dish_deliver);
							break;
						case Constants.COOK_STATUS_PRINTED:
							orderStatus.setImageResource(R.drawable.printer);
							break;
						case Constants.COOK_STATUS_READY:
							orderStatus.setImageResource(R.drawable.dish_ready);
							break;
						case Constants.COOK_STATUS_PRECHECK:
							orderStatus.setImageResource(R.drawable.precheck);
							break;
						default:
							orderStatus.setImageResource(R.drawable.edit_icon);
							break;
						}
						break;
					case 2:
						convertView = mLayoutInflater.inflate(R.layout.item_all_orders_table, null);
						vTitle = (TextView) convertView.findViewById(R.id.lblOrderRoomName);
						vTitle.setText(md.getName());
						break;
					case 1:
						convertView = mLayoutInflater.inflate(R.layout.item_all_orders_room, null);
						vTitle = (TextView) convertView.findViewById(R.id.lblOrderRoomName);
						vTitle.setText(md.getName());
						break;
					default:
						break;
					}
				}
			}
			return convertView;
		}
		
		@Override
		public Filter getFilter() {

	        Filter filter = new Filter() {

	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults result = new FilterResults();
	                
	                // Matching is a case-insensitive substring test on the name in the default
	                // locale: "ta" finds "Table 5" and "Stage".
	                CharSequence searchText = constraint.toString().toLowerCase(Locale.getDefault());
	                if((searchText!= null) && (searchText.toString().length() >0)){
	                    ArrayList<AllOrdersListData> filterResultData = new ArrayList<AllOrdersListData>();
	                    for(AllOrdersListData saledoc: origData){
	                        if(saledoc.getName().toString().toLowerCase(Locale.getDefault()).contains(searchText)){
	                            filterResultData.add(saledoc);
	                        }
	                    }
	                    result.values = filterResultData;
	                    result.count = filterResultData.size();
	                } else {
	                    // Empty text returns the whole snapshot.
	                    result.values = origData;
	                    if (origData == null){
	                    	result.count = 0;
	                    } else {
	                    	result.count = origData.size();
	                    }
	                }
	                return result;
	            }

	            @SuppressWarnings("unchecked")
	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                // filteredData is arrayItems, so publishing clears and refills the activity's
	                // list in place before the view redraws.
	                filteredData.clear();
	                for(AllOrdersListData lo : (ArrayList<AllOrdersListData>) results.values) {
	                	filteredData.add(lo);
	                }
	                notifyDataSetChanged();
	            }
	        };
	        return filter;
	    }
	}
}
