/*
 * Shows the menu sections of one category at a time, with one action-bar tab per category from the
 * model and a search box that filters sections by name. Selecting a tab loads that category
 * through prepareList. The tab tagged "all" instead opens ListMenuNom with id -1 and no name, and
 * on return the last real tab is selected again, which reloads its list. Tapping a row opens
 * ListMenuNom for that section, and a MENU change from the model refreshes the list in place on
 * the UI thread.
 */
package com.bit.mobilewaiter.forms.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.MenuCategoryData;
import com.bit.mobilewaiter.data.MenuData;
import com.bit.mobilewaiter.mvc.Model;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ListMenuCategory extends ListActivity implements ActionBar.TabListener {
	private ListView lvItems;
	private ArrayList<MenuData> arrayItems;
	private ListAdapter mAdapter;
	/**
	 * Tag of the selected tab; model.getMenus and updateMenus read it.
	 */
	private String category = "";
	private ActionBar actionBar;
	/**
	 * Last tab other than "all", used to leave the "all" tab once its screen returns.
	 */
	private ActionBar.Tab lastTab;
	/**
	 * True while the "all" tab is the selected one.
	 */
	private boolean emptyTab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "create menu");
        setContentView(R.layout.menu_act);
		// An empty suffix leaves status as the caller's "status" extra, which the label below
		// shows.
		statusUpdate("");
		
		getSupportActionBar().setTitle(R.string.menu_title);
		((TextView)findViewById(R.id.lblTables)).setText(status);
		lvItems = (ListView) findViewById(R.id.lvMenu);
        tvEmpty = (TextView)findViewById(R.id.tvEmpty);
		ArrayList<MenuCategoryData> categories = model.getCategories();
		actionBar = getSupportActionBar();
		// Tab navigation is set before the tabs are added; the list itself is built in
		// onTabSelected, not here.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if (categories != null) {
			ActionBar.Tab tab;
			for (Iterator<MenuCategoryData> iter = categories.iterator(); iter.hasNext();) {
				tab = actionBar.newTab();
				MenuCategoryData data = iter.next();
				// The tag holds the category code that onTabSelected reads back.
				tab.setTag(data.getCategory());
				tab.setText(data.getName());
		        tab.setTabListener(this);
		        actionBar.addTab(tab);
			}
		}
	}
	
	@Override
	protected boolean listEmpty() {
		return (arrayItems == null || arrayItems.isEmpty());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		category = (String) tab.getTag();
		// Case-insensitive, so "ALL" also counts.
		if (category.equalsIgnoreCase("all")) {
			emptyTab = true;
			openNomActivity(-1, "");
		} else {
			emptyTab = false;
			// lastTab is not updated for the "all" tab, so it still points at the category to
			// return to.
			lastTab = tab;
			prepareList();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	protected void prepareList() {
		Log.i(TAG, "prepareList "+category);
		// A search left open on the old list is closed and its filter cleared before the list is
		// swapped.
		if (searchItem != null && searchItem.isActionViewExpanded()){
    		searchItem.collapseActionView();
    		if (mAdapter != null){
    			mAdapter.getFilter().filter(null);
    		}
		}
		// showEmptyList then shows tvEmpty when this category has no items.
		arrayItems = model.getMenus(category);
		
		showEmptyList();
		mAdapter = new ListAdapter(context, arrayItems);
		lvItems.setAdapter(mAdapter);

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "itemClick: position = " + position + ", id = " + id);
		        // получаем нажатый элемент
				MenuData data = arrayItems.get(position);
				
				// id comes from the adapter's getItemId, which is the section's own id, and
				// position indexes arrayItems, which is the adapter's filtered list.
				openNomActivity(id, data.getName());
			}
		});
	}

	private void openNomActivity(long id_menu, String menu_name) {
		final Intent intent = new Intent(context, ListMenuNom.class);
		Log.i(TAG, "send id_order="+String.valueOf(id_menu));
		// Sent as a long; -1 comes from the "all" tab.
		intent.putExtra("id_menu", id_menu);
		intent.putExtra("menu_name", menu_name);
		// The status line is handed on unchanged.
		intent.putExtra("status", status);
		startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQUEST_CODE_UPDATE:
				// returning from the "all" tab: go back to the last real category
				if (emptyTab && lastTab != null) {
					// Selecting lastTab calls onTabSelected again, which rebuilds the list.
					actionBar.selectTab(lastTab);
				}
			break;
		}
	}

	/**
	 * Kept from onCreateOptionsMenu so prepareList and dataChanged can close an open search; null
	 * until the menu exists.
	 */
	private MenuItem searchItem;
	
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
	public boolean onCreateOptionsMenu(Menu menu) {
		searchItem = CollapsibleMenuUtils.addSearchMenuItem(menu, false, mOnQueryTextListener);
		return true;
	}
	
	@Override
	public synchronized void dataChanged(final int type) {
		// Only a MENU change refreshes the menu, and never while updating is set.
		if (type == Model.MENU){
        	if (!updating){
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The "all" tab builds no list, so there is nothing to refresh.
					if (mAdapter != null) {
						// The model refreshes the list and the adapter's copy first, so the search
						// reset below and later searches read the new menus.
						model.updateMenus(arrayItems, category);
						mAdapter.setArrayMyData(arrayItems);
						// Any open search is closed and its filter cleared.
						if (searchItem != null && searchItem.isActionViewExpanded()){
							searchItem.collapseActionView();
							mAdapter.getFilter().filter(null);
						}
						showEmptyList();
						mAdapter.notifyDataSetChanged();
					}
					// Cleared even when no list is shown.
					updating = false;
				}
			});
        	}
		}
	}
	
	/**
	 * Same two-list scheme as the order list: filteredData is arrayItems itself, and origData is a
	 * snapshot that searches read from.
	 */
	class ListAdapter extends BaseAdapter implements Filterable {
		private ArrayList<MenuData> filteredData;
		private ArrayList<MenuData> origData;
		private LayoutInflater mLayoutInflater;
		
		public ListAdapter(Context ctx, ArrayList<MenuData> arr) {
			mLayoutInflater = LayoutInflater.from(ctx);
			setArrayMyData(arr);
		}

		public ArrayList<MenuData> getArrayMyData() {
			return filteredData;
		}

		public void setArrayMyData(ArrayList<MenuData> arrayMyData) {
			this.filteredData = arrayMyData;
			this.origData = new ArrayList<MenuData>(this.filteredData);
		}

		public int getCount() {
			return filteredData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			MenuData md = null;
			if (filteredData != null) {
				md = filteredData.get(position);
			}
			return (md != null) ? md.getId() : 0;
		}

		/**
		 * There is one row layout, so convertView is reused when present.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuData md;
			TextView vTitle;
			if (filteredData != null) {
				if (convertView == null){
					convertView = mLayoutInflater.inflate(R.layout.item_menu, null);
				}
				md = filteredData.get(position);
				if (md != null) {
					vTitle = (TextView) convertView.findViewById(R.id.textViewName);
					vTitle.setText(md.getName());
				}
			}
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			Log.i(TAG, "getFilter");
	        Filter filter = new Filter() {

	            @SuppressWarnings("unchecked")
	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                // Refills arrayItems in place, since it is the list the adapter shows.
	                filteredData.clear();
	                for(MenuData lo : (ArrayList<MenuData>) results.values) {
	                	filteredData.add(lo);
	                }
	                notifyDataSetChanged();
	            }

	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults result = new FilterResults();
	                // Null or empty text restores the full snapshot; other text keeps names that
	                // contain it, ignoring case, so "sal" keeps "Salads".
	                if(constraint != null && constraint.toString().length() >0){
	                    CharSequence searchText = constraint.toString().toLowerCase(Locale.getDefault());
	                    ArrayList<MenuData> filterResultData = new ArrayList<MenuData>();
	                    for(MenuData saledoc: origData){
	                        if(saledoc.getName().toString().toLowerCase(Locale.getDefault()).contains(searchText)){
	                            filterResultData.add(saledoc);
	                        }
	                    }
	                    result.values = filterResultData;
	                    result.count = filterResultData.size();
	                } else {
	                    result.values = origData;
	                    if (origData == null){
	                    	result.count = 0;
	                    } else {
	                    	result.count = origData.size();
	                    }
	                }
	                return result;
	            }
	        };
	        return filter;
	    }
	}
}
