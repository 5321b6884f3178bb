package com.bit.mobilewaiter.forms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bit.lib.common.BitUtils;
import bit.lib.common.Log;

import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.common.Constants;
import com.bit.mobilewaiter.data.NomenclatureData;
import com.bit.mobilewaiter.store.NomenclatureStoreManager;

/**
 * Lets the user enter the quantity of one item and returns it to the caller with the price, the
 * nomenclature id and the order item id.
 */
public class Quantity extends DefaultActivity {

	private long id_nom;
	private long id_order_item;
	private float price;
	private String nom_unit = "";

	private EditText txtQty;
	private TextView lblNomQty;
	private TextView lblNomTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "create activity");
		setContentView(R.layout.quantity);
		setTitle(res.getString(R.string.quantity));

		Bundle extras = getIntent().getExtras();
		id_nom = extras.getLong("id_nom");
		long id_room = extras.getLong("id_room");
		id_order_item = extras.getLong("id_order_item");
		price = extras.getFloat("price");
		float qty = extras.getFloat("qty");

		lblNomQty = (TextView) findViewById(R.id.lblNomQty);
		lblNomTotal = (TextView) findViewById(R.id.lblNomTotal);
		txtQty = (EditText) findViewById(R.id.txtQty);

		NomenclatureData data = new NomenclatureStoreManager(context).getNomenclature(id_nom, id_room);
		if (data != null) {
			((TextView) findViewById(R.id.lblName)).setText(data.getName());
			nom_unit = data.getUnit();
		}

		txtQty.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showQty(getQty());
			}
		});
		txtQty.setText(qty > 0 ? BitUtils.Float2String(qty) : "");
		showQty(qty);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("qty", getQty());
				data.putExtra("price", price);
				data.putExtra("id_nom", id_nom);
				data.putExtra("id_order_item", id_order_item);
				setResult(Constants.ACTIVITY_RESULTCODE_QTY_CONFIRMED, data);
				activityBack();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private float getQty() {
		return BitUtils.Str2Float(txtQty.getText().toString(), 0f);
	}

	private void showQty(float qty) {
		lblNomQty.setText(BitUtils.Float2String(qty) + " " + nom_unit);
		lblNomTotal.setText(BitUtils.MoneyFormat(qty * price));
	}

	@Override
	public void dataChanged(int type) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		model.setIDataChanged(this);
	}

	@Override
	public void onBackPressed() {
		setResult(Constants.ACTIVITY_RESULTCODE_QTY_CANCELED);
		activityBack();
	}
}
