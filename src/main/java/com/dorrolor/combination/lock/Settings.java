/*
 * Shows the app's top-level settings screen as an expandable list with one group of entries. Each
 * entry opens another screen, flips a boolean preference, or stands in for a native ad row.
 * onCreate does short setup on the main thread: verifier, preferences, the first-start
 * walkthrough, the social SDK, billing, native ad loading and language. It then starts a
 * background thread that starts the service, waits for a native library, extracts help content and
 * renders shared header bitmaps, and finally posts to the UI thread to build the action bar,
 * banner and list. buildPreferences fills groups, which the adapter and the click listeners both
 * read by position.
 */
package com.dorrolor.combination.lock;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

/**Combination Lock Settings screen, provides access to most configuration options.*/
public class Settings extends android.support.v7.app.AppCompatActivity{
	/**
	 * Shared billing client created by initBilling and released in onDestroy. Because it is
	 * static, a newer instance of this activity replaces the reference, and onActivityResult
	 * reaches it through the class.
	 */
	public static com.anjlab.android.iab.v3.BillingProcessor billing;
	/**
	 * Only ever set to true, by onBillingInitialized. The polling thread started in initBilling
	 * reads it to decide whether to list owned products.
	 */
	public static boolean billingReady = false;	
	public String logTag = "Settings Screen";
	/**
	 * Compared with 3 when the banner is set up: at 3 or below the banner is added at once,
	 * otherwise a delayed check adds it only if no native ad has loaded.
	 */
	public int adRetryCount = 0;
	/**
	 * Set to this activity at the start of onCreate and null before that. The adapter, listeners
	 * and helpers below all read it, so none of them may run before onCreate.
	 */
	public Context context = null;
	/**
	 * Created on the main thread in onCreate, so runnables posted to it run on the UI thread. It
	 * is passed to billing for its toasts and used to delay the banner fallback.
	 */
	private Handler handler;
	public MoPubView bannerView = null;
	/**
	 * Remembers the checked language item so that choosing another one can uncheck it, giving
	 * single-choice behaviour by hand.
	 */
	MenuItem checkedLanguageItem;
	/**
	 * Created on the UI thread inside the runnable posted from onCreate's background thread, so it
	 * is null until then. buildPreferences needs it set before it can attach the adapter.
	 */
	public AppListView preferencesList;
	/**
	 * One title per group. getGroupCount returns this array's length, so it must stay the same
	 * size as groups, which holds one group here.
	 */
	public String[] groupTitles = new String[] {"Preferences"};
	/**
	 * Rebuilt by buildPreferences and shared by reference with the adapter and the click
	 * listeners. A position in the list means the same entry to all of them.
	 */
	public ArrayList<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();
	
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the base context so the font library can apply its fonts to every view this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	/** Builds the preference list and attaches its adapter. */
	public void buildPreferences(){
		// Every failure is caught and printed. If preferencesList is still null, the exception
		// stops the method before an adapter is attached and the list stays empty.
		try{
			// Cleared first so that repeated calls do not stack duplicate groups.
			groups.clear();
			PreferenceGroup preferenceGroup = new PreferenceGroup();
			preferenceGroup.title = getString(R.string.settings__text_label__preferences);
			// onGroupClick writes this group's expanded state under this key.
			preferenceGroup.groupKey = "settings_preferences_expanded";
			preferenceGroup.expanded = true;
            preferenceGroup.visible = true;

            // An entry with a null prefKey is a navigation entry. createChildView hides its
            // checkbox, and onChildClick chooses the screen to open by matching its title against
            // string resources.
            Preference preference = new Preference();
            preference.title = getString(R.string.settings__text_label__the_upgrade_store);
            preference.summary = getString(R.string.settings__text_label__purchase_upgrades_or_get_free_points_to_unlock_disabled_options_and_hide_ads_);
            preference.prefKey = null;
            preference.showIcon = true;
            // iconName and iconTag are handed together to SvgCache.decodeIcon when the row's icon
            // bitmap is first built.
            preference.iconName = getString(R.string.ftel_icon_menu_open_store);
            preference.iconTag = "R.string.ftel_icon_menu_open_store";
            preferenceGroup.preferences.add(preference);

            preference = new Preference();
            preference.title = getString(R.string.settings__text_label__security_settings);
            preference.summary = getString(R.string.settings__text_label__configure_your_lock_screen_record_new_lock_patterns_to_unlock_your_device_or_open_apps_);
            preference.prefKey = null;
            preference.showIcon = true;
            preference.iconName = getString(R.string.fa_lock);
            preference.iconTag = "R.string.fa_lock";
            preferenceGroup.preferences.add(preference);

            // Placeholder for the native ad row. createChildView looks for "native_ad" in the
            // title to swap in the ad view, so this literal title must stay as it is and not be
            // localised.
            preference = new Preference();
            preference.title = "native_ad";
            preference.summary = "";
            preference.prefKey = null;
            preference.showIcon = true;
            preference.iconName = getString(R.string.ftel_icon_picture_1);
            preference.iconTag = "R.string.ftel_icon_picture_1";
            // Added only when the license tier equals "Lite" ignoring case, or advert test mode is
            // on with a debug account, and a native ad has already loaded. Otherwise the list has
            // one entry fewer and every later position shifts up by one.
            if(((ComboLockService.verifier != null && ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite")) ||
                		(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) && AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()){
				preferenceGroup.preferences.add(preference);
				DebugUtils.DebugLog.logInfo("Settings Screen", "Adverts: Adview added to ListView.", false, true);
			}
            
            preference = new Preference();
            preference.title = getString(R.string.settings__text_label__look_feel);
            preference.summary = getString(R.string.settings__text_label__themes_colours_backgrounds_and_other_personalisation_options_to_keep_your_lock_screen_looking_unique_);
            preference.prefKey = null;
            preference.showIcon = true;
            preference.iconName = getString(R.string.ftel_icon_picture_1);
            preference.iconTag = "R.string.ftel_icon_picture_1";
            preferenceGroup.preferences.add(preference);
            
            preference = new Preference();
            preference.title = getString(R.string.settings__text_label__general_home_key_settings);
            preference.summary = getString(R.string.settings__text_label__set_combination_lock_as_your_default_home_application_and_select_your_preferred_launcher_app_to_be_used_with_combination_lock_also_configure_other_general_settings_in_this_section_);
            preference.prefKey = null;
            preference.showIcon = true;
            preference.iconName = getString(R.string.ftel_icon_cog);
            preference.iconTag = "R.string.ftel_icon_cog";
            preferenceGroup.preferences.add(preference);
            
			preference = new Preference();
			preference.title = getString(R.string.settings__text_label__help);
			preference.summary = getString(R.string.settings__text_label__click_here_to_view_a_summarised_walkthrough_on_how_to_configure_your_lock_screen_);
			preference.prefKey = null;
			preference.showIcon = true;
			preference.iconName = getString(R.string.fa_question_circle);
			preference.iconTag = "R.string.fa_question_circle";
			preferenceGroup.preferences.add(preference);
            
            // Debug toggle. Its non-null prefKey makes the row show a checkbox, and a click flips
            // that boolean preference. It is added only while a debug account is active.
            preference = new Preference();
            preference.title = "Enable Advert Testing";
            preference.summary = "Enable this option if appropiate.";
            preference.prefKey = "enable_advert_test_mode";
            preference.iconName = getString(R.string.ftel_icon_tools);
            preference.iconTag = "R.string.ftel_icon_tools";
            if(DebugUtils.isDebugAccountActive()){
            	preferenceGroup.preferences.add(preference);
            }

            // Second debug toggle, included under the same debug-account check and toggled the
            // same way through its prefKey.
            preference = new Preference();
            preference.title = "Enable Dev Logging";
            preference.summary = "Enable logcat messages for developer.";
            preference.prefKey = "enable_dev_logging";
            preference.iconName = getString(R.string.ftel_icon_eye);
            preference.iconTag = "R.string.ftel_icon_eye";
            if(DebugUtils.isDebugAccountActive()){
            	preferenceGroup.preferences.add(preference);
            }
            
            preference = new Preference();
            // The title stays a literal because onChildClick matches this entry by the text
            // "Privacy" rather than by a string resource.
            preference.title = "Privacy Policy";
            preference.summary = "Click here for details of our Privacy Policy.";
            preference.prefKey = null;
            preference.showIcon = true;
            preference.iconName = getString(R.string.ftel_icon_eye);
            preference.iconTag = "R.string.ftel_icon_eye";
            preferenceGroup.preferences.add(preference);
            
            preference = new Preference();
            preference.title = "";
            preference.summary = "";
            preference.prefKey = null;
            preference.enabled = false;
            preference.showIcon = true;
            
            // The group is added only after all its entries exist. The adapter sizes its icon
            // cache from group 0's entry count when it is constructed.
            groups.add(preferenceGroup);
			// Both branches attach the same adapter. The only difference is the logged message,
			// which records whether a native ad had loaded.
			if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()){
				
				PreferencesAdapter expListAdapter = new PreferencesAdapter(this.groupTitles, this.groups);
				// setActivity keeps only the activity; the inflater argument is not stored.
				expListAdapter.setActivity((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
				this.preferencesList.setAdapter(expListAdapter);
				DebugUtils.DebugLog.logInfo(this.logTag, "buildPreferencesAdapter: completed (native ads included)", false, true);
			}else{
				PreferencesAdapter expListAdapter = new PreferencesAdapter(this.groupTitles, this.groups);
				expListAdapter.setActivity((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
				this.preferencesList.setAdapter(expListAdapter);
				DebugUtils.DebugLog.logInfo(this.logTag, "buildPreferencesAdapter: completed (no native ads loaded)", false, true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**Preferences adapter, each group holds a number of {@link Preference} items. Inflated child views are reused
	 * and a view holder keeps references to their sub views.*/
	public class PreferencesAdapter extends AppListView.GroupListener{
		
		private RelativeLayout.LayoutParams layoutParams = null;
		/**
		 * Title size in pixels, measured once from the first inflated title minus
		 * DebugUtils.letterSpacing. It is reused by every child row and by the group header, and 0
		 * means not measured yet.
		 */
		float titleTextSize = 0;
		/**
		 * Summary size in pixels, measured once in the same way as titleTextSize and shared by all
		 * child rows and the ad row.
		 */
		float summaryTextSize = 0;
		Bitmap[] bitmaps = new Bitmap[2];
		/**
		 * The ad row view, inflated and filled once. It is returned for the ad placeholder on
		 * every later call.
		 */
		View nativeAdView;
		private Activity activity;
		private View headerView = null;
		private String[] groupNames;
		/**
		 * One decoded icon bitmap per child position of group 0. Each is filled lazily in
		 * createChildView and read back by position.
		 */
		Bitmap [] cachedBitmaps;
		private ArrayList<Preference> currentChildren;
		private ArrayList<PreferenceGroup> groups;
		/**
		 * Keeps the caller's array and list, not copies of them. Reading groups.get(0) means the
		 * list must already hold at least one group when the adapter is built.
		 */
		public PreferencesAdapter(String[] groupNames, ArrayList<PreferenceGroup> groups){
			this.groupNames = groupNames;
			this.groups = groups;
			cachedBitmaps = new Bitmap[this.groups.get(0).preferences.size()];
		}
		/**
		 * Holder shared by child rows and header rows. Child rows set icon, title, summary and
		 * checkBox, and headers set title, icon and indicator. badge, secondaryText, trailingText
		 * and adChoicesView are not assigned here, so their null checks below skip them.
		 */
		class ViewHolder{
			TextView title;
			TextView summary;
			TextView secondaryText;
			TextView trailingText;
			ImageView icon;
			ImageView indicator;
			ImageView badge;
			CheckBox checkBox;
			AdChoicesView adChoicesView;
		}
		
		public void setActivity(LayoutInflater l, Activity activity){
			this.activity = activity;
		}
		/**
		 * Rows are looked up by position in groups, so the child object and id here are not used
		 * to find them.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * Builds or reuses a preference row, binds the entry's title, summary, checkbox and cached
		 * icon, and then handles the native ad placeholder. For that entry it returns either the
		 * row hidden or the single shared ad view, depending on license tier, test mode and
		 * whether an ad has loaded.
		 */
		@Override
		public View createChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			View v = null;
			// The cast holds because PreferenceGroup creates its list as an ArrayList.
			currentChildren = (ArrayList<Preference>)groups.get(groupPosition).preferences;
			Preference child = currentChildren.get(childPosition);
			// Converts dp to pixels with rounding. At density 2.0, 30 dp gives (int)(60 + 0.5) =
			// 60 px; at density 1.5, it gives (int)(45.5) = 45 px.
			int horizontalPadding = (int) (30*AppHelper.displayMetrics.density + 0.5f);
			int verticalPadding = (int) (5*AppHelper.displayMetrics.density + 0.5f);
			DebugUtils.DebugLog.logInfo(logTag, "MyExpandableAdapter: cachedBitmaps.length = " + cachedBitmaps.length, false, true);
			ViewHolder holder = null;
			View childView = null;
			// The ad view is tagged with the Integer 1, so an Integer tag means the recycled view
			// is the ad row. A fresh preference row is inflated instead of reusing it.
			if (convertView == null || (convertView != null && convertView.getTag() instanceof Integer)) { //Check if we need to inflate the view (null or ad)
				
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater)Settings.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Layouts and ids here are resolved by name at runtime through getIdentifier
				// rather than through R fields.
				childView = vi.inflate(Settings.this.context.getResources().getIdentifier("preference_view", "layout", Settings.this.getPackageName()), null);
				try{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) childView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}catch(Exception e){
					e.printStackTrace();
				}
				childView.setFocusable(false);
			    childView.setFocusableInTouchMode(false);
			    childView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
				holder.icon = (ImageView)childView.findViewById(Settings.this.context.getResources().getIdentifier("pref_icon", "id", Settings.this.getPackageName()));
				holder.title = (TextView)childView.findViewById(Settings.this.context.getResources().getIdentifier("title", "id", Settings.this.getPackageName()));
				holder.summary = (TextView)childView.findViewById(Settings.this.context.getResources().getIdentifier("summary", "id", Settings.this.getPackageName()));
				holder.checkBox = (CheckBox) childView.findViewById(Settings.this.context.getResources().getIdentifier("checkBox", "id", Settings.this.context.getPackageName()));
				// The checkbox takes no focus or clicks, so taps reach the list row. onChildClick
				// then flips the box itself and saves the value.
				holder.checkBox.setFocusable(false);
				holder.checkBox.setFocusableInTouchMode(false);
				holder.checkBox.setClickable(false);
				
				if(holder.title != null){
					holder.title.setGravity(Gravity.CENTER_VERTICAL);
					// Only the first measured title sets the cached size, so every later row and
					// header gets the same size whatever its own layout default is.
					if(titleTextSize == 0){
						titleTextSize = holder.title.getTextSize() - DebugUtils.letterSpacing;
					}
					// Turns pixels into sp by dividing by density and then by 1.03. For example,
					// 42 px at density 3.0 gives 14, and 14 / 1.03 is about 13.59 sp. Because the
					// unit is sp, the user's font scale applies on top.
					float pixels = titleTextSize;
					float dpValue = pixels / AppHelper.displayMetrics.density;
					float fontScaleFactor = (float) 1.03;
					dpValue = dpValue / fontScaleFactor;
					holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpValue);
					holder.title.setTypeface(DebugUtils.getFont(Settings.this.context, 1));
				}
				
				if(holder.summary != null){
					holder.summary.setGravity(Gravity.CENTER_VERTICAL);
					if(summaryTextSize == 0){
						summaryTextSize = holder.summary.getTextSize() - DebugUtils.letterSpacing;
					}
					// Same pixel-to-sp conversion as the title, using the cached summary size and
					// the 1.03 factor.
					float pixels = summaryTextSize;
					float dpValue = pixels / AppHelper.displayMetrics.density;
					float fontScaleFactor = (float) 1.03;
					dpValue = dpValue / fontScaleFactor;
					
					holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpValue);
					holder.summary.setTypeface(DebugUtils.getFont(Settings.this.context, 1));
				}
				// The holder is stored as the tag so a recycled row finds its sub views. An object
				// tag of this type also tells it apart from the ad view's Integer tag.
				childView.setTag(holder);
			} else {//Else recycle the existing view.
				
				childView = convertView;
				holder = (ViewHolder)convertView.getTag();
			}
			try{
				childView.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(holder != null){
					if(holder.icon != null){
						// Disabled entries hide their icon. Their rows stay visible so a click can
						// still show the upgrade toast.
						if(child.enabled == false){
							try{
								holder.icon.setVisibility(View.GONE);
							}catch(Exception e){
							}
						}else{
							try{
								holder.icon.setVisibility(View.VISIBLE);
							}catch(Exception e){
							}
						}
					}
					if(holder.badge != null){
						try{
							holder.badge.setVisibility(View.GONE);
						}catch(Exception e){
						}
					}
					if(holder.secondaryText != null){
						try{
							holder.secondaryText.setVisibility(View.GONE);
						}catch(Exception e){
						}
					}
					if(holder.trailingText != null){
						try{
							holder.trailingText.setVisibility(View.GONE);
						}catch(Exception e){
						}
					}
					if(holder.adChoicesView != null){
						try{
							holder.adChoicesView.setVisibility(View.GONE);
						}catch(Exception e){
						}
					}
					try{
						childView.setVisibility(View.VISIBLE);
					}catch(Exception e){
					}
					if(holder.title != null) holder.title.setText(child.title);
					if(holder.summary != null) holder.summary.setText(child.summary);
					// The checkbox is shown only for entries with a prefKey, checked from the
					// stored boolean with the entry's defaultValue as fallback. Navigation entries
					// hide it, so a recycled row does not keep another entry's box.
					if(holder.checkBox != null && child.prefKey != null){
						holder.checkBox.setChecked(AppHelper.prefs.getBoolean(child.prefKey, child.defaultValue));
						holder.checkBox.setVisibility(View.VISIBLE);
					}else{
						if(child.prefKey == null) holder.checkBox.setVisibility(View.GONE);
					}
					if(holder.icon != null){
						
						holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						// Each icon is decoded once per position and then reused from the cache on
						// every later bind of that position.
						if(cachedBitmaps[childPosition] == null){
							
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							// Icon size comes from the cached title size divided by density and
							// then by 1.20. For example, 42 px at density 3.0 gives 14 / 1.2,
							// about 11.67.
							float dpValue = titleTextSize;
							dpValue = dpValue / AppHelper.displayMetrics.density;
							float fontScaleFactor = (float) 1.20;
							dpValue = dpValue / fontScaleFactor;
							// measure(0, 0) passes unspecified size specs, so the row reports its
							// natural height. Half of that height is given as the icon's height
							// bound.
							childView.measure(0, 0);
							cachedBitmaps[childPosition] = SvgCache.decodeIcon(Settings.this.context, child.iconName, child.iconTag, bitmapOptions, false, child.showIcon, dpValue, childView.getMeasuredHeight() / 2, true, false);
						}
						if(cachedBitmaps[childPosition] != null) holder.icon.setImageBitmap(cachedBitmaps[childPosition]);
					}
				}
				// Ad placeholder check, case-insensitive. The row has already been bound with the
				// placeholder's empty summary, and the branches below decide whether to hide it or
				// return the ad view.
				if(child.title.toLowerCase().contains("native_ad")){
					
					// Hides the placeholder unless the tier is "Lite" or test mode is on with a
					// debug account. If the verifier is null here, the outer catch returns the
					// bound row instead.
					if(!ComboLockService.verifier.resolveLicenseTier(Settings.this.context).equalsIgnoreCase("Lite") &&
							(!AppHelper.prefs.getBoolean("enable_advert_test_mode", false) || !DebugUtils.isDebugAccountActive())){
						try{
							childView.setVisibility(View.GONE);
						}catch(Exception e){
						}
						v = childView;
					}else{
						
						if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()){
							
							String adTitle = AppHelper.nativeAd.getAdTitle();
					        NativeAd.Image adIcon = AppHelper.nativeAd.getAdIcon();
					        String adSocialContext = AppHelper.nativeAd.getAdSocialContext();
					        String callToAction = AppHelper.nativeAd.getAdCallToAction();
					        String adBody = AppHelper.nativeAd.getAdBody();
							// The ad view is built and filled from the current ad only when it
							// does not exist yet. Later calls return the same view without binding
							// it again.
							if(nativeAdView == null) { //Check if we need to inflate the view (null)
								
								LayoutInflater vi = (LayoutInflater)Settings.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								nativeAdView = vi.inflate(Settings.this.context.getResources().getIdentifier("native_ad_view", "layout", Settings.this.getPackageName()), null);
								try{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) nativeAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
								}catch(Exception e){
									e.printStackTrace();
								}
								nativeAdView.setFocusable(false);
								nativeAdView.setFocusableInTouchMode(false);
								nativeAdView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
								
								TextView title = (TextView)nativeAdView.findViewById(Settings.this.context.getResources().getIdentifier("title", "id", Settings.this.getPackageName()));
								TextView summary = (TextView)nativeAdView.findViewById(Settings.this.context.getResources().getIdentifier("summary", "id", Settings.this.getPackageName()));
								ImageView icon = (ImageView)nativeAdView.findViewById(Settings.this.context.getResources().getIdentifier("pref_icon", "id", Settings.this.getPackageName()));
								ImageView badge = (ImageView)nativeAdView.findViewById(Settings.this.context.getResources().getIdentifier("imgAdIcon", "id", Settings.this.getPackageName()));
								TextView callToActionView = (TextView)nativeAdView.findViewById(Settings.this.context.getResources().getIdentifier("txtAdAction", "id", Settings.this.getPackageName()));
								TextView choicesParent = (TextView)nativeAdView.findViewById(Settings.this.context.getResources().getIdentifier("txtAdChoice", "id", Settings.this.getPackageName()));
								
								if(title != null){
									title.setText(adTitle);
									title.setGravity(Gravity.CENTER_VERTICAL);
									title.setLines(1);
									// The marquee scrolls only on a single line with the view
									// selected, and it repeats 3 times.
									title.setMarqueeRepeatLimit(3);
									title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
									title.setSelected(true);
									title.setGravity(Gravity.CENTER_VERTICAL);
									if(titleTextSize == 0){
										titleTextSize = title.getTextSize() - DebugUtils.letterSpacing;
									}
									float pixels = titleTextSize;
									float dpValue = pixels / AppHelper.displayMetrics.density;
									float fontScaleFactor = (float) 1.03;
									dpValue = dpValue / fontScaleFactor;
									
									title.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpValue);
									title.setTypeface(DebugUtils.getFont(Settings.this.context, 1));
								}
								
								if(summary != null){
									summary.setText(adBody);
									summary.setGravity(Gravity.CENTER_VERTICAL);
									if(summaryTextSize == 0){
										summaryTextSize = summary.getTextSize() - DebugUtils.letterSpacing;
									}
									float pixels = summaryTextSize;
									float dpValue = pixels / AppHelper.displayMetrics.density;
									float fontScaleFactor = (float) 1.03;
									dpValue = dpValue / fontScaleFactor;
									
									summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpValue);
									summary.setTypeface(DebugUtils.getFont(Settings.this.context, 1));
								}
								
								if(callToActionView != null){
									callToActionView.setText(callToAction);
									callToActionView.setTextColor(android.graphics.Color.parseColor("#00BCC5"));
									callToActionView.setVisibility(View.VISIBLE);
								}
								
								if(icon != null){
									NativeAd.downloadAndDisplayImage(adIcon, icon);
									icon.setVisibility(View.VISIBLE);
								}
								
								if(badge != null){
									NativeAd.downloadAndDisplayImage(AppHelper.nativeAd.getAdChoicesIcon(), badge);
									// The ad-choices image is loaded into the badge but the badge
									// stays hidden. The AdChoicesView added below shows the
									// visible control.
									badge.setVisibility(View.GONE);
								}
								
								if(choicesParent != null){
									// The AdChoicesView copies txtAdChoice's layout params and is
									// inserted at index 0 of that view's parent. The cast expects
									// a RelativeLayout parent, and any failure there is only
									// printed.
									AdChoicesView adChoicesView = new AdChoicesView(Settings.this.context, AppHelper.nativeAd);
									
									adChoicesView.setLayoutParams(choicesParent.getLayoutParams());
									try{
										adChoicesView.setVisibility(View.VISIBLE);
										((RelativeLayout)choicesParent.getParent()).addView(adChoicesView, 0);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								
								// Only the icon and the call-to-action view are registered as the
								// ad's clickable views. Either one may be null if its id is
								// missing from the layout.
								List<View> clickableViews = new ArrayList<View>();
								clickableViews.add(icon);
								clickableViews.add(callToActionView);
								
								AppHelper.nativeAd.registerViewForInteraction(nativeAdView, clickableViews);
								
								DebugUtils.DebugLog.logInfo(Settings.this.logTag, "Advert added to ListView", false, true);
								nativeAdView.setVisibility(View.VISIBLE);
								// Tag 1 marks the ad view, so the check at the top of this method
								// never reuses it as a preference row.
								nativeAdView.setTag(1);
								v = nativeAdView;
							} else {//Else reuse the existing ad view.
								v = nativeAdView;
							}
						}else{
							try{
								childView.setVisibility(View.GONE);
							}catch(Exception e){
							}
							v = childView;
						}
					}
				}else{
					
					v = childView;
				}
			}catch(Exception e){
				e.printStackTrace();
				v = childView;
			}
			return v;
		}

		@Override
		public int getChildItemCount(int groupPosition) {
			int count = 0;
			try{
				count = groups.get(groupPosition).preferences.size();
			}catch(Exception e){
				e.printStackTrace();
			}
			return count; 
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// The count comes from the titles array, not from groups. With one title and one
			// group, the two agree.
			return groupNames.length;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			PreferenceGroup preferenceGroup = groups.get(groupPosition);
			// 10 dp of horizontal padding, rounded the same way as the child rows; for example, at
			// density 2.0 this is 20 px.
			int horizontalPadding = (int) (10*AppHelper.displayMetrics.density + 0.5f);
			int verticalPadding = (int) (5*AppHelper.displayMetrics.density + 0.5f);
			// A view is reused only when it carries a holder tag; otherwise a new header is
			// inflated.
			if (convertView != null && convertView.getTag() != null) {//Recycle the existing view.
				holder = (ViewHolder)convertView.getTag();
			} else {//Inflate a new header view.
				
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater)Settings.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(Settings.this.context.getResources().getIdentifier("preference_view_header", "layout", Settings.this.getPackageName()), null);
				convertView.setFocusable(false);
				convertView.setClickable(false);
			    convertView.setFocusableInTouchMode(false);
			    convertView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			    
				float width = Settings.this.getResources().getDisplayMetrics().widthPixels;
				// The header background is rendered once into a static cache, at full screen width
				// and with 5 as the height argument. Every header and every later instance of this
				// screen then reuses it.
				if(SvgCache.groupHeaderBitmap == null){
					SvgCache.groupHeaderBitmap = SvgCache.renderThemedSvgBitmap(Settings.this.context, "drawables/preference_header_bg.svg", "SVGID_1_", (int) width, (int) 5, false);
				}
				convertView.setBackgroundDrawable(new BitmapDrawable(SvgCache.groupHeaderBitmap));
				holder.title = (TextView)convertView.findViewById(Settings.this.context.getResources().getIdentifier("txtPreferenceTitle", "id", Settings.this.getPackageName()));
				holder.icon = (ImageView)convertView.findViewById(Settings.this.context.getResources().getIdentifier("pref_icon", "id", Settings.this.getPackageName()));
				holder.indicator = (ImageView)convertView.findViewById(Settings.this.context.getResources().getIdentifier("indicator", "id", Settings.this.getPackageName()));
				if(holder.title != null){
					
					// The header shares titleTextSize with the child rows, so whichever row
					// inflates first sets it. The header divides by 1.2 instead of 1.03; for
					// example, 42 px at density 3.0 gives about 11.67 sp.
					if(titleTextSize == 0){
						titleTextSize = holder.title.getTextSize() - DebugUtils.letterSpacing;
					}
					float pixels = titleTextSize;
					float dpValue = pixels / AppHelper.displayMetrics.density;
					float fontScaleFactor = (float) 1.2;
					dpValue = dpValue / fontScaleFactor;
					
					holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpValue);
				}
				convertView.setTag(holder);
			}

			try{
				convertView.setClickable(false);	
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**Creates the options menu.*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Master menu with a language sub menu.
		DebugUtils.DebugLog.logDebug(logTag, "Decode Icon: Menu Icons", false, true);
		// The menu icon is decoded at the action bar icon size for both width and height.
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		int height = this.getResources().getDimensionPixelSize(R.dimen.actionbar_icon_size);
		float width = this.getResources().getDimensionPixelSize(R.dimen.actionbar_icon_size);
		
		// A single submenu acts as the master menu, and its icon is always shown in the action
		// bar. The language submenu nests inside it with id 8 and order 5.
		SubMenu mainMenu = menu.addSubMenu(getString(R.string.media_library__actionbar___master_menu));
		MenuItem item = mainMenu.getItem();
		Bitmap bitmap = SvgCache.decodeIcon(this.getApplicationContext(), getString(R.string.ftel_icon_menu), "ftel_icon_menu", bitmapOptions, false, true, width, height, true, false);
		item.setIcon(new BitmapDrawable(bitmap));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		SubMenu subMenu = mainMenu.addSubMenu(0, 8, 5, getString(R.string.media_library_ui__actionbar__menu___language));
		// Item ids 0 to 5 are the language ids stored under "language_id". The same id-to-code
		// mapping appears in onMenuItemClick and in onCreate, so reordering these items means
		// updating both.
		subMenu.add(0, 0, 0, getString(R.string.media_library_ui__actionbar__menu___english));
		subMenu.add(0, 1, 0, getString(R.string.media_library_ui__actionbar__menu___spanish));
		subMenu.add(0, 2, 0, getString(R.string.media_library_ui__actionbar__menu___russian));
		subMenu.add(0, 3, 0, getString(R.string.media_library_ui__actionbar__menu___indonesian));
		subMenu.add(0, 4, 0, getString(R.string.media_library_ui__actionbar__menu___chinese));
		subMenu.add(0, 5, 0, getString(R.string.media_library_ui__actionbar__menu___portuguese));
	    
	    // Every item is made checkable. The item whose id matches the stored language id,
	    // defaulting to 0, is checked and remembered.
	    for (int i = 0; i < subMenu.size(); i++) {
	    	try{
		    	if(AppHelper.prefs.getInt("language_id", 0) == subMenu.getItem(i).getItemId()){
		    		subMenu.getItem(i).setCheckable(true);
		    		subMenu.getItem(i).setChecked(true);
		    		checkedLanguageItem = subMenu.getItem(i);
		    	}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	subMenu.getItem(i).setCheckable(true);
	        subMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	            	
	            	boolean success = false;
	            	try{
            			// Maps the clicked id to a locale code; ids 0 to 5 are the only ones this
            			// submenu holds.
            			if(item.getItemId() == 0){
            				AppHelper.setLanguage(context, "en");
            			}else if(item.getItemId() == 1){
            				AppHelper.setLanguage(context, "es");
            			}else if(item.getItemId() == 2){
            				AppHelper.setLanguage(context, "ru");
            			}else if(item.getItemId() == 3){
            				AppHelper.setLanguage(context, "in");
            			}else if(item.getItemId() == 4){
            				AppHelper.setLanguage(context, "zh");
            			}else if(item.getItemId() == 5){
            				AppHelper.setLanguage(context, "pt");
            			}
            			try{
	            			// The id is saved with apply, an asynchronous write, so onCreate
	            			// applies the same language on the next launch.
	            			AppHelper.prefs.edit().putInt("language_id", item.getItemId()).apply();
	            			item.setCheckable(true);
	            			item.setChecked(true);
	            			// Unchecks the previous choice by hand so that only one language stays
	            			// checked.
	            			if(checkedLanguageItem != null && checkedLanguageItem != item){
	            				checkedLanguageItem.setChecked(false);
	            			}
	            			checkedLanguageItem = item;
            			}catch(Exception e){
            				e.printStackTrace();
            			}
	            		success = true;
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
	                // Returns true once the language has been set. It returns false only if the
	                // outer block threw, which leaves the click to default handling.
	                return success;
	            }
	        });
	    }
		return super.onCreateOptionsMenu(menu);
	}
	
	/**Launches the settings screen. 
    @param savedInstanceState The saved instance state, if available. Upon first creation the savedInstanceState will always be null.
    @see #onResume()
    @see #onStart()*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because the rest of onCreate, the adapter and the listeners all read
		// Settings.this.context.
		this.context = this;
		handler = new Handler();
		try{
			// Fills the shared BitmapHelper metrics from the default display for later bitmap
			// work.
			BitmapHelper.displayMetrics = new DisplayMetrics(); 
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);
			try{
				ComboLockService.verifier = new Verifier(this, AppHelper.prefs, null);
				if(AppHelper.prefs == null){
					AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(this);
				}
				ComboLockService.verifier.preferenceObfuscator = ComboLockService.verifier.createPreferenceObfuscator(AppHelper.prefs, this);
			}catch(Exception e){
				e.printStackTrace();
			}
			// A missing "app_first_start" key opens the walkthrough on top of this screen; the key
			// is not written here.
			if(!AppHelper.prefs.contains("app_first_start")){
				Intent intent = new Intent(this.context, Walkthrough.class);
				this.context.startActivity(intent);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try	{
			// The SDK and its callback manager must exist before onActivityResult forwards results
			// to the manager.
			FacebookSdk.sdkInitialize(this);
			AppHelper.callbackManager = CallbackManager.Factory.create();
			initBilling(this, handler);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Only starts loading the native ad. buildPreferences includes the ad row only if the
			// ad has loaded by the time the UI runnable runs.
			AppHelper.loadListNativeAd(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		try	{	
			// Applies the stored language at startup, using the same id-to-code mapping as the
			// language menu; a missing key is treated as 0.
			if(AppHelper.prefs.getInt("language_id", 0) == 0){
				AppHelper.setLanguage(getApplicationContext(), "en");
			}else if(AppHelper.prefs.getInt("language_id", 0) == 1){
				AppHelper.setLanguage(getApplicationContext(), "es");
			}else if(AppHelper.prefs.getInt("language_id", 0) == 2){
				AppHelper.setLanguage(getApplicationContext(), "ru");
			}else if(AppHelper.prefs.getInt("language_id", 0) == 3){
				AppHelper.setLanguage(getApplicationContext(), "in");
			}else if(AppHelper.prefs.getInt("language_id", 0) == 4){
				AppHelper.setLanguage(getApplicationContext(), "zh");
			}else if(AppHelper.prefs.getInt("language_id", 0) == 5){
				AppHelper.setLanguage(getApplicationContext(), "pt");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Slow work runs off the main thread, and the UI is built only afterwards through
		// runOnUiThread. Until that runnable runs, no content view is set.
		Thread bitmapThread = new Thread(){
			@Override
			public void run() {
				
				try{
					try{
						// Starts the service only when its static appContext is not yet set.
						if(ComboLockService.appContext == null){
							Intent startIntent = new Intent(Settings.this.context, ComboLockService.class);
							((Activity) Settings.this.context).startService(startIntent);
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						try{
							if(AppHelper.prefs == null){
								AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(Settings.this.context);
							}
							ComboLockService.verifier.preferenceObfuscator = ComboLockService.verifier.createPreferenceObfuscator(AppHelper.prefs, Settings.this.context);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					try{
						if(!Verifier.libraryLoaded){
							ComboLockService.verifier.loadNativeLibrary();
						}	
					}catch(Exception e){
						e.printStackTrace();
					}
					// Waits at most about 12 seconds. It sleeps once per pass and counts up to 11,
					// breaking on the pass after count reaches 11, and then carries on whether or
					// not the library loaded.
					int count = 0;
					while(!Verifier.libraryLoaded){
						try{
							Thread.sleep(1000);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						if(count <= 10){
							count++;
							DebugUtils.DebugLog.logDebug("FFMPEG", "Waiting for natives to load.", false, true);
						}else{
							break;
						}
					}
					try{
						// Help content is extracted only after the library wait has ended.
						DebugUtils.HelpContentExtractor.extractHelpContent(getApplicationContext(), "");
					}catch(Exception e){
						e.printStackTrace();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Created outside the try so it is final and the UI runnable can use it for the
				// back indicator icon.
				final BitmapFactory.Options bitmapOptions = BitmapHelper.createDecodeOptions();
				try{
					if(AppHelper.displayMetrics == null){
						AppHelper.displayMetrics = Settings.this.getResources().getDisplayMetrics();		
					}	
					// The action bar background is cached statically, so it is rendered or loaded
					// only the first time.
					if(SvgCache.actionBarBackground == null){
						if(!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false)){
							SvgCache.actionBarBackground = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", Settings.this.getResources().getDisplayMetrics().widthPixels, 0, false);
						}else{
							SvgCache.actionBarBackground = BitmapHelper.loadTexture(bitmapOptions, Settings.this.context.getApplicationContext(), 2);
						}
						// Uses the smaller of the height ratio and the width ratio for both axes,
						// keeping the aspect. For example, a 1080×500 bitmap with a 168 px bar on
						// a 1080 px screen gives min(1.0, 0.336) = 0.336, which is about 363×168.
						float scaleHeight = Settings.this.context.getResources().getDimension(R.dimen.actionbar_height) / SvgCache.actionBarBackground.getHeight();
						
						float scaleWidth = Math.min((float)AppHelper.displayMetrics.widthPixels / (float)SvgCache.actionBarBackground.getWidth(), scaleHeight);
						scaleHeight = scaleWidth;
						
						SvgCache.actionBarBackground = BitmapHelper.scaleBitmap(SvgCache.actionBarBackground, scaleHeight, scaleWidth);
					}
					if(SvgCache.numberScreenBitmap == null){
						SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", Settings.this.getResources().getDisplayMetrics().widthPixels, 0, false);
					}
				}catch(Resources.NotFoundException e){
					e.printStackTrace();
				}
				((Activity) Settings.this.context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {				
						try{
							LayoutInflater inflater = (LayoutInflater)Settings.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							inflater.inflate(Settings.this.context.getResources().getLayout(Settings.this.context.getResources().getIdentifier("media_preferences_view", "layout", Settings.this.context.getPackageName())), null).setBackgroundColor(Color.WHITE);
							android.support.v7.app.ActionBar actionBar = null;
							RelativeLayout digitalNumberScreen = null;
		  					TextView actionbarTitle = null;
		  					TextView actionbar_title_backdrop = null;
		  					ImageButton logoButton = null;
		  					ImageView imgBackIndicator = null;
		  					ImageView reflection = null;
				  			try	{
				  				actionBar = Settings.this.getSupportActionBar();
				  				actionBar.setDisplayOptions(16); // show the custom view
				  				actionBar.setDisplayShowCustomEnabled(true);
				  				
			  				 	// The custom action bar layout replaces the default title. The
			  				 	// title text and its backdrop both show the activity title in the
			  				 	// same font.
			  				 	View customNavigationActionBarView = inflater.inflate(Settings.this.getResources().getLayout(R.layout.action_bar), null);
			  				 	
			  				 	digitalNumberScreen = (RelativeLayout) customNavigationActionBarView.findViewById(R.id.relDigitalLed);
			  				 	actionbarTitle = (TextView) customNavigationActionBarView.findViewById(R.id.txtInfo);
			  				 	actionbar_title_backdrop = (TextView) customNavigationActionBarView.findViewById(R.id.txtUnderlayNumbers);
			  				 	logoButton = (ImageButton) customNavigationActionBarView.findViewById(R.id.logo);
			  				 	imgBackIndicator = (ImageView) customNavigationActionBarView.findViewById(R.id.imgBackIndicator);
			  				 	reflection = (ImageView) customNavigationActionBarView.findViewById(R.id.imgDigitalScreenReflection);
			  				 	
		  						android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		  						Settings.this.getSupportActionBar().setCustomView(customNavigationActionBarView, params);
			  				  		
						  		actionbarTitle.setText(Settings.this.getTitle());
						  		actionbarTitle.setSelected(true);
						  		actionbarTitle.setTypeface(DebugUtils.getFont(Settings.this.context, 0));
						  		// The theme text colour is used with its alpha removed.
						  		actionbarTitle.setTextColor(BitmapHelper.stripAlpha(SvgCache.getThemeTextColor(getApplicationContext())));

						  		actionbar_title_backdrop.setText(Settings.this.getTitle());
						  		actionbar_title_backdrop.setTypeface(DebugUtils.getFont(Settings.this.context, 0));
			  				}catch(Resources.NotFoundException e){
			  					e.printStackTrace();
			  				}
			  				try{
		  						int height = Settings.this.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
		  						float width = Settings.this.getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
		  						Bitmap bitmap = SvgCache.decodeIcon(Settings.this.getApplicationContext(), getString(R.string.ftel_icon_left_open_big), "ftel_icon_left_open_big", bitmapOptions, false, true, width, height, false, false);
		  						imgBackIndicator.setImageBitmap(bitmap);
		  						
		  						// The reflection is derived from the same number-screen bitmap
		  						// that becomes the digital screen's background.
		  						reflection.setImageBitmap(BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap));
		  						digitalNumberScreen.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
		  						actionBar.setBackgroundDrawable(new BitmapDrawable(SvgCache.actionBarBackground));
		  					}catch(Exception e){
		  						e.printStackTrace();
		  					}
			  				View contentView = null;
  							if(contentView == null){
					  			contentView = inflater.inflate(Settings.this.context.getResources().getLayout(Settings.this.context.getResources().getIdentifier("media_preferences_view", "layout", Settings.this.getPackageName())), null);
					  		}
							// The list is inserted into this container, and the banner into
							// adViewParent.
							LinearLayout linSettingsTagline = (LinearLayout)contentView.findViewById(Settings.this.context.getResources().getIdentifier("linPreferencesHeader", "id", Settings.this.getPackageName()));
							final LinearLayout adViewParent = (LinearLayout) contentView.findViewById(Settings.this.context.getResources().getIdentifier("adViewParent", "id", Settings.this.getPackageName()));
							try{
								linSettingsTagline.removeAllViews();	
							}catch(Exception e){
								e.printStackTrace();
							}
							
							try	{	
								// A banner is wanted only for the "Lite" tier or for test mode
								// with a debug account, the same condition that decides the native
								// ad row.
								if(ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite") || (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())){
									
									// At or below the retry limit the banner is added at once.
									// Otherwise, after 6000 ms, a banner is added only if the
									// native ad still has not loaded. Margins are 15 dp on top and
									// 2 dp below, and the minimum height is 50 pixels.
									if(adRetryCount <= 3){
										DebugUtils.DebugLog.logInfo(logTag, "Adverts: Create and show the adView Banner.", false, true);
										bannerView = new MoPubView((Activity) context);
										bannerView.setAdUnitId(Settings.this.getResources().getString(R.string.mopub_banner_id));
										bannerView.loadAd();
										
										LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										
										float topMarginUnit = 15;
										float topMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginUnit, context.getResources().getDisplayMetrics());
										float bottomMarginUnit = 2;
										float bottomMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginUnit, context.getResources().getDisplayMetrics());
										float finalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
										
										layoutParams.topMargin = (int) topMarginPixels;
										layoutParams.bottomMargin = (int) bottomMarginPixels;
										adViewParent.addView(bannerView, layoutParams);
										adViewParent.setMinimumHeight(50);
									}else{
										// Fall back to the banner when no native ad has been filled.
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												try{
													if(!AppHelper.nativeAd.isAdLoaded()){
														DebugUtils.DebugLog.logInfo(logTag, "Adverts: Native Ad not filled, lets enable banner.", false, true);
														bannerView = new MoPubView((Activity) context);
														bannerView.setAdUnitId(Settings.this.getResources().getString(R.string.mopub_banner_id));
														bannerView.loadAd();
														
														LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
														
														float topMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
														float bottomMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
														float finalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
														
														layoutParams.topMargin = (int) topMarginPixels;
														layoutParams.bottomMargin = (int) bottomMarginPixels;
														adViewParent.addView(bannerView, layoutParams);
														adViewParent.setMinimumHeight(50);
													}
												}catch(Exception e){
													e.printStackTrace();
												}
											}
										}, 6000);
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							// The list is created here on the UI thread, so buildPreferences has
							// to be called after this line to attach its adapter.
							preferencesList = new AppListView(context);
			  				
			  				try{
			  					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) preferencesList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
							}catch(Exception e){
								e.printStackTrace();
							}
			  				// The container stays invisible while the list is built and inserted,
			  				// then becomes visible with a white background.
			  				linSettingsTagline.setVisibility(View.INVISIBLE);
			  				preferencesList.setGroupIndicator(null);
			  				preferencesList.setClickable(true);
			  				buildPreferences();
			  				linSettingsTagline.addView(preferencesList, 0);
			  				linSettingsTagline.setVisibility(View.VISIBLE);
			  				linSettingsTagline.setBackgroundColor(Color.WHITE);
			  				contentView.setVisibility(View.VISIBLE);
			  				preferencesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
								@Override
								public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
									try{
										// The entry is read by position from the same groups list
										// the adapter shows, so the positions match what is on
										// screen.
										Preference preference = groups.get(groupPosition).preferences.get(childPosition);
										PreferenceGroup preferenceGroup = groups.get(groupPosition);
										if(preference.enabled){
											// Toggle entries flip the row's checkbox and save the
											// new value. This is the only path that changes the
											// box, since the adapter made it unclickable.
											if(preference.prefKey != null){
												if(v != null){
													CheckBox checkBox = (CheckBox) v.findViewById(Settings.this.context.getResources().getIdentifier("checkBox", "id", Settings.this.context.getPackageName()));
													checkBox.setChecked(!checkBox.isChecked());
													AppHelper.prefs.edit().putBoolean(preference.prefKey, checkBox.isChecked()).apply();
												}
											}else if(preference.title.contains(getString(R.string.settings__text_label__the_upgrade_store))){
												openUpgradeStore();
											}else if(preference.title.contains(getString(R.string.settings__text_label__security_settings))){
												openSecuritySettings();
											}else if(preference.title.contains(getString(R.string.settings__text_label__look_feel))){
												openLookAndFeelSettings();
											}else if(preference.title.contains(getString(R.string.settings__text_label__general_home_key_settings))){
												openGeneralSettings();
											}else if(preference.title.contains(getString(R.string.settings__text_label__help))){
												openWalkthrough();
											}else if(preference.title.contains("Privacy")){
												Settings.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://policies.example/privacy.html")));
											}
										}else if(v.isEnabled()){
											Toaster.showToast(AppHelper.handler, "This feature is not available. Please visit The Upgrade Store to unlock.", false);
											v.setEnabled(false);
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									// Returns true so the list treats the click as handled.
									return true;
								}
							});
			  				preferencesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
								@Override
								public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
									try{
										PreferenceGroup preferenceGroup = groups.get(groupPosition);
										// Groups whose title contains "Shut" never toggle. Others
										// expand or collapse with animation and save the state
										// with commit, a synchronous write.
										if(!groupTitles[groupPosition].contains("Shut")){
											if(!preferencesList.isGroupExpanded(groupPosition)){
												preferencesList.expandGroupAnimated(groupPosition);
												AppHelper.prefs.edit().putBoolean(preferenceGroup.groupKey, true).commit();
											}else{
												preferencesList.collapseGroupAnimated(groupPosition);
												AppHelper.prefs.edit().putBoolean(preferenceGroup.groupKey, false).commit();
											}
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									return true;
								}
							});
			  				if(contentView != null){

								// setContentView needs a view without a parent, so any existing
								// parent is emptied first.
								if(contentView != null && contentView.getParent() instanceof ViewGroup){
									try{
										((ViewGroup)contentView.getParent()).removeAllViews();
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								setContentView(contentView);
			  				}
			  				
		  				}catch(Exception e){
		  					e.printStackTrace();
		  				}finally{
		  					try{
			  					preferencesList.setVisibility(View.VISIBLE);
			  					if(!preferencesList.isGroupExpanded(0)) preferencesList.expandGroupAnimated(0);
		  					}catch(Exception e){
		  						e.printStackTrace();
		  					}
		  					try{
			  					AppHelper.showMoPubInterstitial(Settings.this, true, false, true);
		  					}catch(Exception e){
		  						e.printStackTrace();
		  					}
		  				}
					}
		  		});
			}
		};
		bitmapThread.start();
	}
	
	/**Hides the banner when ads are not required and refreshes the theme if enabled.
    @see #onCreate(Bundle)
    @see #onStart()*/
	@Override
	protected void onResume() {
		super.onResume();
		try{
        	// Interrupts the shared worker thread; a null thread causes an exception that is
        	// silently ignored.
        	AppHelper.workerThread.interrupt();
		}catch(Exception e){
		}
		try{
			AppHelper.showRatingNag(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Hides the banner unless the same "Lite" tier or test-mode condition used to add it
			// holds. The null checks keep this from throwing before onCreate has finished setup.
			if((ComboLockService.verifier == null || !ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite")) && 
				(AppHelper.prefs == null || !AppHelper.prefs.getBoolean("enable_advert_test_mode", false) || !DebugUtils.isDebugAccountActive())){
				if(bannerView != null) bannerView.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Theme refresh is on by default, so a random custom theme loads on each resume unless
			// "enable_theme_refresh" is false.
			if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("enable_theme_refresh", true)){
				AppHelper.loadRandomCustomTheme(getBaseContext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**Stores the application context for the shared helpers.
    @see #onCreate(Bundle)
    @see #onResume()*/
	@Override
	protected void onStart() {
		super.onStart();
		// Runs before onResume on every start, so helpers always see an application context.
		AppHelper.appContext = getApplicationContext();
	}
	
	/**Releases the billing client and the banner before the activity is destroyed.
    @see #onCreate(Bundle)
    @see #onResume()
    @see #onStart()*/
	@Override
	protected void onDestroy() {
		try {
			// billing is static, so releasing it here also affects any other instance still
			// holding the reference.
			if(billing != null) billing.release();
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		try{
			if(bannerView != null){
				bannerView.destroy();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/** Passes activity results to the billing client and then to the Facebook callback manager.*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try 
		{	   
			// Billing sees the result first, and super runs only when billing did not handle it.
			// If billing is null, the exception is caught and the callback manager below still
			// receives the result.
			if (!Settings.billing.handleActivityResult(requestCode, resultCode, data)) 
			{              
				super.onActivityResult(requestCode, resultCode, data);
			}		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try{			
			AppHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
			// Clears the intent's action after the result has been forwarded.
			this.getIntent().setAction(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**Opens the <b>Look & Feel</b> settings.*/
	public void openLookAndFeelSettings() {
		// Each open method starts its screen from the stored context, and any failure to start it
		// is printed and ignored.
		try{
			Intent intent = new Intent(this.context, Settings_LookAndFeel.class);
			this.context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**Opens The Upgrade Store.*/
	public void openUpgradeStore() {
		try{
			Intent intent = new Intent(this.context, Settings_Upgrade.class);
			this.context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**Opens the <b>General</b> settings.*/
	public void openGeneralSettings() {
		try{
			Intent intent = new Intent(this.context, Settings_General.class);
			this.context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**Opens the <b>Security</b> settings.*/
	public void openSecuritySettings() {
		try{
			Intent intent = new Intent(this.context, Settings_Security.class);
			this.context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** Launches the Walkthrough.*/
	public void openWalkthrough() {
		try{
			Intent intent = new Intent(this.context, Walkthrough.class);
			this.context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** Sets up billing and waits in the background for it to become ready before listing owned products. */
	public static void initBilling(Activity activity, final Handler handler) {
		
		// Builds a fresh verifier, replacing the shared one, and then a billing processor created
		// with the verifier's getStrings() result and a handler for its callbacks.
		try{	
			ComboLockService.verifier = new Verifier(activity, AppHelper.prefs, null);
			billing = new com.anjlab.android.iab.v3.BillingProcessor(activity, ComboLockService.verifier.getStrings(),
					new com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler() {

						@Override
						public void onPurchaseHistoryRestored() {
							// Owned products are available.
							try {
								// Logs each owned product and then stores the list on the current
								// verifier.
								for (String product : billing.listOwnedProducts()) {
									DebugUtils.DebugLog
											.logDebug("Billing", "Owned Managed Product: "
													+ product, false, true);
								}
								ComboLockService.verifier.ownedProducts = billing
										.listOwnedProducts();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onBillingInitialized() {
							// Play Store Billing Service is ready.
							billingReady = true;
						}

						@Override
						public void onProductPurchased(String productId, com.anjlab.android.iab.v3.TransactionDetails details) {
							// ProductId has been purchased
							try {

								// Toasts are posted through the handler passed in, so they run on
								// the thread that created it.
								Toaster.showToast(handler, "onProductPurchased: "
										+ productId, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onBillingError(int errorCode, Throwable error) {
							// Billing error occurred
							try {
								Toaster.showToast(handler, "onBillingError: "
										+ Integer.toString(errorCode), true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The polling thread starts in finally, even when setup threw. In that case
			// billingReady stays false and the thread gives up after about 12 one-second sleeps.
			Thread checkProductsThread = new Thread() {
				@Override
				public void run() {
					try{
						int count = 0;
						while (!billingReady) {
							try {
								DebugUtils.DebugLog.logDebug("Billing",
										"Waiting for billing response, please wait.",
										false, true);
								Thread.sleep(1000);
								if(count <= 10){
									count++;
								}else{
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (billingReady) {
							try {
								DebugUtils.DebugLog.logDebug("Billing",
										"Billing Api is now ready", false, true);
								// Runs only once billing reported ready. It then lists owned
								// products and stores them on the verifier, as the restore
								// callback does.
								for (String product : billing.listOwnedProducts()) {
									DebugUtils.DebugLog
											.logDebug("Billing", "Owned Managed Product: "
													+ product, false, true);
								}
								ComboLockService.verifier.ownedProducts = billing
										.listOwnedProducts();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							// The license tier is resolved whether or not billing became ready.
							ComboLockService.verifier.resolveLicenseTier(activity);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}catch(Exception e){
						e.printStackTrace();
						return;
					}

				}
			};
			checkProductsThread.start();
		}
	}

	/** Moves the task to the back instead of finishing the activity.
    @see #onCreate(Bundle)
    @see #onStart()
    @see #onResume()*/
    @Override
    public void onBackPressed() {
    	try{
    		// Sends the whole task to the back rather than finishing, so this activity stays
    		// alive.
    		moveTaskToBack(true);
			Log.i(logTag, "Screen\u00a0Status: moveTaskToBack");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	/** A single entry of the preferences list. */
	public static class Preference {
		String title;
		String summary;
		String iconName;
		/**
		 * Null marks a navigation entry. Non-null is the preference key the row's checkbox reads
		 * and writes.
		 */
		String prefKey = null;
		String iconTag = "";
		boolean showIcon = true;
		/**
		 * Value shown when the preference key has not been stored yet.
		 */
		boolean defaultValue = false;
		/**
		 * When false, the row hides its icon and a click shows the upgrade toast instead of
		 * acting.
		 */
		boolean enabled = true;
	}

	/** A group of preference entries. */
	public static class PreferenceGroup {
		String title;
		/**
		 * Key under which onGroupClick stores whether this group is expanded.
		 */
		String groupKey;
		String summary = "";
		boolean expanded = true;
		boolean visible = false;
		/**
		 * Created as an ArrayList, which createChildView's cast relies on.
		 */
		List<Preference> preferences = new ArrayList<Preference>();
	}
}
