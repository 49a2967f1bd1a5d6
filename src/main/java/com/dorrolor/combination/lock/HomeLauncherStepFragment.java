/*
 * Walkthrough page that, a few seconds after it becomes the visible page, either lists the
 * installed home launchers for the user to pick from or completes the setup wizard, depending on
 * the shared pendingAction. LoadHomeLaunchersTask builds the launcher list off the UI thread from
 * the PackageManager HOME activities, leaving out this app's own package, and shows it in a
 * dialog. Picking a launcher stores its package and activity names in AppHelper.prefs and moves
 * the Walkthrough pager forward. completeWizard enables the LockScreen_Spoof component around a
 * HOME intent and marks the wizard done; when the pattern is also confirmed, it turns the lock on
 * and finishes the activity. The fragment reads the host's pagerAdapter, viewPager and
 * currentPosition, so it must be attached to a Walkthrough.
 */
package com.dorrolor.combination.lock;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class HomeLauncherStepFragment extends Fragment {

	/**
	 * Assigned in onCreateView from getActivity(). Before that, the null access in
	 * setMenuVisibility is swallowed by its catch.
	 */
	Walkthrough activity;

	/**
	 * Shown by LoadHomeLaunchersTask.onPreExecute and dismissed at the start of
	 * showLaunchersDialog.
	 */
	public ProgressDialog loadingDialog;

	/**
	 * Bound to the looper of the thread that constructs the fragment, so the delayed runnables and
	 * Toaster calls run there.
	 */
	Handler handler = new Handler();

	int imageResId = 0;

	/**
	 * Filled before the view is made; a title containing "Getting" (case-sensitive) hides the Back
	 * button.
	 */
	String stepTitle = "";
	String stepInfo = "";

	/**
	 * Static, so every instance shares one value. It is read when the delayed runnable fires, not
	 * when the page becomes visible.
	 */
	static int pendingAction = 0; // 0 = none, 1 = load home launchers, 2 =
									// complete wizard

	public HomeLauncherStepFragment() {
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Runs each time this fragment is made the visible page, and only shows the "Please Wait"
		// toast while this class is the current pager page.
		if (visible) {
			try {
				Object currentPage = activity.pagerAdapter
						.getFragment(activity.currentPosition);
				if (currentPage instanceof HomeLauncherStepFragment) {
					Toaster.showToast(
							handler,
							"Please Wait....", false);
				}
				

				// The action waits 4000 ms, and the current page is checked again at that point,
				// so swiping away within that time skips it.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						try {

							if (visible) {
								Object currentPage = activity.pagerAdapter
										.getFragment(activity.currentPosition);
								if (currentPage instanceof HomeLauncherStepFragment) {
									// A value of 1 lists launchers and 2 completes the wizard; 0
									// or any other value does nothing.
									if (pendingAction == 1) {
									loadHomeLaunchers(1);
									} else if (pendingAction == 2){
										completeWizard(activity);	
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 4000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;

		view = inflater.inflate(getResources().getLayout(R.layout.walkthrough_steps), null);

		activity = (Walkthrough) getActivity();

		// Get views
		ImageView imageView = (ImageView) view
				.findViewById(R.id.imgScreenShot);
		TextView txtTitle = (TextView) view
				.findViewById(R.id.txtStepsTitle);
		TextView txtInfo = (TextView) view
				.findViewById(R.id.txtInfo);

		ImageButton btnNext = (ImageButton) view
				.findViewById(R.id.btnNextPage);
		ImageButton btnPrev = (ImageButton) view
				.findViewById(R.id.btnPrevPage);

		// Load resources
		if (imageResId == 0) {
			imageResId = R.drawable.sc_lock_screen_record;
		}

		txtTitle.setText(stepTitle);

		txtInfo.setText(stepInfo);

		// The screenshot is cleared and hidden on this page, so imageResId is set but never
		// displayed.
		imageView.setImageDrawable(null);
		imageView.setVisibility(View.INVISIBLE);

		if (stepTitle.contains("Getting") == true) {
			btnPrev.setVisibility(View.GONE);
		}
		
		// Go to the next page in the viewpager
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves one page from the host's currentPosition. ViewPager clamps an index that
				// falls outside its pages.
				activity.viewPager.setCurrentItem(activity.currentPosition + 1, true);
			}
		});

		// Go to the previous page in the viewpager
		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.viewPager.setCurrentItem(activity.currentPosition - 1, true);
			}
		});

		return view;
	}

	private void loadHomeLaunchers(int step) {
		try {

			LoadHomeLaunchersTask task = new LoadHomeLaunchersTask();

			// Passing an explicit Integer[] makes it the params array itself, which is why the
			// (Integer[]) cast in doInBackground holds. A plain execute(0) would pass an Object[]
			// and fail that cast.
			task.execute(new Integer[] { 0 });

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Makes one HomeLauncherInfo per activity that answers MAIN/HOME under MATCH_DEFAULT_ONLY and
	 * drops this app's package, compared ignoring case. For example, a device with one stock
	 * launcher plus this app yields a one-element list. Labels and icons are loaded here, on the
	 * task's background thread.
	 */
	private ArrayList<HomeLauncherInfo> queryHomeLaunchers(boolean customLaunchersOnly) {
		// Retrieve a list of all installed home launchers from PackageManager
		ArrayList<HomeLauncherInfo> infos = new ArrayList<HomeLauncherInfo>();

		PackageManager packageManager = activity
				.getPackageManager();

		Intent launcherIntent = new Intent("android.intent.action.MAIN");
		launcherIntent.addCategory("android.intent.category.HOME");

		activity.getPackageManager().getInstalledPackages(0);

		List homeActivities = packageManager.queryIntentActivities(
				launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int i = 0; i < homeActivities.size(); i++) {
			ResolveInfo resolveInfo = (ResolveInfo) homeActivities.get(i);

			HomeLauncherInfo defaultLauncherInfo = new HomeLauncherInfo();
			defaultLauncherInfo.activityName = resolveInfo.activityInfo.name;
			defaultLauncherInfo.label = resolveInfo.loadLabel(
					activity.getPackageManager()).toString();
			defaultLauncherInfo.packageName = resolveInfo.activityInfo.packageName;
			defaultLauncherInfo.icon = resolveInfo
					.loadIcon(activity.getPackageManager());

			if (defaultLauncherInfo.packageName
					.equalsIgnoreCase("com.dorrolor.combination.lock") == false)
				infos.add(defaultLauncherInfo);
		}

		return infos;
	}

	/**
	 * Also called from the delayed runnable when pendingAction is 2, with the host activity as
	 * context.
	 */
	public void completeWizard(Context context) {

		try {

			PackageManager packageManager = context.getPackageManager();
			// The component is enabled before the HOME intent is started; DONT_KILL_APP keeps this
			// process alive through both state changes.
			ComponentName componentName = new ComponentName(context,
					LockScreen_Spoof.class);
			// DONT_KILL_APP: changing the component state does not kill this process.
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

			// Open home launchers window
			Intent homeIntent = new Intent("android.intent.action.MAIN");
			homeIntent.addCategory("android.intent.category.HOME");
			context.startActivity(homeIntent);

			// is_wizard_completed is written before the check below, so the outcome depends only
			// on is_pattern_confirmed. If it is true, app_first_start and pass_lock_enabled are
			// set and the activity finishes; if it is false, only the wizard flag is stored.
			AppHelper.prefs.edit()
					.putBoolean("is_wizard_completed", true).commit();

			// Check if everything has finished
			if (AppHelper.prefs.getBoolean("is_pattern_confirmed",
					false) == true
					&& AppHelper.prefs.getBoolean(
							"is_wizard_completed", false) == true) {

				AppHelper.prefs.edit()
						.putBoolean("app_first_start", true)
						.commit();

				// Turn on lock screen by default
				AppHelper.prefs.edit()
						.putBoolean("pass_lock_enabled", true)
						.commit();

				// 4000 ms later, a 6000 ms toast is started through Toaster, which uses
				// ComboLockService.appContext, and then the activity is finished.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						try {
							Toaster.showToastForDuration(
									handler,
									"You have successfully completed the start up wizard. You may now start using Combination Lock.",
									false, 6000);
							
							activity.finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 4000);
			}
			// Reached right after the HOME intent and pref writes. If an earlier step throws, this
			// line is skipped and the component stays enabled.
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public class LoadHomeLaunchersTask extends AsyncTask {

		ArrayList<HomeLauncherInfo> launchers = null;

		@Override
		protected void onPreExecute() {
			// Indeterminate, and shown on the UI thread before doInBackground starts.
			loadingDialog = ProgressDialog.show(
					activity,
					"Loading Home Launchers",
					"Preparing Home Launchers list.\nPlease wait... ",
					true);
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			return loadLaunchers((Integer[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {
			// Back on the UI thread; result is the Boolean returned by loadLaunchers.
			showLaunchersDialog((Boolean) result);
		}

		protected Boolean loadLaunchers(Integer... param) {

			try {
				// On an exception, launchers stays null and false is returned, so
				// showLaunchersDialog opens no list.
				launchers = queryHomeLaunchers(true);

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		protected void showLaunchersDialog(Boolean success) {
			try {
				// Dismissed first, so the spinner closes whether or not the list is shown.
				loadingDialog.dismiss();
				if (success == true && launchers != null) {
					final Dialog listerDialog = new Dialog(activity);
					LinearLayout listLayout = new LinearLayout(
							activity);
					LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					listLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
					listLayout.setOrientation(LinearLayout.VERTICAL);

					// The adapter holds the same list as launchers, so a ListView position indexes
					// it directly.
					HomeLauncherAdapter adapter = new HomeLauncherAdapter(
							activity.getApplicationContext(),
							launchers);

					final ListView listView = new ListView(activity);

					if (listView != null)
						listView.setAdapter(adapter);
					listView.setLayoutParams(defaultParams);

					listLayout.addView(listView);

					listView.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent,
								View item, int position, long id) {
							try {
								// Stores the chosen package under home_package_name and its
								// activity class under home_intent in two separate commits. It
								// then advances the pager and closes the dialog.
								HomeLauncherInfo selectedLauncher = (HomeLauncherInfo) listView
										.getAdapter().getItem(position);

								// Save launcher info in shared prefs
								AppHelper.prefs
										.edit()
										.putString(
												"home_package_name",
												selectedLauncher.packageName)
										.commit();
								AppHelper.prefs
										.edit()
										.putString(
												"home_intent",
												selectedLauncher.activityName)
										.commit();
								Toast.makeText(
										activity,
										""
												+ selectedLauncher.label
												+ " is now set as your default Home Launcher",
										Toast.LENGTH_LONG).show();
								
								// Move to next page
								activity.viewPager.setCurrentItem(activity.currentPosition + 1, true);
								
								listerDialog.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

					listerDialog.setContentView(listLayout);
					listerDialog.setTitle("Set default Launcher...");
					listerDialog.show();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private class HomeLauncherAdapter extends
			ArrayAdapter<HomeLauncherInfo> {
		private ArrayList<HomeLauncherInfo> items;

		public HomeLauncherAdapter(Context context,
				ArrayList<HomeLauncherInfo> launchers) {
			super(context, 0, launchers);
			items = launchers;
		}

		/**
		 * Inflates a fresh app_list row for every position without reusing convertView; if any
		 * step throws, null is returned for that row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				// Inflate the view
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(activity.getResources()
						.getLayout(R.layout.app_list), null);

				// Get the data item for this position
				HomeLauncherInfo launcher = items.get(position);

				// Lookup view for data population
				TextView txtLauncherLabel = (TextView) view
						.findViewById(R.id.txtNowPlayingTitle);
				ImageView imgLauncherIcon = (ImageView) view
						.findViewById(R.id.nowplaying_row_icon);

				// Populate the data into the template view using the data
				// object
				if (txtLauncherLabel != null) {
					// The label is set only if the layout has that view, and it is drawn in black.
					txtLauncherLabel.setText(launcher.label);
					txtLauncherLabel.setTextColor(Color.BLACK);
				}

				imgLauncherIcon.setImageDrawable(launcher.icon);
			} catch (Exception ex) {
				ex.printStackTrace();
				view = null;
			}
			// Return the completed view to render on screen
			return view;
		}
	}

	/**
	 * Holder filled by queryHomeLaunchers; activityName is the HOME activity's class name, which
	 * is saved as home_intent.
	 */
	class HomeLauncherInfo {
		private String label = "";
		private Drawable icon;
		private String packageName = "";
		private String activityName = "";
		private String tag = "";
		private int priority = 0;
	}

}
