/*
 * Walkthrough page built from stepTitle, stepInfo and imageResId. Its Next and Back buttons move
 * the host Walkthrough's pager by one from its currentPosition.
 */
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
 * Like WalkthroughStepFragment, but the Back button always stays visible. imageResId 0 falls back
 * to the default screenshot.
 */
public class WalkthroughSimpleStepFragment extends Fragment {

	static Context appContext = null;

	/**
	 * Assigned in onCreateView; the click listeners reach viewPager and currentPosition through
	 * it.
	 */
	Walkthrough activity;

	int imageResId = 0;
	String stepTitle = "";
	String stepInfo = "";

	public WalkthroughSimpleStepFragment() {}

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
		// The fields are read only here, so changing them after the view exists does not update
		// it.
		imageView.setImageResource(imageResId);

		// getActivity() is cast to Walkthrough, so hosting this fragment in any other activity
		// throws ClassCastException here.
		activity = (Walkthrough) getActivity();

		// Go to the next page in the viewpager
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentPosition is read at click time, so it reflects the host's current page
				// rather than the page that existed when the view was built.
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
