/*
 * Shows the images of one nomenclature item full screen in a swipeable ViewPager, titled with the
 * item's name. It reads the id and name from the intent extras, gets the image list from the Model
 * singleton and hands it to FullScreenImageAdapter. The dot indicator is bound only when there is
 * more than one image and is hidden otherwise.
 */
package com.bit.mobilewaiter.forms;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bit.mobilewaiter.R;
import com.bit.mobilewaiter.data.ImageData;
import com.bit.mobilewaiter.gui.FullScreenImageAdapter;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class FullScreenViewActivity extends DefaultActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fullscreen_view);

		// Read as a String, the form Model.getImageList takes; the intent must carry extras.
		String id_nom = getIntent().getExtras().getString("id_nom");
		String nom_name = getIntent().getExtras().getString("nom_name");

		getSupportActionBar().setTitle(nom_name);

		ArrayList<ImageData> imageList = model.getImageList(id_nom);

		FullScreenImageAdapter adapter = new FullScreenImageAdapter(
				FullScreenViewActivity.this, imageList);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);

		// With zero or one image there is nothing to page between, so the indicator is hidden; an
		// empty list leaves the pager empty.
		if (imageList.size() > 1) {
			PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

			mIndicator.setViewPager(viewPager);

		} else
			findViewById(R.id.indicator).setVisibility(View.GONE);

		// display the first image
		viewPager.setCurrentItem(0);
	}

	@Override
	public void dataChanged(int type) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this screen as the model's listener; dataChanged is empty, so updates are
		// ignored.
		model.setIDataChanged(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		model.setIDataChanged(this);
	}
}
