/*
 * Lets the user pick a course number from 0 to 4 for one order item and returns the choice to the
 * calling screen. onCreate reads the item's nomenclature id, room, order item id, quantity and
 * current course from the intent extras. It then tags five buttons with their course numbers,
 * highlights the current one, and shows the item's name, quantity with unit and total price,
 * looked up through NomenclatureStoreManager. All five buttons share one click listener that reads
 * the course number from the view tag.
 */
package com.bit.mobilewaiter.forms;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bit.lib.common.BitUtils;

import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.NomenclatureData;
import com.bit.mobilewaiter.store.NomenclatureStoreManager;

public class Course extends DefaultActivity {

	public static final int MENU_OK = 1;
	public static final int MENU_EMPTY = 2;
	public static final int MENU_CANCEL = 3;

	private Long id_nom;
	private float qty;
	private long id_order_item;
	/**
	 * Course already stored on the item; showCourse uses it to pick the button to highlight, and a
	 * value outside 0-4 highlights none.
	 */
	private int course;
	private String nom_unit = "";
	private float price;
	private Button btnCourse0;
	private Button btnCourse1;
	private Button btnCourse2;
	private Button btnCourse3;
	private Button btnCourse4;

	/**
	 * Holds the quantity text built in onCreate; it is only logged here.
	 */
	private StringBuilder QtyString;

	private TextView lblName;
	private TextView lblNomQty;
	private TextView lblNomTotal;

	private View.OnClickListener onCourseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Integer set in onCreate, 0 for btnCourse0 through 4 for btnCourse4.
			Integer value = (Integer) v.getTag();
			if (course != value.intValue()) {
				// Clears the old highlight when a different course was picked; picking the current
				// course still returns a confirmed result.
				showCourse(false);
			}
			Intent data = new Intent();
			data.putExtra("course", value);
			data.putExtra("id_order_item", id_order_item);
			// COURSE_CONFIRMED carries the chosen course and the order item id; a back press returns
			// COURSE_CANCELED with no data.
			setResult(Constants.ACTIVITY_RESULTCODE_COURSE_CONFIRMED, data);
			activityBack();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "create activity");
		setContentView(R.layout.cook_course);
		setTitle(res.getString(R.string.cook_course));

		// The intent must carry extras; a missing key reads as 0.
		id_nom = getIntent().getExtras().getLong("id_nom");
		long id_room = getIntent().getExtras().getLong("id_room");
		id_order_item = getIntent().getExtras().getLong("id_order_item");
		qty = getIntent().getExtras().getFloat("qty");
		course = getIntent().getExtras().getInt("course");

		lblName = (TextView) findViewById(R.id.lblName);
		lblNomQty = (TextView) findViewById(R.id.lblNomQty);
		lblNomTotal = (TextView) findViewById(R.id.lblNomTotal);

		btnCourse0 = (Button) findViewById(R.id.btnCourse0);
		btnCourse0.setTag(Integer.valueOf(0));
		btnCourse0.setOnClickListener(onCourseListener);
		btnCourse1 = (Button) findViewById(R.id.btnCourse1);
		btnCourse1.setTag(Integer.valueOf(1));
		btnCourse1.setOnClickListener(onCourseListener);
		btnCourse2 = (Button) findViewById(R.id.btnCourse2);
		btnCourse2.setTag(Integer.valueOf(2));
		btnCourse2.setOnClickListener(onCourseListener);
		btnCourse3 = (Button) findViewById(R.id.btnCourse3);
		btnCourse3.setTag(Integer.valueOf(3));
		btnCourse3.setOnClickListener(onCourseListener);
		btnCourse4 = (Button) findViewById(R.id.btnCourse4);
		btnCourse4.setTag(Integer.valueOf(4));
		btnCourse4.setOnClickListener(onCourseListener);

		// Must run after the buttons are looked up, since showCourse calls setSelected on them.
		showCourse(true);

		// Price stays 0 when the lookup finds no nomenclature, so the total then shows zero.
		price = 0;

		if (id_nom != null) {
			NomenclatureStoreManager sm = new NomenclatureStoreManager(context);
			NomenclatureData data = sm.getNomenclature(id_nom, id_room);
			if (data != null) {
				lblName.setText(data.getName());
				price = data.getPrice();
				nom_unit = data.getUnit();

			}
		}

		QtyString = new StringBuilder(BitUtils.Float2String(qty));

		Log.i(TAG, "qty=" + QtyString.toString());

		lblNomQty.setText(BitUtils.Float2String(qty) + " " + nom_unit);
		// Total is quantity times unit price, e.g. qty 2.5 and price 4 give 10, formatted by
		// MoneyFormat.
		lblNomTotal.setText(BitUtils.MoneyFormat(qty * price));
	}

	@Override
	public void dataChanged(int type) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this screen as the model's listener; dataChanged is empty, so model updates
		// are ignored here.
		model.setIDataChanged(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		model.setIDataChanged(this);
	}

	private void showCourse(boolean value) {
		switch (course) {
		case 0:
			btnCourse0.setSelected(value);
			break;
		case 1:
			btnCourse1.setSelected(value);
			break;
		case 2:
			btnCourse2.setSelected(value);
			break;
		case 3:
			btnCourse3.setSelected(value);
			break;
		case 4:
			btnCourse4.setSelected(value);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// No intent is attached, so the caller receives null data for a cancel.
		setResult(Constants.ACTIVITY_RESULTCODE_COURSE_CANCELED);
		activityBack();
	}

}
