package com.bit.mobilewaiter.forms.lists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.ModifierListData;
import com.bit.mobilewaiter.mvc.Model;

import java.util.ArrayList;

/**
 * Modifiers of one order item, grouped under their headers. A tap adds one of a multiple
 * modifier or picks the single one of its group, a long press takes one back; "OK" saves them.
 */
public class ListModifier extends ListActivity {

	public static final int MENU_OK = 1;

	private ListView lvModifiers;
	private ArrayList<ModifierListData> arrayItems;
	private ListAdapter mAdapter;
	private long id_order_item;
	private long id_nom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "create modifiers");
		setContentView(R.layout.modifiers);
		getSupportActionBar().setTitle(R.string.modifiers);

		id_order_item = getIntent().getExtras().getLong("id_order_item");
		id_nom = getIntent().getExtras().getLong("id_nom");

		lvModifiers = (ListView) findViewById(R.id.lvModifiers);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		((TextView) findViewById(R.id.lblModifiers)).setText(res.getString(R.string.order_pre_name) + " " + model.getOrderName(orderID));
		lvModifiers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(arrayItems.get(position));
			}
		});
		lvModifiers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				arrayItems.get(position).decQty();
				mAdapter.notifyDataSetChanged();
				return true;
			}
		});
		prepareList();
	}

	private void pick(ModifierListData item) {
		if (item.getType() == ModifierListData.DATATYPE_MULTI) {
			item.incQty();
		} else if (item.getType() == ModifierListData.DATATYPE_SINGLE) {
			float qty = (item.getQty() > 0) ? 0 : 1;
			for (ModifierListData other : arrayItems) {
				if (other.getId_mod() == item.getId_mod() && other.getType() == ModifierListData.DATATYPE_SINGLE) {
					other.setQty(0);
				}
			}
			item.setQty(qty);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void prepareList() {
		arrayItems = model.getModifierList(String.valueOf(id_nom), String.valueOf(id_order_item), String.valueOf(roomID));
		mAdapter = new ListAdapter(context);
		lvModifiers.setAdapter(mAdapter);
		showEmptyList();
	}

	@Override
	protected boolean listEmpty() {
		return arrayItems == null || arrayItems.isEmpty();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_OK, Menu.NONE, R.string.ok).setIcon(R.drawable.confirm)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_OK) {
			model.saveOrderModifiers(id_order_item, arrayItems);
			setResult(Constants.ACTIVITY_RESULTCODE_CONFIRMED);
			activityBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(Constants.ACTIVITY_RESULTCODE_CANCELED);
		activityBack();
	}

	@Override
	public synchronized void dataChanged(int type) {
		if (type == Model.MODIFIER) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					model.updateModifierList(arrayItems, String.valueOf(id_nom), String.valueOf(id_order_item), String.valueOf(roomID));
					mAdapter.notifyDataSetChanged();
					showEmptyList();
				}
			});
		}
	}

	class ListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public ListAdapter(Context ctx) {
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return arrayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return arrayItems.get(position).getId_inf();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_modifier, null);
			}
			ModifierListData item = arrayItems.get(position);
			TextView vName = (TextView) convertView.findViewById(R.id.textViewName);
			TextView vQty = (TextView) convertView.findViewById(R.id.lblQty);
			boolean header = item.getType() == ModifierListData.DATATYPE_HEADER;
			convertView.setBackgroundResource(header ? R.color.menu_color : R.color.white);
			vName.setTextColor(res.getColor(header ? R.color.white : R.color.black));
			vName.setText(header || item.getPrice() == 0 ? item.getName()
					: item.getName() + " (" + BitUtils.MoneyFormat(item.getPrice()) + ")");
			vQty.setText(!header && item.getQty() > 0 ? item.getQtyS() : "");
			return convertView;
		}
	}
}
