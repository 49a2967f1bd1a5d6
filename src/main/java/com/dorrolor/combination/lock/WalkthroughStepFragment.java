package com.dorrolor.combination.lock;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * stepTitle, stepInfo and imageResId are set on each page before its view is made.
 * imageResId 0 falls back to the lock screen screenshot.
 */
public class WalkthroughStepFragment extends Fragment {

	static Context appContext = null;

	Walkthrough activity;

	int imageResId = 0;
	String stepTitle = "";
	String stepInfo = "";

	public WalkthroughStepFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;

		view = inflater.inflate(getResources()
				.getLayout(R.layout.walkthrough_steps), null);

		// Get views
		ImageView imageView = (ImageView) view
				.findViewById(R.id.imgScreenShot);
		TextView txtTitle = (TextView) view
				.findViewById(R.id.txtStepsTitle);
		TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
		ImageButton btnNext = (ImageButton) view
				.findViewById(R.id.btnNextPage);
		ImageButton btnPrev = (ImageButton) view
				.findViewById(R.id.btnPrevPage);

		// Load resources
		if (imageResId == 0)
			imageResId = R.drawable.sc_lock_screen_record;

		txtTitle.setText(stepTitle);
		txtInfo.setText(stepInfo);
		imageView.setImageResource(imageResId);

		// A title containing "Getting" marks the first page, so the Back button is hidden.
		if (stepTitle.contains("Getting") == true)
			btnPrev.setVisibility(View.GONE);

		activity = (Walkthrough) getActivity();

		// Go to the next page in the viewpager
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewPager.setCurrentItem(activity.currentPosition + 1,
						true);
			}
		});

		// Go to the previous page in the viewpager
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.viewPager.setCurrentItem(activity.currentPosition - 1,
						true);
			}
		});

		return view;
	}
}
