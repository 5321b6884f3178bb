package com.bit.mobilewaiter.forms.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.MenuItemData;
import com.bit.mobilewaiter.forms.Quantity;
import com.bit.mobilewaiter.mvc.Model;
import com.devspark.collapsiblesearchmenu.CollapsibleMenuUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

//Список номенклатуры меню. Вызывается из меню
public class ListMenuNom extends ListSwipeActivity {
	private long menuId;	
	private ListView lvItems;
	private ListAdapter mAdapter;
	private ArrayList<MenuItemData> arrayItems;
	private Hashtable<Long, Float> nomOrderItems; 
	private SwipeListener mOnTouchListener;
	private MenuItem searchItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"create activity");
		setContentView(R.layout.menu_nom);
		// The intent must carry extras with "id_menu". "menu_name" is used as the title.
		menuId = getIntent().getExtras().getLong("id_menu");
		statusUpdate("");
		//устанавливаем статус
		getSupportActionBar().setTitle(getIntent().getExtras().getString("menu_name") );
		((TextView) findViewById(R.id.lblNom)).setText(status);
		lvItems = (ListView) findViewById(R.id.lvNom);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		nomOrderItems = new Hashtable<Long, Float>();
		mOnTouchListener = new SwipeListener(context);
		prepareList();
	}
	
	//список пуст
	@Override
	protected boolean listEmpty(){
		return (arrayItems == null) || arrayItems.isEmpty();
	}
	
	//короткое нажатие
	@Override
	protected void OnListItemClick(int position) {
		changeData(position, ITEM_CLICK);
	}
	
	//длинное нажатие
	@Override
	protected void onListItemLongPress(int position) {
		changeData(position, ITEM_LONG_CLICK);
	}
	
	@Override
	protected void onListItemRightSlide(int position) {
		changeData(position, ITEM_RIGHT_SLIDE);
	}
	
	//свайп к левому краю
	@Override
	protected void onListItemLeftSlide(int position){
		changeData(position, ITEM_LEFT_SLIDE);
	}
	
	private void changeData(int position, int action){
		// The position indexes the filtered list, because arrayItems and the adapter's
		// filteredData are the same object.
		MenuItemData data = arrayItems.get(position);
		if(data == null) return;
		
		switch(action){
		//простое нажатие
		case ITEM_CLICK:
			if(data.isStopList()){
				//стоп-лист
				CustomToast(R.layout.bit_toast_light, context, 
						res.getString(R.string.stop_list), Toast.LENGTH_SHORT, BigSize).show();
			}else{
				//добавление товара					
				if(data.isWeightItem()){
					//весовой товар
					openQtyActivity(data.getId_nomenclature(), data.getPrice());
				}else{
					//штучный товар
					addItem(data, 1);
				}
			}
			break;
			
		//свайп с левому краю - удаление
		case ITEM_LEFT_SLIDE:
			delLastItem(data.getId_nomenclature());
			break;
			
		//свайп к правому краю
		case ITEM_RIGHT_SLIDE:
			if(data.isStopList()){
				//стоп-лист
				CustomToast(R.layout.bit_toast_light, context, 
						res.getString(R.string.stop_list), Toast.LENGTH_SHORT, BigSize).show();
			}else{
				//ввод количество вручную
				openQtyActivity(data.getId_nomenclature(), data.getPrice());
			}
			break;
			
		//долгое нажатие	
		case ITEM_LONG_CLICK:
			ImageLoaderTask imageLoader = new ImageLoaderTask(data.getId_nomenclature(), data.getName());
			imageLoader.execute();
			break;
		}
	}
	
	//подготовить данные для списка и заполнить его
	@Override
	protected void prepareList(){
		Log.i(TAG,"prepareList ");
		
		//если строка поиска развернута - сворачиваем
		if(searchItem != null && searchItem.isActionViewExpanded()){
			searchItem.collapseActionView();
			if(mAdapter != null)
				mAdapter.getFilter().filter(null);
		}
		arrayItems = model.getMenuItems(roomID, menuId);
		nomOrderItems = model.getCountsForOrderItemsByMenuId(orderID, menuId);
		showEmptyList();

		// Each reload builds a new adapter whose origData is a fresh copy of the reloaded items.
		mAdapter = new ListAdapter(context, arrayItems);
		lvItems.setAdapter(mAdapter);
	}
	
	//строка поиска
	private CollapsibleMenuUtils.OnQueryTextListener mOnQueryTextListener = 
			new CollapsibleMenuUtils.OnQueryTextListener() {
		//нажатие поиск
		@Override
		public void onQueryTextSubmit(String query) {
		}
		//обновлени текста в строке поиска
		@Override
		public void onQueryTextChange(String newText) {
			if (mAdapter != null) {
				mAdapter.getFilter().filter(newText);
			}
		}
	};
	
	//контроль цены
	private boolean havePrice(float price){
		// Only a price of exactly zero is rejected, with a toast, so negative prices pass. The
		// method returns true when the price is non-zero.
		boolean result = price == 0F;
		if(result){
			CustomToast(R.layout.bit_toast_light, context, 
					res.getString(R.string.price_zero), Toast.LENGTH_SHORT, BigSize).show();
		}
		return !result;
	}
	
	//добавить порцию позиции
	protected void addItem(MenuItemData data, float qty){
		//добавить одну позицию
		long id_nom = data.getId_nomenclature();
		float price = data.getPrice();
		
		//контроль цены
		if(!havePrice(price)){return;}
		
		// The order row is stored first, because its id is needed to attach bound modifiers. The
		// cached count is raised afterwards.
		long id_order_item = model.addOrderItem(orderID, id_nom, qty, data.getPrice(), 0,
				data.getName(), data.getUnit(), 
				Constants.COOK_STATUS_EDIT, Constants.COOK_COURSE_DEFAULT, -1L);
		
		Log.i(TAG,"OrderItemId="+id_order_item + " qty:" + qty);
		
		//проверка на привязанные модификаторы
		checkBoundMod(id_order_item, id_nom);	
		//увеличить кол-во
		addQtyHash(id_nom, qty);	
		mAdapter.notifyDataSetChanged();
	}
	
	//удаление одной позиции
	protected void delLastItem(long id_nom){
		Float old_qty = nomOrderItems.get(id_nom);
		// Deletion is asked of the model only when the cache shows a positive count. The quantity
		// the model reports as removed is then subtracted from the cache.
		if(old_qty != null && old_qty > 0){
			float qty = model.delLastOrderItem(orderID, id_nom);
			
			Log.i(TAG,"id_nom="+id_nom + " qty:" + (-qty));
			//отразить в кэше
			addQtyHash(id_nom, -qty);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	//ввод количества
	private void openQtyActivity(long id_nom, float price){
		Intent intent = new Intent (context,  Quantity.class);
		Log.i(TAG,"send id_nom="+ id_nom );
		intent.putExtra("id_nom", id_nom);
		intent.putExtra("id_room", roomID);
		intent.putExtra("price", price);
		// The quantity screen always opens with 0, not with the amount already ordered.
		intent.putExtra("qty", 0F);
		// REQUEST_CODE_UPDATE is also used for the modifier screen; results are told apart by
		// resultCode alone.
		startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
	}
	
	//добавление кол-ва
	protected void addQtyHash(long id_nom, float qty){
		Float old_qty = nomOrderItems.get(id_nom);
		if(old_qty == null)old_qty = 0F;
		
		//округл до 2 знков
		float new_qty = BitUtils.round(old_qty + qty, 2);
		
		//условие на 0
		if(new_qty < 0)new_qty = 0;
		Log.i(TAG,"id_nom="+id_nom + " old_qty:" + old_qty + " new_qty:" + new_qty);
		nomOrderItems.put(id_nom, new_qty);
	}
	
	//создание меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//CollapsibleMenuUtils - свои функции и стили
		searchItem = CollapsibleMenuUtils
				.addSearchMenuItem(menu, false, mOnQueryTextListener);

		MenuItem menuItem = menu.add(Menu.NONE, MENU_ORDER, Menu.NONE, R.string.to_order);
		menuItem.setIcon(R.drawable.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem.setOnMenuItemClickListener(onNomActListener);
		return true;
	}
	
	public static final int MENU_ORDER = 1;
	public static final int MENU_IMAGE = 2;
	
	//вернемся к заказу
	private MenuItem.OnMenuItemClickListener onNomActListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	// CHAINGOTOORDER tells the caller the user went back to the order.
        	setResult(Constants.ACTIVITY_RESULTCODE_CHAINGOTOORDER);
    		activityBack();
            return false;
        }
    };
    
    MenuItem menuItemPicture;
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	

    	// Only QTY_CONFIRMED, the entered quantity, is handled, and the request code is not
    	// checked. The row gets an empty name and unit, unlike addItem.
    	switch(resultCode){
    		//ввод количества
	    	case Constants.ACTIVITY_RESULTCODE_QTY_CONFIRMED:
	    		if(data != null){
	    			Bundle extras = data.getExtras(); 
	    			if(extras != null){
	    				//контроль цены
	    				float price = extras.getFloat("price");
	    				if(havePrice(price)){
	    					//добавить позицию в заказ добавить новый элемент в лист, передав его номенклатуре
	    					float qty = extras.getFloat("qty");
	    					long id_nom = extras.getLong("id_nom");
	    					long id_order_item = model.addOrderItem(orderID, id_nom,	
	    							qty, price,	0, "", "", 
	    							Constants.COOK_STATUS_EDIT, 
	    							Constants.COOK_COURSE_DEFAULT,
	    							-1L);
	    					
	    					//проверка на привязанные модификаторы				
	    					checkBoundMod(id_order_item, id_nom);				
	    					//увеличить кол-во
	    					addQtyHash(id_nom, qty);
	    					mAdapter.notifyDataSetChanged();
	    				}
	    			}
	    		}
	    	    break; 
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    //проверка привязанных модификаторов
    private void checkBoundMod(long id_order_item, long id_nom){
		// The nomenclature id is passed to the model as a string.
		if(model.haveBoundMod(String.valueOf(id_nom))){
			openModActivity(id_order_item, id_nom);
		}
    }
    
    //выбор модификаторов для позиции заказа
    private void openModActivity(long id_order_item, long id_nom){
		Intent intent = new Intent (context, ListModifier.class);
		Log.i(TAG,"send id_nom="+ id_nom );
		intent.putExtra("id_order_item", id_order_item);
		intent.putExtra("id_nom", id_nom);
		startActivityForResult(intent, Constants.REQUEST_CODE_UPDATE);
    }
	
	//список позиций номенклатуры для выбранного меню
	class ListAdapter extends BaseAdapter implements Filterable{
		private ArrayList<MenuItemData> origData;
		private ArrayList<MenuItemData> filteredData;
		private LayoutInflater mLayoutInflater;
		
		//конструктор
		public ListAdapter(Context ctx, ArrayList<MenuItemData> arr) {
			mLayoutInflater = LayoutInflater.from(ctx);
			setArrayMyData(arr);
		}

		public ArrayList<MenuItemData> getArrayMyData() {
			return filteredData;
		}

		public void setArrayMyData(ArrayList<MenuItemData> arrayMyData) {
			this.filteredData = arrayMyData;
			// filteredData is the very list passed in, arrayItems itself, and origData is a
			// private copy. The filter therefore rewrites arrayItems in place, so positions given
			// to changeData match the visible rows.
			origData = new ArrayList<MenuItemData>(filteredData);
		}

		@Override
		public int getCount() {
			return filteredData.size();
		}

		@Override
		public Object getItem(int position) {
			return position; // фиктивная реализация
		}

		@Override
		public long getItemId(int position) {
			MenuItemData md = null;
			if (filteredData != null) {
				md = filteredData.get(position);
			}
			// 0 is returned when there is no item at that position.
			return md != null ? md.getId() : 0;
		}
		
		//распределеяем позиции из списка по колонкам
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(filteredData != null){
    			if (convertView == null) {
    				convertView = mLayoutInflater.inflate(R.layout.item_menu_nom, null);
    			}

    			//1. текущая запись
    			MenuItemData md = filteredData.get(position);

    			if (md != null) {
    				//2. передаем значения в поля контекстного view
    				TextView vTitle = (TextView)convertView.findViewById(R.id.textViewName);
    				TextView vPrice = (TextView)convertView.findViewById(R.id.lblPrice);
    				TextView vQty = (TextView)convertView.findViewById(R.id.lblQty);
    				ImageView imgQty = (ImageView)convertView.findViewById(R.id.imgQty);
    				
    				vTitle.setText(md.getFullName());
    				vTitle.setTag(md.getId_nomenclature());
    				vPrice.setText(BitUtils.MoneyFormat(md.getPrice()));
    				
    				//показываем только заказанное кол-во 				
    				Float qty = nomOrderItems.get(md.getId_nomenclature());
    				
    				// A quantity is shown only when the order holds a non-zero amount of this
    				// nomenclature.
    				if(qty != null && qty != 0){
    					//значение другой цвет
    					vQty.setText(BitUtils.Float2String(qty));
    					vQty.setVisibility(View.VISIBLE);
    					imgQty.setVisibility(View.VISIBLE);
    				}else{
    					vQty.setVisibility(View.GONE);
    					imgQty.setVisibility(View.GONE);
    				}
    				
    				// Colours are set on every bind because recycled rows keep the previous
    				// colours. Stop-list takes precedence over weight.
    				if(md.isStopList()){
    					vPrice.setTextColor(res.getColor(R.color.stop_list_color));
    					vTitle.setTextColor(res.getColor(R.color.stop_list_color));	
    				} else if(md.isWeightItem()){
    					vTitle.setTextColor(res.getColor(R.color.weight_color));
    					vPrice.setTextColor(res.getColor(R.color.weight_color));
    				} else{
    					vTitle.setTextColor(res.getColor(R.color.black));
    					vPrice.setTextColor(res.getColor(R.color.black));
    				}
    			}
			}
			// The tag is reset to the current position on every bind, since a recycled view still
			// carries its old one.
			convertView.setTag(position);
			convertView.setOnTouchListener(mOnTouchListener);
			return convertView;
		}
		
		//фильтр
		@Override
		public Filter getFilter() {
			Log.i(TAG, "getFilter");

			Filter filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Clearing first works only because results.values is never filteredData: it
					// is either origData or a new list. With no query, the full origData copy is
					// restored into filteredData.
					filteredData.clear();
					for (MenuItemData item : (ArrayList<MenuItemData>) results.values) {
						filteredData.add(item);
					}
					notifyDataSetChanged();
				}

				// производит нашу фильтрацию, потом мы ее отображаем publishResults
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					final FilterResults result = new FilterResults();

					// ограничение
					if ((constraint != null) && (constraint.toString().length() > 0)) {
						// приведем к нижнему регистру
						final String s = constraint.toString().toLowerCase(Locale.getDefault());

						// создаем новый ArrayList для хранения отфильтрованных данных
						final ArrayList<MenuItemData> found = new ArrayList<MenuItemData>();

			        	//сравниваем данные- ищем все вхождения в новом найденном списке
						for (final MenuItemData item : origData) {
							// The match is a case-insensitive substring test on getName in the
							// default locale, while rows display getFullName.
							if (item.getName().toString().toLowerCase(Locale.getDefault()).contains(s)) {
								found.add(item);
							}
						}

						//и указываем размер - количества найденных
						result.values = found;
						result.count = found.size();
					} else {
						// ограничений нет, загоняем ВЕСЬ исходный массив Objects
						result.values = origData;
						result.count = (origData == null ? 0 : origData.size());
					}
					return result;
				}
			};
			return filter;
		}
	}
	
	@Override
	public synchronized void dataChanged(int actionType) {
		//обновление списка при изменении позиций
		if((actionType == Model.MENU_ITEM 
			|| actionType == Model.NOMENCLATURE 
			|| actionType == Model.PRICE)
			&& !updating){
			// Views and the adapter may only be touched on the UI thread, so the refresh is posted
			// there.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	//обнавляем кол-во и цену в списке, и копию, которую читает поиск
					model.updateMenuItems(arrayItems, roomID, menuId);
					mAdapter.setArrayMyData(arrayItems);

			    	//если строка поиска развернута и там данные - сбрасываем					
			    	if(searchItem != null && searchItem.isActionViewExpanded()){
			    		searchItem.collapseActionView();
			    		if(mAdapter != null)
			    			mAdapter.getFilter().filter(null);
			    	}
					
					showEmptyList();
			    	mAdapter.notifyDataSetChanged();
			    	updating = false;
			    }
			});
			
		}
	}
}
