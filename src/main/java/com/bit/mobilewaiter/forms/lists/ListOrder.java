/*
 * Shows one order's items in a searchable list with sum, discount or markup and total, and lets
 * the user add items through a menu screen, edit an item's modifiers, quantity or course, delete
 * items or the whole order, and send or print the order. Items flow from model.getOrderItems into
 * arrayItems, which ListAdapter uses directly as its displayed list while keeping a separate copy
 * for searching. dataChanged refreshes that list in place on the UI thread, and prepareList builds
 * a new adapter whenever a child activity returns. Server calls run in AsyncTasks that call
 * loader.orderManager in the background step and report a toast from an error string afterwards.
 * selectedPosition is shared by the click listeners and getView and decides which unsent row shows
 * its inline action buttons.
 */
package com.bit.mobilewaiter.forms.lists;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.BitServiceException;
import bit.lib.common.BitUtils;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.OrderItemData;
import com.bit.mobilewaiter.data.TipData;
import com.bit.mobilewaiter.forms.Course;
import com.bit.mobilewaiter.forms.Quantity;
import com.bit.mobilewaiter.manager.SettingsManager;
import com.bit.mobilewaiter.mvc.Model;
import com.bit.mobilewaiter.store.OrderStoreManager;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Order screen: lists the items of order orderID, shows totals, and sends, prints or deletes the
 * order or its items. Item edits go through child activities started with REQUEST_CODE_UPDATE, which
 * always rebuild the list on return.
 */
public class ListOrder  extends ListActivity {
	
	private ListView lvItems;
	/**
	 * tvSummHeader, tvSumm, tvDiscountHeader and tvDiscount are shown only when the order has a
	 * nonzero discount; updateTotal always sets tvTotal.
	 */
	private TextView tvSummHeader, tvSumm, tvDiscountHeader, tvDiscount, tvTotal;

	/**
	 * The loaded items; the same list object becomes the adapter's filteredData, so dataChanged
	 * refreshes it in place and a search rewrites its contents.
	 */
	private ArrayList<OrderItemData> arrayItems;
	/**
	 * Filled by SendTipRequestTask in its background step and read by onCreateDialog and the tip
	 * click handler; it stays null until the first tip request.
	 */
	private List<TipData> tips = null;

	/**
	 * Order id awaiting the delete confirmation, or -1 when none; deleteOrder acts only on values
	 * of 0 or more.
	 */
	private long id_order_to_delete;
	/**
	 * selectedPosition is the row whose inline menu is open, -1 for none; orderType is read once
	 * in onCreate and decides which options-menu items exist.
	 */
	private int selectedPosition, orderType;
	/**
	 * Null until prepareList builds a list, for instance while the menu screen is open for a new
	 * empty order; dataChanged and the search listener check for that.
	 */
	private ListAdapter mAdapter;
	/**
	 * Tip id passed to printOrder: 0 from onCreate until a tip is picked in the dialog, and it
	 * keeps the last pick for later prints.
	 */
	private long tipId;

	/**
	 * Dialog id passed to showDialog after tips load; the MENU_ constants below are the
	 * options-menu item ids that onOptionsItemSelected dispatches on.
	 */
	public static final int IDD_RADIO_BUTTONS = 0;
	public static final int MENU_DEL = 1; 
	public static final int MENU_ADD = 2; 
	public static final int MENU_SEND = 3; 
	public static final int MENU_PRINT = 4; 
	
	/**
	 * These stay null for precheck orders and until the options menu is created, which is why
	 * setMenus checks them.
	 */
	private MenuItem menuItemSend, menuItemPrint;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "create activity");
		setContentView(R.layout.order);
		
		// -1 marks that no order is pending deletion and no row is selected.
		id_order_to_delete = -1;
		selectedPosition = -1;
		menuItemSend = null;
		menuItemPrint = null;
		
		String orderPreName = res.getString(R.string.order_pre_name) + " ";
		// An empty order_name extra falls back to the name the model stores for orderID.
		String orderName = getIntent().getExtras().getString("order_name");
		if (orderName.length() == 0) {
			orderName = model.getOrderName(orderID);
		}
		String orderTitle = orderPreName + orderName;
		statusUpdate(orderTitle); 
		
		//header
		tvSummHeader = (TextView) findViewById(R.id.tvSummHeader);
		tvSumm = (TextView) findViewById(R.id.tvSumm);
		tvDiscount = (TextView) findViewById(R.id.tvDiscount);
		tvDiscountHeader = (TextView) findViewById(R.id.tvDiscountHeader);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		getSupportActionBar().setTitle(R.string.order);
		
		TextView lblTableName = (TextView) findViewById(R.id.lblTableName); 
		// The label is filled from status after statusUpdate has been given the order title.
		lblTableName.setText(status);
		
		lvItems = (ListView) findViewById(R.id.lvDishes);
		pbar = (ProgressBar) findViewById(R.id.progressBar1); 
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);

		// Read before the options menu is built, because onCreateOptionsMenu compares it with
		// COOK_STATUS_PRECHECK.
		orderType = model.getOrderType(orderID);
		
		// new_order asks prepareList to open the menu screen straight away if the order has no
		// items yet.
		boolean enterMenu = getIntent().getExtras().getBoolean("new_order");
		tipId = 0;
		
		// prepareList may start a child activity instead of building the adapter; updateData runs
		// either way.
		prepareList(enterMenu);
		updateData();
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog;
		// Only IDD_RADIO_BUTTONS builds a dialog, and it needs a non-empty tips list. With an
		// empty list the order is printed at once with the current tipId, and control falls into
		// default, so null is returned; a null tips list also returns null.
		switch (id) {
	     case IDD_RADIO_BUTTONS: 
	    	   if (tips != null) {
	    		   if (tips.size() > 0) {
	    			   List<String> values = new ArrayList<String>();
	    			   
	    			   for (final TipData n : tips) {
	    				   // The entry with id 0 gets the no_tipping label before it is listed,
	    				   // and the new name stays on that TipData object.
	    				   if (n.getId() == 0) {
	    					   n.setName(res.getString(R.string.no_tipping));
	    				   }
	    				   values.add(n.getName());
	    			   }
	
	    			   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			   builder.setTitle(res.getString(R.string.choose_tips))
	    			   .setCancelable(true)
	    			   .setItems(values.toArray(new String[0]), new DialogInterface.OnClickListener() {                       
	                           public void onClick(DialogInterface dialog, int item) {
	                        	   TipData tip = tips.get(item);
	                        	   Log.i(TAG, "tip clicked with id=" + tip.getId() + " name=" + tip.getName());
	                        	   // tipId must be set before the task starts, because
	                        	   // SendPrintOrder reads it when printing.
	                        	   tipId = tip.getId();
	
	                        	   // false makes the task print rather than send.
	                        	   SendPrintOrderTask sendPrintOrderTask = new SendPrintOrderTask(orderID, tableID, false);
	                        	   sendPrintOrderTask.execute();
	                           }
	    			   });
	    			   	    			   
	    			   dialog = builder.create();
	    			   break;
	    		   } else {
	            	   SendPrintOrderTask sendPrintOrderTask = new SendPrintOrderTask(orderID, tableID, false);
	            	   sendPrintOrderTask.execute();
	    		   }
	    	   }
	         default:
	            dialog = null;
	     }
		
		return dialog;
	}

	@Override
	public void onBackPressed() {
	   activityBack();
	}
	
	@Override
	protected boolean listEmpty() {
		// A null list counts as empty, which is the case when model.getOrderItems returned null.
		return arrayItems == null || arrayItems.isEmpty();
	}
		
	/**
	 * Enables Send only when the model reports items to send and Print only when it reports items
	 * for a precheck. It is called from prepareList, onCreateOptionsMenu and dataChanged, because
	 * on the first call the menu items may not exist yet.
	 */
	private void setMenus() {
		if (menuItemSend != null) {
			menuItemSend.setEnabled(model.haveOrderItemsToSend(orderID));
		}
		if (menuItemPrint != null) {
			menuItemPrint.setEnabled(model.haveOrderItemsToPrecheck(orderID));
		}
	}
	
	private void updateTotal() {	
		// This local res hides the activity's res field inside this method.
		OrderStoreManager.TotalAndDiscount res = model.getOrderTotal(orderID);

		// There are three cases for the sign of the discount. A positive value shows the discount
		// row, zero hides the sum and discount rows and leaves only the total, and a negative
		// value is shown as a markup. Example: a discount of -5 shows markup_header with 5, its
		// absolute value.
		if (res.getDiscount() > 0) {
			tvSummHeader.setVisibility(View.VISIBLE);
			tvSumm.setVisibility(View.VISIBLE);
			tvDiscountHeader.setVisibility(View.VISIBLE);
			tvDiscount.setVisibility(View.VISIBLE);
					
			tvSumm.setText(BitUtils.MoneyFormat(res.getTotal()));
			tvDiscountHeader.setText(R.string.discount_header);
			tvDiscount.setText(BitUtils.MoneyFormat(res.getDiscount()));
			tvTotal.setText(BitUtils.MoneyFormat(res.getTotalDiscount()));
		} else if (res.getDiscount() == 0) {
			tvSummHeader.setVisibility(View.GONE);
			tvSumm.setVisibility(View.GONE);
			tvDiscountHeader.setVisibility(View.GONE);
			tvDiscount.setVisibility(View.GONE);
					
			tvTotal.setText(BitUtils.MoneyFormat(res.getTotalDiscount()));
		} else if (res.getDiscount() < 0) {
			tvSummHeader.setVisibility(View.VISIBLE);
			tvSumm.setVisibility(View.VISIBLE);
			tvDiscountHeader.setVisibility(View.VISIBLE);
			tvDiscount.setVisibility(View.VISIBLE);
					
			tvSumm.setText(BitUtils.MoneyFormat(res.getTotal()));
			tvDiscountHeader.setText(R.string.markup_header);
			tvDiscount.setText(BitUtils.MoneyFormat(Math.abs(res.getDiscount())));
			tvTotal.setText(BitUtils.MoneyFormat(res.getTotalDiscount()));
		}
	}
	
	/**
	 * Reloads the items and builds a new adapter on the loaded list. When enterMenu is set and the
	 * order has no items, the menu opens instead and no adapter is built. The menu returns with
	 * REQUEST_CODE_UPDATE, so onActivityResult calls this again with false and the list appears then.
	 */
	private void prepareList(boolean enterMenu) {
		Log.i(TAG, "getOrderItems of orderID: " + orderID + " - " + enterMenu);
		
		setMenus();
		
		arrayItems = model.getOrderItems(orderID, false);
		if (arrayItems != null) {
			if (enterMenu && arrayItems.isEmpty()) {
				// The menu_mode setting picks the menu screen, with the two-level category screen
				// as the default; MENU_ADD makes the same choice.
				long menuMode = settingsManager.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
				if (menuMode == SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL)
					StartMenuCategory();
				else
					StartMenuHierarchy();
			} else {
				// Each call builds a new adapter, so its origData copy reflects the freshly loaded
				// list and the displayed list starts unfiltered.
				mAdapter = new ListAdapter(context, arrayItems);
				lvItems.setAdapter(mAdapter);
				lvItems.setOnItemClickListener(onItemClickListener);
				lvItems.setOnItemLongClickListener(onItemLongClickListener);
				
				// Scrolls to the last row of the list.
				lvItems.setSelection(mAdapter.getCount()-1);
			}
		}
		
		// Totals and the empty-list view are refreshed even when no adapter was built.
		updateTotal();
		
		showEmptyList();		
	}
	
	private void StartMenuCategory() {
		Intent intent = new Intent(context, ListMenuCategory.class);
		intent.putExtra("status", status);
		startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
	}
	
	private void StartMenuHierarchy() {
		// Each visit of the menu starts on an empty navigation stack.
		model.navigationStack.clear();
		Intent intent = new Intent(context, ListMenuHierarchy.class);
		intent.putExtra("id_parent", 0L);
		intent.putExtra("status", status);
		startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
	}

	@Override
	protected void  onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// Clears the selection so no inline row menu stays open over data that may have changed.
		selectedPosition = -1;

		// QTY_CONFIRMED carries a new quantity and COURSE_CONFIRMED a new course, both keyed by id_order_item.
		// Other codes change nothing here.
		switch (resultCode) {
			case Constants.ACTIVITY_RESULTCODE_QTY_CONFIRMED : {
				if (data != null && model != null) {
					Bundle extras = data.getExtras(); 
					if (extras != null) {
						float qty = extras.getFloat("qty");
						long id_order_item = extras.getLong("id_order_item");
			    		Log.i(TAG, "update qty: " + id_order_item + ":" + qty);
			    		
			    		// The model is updated before the adapter redraws; when the request code
			    		// is REQUEST_CODE_UPDATE, the branch below then rebuilds the list from the
			    		// model.
			    		model.updateOrderItemQty(id_order_item, qty);
			    		
			    		mAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
			case Constants.ACTIVITY_RESULTCODE_COURSE_CONFIRMED : {
				if (data != null && model != null) {
					Bundle extras = data.getExtras(); 
					if (extras != null) {
						int course = extras.getInt("course");
						long id_order_item = extras.getLong("id_order_item");
			    		Log.i(TAG, "update course: " + id_order_item + ":" + course);
			    		
			    		model.updateOrderItemCourse(id_order_item, course);
			    		
			    		mAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		
		// REQUEST_CODE_UPDATE is used by every child activity started from this screen.
		switch (requestCode) {
			case Constants.REQUEST_CODE_UPDATE : {
				prepareList(false);
			}
			break;
		}
	}
	
	
	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() { 
		@Override 
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "itemClick: position = " + position + ", id = " + id);

			// The item comes from the adapter, so position indexes the filtered list.
			final OrderItemData item = (OrderItemData) parent.getAdapter().getItem(position);
			
			BitSettingsManager sm = new BitSettingsManager();
	    	// server_code defaults to 0, which fails the version test below, so the remove dialog
	    	// is not offered until that setting is stored.
	    	final long version = sm.getLongSetting(context, "server_code", 0);
			
			// The remove dialog needs mDemo to be off, an id_position above 0 and a server_code of
			// at least 1008969. The row is selected whether or not the dialog appears.
			if (!mDemo && item.getId_position() > 0 && version >= 1008969) {
				// подтвердим удаление
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// The server removal uses the item's id_position, not its local id.
							SendRemoveOrderPositionRequestTask sendRemoveOrderPositionRequestTask = new SendRemoveOrderPositionRequestTask(item.getId_position());
							sendRemoveOrderPositionRequestTask.execute();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.remove_order_position).setPositiveButton(R.string.ok, dialogClickListener)
				.setNegativeButton(R.string.cancel, dialogClickListener).setCancelable(true).show();
			}

			// Selecting the row and redrawing opens its inline action buttons in getView, unless
			// the item is already sent.
			selectedPosition = position;
				
			mAdapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "itemLongClick: position = " + position + ", id = " + id);
			// Sets the selection without redrawing, so the inline menu appears only on the next
			// redraw.
			selectedPosition = position;
			
			OrderItemData item = mAdapter.getItem(position);
			if (item != null) {
				// ImageLoaderTask receives the item's id_nom and name.
				ImageLoaderTask loaderTask = new ImageLoaderTask(item.getId_nom(), item.getName());
				loaderTask.execute();
			}
	
        	// Returning true consumes the long press, so onItemClick does not also fire.
        	return true;
	    }
    };

	@Override 
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) { 
		// mOnQueryTextListener forwards the search text to the adapter's filter.
		CollapsibleMenuUtils.addSearchMenuItem(menu, false, mOnQueryTextListener);

		MenuItem mi = null; 
		
		// Precheck orders get only the search item. The add, send, print and delete items, and the
		// send and print references, exist only for other order types.
		if (orderType != Constants.COOK_STATUS_PRECHECK) {
			mi = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.add);
			mi.setIcon(R.drawable.add_icon); 
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
		if (orderType != Constants.COOK_STATUS_PRECHECK) {
			menuItemSend = menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.send_order);
			menuItemSend.setIcon(R.drawable.printer_inv);  
			menuItemSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	
			menuItemPrint = menu.add(Menu.NONE, MENU_PRINT, Menu.NONE, R.string.print_order);
			menuItemPrint.setIcon(R.drawable.confirm);  
			menuItemPrint.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			mi = menu.add(Menu.NONE, MENU_DEL, Menu.NONE, R.string.delete_order);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
			// The items exist now, so their enabled state is taken from the model; the prepareList
			// call in onCreate ran earlier and found them null.
			setMenus();
		}
		
		return true; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		Log.i(TAG, String.valueOf(item.getItemId()));
		
		switch (item.getItemId()) { 
			// Each handled id returns true; any other id goes to the superclass.
			case MENU_DEL: { 
				DialogDeleteOrder();
				return true; 
			}
			case MENU_ADD: { 
				long menuMode = settingsManager.getLongSetting(context, "menu_mode", SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL);
				if (menuMode == SettingsManager.PARAMETER_MENU_MODE_TWO_LEVEL)
					StartMenuCategory();
				else
					StartMenuHierarchy();
				
				return true; 
			}
			case MENU_SEND: { 
				if (mDemo)
					Log.i(TAG, "try enter send, demo: " + mDemo);
				else 
					Log.i(TAG, "try enter send, demo: " + mDemo);
				
	        	// true makes the task call sendOrder instead of printOrder.
	        	SendPrintOrderTask sendPrintOrderTask = new SendPrintOrderTask(orderID, tableID, true);
	        	sendPrintOrderTask.execute();
				return true; 
			}
			case MENU_PRINT: { 
				if (mDemo)
					Log.i(TAG, "try enter print, demo: " + mDemo);
				else 
					Log.i(TAG, "try enter print, demo: " + mDemo);
				
       	    	 Log.i(TAG, "entered print");
  
       	    	BitSettingsManager sm = new BitSettingsManager();
            	final long version = sm.getLongSetting(context, "server_code", 0);
        	
		    	// With a server_code of at least 1008503, tips are requested first and printing
		    	// waits for a tip to be picked; below that, the order prints at once with the
		    	// current tipId.
		    	if (version >= 1008503) {
		    		SendTipRequestTask sendTipRequestTask = new SendTipRequestTask();
		    		sendTipRequestTask.execute();
		    	} else {
		        	SendPrintOrderTask sendPrintOrderTask = new SendPrintOrderTask(orderID, tableID, false);
		        	sendPrintOrderTask.execute();
		    	}
				return true; 
			}
		} 
	
		return super.onOptionsItemSelected(item); 
	}
	
	private void DialogDeleteOrder() {
		// The order id is captured for the confirm handler; cancel or dismiss resets it to -1, so
		// deleteOrder then finds nothing to delete.
		id_order_to_delete = orderID;
		
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(res.getString(R.string.deletion));
		ad.setMessage(res.getString(R.string.delete_order) + "?");
		ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteOrder();		
			}
		});
		
		ad.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				id_order_to_delete = -1;
			}
		});
		
		ad.setCancelable(true);
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				id_order_to_delete = -1;
			}
		});

		ad.show();
	}
	
	private void deleteOrder() {
		// Acts only on a pending id; after the model deletes the order, the screen leaves through
		// activityBack.
		if (id_order_to_delete >= 0) {
			model.deleteOrder(id_order_to_delete);
			activityBack();
		}
	}
	
	/**
	 * Sends or prints one order in the background behind a progress dialog and reports the outcome
	 * as a toast. error holds the failure text, and the success toast appears only if error is
	 * still empty.
	 */
	private class SendPrintOrderTask extends AsyncTask<String, Void, String> {
		String error = "";
		/**
		 * Created together with the task, so each task has its own progress dialog.
		 */
		ProgressDialog dialog = new ProgressDialog(context);
		private long id_order;
		private boolean send;
		
		/**
		 * id_table is only logged.
		 */
		public SendPrintOrderTask(long id_order, long id_table, boolean send) {
			Log.i(TAG, "sendPrintOrderTask create: " + id_order + ":" + id_table);
			this.id_order = id_order;
			this.send = send;
		}
		
		 @Override
        protected void onPreExecute() {
             super.onPreExecute();
 			error = "";
                   if (mDemo)
                      dialog.setMessage(res.getString(R.string.demo_mode));
                   else
                      dialog.setMessage(res.getString(R.string.server_request));
                
                   // If the dialog cannot be shown, the exception is caught so the task still
                   // runs; doInBackground then overwrites error with the send or print result.
                   try {
                      dialog.show();
                   } catch (Exception ex) {
             			error = ex.getMessage();
             			ex.printStackTrace();
                   }
        }

		@Override
		protected String doInBackground(String... params) {
			try {
				// SendPrintOrder catches its own exceptions and returns their message, so this
				// catch only covers what escapes it.
				error = SendPrintOrder(this.id_order, this.send, mDemo);
			} catch (Exception ex) {
				error = ex.getMessage();
				ex.printStackTrace();
			}

			// Runs whether or not the request failed; dataChanged posts its refresh to the UI
			// thread, which matters because this is the background step.
			dataChanged(Model.ORDER);
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				// A failure to dismiss replaces error, so the toast then reports that failure even
				// after a successful request.
				dialog.dismiss();
			} catch (Exception ex) {
				error = ex.getMessage();
				ex.printStackTrace();
			}
			
			// A null error is an exception without a message, so it is a failure too.
			if (error == null || !error.isEmpty()) {
				CustomToast(R.layout.bit_toast_light, context, res.getString(R.string.error) + ": " + error, Toast.LENGTH_SHORT, BigSize).show();
			} else {
				String message;
				if (send)
					message = res.getString(R.string.order_is_sent);
				else
					message = res.getString(R.string.order_is_printed);
				
				if (mDemo)
					message = res.getString(R.string.demo_mode) + "! " + message; 
				
				CustomToast(R.layout.bit_toast_light,  context, message, Toast.LENGTH_SHORT, BigSize).show(); 
				
				// Order data is reloaded only after success.
				updateData();
			}
		}
	}
	
	/**
	 * Fetches the tip list for this device and user, then opens the tip dialog; on failure it
	 * shows the error toast and nothing is printed.
	 */
	private class SendTipRequestTask extends AsyncTask<String, Void, Void> {
		String error = "";

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Assigns the shared tips field from the background thread; onPostExecute reads it
				// after this step has finished.
				tips = loader.orderManager.getOrderTips(loader.getDeviceId(), model.getUserID());
			} catch (Exception ex) {
				error = ex.getMessage();
				ex.printStackTrace();
			}

			 return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A null error is an exception without a message, so it is a failure too.
			if (error == null || !error.isEmpty()) {
				CustomToast(R.layout.bit_toast_light, context, res.getString(R.string.error) + ": " + error, Toast.LENGTH_SHORT, BigSize).show();
			} else {
				// onCreateDialog builds the tip dialog from tips, or prints at once when the list
				// is empty.
				showDialog(IDD_RADIO_BUTTONS);
			}
		}
    }
	
	/**
	 * Removes one order position on the server and reloads the order on success.
	 */
	private class SendRemoveOrderPositionRequestTask extends AsyncTask<String, Void, Void> {
		String error = "";
		 private final long id_position;
		
		public SendRemoveOrderPositionRequestTask(long id_position) {
			this.id_position = id_position;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// If removeOrderPosition throws, the db_ver reset below is skipped.
				loader.orderManager.removeOrderPosition(loader.getDeviceId(), id_position, model.getUserID());
				//форсируем обновление позиций заказов
            	settingsManager.setLongSetting(context, "db_ver", 0);
			} catch (Exception ex) {
				error = ex.getMessage();
				ex.printStackTrace();
			}

			 return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A null error is an exception without a message, so it is a failure too.
			if (error == null || !error.isEmpty()) {
				CustomToast(R.layout.bit_toast_light, context, res.getString(R.string.error) + ": " + error, Toast.LENGTH_SHORT, BigSize).show();
			} else {
				// The removed position is gone from the server, so the order is loaded again.
				updateData();
			}
		}
    }
	
	
	/**
	 * Calls sendOrder or printOrder with this device's id, passing tipId for printing. It returns
	 * the empty string when the call completes or loader is null, and the exception message
	 * otherwise; BitServiceException and other exceptions are handled the same way.
	 */
	private String SendPrintOrder(long id_order, boolean send, boolean demo) {
		Log.i(TAG, "send/print order " + orderID);

    	String res = "";
    	
    	if (loader != null) {
    		try {
    			if (send) 
    				loader.orderManager.sendOrder(loader.getDeviceId(), id_order, demo);
    			else
    	    		loader.orderManager.printOrder(loader.getDeviceId(), id_order, tipId, demo);
    		} catch (BitServiceException bex)  {
    			res = bex.getMessage();
    			bex.printStackTrace();
    		} catch (Exception ex) {
    			res = ex.getMessage();
    			ex.printStackTrace();
    		}
    	}

    	return res;
	}

	/**
	 * Tag stored on each inline action button, holding the order item id and one of ListAdapter's
	 * action type codes; onListItemListener reads it back.
	 */
	class ListTagData {
		private long id;
		private int type;

		public ListTagData(long Id, int typetag) {
			id = Id;
			type = typetag;
		}
		
		public long getId() {
			return id;
		}
		
		public int getType() {
			return type;
		}
	}
	
	/**
	 * Adapter over the order items. filteredData is the list handed in and holds the rows shown,
	 * while origData is a separate copy taken in setArrayMyData and is the only list the search
	 * filter reads.
	 */
	class ListAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mLayoutInflater;
		
		/**
		 * Action type codes carried in ListTagData; they decide what an inline button opens.
		 */
		protected final static int ModifType = 0;
		protected final static int DelType = 1;
		protected final static int QtyType = 2;
		protected final static int CourseType = 3;
		
		private ArrayList<OrderItemData> filteredData;
		private ArrayList<OrderItemData> origData;
		/**
		 * Set by DialogDeleteItem before its dialog opens and reset to -1 on cancel;
		 * deleteOrderItem acts only on values of 0 or more.
		 */
		private long id_order_item_to_delete;
		
		public ListAdapter(Context context, ArrayList<OrderItemData> results) {
			mLayoutInflater = LayoutInflater.from(context);
			setArrayMyData(results);
		}
		
	    public ArrayList<OrderItemData> getArrayMyData() {
	        return filteredData;
	    }

	    /**
	     * Keeps the given list as the displayed list and copies it into origData, so a search
	     * always starts from the contents as they were at this call.
	     */
	    public void setArrayMyData(ArrayList<OrderItemData> arrayMyData) {
	        this.filteredData = arrayMyData;
	        this.origData = new ArrayList<OrderItemData>(this.filteredData );
	    }

		@Override
		public int getCount() {
			return filteredData.size();
		}

		@Override
		public OrderItemData getItem(int position) {
			OrderItemData orderItem = null;
			if (filteredData != null) {
				orderItem = filteredData.get(position);
			}
			
			return orderItem;
		}

		@Override
		public long getItemId(int position) {
			OrderItemData orderItem = null;
			if (filteredData != null) {
				orderItem = filteredData.get(position);
			}
			
			// Returns 0 when there is no item.
			return ((orderItem != null) ? orderItem.getId() : 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (filteredData != null) {
				if (convertView == null) {
					// Rows are recycled, so the inline menu, the status icon and the background
					// are set again on every call; the layout is inflated without a parent.
					convertView = mLayoutInflater.inflate(R.layout.item_order, null);
				}

				RelativeLayout layInfo = (RelativeLayout) convertView.findViewById(R.id.layOrderItemInfo);
				LinearLayout layMenu = (LinearLayout) convertView.findViewById(R.id.layItemMenu);
				
				OrderItemData orderItem = filteredData.get(position);
				
				TextView vTitle = (TextView) convertView.findViewById(R.id.textViewName);
				TextView vTotal = (TextView) convertView.findViewById(R.id.lblDishTotal);
				TextView vModif = (TextView) convertView.findViewById(R.id.lblModif);
				
				if (orderItem != null) {
					vTitle.setText(orderItem.getName());
					vTotal.setText(orderItem.getTotalString());
					
					String course = "";
					// Course codes 0 to 3 map to a label, and any other code gives no label and no
					// extra line. Example: quantity text "2", course 1 and some modifier text give
					// "2", a newline, the course-1 label, then the modifier text.
					switch (orderItem.getCurs()) {
					case 0:
						course = res.getString(R.string.cook_course_vip);
						break;
					case 1:
						course = res.getString(R.string.cook_course_1);
						break;
					case 2:
						course = res.getString(R.string.cook_course_2);
						break;
					case 3:
						course = res.getString(R.string.cook_course_3);
						break;
				}
					
					if (!course.isEmpty()) {
						course = "\n" + course;
					}
					vModif.setText(orderItem.getQtyString() + course + orderItem.getModifString());
					
					// Hidden first; only the selected unsent row shows it again below.
					layMenu.setVisibility(View.GONE);
					ImageView item_status = (ImageView) convertView.findViewById(R.id.imgPrinter);
					// для отдельных статусов позиции покажем картинку
					switch (orderItem.getStatus()) {
						case Constants.COOK_STATUS_PRECHECK:
							item_status.setImageResource(R.drawable.precheck);
							item_status.setVisibility(View.VISIBLE);
							break;
						case Constants.COOK_STATUS_PRINTED:
							item_status.setImageResource(R.drawable.printer);
							item_status.setVisibility(View.VISIBLE);
							break;
						case Constants.COOK_STATUS_DELIVERED:
							item_status.setImageResource(R.drawable.dish_deliver);
							item_status.setVisibility(View.VISIBLE);
							break;
						case Constants.COOK_STATUS_READY:
							item_status.setImageResource(R.drawable.dish_ready);
							item_status.setVisibility(View.VISIBLE);
							break;
						// Other statuses hide the icon, which a recycled row could otherwise keep.
						default:
							item_status.setVisibility(View.GONE);
							break;
					}

					// Sent items are grey and never open the inline menu, even when they are the
					// selected position.
					if (orderItem.isSent()) {
						layInfo.setBackgroundResource(R.color.light_gray);
					} else if (position == selectedPosition) {
						layInfo.setBackgroundResource(R.color.light_yellow);
						
						layMenu.setVisibility(View.VISIBLE);
						LinearLayout layOrderModif = (LinearLayout) convertView.findViewById(R.id.layOrderModif);
						// Each button is tagged with the item id and its action, and one listener
						// handles all four buttons.
						layOrderModif.setTag(new ListTagData(orderItem.getId(), ModifType));
						layOrderModif.setOnClickListener(onListItemListener);
						
						LinearLayout layOrderQty = (LinearLayout) convertView.findViewById(R.id.layOrderQty);
						layOrderQty.setTag(new ListTagData(orderItem.getId(), QtyType));
						layOrderQty.setOnClickListener(onListItemListener);
						
						LinearLayout layOrderCourse = (LinearLayout) convertView.findViewById(R.id.layOrderCourse);
						layOrderCourse.setTag(new ListTagData(orderItem.getId(), CourseType));
						layOrderCourse.setOnClickListener(onListItemListener);
						
						LinearLayout layOrderDel = (LinearLayout) convertView.findViewById(R.id.layOrderDel);
						layOrderDel.setTag(new ListTagData(orderItem.getId(), DelType));
						layOrderDel.setOnClickListener(onListItemListener);
						
						// Keeps the opened inline menu in view.
						lvItems.smoothScrollToPosition(position);
					} else {
						layInfo.setBackgroundResource(R.color.white);
					}
				}
			}
					
			return convertView;
		}

		protected View.OnClickListener onListItemListener = new View.OnClickListener() {

        	@Override
			public void onClick(View v) {
        		Log.i(TAG, "onModListener");
        		
        		ListTagData tagData = (ListTagData) v.getTag();
        		
        		// Because the tag holds only the id, the item is looked up by id in the displayed
        		// list. The first match is handled and the loop stops; an id that is no longer
        		// listed does nothing.
        		Iterator<OrderItemData>  iter = filteredData.iterator();
        		long id = tagData.getId();
        	    while(iter.hasNext()) {
        	    	OrderItemData data = iter.next();
        	    	
        	        if( data.getId() != id ) {
        	        	continue;
        	        }
        	        
        	        switch (tagData.getType()) {
                    case ModifType:
                    	openModActivity(data);
                    	break;
                    case QtyType:
                    	openQtyActivity(data);
                    	break;
                    case DelType:
                    	// Deletion passes only the id and goes through a confirm dialog.
                    	DialogDeleteItem(id);
                    	break;
                    case CourseType:
                    	openCourseActivity(data);
                    	break;
                    default:
                            break;
        	        }
        	        break;
        	    }
        	}
        };
        
        @SuppressLint("NewApi")
		private void DialogDeleteItem(long id) {
        	id_order_item_to_delete = id;
			
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(res.getString(R.string.deletion));
			ad.setMessage(res.getString(R.string.delete_item));
			ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteOrderItem();		
				}
			});
			
			ad.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					id_order_item_to_delete = -1;
				}
			});
			
			ad.setCancelable(true);
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					id_order_item_to_delete = -1;
				}
			});

			ad.show();
    	}
        
        /**
         * Clears the selection, then refreshes totals and menus through dataChanged(Model.ORDER).
         */
        private void deleteOrderItem() {
			if (id_order_item_to_delete >= 0) {
				// Runs only after the confirm button, with the id stored by DialogDeleteItem.
				model.deleteOrderItem(id_order_item_to_delete);
				selectedPosition = -1;
				dataChanged(Model.ORDER);
				notifyDataSetChanged();
			}
		}
		
        private void openQtyActivity(OrderItemData data)   {
        	Intent intent = new Intent(context, Quantity.class);
        	Log.i(TAG, "send id_nom=" + data.getId_nom());
    		// The Quantity screen gets the item's id, id_nom, room, price and current qty; its
    		// result comes back to onActivityResult under REQUEST_CODE_UPDATE.
    		intent.putExtra("id_order_item", data.getId());
        	intent.putExtra("id_nom", data.getId_nom());
        	intent.putExtra("id_room", roomID);
    		intent.putExtra("price", data.getPrice());
    		intent.putExtra("qty", data.getQty());
        	ListOrder.this.startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
        }
        
        private void openModActivity(OrderItemData data)   {
        	Intent intent = new Intent(context, ListModifier.class);
        	Log.i(TAG, "send id_nom=" + data.getId_nom());
    		intent.putExtra("id_order_item", data.getId());
        	intent.putExtra("id_nom", data.getId_nom());
        	ListOrder.this.startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
        }
        
        private void openCourseActivity(OrderItemData data)   {
        	Intent intent = new Intent(context, Course.class);
        	Log.i(TAG, "send id_nom=" + data.getId_nom());
    		intent.putExtra("id_order_item", data.getId());
        	intent.putExtra("id_nom", data.getId_nom());
        	intent.putExtra("id_room", roomID);
    		intent.putExtra("price", data.getPrice());
    		intent.putExtra("qty", data.getQty());
    		// Also passes the item's current course in the course extra.
    		intent.putExtra("course", data.getCurs());
        	ListOrder.this.startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
        }
    
		/**
		 * Each call builds a new Filter that matches on item name, ignoring case in the default
		 * locale.
		 */
		public Filter getFilter() {
	   	 	Log.i(TAG, "getFilter");
			return new Filter() {
	            @SuppressWarnings("unchecked")
	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                // filteredData is the activity's arrayItems list, so clearing and refilling it
	                // changes arrayItems as well, while origData stays untouched.
	                filteredData.clear();
	                for (OrderItemData item : (ArrayList<OrderItemData>) results.values){
	                	filteredData.add(item);
	                }
	                notifyDataSetChanged();
	            }

	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	            	// The search text is lower-cased before matching, and each name is lower-cased
	            	// the same way.
	            	constraint = constraint.toString().toLowerCase(Locale.getDefault());
	                FilterResults result = new FilterResults();
	                
	                // Example: with the items Soup, Salad and Tea, the text "SA" becomes "sa" and
	                // only Salad matches, giving a count of 1. Empty text returns all of origData.
	                if (constraint != null && constraint.toString().length() > 0) {
	                    ArrayList<OrderItemData> foundItems = new ArrayList<OrderItemData>();
	                    for (OrderItemData item : origData) {
	                        if (item.getName().toString().toLowerCase(Locale.getDefault()).contains(constraint)) {
	                            foundItems.add(item);
	                        }
	                    }
	                    result.values = foundItems;
	                    result.count = foundItems.size();
	                } else {
	                    result.values = origData;
	                    if (origData == null) {
	                        result.count = 0;
	                    } else {
	                        result.count = origData.size();
	                    }
	                }
	                
	                return result;
	            }
	        };
	    }
	}
		

	private CollapsibleMenuUtils.OnQueryTextListener mOnQueryTextListener = new CollapsibleMenuUtils.OnQueryTextListener() {
		@Override
		public void onQueryTextSubmit(String query) {
		}

		@Override
		public void onQueryTextChange(String newText) {
			if (mAdapter != null) {
				mAdapter.getFilter().filter(newText);
			}
		}
	};

	@Override
    protected void prepareList() {
		prepareList(false);
	}
	
	@Override
    public synchronized void dataChanged(int typeName) {
		if (mAdapter != null && !updating) {
			if (typeName == Model.NOMENCLATURE ||
				typeName == Model.ORDER ||
				typeName == Model.MODIFIER  ||
				typeName == Model.PRICE) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "dataChanged");
							// The model refreshes arrayItems in place, then setArrayMyData takes a
							// new origData copy so that search sees the refreshed items.
							model.updateOrderItems(arrayItems, orderID, false);
							mAdapter.setArrayMyData(arrayItems);
							
							setMenus();
							
							mAdapter.notifyDataSetChanged();
							updateTotal();
							showEmptyList();
							// Clears updating once the refresh is done; this method never sets it.
							updating = false;
						}
					});
			}
		}
	}
}
