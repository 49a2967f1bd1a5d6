/*
 * Builds the start-up wizard as a ViewPager filled by a FragmentPagerAdapter whose page list is
 * public and can grow after creation. onCreate adds the info page and the pattern recorder, and
 * also the four later pages when the preferences already mark a pattern as confirmed. Each time a
 * page is instantiated, the adapter looks up that position's title and info strings and hands them
 * to the fragment. Selecting a launcher page sets HomeLauncherStepFragment.pendingAction, and
 * currentPosition always holds the selected page.
 */
package com.dorrolor.combination.lock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The start-up wizard: an info page, the pattern recorder and, once a pattern is confirmed, the pages that
 * pick the launcher and finish the wizard (LockPatternFragment appends those on the first confirmation).
 */
public class Walkthrough extends AppCompatActivity {

	public class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * getCount reads this list's size on every call, so pages appended later count from the
		 * next call.
		 */
		public final List<Fragment> fragments = new ArrayList<Fragment>();

		PagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * getItem throws for an index outside the list, but this returns null instead, so callers
		 * may ask for -1 or getCount() safely.
		 */
		public Object getFragment(int position) {
			return position >= 0 && position < fragments.size() ? fragments.get(position) : null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The step pages read their texts when their views are made, so each page gets its own here
			String title = getString(getResources().getIdentifier("walkthrough_step_" + position + "_title", "string", getPackageName()));
			String info = getString(getResources().getIdentifier("walkthrough_step_" + position + "_info", "string", getPackageName()));
			// FragmentPagerAdapter can return a fragment the manager already holds instead of the
			// list's entry, so the texts are set on whatever comes back.
			Object page = super.instantiateItem(container, position);
			if (page instanceof WalkthroughStepFragment) {
				((WalkthroughStepFragment) page).stepTitle = title;
				((WalkthroughStepFragment) page).stepInfo = info;
				((WalkthroughStepFragment) page).imageResId = R.drawable.sc_lock_screen_record;
			} else if (page instanceof WalkthroughSimpleStepFragment) {
				((WalkthroughSimpleStepFragment) page).stepTitle = title;
				((WalkthroughSimpleStepFragment) page).stepInfo = info;
				((WalkthroughSimpleStepFragment) page).imageResId = R.drawable.sc_lock_screen_record;
			} else if (page instanceof HomeLauncherStepFragment) {
				((HomeLauncherStepFragment) page).stepTitle = title;
				((HomeLauncherStepFragment) page).stepInfo = info;
			}
			return page;
		}
	}

	public PagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public int currentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppHelper.prefs == null) ComboLockService.initializeApp(this);
		pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		pagerAdapter.fragments.add(Fragment.instantiate(this, WalkthroughStepFragment.class.getName()));
		pagerAdapter.fragments.add(Fragment.instantiate(this, LockPatternFragment.class.getName()));
		// The resulting positions are 0 info, 1 recorder, 2 step, 3 launcher, 4 simple step and 5
		// launcher.
		if (AppHelper.prefs.getBoolean("is_pattern_confirmed", false)) {
			// A pattern is already confirmed, so the recorder will not add the remaining pages itself
			pagerAdapter.fragments.add(Fragment.instantiate(this, WalkthroughStepFragment.class.getName()));
			pagerAdapter.fragments.add(Fragment.instantiate(this, HomeLauncherStepFragment.class.getName()));
			pagerAdapter.fragments.add(Fragment.instantiate(this, WalkthroughSimpleStepFragment.class.getName()));
			pagerAdapter.fragments.add(Fragment.instantiate(this, HomeLauncherStepFragment.class.getName()));
		}
		viewPager = new ViewPager(this);
		// FragmentPagerAdapter tags its fragments with the container's id, so a pager made in code
		// needs one.
		viewPager.setId(View.generateViewId());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				if (pagerAdapter.getFragment(position) instanceof HomeLauncherStepFragment) {
					// With six pages, selecting page 3 sets 1 and page 5 sets 2; any other page
					// leaves the value as it was.
					HomeLauncherStepFragment.pendingAction = position == pagerAdapter.getCount() - 1 ? 2 : 1;
				}
			}
		});
		setContentView(viewPager);
	}
}
