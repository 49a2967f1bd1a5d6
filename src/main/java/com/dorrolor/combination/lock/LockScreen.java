/*
 * Runs the lock screen. When the screen was off and a combination is enabled and confirmed,
 * onCreate inflates the dial and keypad and picks a window mode. It then defers all image
 * rendering to a worker thread that starts after the first layout. Otherwise it routes the launch
 * to the home, settings or walkthrough screen. Each keypad press or dial fling appends to the
 * static enteredCode and calls validatePattern, which compares the entry with the stored lock, app
 * bar and per-app codes, then unlocks, launches an app or counts a failure. Repeated failures can
 * disable input until the first Google account's password is confirmed through AccountManager,
 * whose answer arrives in run. Quick access rows, the two app bar lists and adverts fill the
 * sliding panel, and onUserLeaveHint relaunches the screen when it is left while still locked.
 */
package com.dorrolor.combination.lock;

import android.animation.ValueAnimator;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock screen activity. Shows the combination dial and keypad, validates
 * entered combinations and offers quick access items, the app bar and
 * adverts while the device is locked.
 */
public class LockScreen extends Activity implements AccountManagerCallback<Bundle>, GestureDetector.OnDoubleTapListener,
GestureDetector.OnGestureListener, View.OnClickListener{
	
	/**
	 * Tag for the class name for logging.
	 */
	private String logTag = "LockScreen";
	
	/**
	 * Used to indicate if a LockScreen instance is active.
	 */
	public static LockScreen activeScreen;
	
	/**
	 * Used to keep track if the Screen is currently visible.
	 */
	public static LockScreen visibleScreen;
	
	/**
	 * Used to check when lock screen caught or escaped.
	 */
	public boolean screenLocked = false;
	
	/**
	 * Created in onCreate on the main thread, so runnables posted here from the worker, clock,
	 * lockout and advert threads run on the UI thread.
	 */
	private static Handler uiHandler;
	/**
	 * Set true one second after drawKnobHandle has queued its drawing, at the same moment the root
	 * view is made visible. It is static, so a new instance starts with the value the last one
	 * left.
	 */
	public static boolean knobReady = false;
	/**
	 * Inflated from the main layout in onCreate and kept invisible until drawKnobHandle's delayed
	 * runnable shows it; releaseResources detaches it, empties it and clears this reference.
	 */
	public View rootView = null;
	/**
	 * Only assigned when status_bar_action selects the overlay mode. releaseResources uses it to
	 * remove rootView; in the other two modes it is null, so that removal throws and is caught.
	 */
	private WindowManager windowManager = null;
	
	/**
	 * Layout which contains the quick favorites area.
	 */
	public LinearLayout favoritesLayout = null;
	
	/**
	 * Layout which contains the ad view.
	 */
	public RelativeLayout adViewLayout = null;
	
	/**
	 * Layout which contains the misc items.
	 */
	public RelativeLayout miscLayout = null;
	
	/**
	 * Layout which contains the knob and related items.
	 */
	public RelativeLayout knobLayout = null;
	
	/**
	 * Webkit view.
	 */
	public static WebView webView;
	
	/**
	 * MoPub advert view.
	 */
	MoPubView bannerAd = null;
	
	/**
	 * Randomizer for the Native Ad used on the lock screen.
	 */
	public int adChoice = 0;
	
	/**
	 * Textview to view password as its entered.
	 */
	public static TextView numbersText = null;
	
	/**
	 * Marquee message line for prompts such as the denied, disabled and confirm messages.
	 * clearInput and showLockedState hide it, and the failure threads keep rewriting it.
	 */
	public TextView infoText = null;
	/**
	 * Each underlay text sits behind its status text and gets the theme colour at a low alpha in
	 * applyTextColors.
	 */
	public TextView underlayNumbersText = null;
	public TextView closedStatusText = null;
	public TextView underlayClosedText = null;
	public TextView openStatusText = null;
	public TextView underlayOpenText = null;
	public TextView spinnerStatusText = null;
	public TextView underlaySpinnerText = null;
	
	/**
	 * Image used to display the combo orb.
	 */
	public SafeKnob knob = null;
	
	/**
	 * Each light is a pair of on and off images; setGreenLights and setRedLights always show
	 * exactly one image of each pair.
	 */
	public ImageView greenLightOff = null;
	public ImageView redLightOff = null;
	public ImageView redLightOn = null;
	public ImageView greenLightOn = null;
	
	/**
	 * Digits entered so far, from keypad tags and dial values. It is static so background threads
	 * can poll its length, and the failure loops stop as soon as it becomes non-empty again.
	 */
	private static String enteredCode = "";
	/**
	 * Consecutive failures, counted only while limited_unlock_enabled is on. At 4 or more the
	 * keypad and dial ignore input and the account confirmation begins.
	 */
	private static int failedAttempts = 0;
	/**
	 * Counts every failure whatever the setting. The advert thread in validatePattern returns
	 * early while it is below 1, and unlocks reset it to 0.
	 */
	private static int totalFailures = 0;
	/**
	 * First Google account found, cached statically so the retries in onResume and run reuse it
	 * instead of querying again.
	 */
	private static Account googleAccount = null;
	/**
	 * Snapshot of all preferences taken in onCreate. validatePattern scans its appaccess_ keys, so
	 * codes saved after this instance was created are not matched until the next onCreate.
	 */
	private Map<String, ?> savedPrefs = null;
	/**
	 * Reset at the start of each validatePattern and set by whichever check matches, so the later
	 * checks and the failure branch are skipped.
	 */
	private boolean patternUnlocked = false;
	/**
	 * True while the lock is in front. onUserLeaveHint's delayed check only treats leaving as
	 * evasion when this is false and no guarded launch is pending.
	 */
	private boolean lockPresent = false;
	/** When the lock last cleared its presence: its own launches do so just before they leave it. */
	private long presenceClearedAt = 0;
	/**
	 * Set by unlockScreen's delayed thread or by run when the account password is confirmed, and
	 * cleared when onCreate builds the lock. The lockout loop and the repeated password prompts
	 * depend on it.
	 */
	private static boolean credentialsConfirmed = false;
	/**
	 * First keypad button. Its parent holds all keypad buttons, so the loops over that parent
	 * treat every child as a Button. Its measured size also sizes the shared button bitmaps.
	 */
	public Button firstButton = null;
	public ImageView unusedImage = null;
	public ImageView surfaceRippleView = null;
	public ImageView lockGlassView = null;
	public ImageView lockGlassBorderView = null;
	public ImageView knobRippleView = null;
	public HorizontalScrollView glintScroll = null;
	/**
	 * The clock task and timer are recreated together by startClock; stopClock cancels both and
	 * nulls the timer.
	 */
	private TimerTask clockTask = null;
	private Timer clockTimer = null;
	/**
	 * Shared detector fed by dispatchTouchEvent, onTouchEvent and the root view's touch listener.
	 * This activity is its listener and handles only the double tap.
	 */
	public static GestureDetector gestureDetector = null;
	
	/**
	 * The two halves of the app bar, filled by loadAppBar; the right list holds the first half of
	 * the favourites. They are shown by the app bar code and hidden again by a double tap.
	 */
	public ListView rightAppBarList = null;
	public ListView leftAppBarList = null;
		
	/**
	 * Intent used to record an app launch request while the screen is locked.
	 */
	Intent pendingIntent = null;
	
	/**
	 * Expandable list created in code in onCreate; rebuildPreferences sets its adapter and adds it
	 * to favoritesLayout.
	 */
	public AppListView groupList;
	
	/**
	 * Single group title; getGroupCount returns this array's length, so the adapter shows exactly
	 * one group.
	 */
	public String[] groupTitles = {"QUICK ACCESS"};
	
	/**
	 * Rebuilt from scratch by rebuildPreferences; the adapter and the child click listener both
	 * read it by position.
	 */
	public ArrayList<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();
	
	/**
	 * Listener used to check when the slideup menu panel is moved.
	 * When it is moved, lets update the arrow icons.
	 */
	private SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() 
	{
	    // When the panel closes, the up arrow is shown on the panel button. The arrow bitmap is
	    // rendered once into the static SvgCache and reused by later collapses and by onCreate.
	    @Override
	    public void onPanelCollapsed(View panel) 
	    {
	    	try
	    	{
		    	//collapsed: show the up arrow
	    		BitmapFactory.Options options = new BitmapFactory.Options();
				
				//get the imagebutton
				ImageButton imgBtnSlidePanel = (ImageButton)favoritesLayout.findViewById(R.id.imgBtnSlidePanel);
				
				//lets get the proper height and width for the icon
				int height = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
				float width = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
				
				if(SvgCache.upArrowBitmap == null)
				{
					// decodeIcon receives the icon's string resource text and its name; the result
					// is stored in SvgCache, so every later screen instance reuses it.
					SvgCache.upArrowBitmap = SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_up_open_big), "ftel_icon_up_open_big", options, false, true, width, height, true, false);
				}
				
				imgBtnSlidePanel.setImageBitmap(SvgCache.upArrowBitmap); 
				DebugUtils.DebugLog.logWarning("slideUpPanelListener", "PanelCollapsed: True", false, true);
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		DebugUtils.DebugLog.logWarning("slideUpPanelListener", "PanelCollapsed: Error", false, true);
	    	}
	    }

	    @Override
	    public void onPanelSlide(View panel, float slideOffset) 
	    {
	    	
	    }

	    // On expand, the down arrow replaces the up arrow, and when no list native ad object
	    // exists the banner is created on first use and asked to load.
	    @Override
	    public void onPanelExpanded(View panel) 
	    {
	    	try
	    	{
	        	//expanded: show the down arrow
	    		BitmapFactory.Options options = new BitmapFactory.Options();
				
				//get the imagebutton
				ImageButton imgBtnSlidePanel = (ImageButton)favoritesLayout.findViewById(R.id.imgBtnSlidePanel);
				
				//lets get the proper height and width for the icon
				int height = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
				float width = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
				
				if(SvgCache.downArrowBitmap == null)
				{
					SvgCache.downArrowBitmap = SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_down_open_big), "ftel_icon_down_open_big", options, false, true, width, height, true, false);
				}

				imgBtnSlidePanel.setImageBitmap(SvgCache.downArrowBitmap); 
				DebugUtils.DebugLog.logWarning("slideUpPanelListener", "PanelExpanded: True", false, true);
				
				try 
				{
					//lets show the advert when the user expands the slider panel
					if(AppHelper.nativeAd == null)
					{
						DebugUtils.DebugLog.logWarning("slideUpPanelListener", "Adverts: nativeAd is null lets show a banner", false, true);
						// The banner is created once per screen instance and kept; its listener
						// adds it to the panel when it loads.
						if(bannerAd == null)
						{
							//create ad view and assign self reference object to it
							bannerAd = new MoPubView(activeScreen);
							
							//setup the ad listener
							bannerAd.setBannerAdListener(bannerListener);
							// activeScreen supplies the context and resources, so the banner
							// belongs to the current screen instance.
							bannerAd.setAdUnitId(activeScreen.getResources().getString(R.string.mopub_banner_id));
						}
						
						// rebuildPreferences sets the banner to GONE once a list native ad is in
						// the adapter, so later expands skip loading it.
						if(bannerAd.getVisibility() == View.VISIBLE)
						{
							bannerAd.loadAd();
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		DebugUtils.DebugLog.logWarning("slideUpPanelListener", "PanelExpanded: Error", false, true);
	    	}
	    }

	    @Override
	    public void onPanelAnchored(View panel) 
	    { 
	    	
	    }

		@Override
		public void onPanelHidden(View panel) 
		{
			
		}
	};
	
	/**
	 * Listener for the banner advert results.
	 */
	public MoPubView.BannerAdListener bannerListener = new MoPubView.BannerAdListener()
	{
		@Override
		public void onBannerClicked(MoPubView banner) 
		{
			DebugUtils.DebugLog.logWarning("Adverts", "onBannerClicked", false, true);
		}

		@Override
		public void onBannerCollapsed(MoPubView banner) 
		{
			DebugUtils.DebugLog.logVerbose("Adverts", "onBannerCollapsed", false, true);
		}

		@Override
		public void onBannerExpanded(MoPubView banner) 
		{
			DebugUtils.DebugLog.logWarning("Adverts", "onBannerExpanded", false, true);
		}

		// A failed banner falls back to the list native ad. adChoice becomes 1, below the
		// threshold of 4 that rebuildPreferences checks before adding the ad row, and a new list
		// ad is requested. With no native ad object at all nothing further is tried.
		@Override
		public void onBannerFailed(MoPubView banner, MoPubErrorCode e) 
		{
			DebugUtils.DebugLog.logError("Adverts", "onBannerFailed: " + e.toString(), false, true);
			try 
			{
				//check to see if native ad is ready to go
				if(AppHelper.nativeAd != null)
				{
					//no banner, so fall back to the native ad
					adChoice = 1;
					DebugUtils.DebugLog.logError("Adverts", "adRandomizer Choice - Check Native Ad (onBannerFailed): " + adChoice, true, true);
					AppHelper.loadListNativeAd(activeScreen);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// A loaded banner is inserted once, at child index 1 of favoritesLayout, so it follows the
		// panel's first child; the parent check stops a reload from adding it a second time.
		@Override
		public void onBannerLoaded(MoPubView banner) 
		{
			DebugUtils.DebugLog.logWarning("Adverts", "onBannerLoaded", false, true);

			try 
			{
				/*
				 * Banner loaded so lets add it to the layout view.
				 * If its not already added
				 */
				if(bannerAd != null)
				{
					if(bannerAd.getParent() == null)
					{
						LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				        
						/*
						 * Lets add the banner ad above the Quick
						 * Access Preferences List when visible in
						 * the sliding drawer
						 */
						int margin = getResources().getDimensionPixelSize(R.dimen.banner_lock_screen_top_margin);
						
						DebugUtils.DebugLog.logInfo(logTag, "Adverts: Banner Top Margin: " + margin, false, true);
						
						//add the banner to the view
						relParams.setMargins(0, margin, 0, 15);
						favoritesLayout.addView(bannerAd, 1, relParams);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Flipped by onPause and set true in onCreate and onResume.
	 */
	boolean paused = false;
	
	/**
	 * Setup new preferences
	 */
	public void rebuildPreferences(boolean checkUserInfo) 
	{
		// Runs on a background thread started by onCreate. It refreshes location and weather when
		// asked, builds the single quick access group, then posts to the UI thread to attach a new
		// adapter and a click listener. Rows are added in this order: weather, phone, an optional
		// native ad, ringer, music, camera, torch.
		try
		{	
			//Lets clear the preference group of items
			groups.clear();
			
			// Read both when building the ringer row and later inside the click listener, where it
			// cycles the mode.
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			try
			{
				/*
				 * Pull user info if possible
				 */
				if(checkUserInfo)
				{
					try 
					{
						// Location is refreshed before the weather fetch, which reads its
						// coordinates from AppHelper.WeatherInfo.
						AppHelper.refreshUserLocation(activeScreen, false);
						AppHelper.fetchWeather(activeScreen, AppHelper.WeatherInfo.latitude, AppHelper.WeatherInfo.longitude, false);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				//lets add new preferences to the preference group
				PreferenceGroup group = new PreferenceGroup();
				
				// The group is marked visible and highlighted; its title comes from a string
				// resource.
				group.title = getString(R.string.lock_screen__text_label__quick_access);
				group.visible = true;
				group.highlighted = true;
				
				PreferenceItem preference;
				
				/*
				 * Weather info
				 */
				preference = new PreferenceItem();
				
				preference.title = getString(R.string.lock_screen__text_label__weather);
				preference.prefKey = null;
				preference.actionable = true;
				preference.enabled = true;
				// With no condition yet, the placeholder text is stored as the condition, so the
				// keyword checks below still run on a non-null string, and both occurrence
				// counters are zeroed.
				if(AppHelper.WeatherInfo.condition == null)
				{
					AppHelper.WeatherInfo.condition = getString(R.string.lock_screen__text_label__unknown);

					preference.title = getString(R.string.lock_screen__text_label__weather);
					preference.summary = getString(R.string.lock_screen__text_label__unknown) + " °C";
					preference.iconRes = getString(R.string.ftel_icon_cloud);
					preference.iconResName = "R.string.ftel_icon_cloud";
					
					try 
					{
						AppHelper.prefs.edit().putInt("getUserLocationOccurrence", 0).apply();
						AppHelper.prefs.edit().putInt("getWeatherOccurrence", 0).apply();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				// Keywords are tried in this order and the first match wins. A lower-cased
				// condition of 'thunderstorm' contains neither sun nor rain, so it lands on the
				// thunder branch, while 'light rain and snow' is labelled as rain. Each branch
				// appends a label to the title and builds the summary from the description and
				// temperature.
				if(AppHelper.WeatherInfo.condition.toLowerCase().contains("sun"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__sunny) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.fa_sun_o);
					preference.iconResName = "R.string.fa_sun_o";
				}
				else if(AppHelper.WeatherInfo.condition.toLowerCase().contains("rain"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__rain) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_water);
					preference.iconResName = "R.string.ftel_icon_water";
				}
				else if(AppHelper.WeatherInfo.condition.toLowerCase().contains("thunder"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__storm) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_cloud_thunder);
					preference.iconResName = "R.string.ftel_icon_cloud_thunder";
				}
				else if(AppHelper.WeatherInfo.condition.toLowerCase().contains("storm"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__storm) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_cloud_thunder);
					preference.iconResName = "R.string.ftel_icon_cloud_thunder";
				}
				else if(AppHelper.WeatherInfo.condition.toLowerCase().contains("snow"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__snow) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_cloud);
					preference.iconResName = "R.string.ftel_icon_cloud";
				}
				else if(AppHelper.WeatherInfo.condition.toLowerCase().contains("clear"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__clear) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_cloud);
					preference.iconResName = "R.string.ftel_icon_cloud";
				}
				else if(AppHelper.WeatherInfo.condition.toLowerCase().contains("cloud"))
				{
					preference.title = preference.title + " (" + getString(R.string.lock_screen__text_label__cloudy) + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_cloud);
					preference.iconResName = "R.string.ftel_icon_cloud";
				}
				else
				{
					//unrecognised condition so display it as is
					preference.title = preference.title + " (" + AppHelper.WeatherInfo.condition + ")";
					preference.summary = AppHelper.WeatherInfo.conditionDescription + " " + AppHelper.WeatherInfo.temperature + "°C";
					preference.iconRes = getString(R.string.ftel_icon_cloud);
					preference.iconResName = "R.string.ftel_icon_cloud";
				}
				
				//lets add it to the preference array
				group.items.add(preference);
				
				//phone quick access
				preference = new PreferenceItem();
				
				preference.title = getString(R.string.lock_screen__text_label__phone);
				preference.summary = getString(R.string.lock_screen__text_label__quick_phone_access);
				preference.prefKey = null;
				preference.actionable = true;
				preference.enabled = true;
				preference.iconRes = getString(R.string.fa_phone);
				preference.iconResName = "R.string.fa_phone";
				
				//lets add it to the preference array
				group.items.add(preference);
				
				//add an advert here if needed
				preference = new PreferenceItem();
				
				// The title 'native_ad' is the marker createChildView looks for when deciding to
				// render the shared advert view in this row.
				preference.title = "native_ad";
				preference.summary = "";
				preference.prefKey = null;
				preference.enabled = true;
				preference.iconRes = getString(R.string.ftel_icon_picture_1);
				preference.iconResName = "R.string.ftel_icon_picture_1";

				//show ad only for the lite version or in advert test mode
				if(((ComboLockService.verifier != null && ComboLockService.verifier.resolveLicenseTier(activeScreen).equalsIgnoreCase("Lite"))) ||
						(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive()))
				{
					// The ad row is only added when no banner exists, the session's adChoice is 1
					// to 3, and the list ad has finished loading. Otherwise the list has no ad
					// row.
					if(bannerAd == null && adChoice < 4)
					{
						DebugUtils.DebugLog.logError("Adverts", "adRandomizer Choice - Check Native Ad: " + adChoice, true, true);
						if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded())
						{
							group.items.add(preference);
							DebugUtils.DebugLog.logInfo("Settings_General Screen", "Adverts: Adview added to ListView.", false, true);
						}
					}
				}
				
				//ringer mode
				preference = new PreferenceItem();
				
				preference.title = getString(R.string.lock_screen__text_label__ringer_mode);
				preference.summary = getString(R.string.lock_screen__text_label__touch_here_to_change_ringer_mode);
				// Each known ringer mode gets its own summary and icon; any other mode keeps the
				// generic summary and no icon.
				if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				{
					preference.summary = getString(R.string.lock_screen__text_label__mode_normal);
					preference.iconRes = getString(R.string.fa_volume_up);
					preference.iconResName = "R.string.fa_volume_up";
				}
				else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				{
					preference.summary = getString(R.string.lock_screen__text_label__mode_vibrate);
					preference.iconRes = getString(R.string.ftel_icon_coverflow_empty);
					preference.iconResName = "R.string.ftel_icon_coverflow_empty";
				}
				else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				{
					preference.summary = getString(R.string.lock_screen__text_label__mode_silent);
					preference.iconRes = getString(R.string.fa_volume_off);
					preference.iconResName = "R.string.fa_volume_off";
				}
				preference.prefKey = null;
				preference.enabled = true;
				
				//lets add it to the preference array
				group.items.add(preference);
				
				preference = new PreferenceItem();
				
				preference.title = getString(R.string.lock_screen__text_label__music);
				preference.summary = getString(R.string.lock_screen__text_label__activate_music);
				preference.prefKey = null;
				preference.enabled = true;
				preference.iconRes = getString(R.string.ftel_icon_music);
				preference.iconResName = "R.string.ftel_icon_music";
				
				//lets add it to the preference array
				group.items.add(preference);
				
				preference = new PreferenceItem();
				
				preference.title = getString(R.string.lock_screen__text_label__camera);
				preference.summary = getString(R.string.lock_screen__text_label__activate_camera);
				preference.prefKey = null;
				preference.enabled = true;
				preference.iconRes = getString(R.string.ftel_icon_camera);
				preference.iconResName = "R.string.ftel_icon_camera";
				
				//lets add it to the preference array
				group.items.add(preference);
				
				preference = new PreferenceItem();
				
				preference.title = getString(R.string.lock_screen__text_label__torch);
				preference.summary = getString(R.string.lock_screen__text_label__activate_torch);
				preference.prefKey = null;
				preference.enabled = true;
				preference.iconRes = getString(R.string.ftel_icon_flashlight);
				preference.iconResName = "R.string.ftel_icon_flashlight";
				
				//lets add it to the preference array
				group.items.add(preference);
				
				preference = new PreferenceItem();
				
				preference.title = "";
				preference.summary = "";
				preference.prefKey = null;
				preference.actionable = false;
				preference.enabled = true;
				
				//add preference group
				groups.add(group);
				
				// The adapter and listener are set on the UI thread. Both branches build the same
				// adapter and differ only in hiding the banner when a list native ad is loaded.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						try 
						{
							if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded())
							{
								// A new adapter is built on each run, so its icon cache matches
								// the current item count of group 0.
								ExpandableAdapter adapter = new ExpandableAdapter(groupTitles, groups);
								adapter.attachActivity((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE), LockScreen.this);

								groupList.setAdapter(adapter);
		
								if(bannerAd != null)
								{
									//hide the banner view
									bannerAd.setVisibility(View.GONE);
								}
								DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed " + 
										"(native ads included)", false, true);
							}
							else
							{
								ExpandableAdapter adapter = new ExpandableAdapter(groupTitles, groups);
								adapter.attachActivity((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE), LockScreen.this);

								groupList.setAdapter(adapter);
								
								DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed " + 
										"(no native ads loaded)", false, true);
							}
							
							// listen for a button click
							groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
							{

								@Override
								public boolean onChildClick(
										ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) 
								{
									try
									{
										// The item is looked up in the shared groups list by
										// position, so the list must not change between building
										// the adapter and the tap.
										PreferenceItem preference = groups.get(groupPosition).items.get(childPosition);
										PreferenceGroup group = groups.get(groupPosition);

										if(preference.actionable)
										{
											// Rows with a preference key toggle their checkbox and
											// save the new state. All other rows are routed by
											// keywords in their lower-cased title.
											if (preference.prefKey != null)
											{
												// toggle the checkbox if one is assigned to us
												if (v != null)
												{
													// The checkbox id is looked up by name at runtime,
													// and the new checked state is saved under the
													// item's prefKey.
													CheckBox checkBox = (CheckBox)v.findViewById(activeScreen.getResources().getIdentifier("checkBox", "id", getPackageName()));
													checkBox.setChecked(!checkBox.isChecked());
													AppHelper.prefs.edit().putBoolean(preference.prefKey, checkBox.isChecked()).apply();
												}
											}
											else if(preference.title.toLowerCase().contains("phone"))
											{
												//lets launch the default phone app
												Intent newIntent = new Intent(Intent.ACTION_DIAL, null);

												// Dial, camera and music are passed with canGuard
												// true, so they wait behind the passcode prompt and
												// launch from validatePattern.
												startGuardedActivity(newIntent, true);
											}
											else if(preference.title.toLowerCase().contains("ringer"))
											{
												//cycle the ringer mode: normal, vibrate, silent
												if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
												{
													audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
													preference.summary = "Mode: Vibrate";
													preference.iconRes = getString(R.string.ftel_icon_coverflow_empty);
													preference.iconResName = "R.string.ftel_icon_coverflow_empty";
												}
												else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
												{
													audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
													preference.summary = "Mode: Silent";
													preference.iconRes = getString(R.string.fa_volume_off);
													preference.iconResName = "R.string.fa_volume_off";
												}
												else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
												{
													audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
													preference.summary = "Mode: Normal";
													preference.iconRes = getString(R.string.fa_volume_up);
													preference.iconResName = "R.string.fa_volume_up";
												}
												
												// The cached icon for this row is dropped so
												// createChildView renders the new mode's icon on the
												// refresh.
												try 
												{
													((ExpandableAdapter)groupList.getExpandableListAdapter()).cachedBitmaps[childPosition] = null;
													((ExpandableAdapter)groupList.getExpandableListAdapter()).notifyDataSetChanged();
												} 
												catch (Exception e) 
												{
													e.printStackTrace();
												}
											}
											else if(preference.title.toLowerCase().contains("camera"))
											{
												//lets launch the default camera app
												Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

												startGuardedActivity(newIntent, true);
											}
											else if(preference.title.toLowerCase().contains("torch"))
											{
												// The torch row only shows a message.
												Toaster.showToast(AppHelper.handler, "This feature is not available", false);
											}
											else if(preference.title.toLowerCase().contains("music"))
											{
												//lets launch the default music app
												Intent newIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
												
												startGuardedActivity(newIntent, true);
											}
										}
										else
										{
											// Non-actionable rows show the message once and then
											// disable the row view, so a second tap does nothing.
											if (v.isEnabled())
											{
												Toaster.showToast(AppHelper.handler, "This feature is not available. Please visit The Upgrade Store to unlock.", false);
												v.setEnabled(false);
											}
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
					            	// Every child click is reported as handled.
					            	return true;
								}
							});
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						finally
						{
							try 
							{
								// The finally block expands group 0 and attaches the list even if
								// building the adapter failed.
								if(!groupList.isGroupExpanded(0)) 
								{
									groupList.expandGroupAnimated(0);
								}
						        favoritesLayout.addView(groupList);
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the current Activity.
	 */
	public void closeScreen() 
	{		
		// Only finishes the activity; views are released later in onDestroy through
		// releaseResources.
		try
		{
			finish();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Used to release resources used by the {@link LockScreen} view.
	 */
	public void releaseResources()
	{
		try 
		{			
			// Called from onDestroy. screenLocked false stops onUserLeaveHint's delayed check from
			// relaunching after this instance goes away.
			screenLocked = false;
			
			webView = null;
			
			//layout views
			adViewLayout = null;
			miscLayout = null;
			knobLayout = null;
			
			underlayNumbersText = null;
			closedStatusText = null;
			underlayClosedText = null;
			openStatusText = null;
			underlayOpenText = null;
			underlaySpinnerText = null;
			spinnerStatusText = null; 
			
			greenLightOff = null;
			redLightOff = null;
			redLightOn = null;
			greenLightOn = null;
			
			knob = null;
			
			System.gc();
			
			// Stopping the clock ends the timer thread that posts time bitmaps to lockGlassView.
			stopClock();
			
			enteredCode = "";
			
			// Only the overlay mode added rootView through windowManager; in the other modes
			// windowManager is null and this step throws and is caught.
			try
			{
				//lets remove the lock screen not the lock service
				windowManager.removeView(rootView);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			try 
			{
				AppHelper.releaseViews(rootView);
				((ViewGroup) rootView).removeAllViews();
				rootView = null;
			}
			catch(Exception e)
			{	
				//ignored, the view is being discarded
			}
			System.gc();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Clearing visibleScreen in finally ends the loops that broadcast
			// ACTION_CLOSE_SYSTEM_DIALOGS, whose condition is visibleScreen != null, and lets the
			// lockout loop stop once credentials are confirmed.
			visibleScreen = null;
		}
	}
	
	/**
	 * Used to schedule relaunching of this application
	 */
	public void scheduleRelaunch()
	{
		// Schedules a 'Relaunch' broadcast to GlobalReceiver six seconds ahead with a wake-up
		// alarm, but only while relaunchCount is below 5. onCreate resets the count to 0 once a
		// lock screen is built, so at most five relaunches follow in a row without a successful
		// start.
		try
		{
			Log.e("Relaunch", "Counter: " + AppHelper.prefs.getInt("relaunchCount", 0));
			
			if(DebugUtils.isDebugAccountActive())
			{
				Toaster.showToastForDuration(uiHandler, "Lock screen encountered a memory issue, now relaunching!", false, 8000); 
			}
				
			if(AppHelper.prefs.getInt("relaunchCount", 0) < 5)
			{
				Intent intent = new Intent(activeScreen, GlobalReceiver.class);
				intent.setAction("Relaunch");
				// A pending broadcast with request code 0 and the same action is the same
				// PendingIntent on every call, so a repeat call replaces the earlier alarm rather
				// than adding a second one.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activeScreen, 0,
				        intent, 0);

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 6);

				// Start alarm
				AlarmManager alarmManager = (AlarmManager) activeScreen.getSystemService(Context.ALARM_SERVICE);
				
				//set wake up if idle to call intent to relaunch delayed
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent); 
				
				// commit writes synchronously, so the new count is stored before callers that kill
				// the process right after this method.
				AppHelper.prefs.edit().putInt("relaunchCount", AppHelper.prefs.getInt("relaunchCount", 0) + 1).commit();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts an Intent, or keeps it pending behind the lock
	 * until the passcode is confirmed.
	 * 
	 * @param appIntent
	 * @param canGuard
	 */
	public void startGuardedActivity(Intent appIntent, boolean canGuard)
	{
		// Clearing presence first also timestamps it, which lets onUserLeaveHint ignore a leave
		// hint that this launch causes within a second.
		try
		{
			setLockPresence(false);
			
			// Unguarded launches start at once and mark the lock present again. pendingIntent is
			// cleared so an older guarded request cannot launch later.
			if(!canGuard)
			{
				pendingIntent = null;
				activeScreen.startActivity(appIntent);
			
				setLockPresence(true);
			}
			else
			{
				// Guarded launches are stored and the screen reverts to the locked look with a
				// passcode prompt; validatePattern launches the stored intent when the lock code
				// matches. showLockedState, called after the green light is switched on, turns
				// both lights off again.
				pendingIntent = appIntent;
				
				ComboLockService.soundPlayer.playSound(6, activeScreen.getApplicationContext());
				
				setGreenLights(true);
				
				showLockedState();
				
				//Lets show a message to use lock screen for authorisation
				infoText.setText("Please confirm your passcode to gain access.");
				
				infoText.setVisibility(View.VISIBLE);
				infoText.setSelected(true);
				
				Toaster.showToastForDuration(uiHandler, "Please confirm your passcode to gain access.", false,
						6000);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Validates the entered combination against the lock, app bar
	 * and app access codes and takes the matching action.
	 */
	public void validatePattern()
	{			
		// Called after every digit or dial fling with the whole entry so far. Checks run in order:
		// the lock code, the app bar code, then each appaccess_ preference. A match sets
		// patternUnlocked so the later checks are skipped. An empty entry or one longer than a
		// long can hold throws NumberFormatException at the first parse and only clears
		// enteredCode.
		try 
		{
			patternUnlocked = false;
			
			// The stored code is a long, so leading zeros are not kept: an entry of '0204' parses
			// to 204 and matches a stored 204.
			if(AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(enteredCode))
			{	
				try 
				{
					if(activeScreen != null && ComboLockService.soundPlayer != null)
					{
						ComboLockService.soundPlayer.playSound(1, activeScreen.getApplicationContext());
					}
					
					setGreenLights(true);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				try
				{
					// With a guarded launch pending, the correct code launches it instead of
					// unlocking. Presence is set true first so the launch is not counted as an
					// evasion, and in status_bar_action mode 2 the screen then closes.
					if(pendingIntent != null)
					{
						showLockedState();
						setLockPresence(true);
						activeScreen.startActivity(pendingIntent);
						pendingIntent = null;
						
						if(AppHelper.prefs.getInt("status_bar_action", 1) == 2)
						{
							closeScreen();
							Log.i("Autostart", "Screen\u00a0Status: validatePattern() moveTaskToBack");
						}
					}
					else
					{
						unlockScreen();
					}
				}
				catch(Exception e)
				{
					// If the launch throws, the screen is unlocked normally instead.
					unlockScreen();
					e.printStackTrace();
				}
				
				patternUnlocked = true;
			}
			
			if(!patternUnlocked)
			{
				if(AppHelper.prefs.getLong("app_bar_pattern", 0) == Long.parseLong(enteredCode))
				{
					if((ComboLockService.verifier != null && !ComboLockService.verifier.preferenceObfuscator.contains
							("allow_apps_access")) || 
							(ComboLockService.verifier != null && ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_apps_access", false)))
					{
						setLockPresence(false);
						
						patternUnlocked = true;
						numbersText.setText("");
				        spinnerStatusText.setText("");	                
				        
				        //clear out the old typed input
				        clearInput();
						
				        //We have unlocked the app access via app bar
						infoText.setText("APP BAR UNLOCKED!");
						
						//lets reset the attempt counters
						failedAttempts = 0;
						totalFailures = 0;
					
						if(ComboLockService.soundPlayer != null)
						{
							ComboLockService.soundPlayer.playSound(6, activeScreen.getApplicationContext());
						}
						
						setGreenLights(true);
						
						//show the app bar once the button animation has finished
						new Thread() 
						{
							@Override
							public void run() 
							{
								try 
							    {
								    try 
								    {
										// The 1.5 second wait lets the button press finish before
										// the bar lists bounce in; the sound plays half a second
										// after that UI update is queued.
										Thread.sleep(1500);
									} 
								    catch (InterruptedException e) 
								    {
										e.printStackTrace();
									}
							    	
							    	runOnUiThread(new Runnable()
							    	{
										@Override
										public void run() 
										{
											try
											{
												Animation a = AnimationUtils.loadAnimation(activeScreen, R.anim.bounce_in_anim);
												rightAppBarList.setVisibility(View.VISIBLE);
												leftAppBarList.setVisibility(View.VISIBLE);
												rightAppBarList.startAnimation(a);
												leftAppBarList.startAnimation(a);
												
												infoText.setText("Double tap anywhere on screen to hide your app bar when ready.");
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
										}
							    	});
							    	
							    	Thread.sleep(500);
							    	
							    	ComboLockService.soundPlayer.playSound(7, activeScreen.getApplicationContext());
							    } 
							    catch (Exception e) 
								{
									e.printStackTrace();
								}
							}
						}.start(); 
					}
					else
					{
						// Shown when the app bar code matches but access is not allowed;
						// patternUnlocked stays false, so the remaining checks still run.
						Toaster.showToastForDuration(uiHandler, "App Bar access not available. Please upgrade.", false, 5000);
					}
				}
			}
			
			if(!patternUnlocked)
			{
				// Scans the onCreate snapshot for keys containing 'appaccess_' whose value equals
				// the entry as a Long. The package name is the key with that prefix removed. A
				// value stored as any other type never equals the Long.
				for(Map.Entry<String, ?> entry : savedPrefs.entrySet())
				{
					if(entry != null && entry.getKey() != null)
					{
						if(entry.getKey().contains("appaccess_") && entry.getValue().equals(Long.parseLong(enteredCode)))
						{
							if((ComboLockService.verifier != null && !ComboLockService.verifier.preferenceObfuscator.contains
									("allow_apps_access")) || 
									(ComboLockService.verifier != null && ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_apps_access", false)))
							{	
								setLockPresence(false); 
								try 
								{
									// Presence is set true only when a launch intent exists for
									// the package. lockPresent then serves as the 'app found' flag
									// below, so the code of an app with no launch intent falls
									// through to the failure branch.
									setLockPresence(getPackageManager().getLaunchIntentForPackage(entry.getKey().replaceAll("appaccess_", "")) != null);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								if(lockPresent)
								{
									numbersText.setText("");
							        spinnerStatusText.setText("");	                
							        
							        //clear out the old typed input
							        clearInput();
									
							        //We have unlocked the app access
									infoText.setText("APP FOUND!");
		
									patternUnlocked = true;
									
									//lets reset the attempt counters
									failedAttempts = 0;
									totalFailures = 0;
									
									if(ComboLockService.soundPlayer != null)
									{
										ComboLockService.soundPlayer.playSound(6, activeScreen.getApplicationContext());
									}
									
									setGreenLights(true);
									
									//launch the app once the button animation has finished
									new Thread() 
									{
										@Override
										public void run() 
										{
											try 
										    {
											    try 
											    {
													Thread.sleep(1500);
												} 
											    catch (InterruptedException e) 
											    {
													e.printStackTrace();
												}
										    							    	
										    	// The launch intent is looked up again on this
										    	// thread after the wait.
										    	final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(entry.getKey().replaceAll("appaccess_", ""));
										    	
										    	startActivity(launchIntent);
										    	
										    	runOnUiThread(new Runnable()
										    	{
													@Override
													public void run() 
													{
														infoText.setText("");
														showLockedState();
													}
										    	});
										    } 
										    catch (Exception e) 
											{
												e.printStackTrace();
											}
										}
									}.start();
									
									// Stops at the first matching app, so one code launches one
									// app.
									break;
								}
							}
							else
							{
								// A matching app code without access shows this toast and the scan
								// goes on to the next key.
								Toaster.showToastForDuration(uiHandler, "App access not available. Please upgrade.", false, 5000);
							}
						}
					}
				}
			}
			if(!patternUnlocked)
			{
				//only treat the entry as wrong once it is as long as the stored pattern
				long pattern = AppHelper.prefs.getLong("lock_pattern", 0);
				String patternStr = "" + pattern;
				// An entry counts as wrong only once its length, as AppHelper.storedLength
				// measures it, reaches the digit count of the saved code. With a saved 204060 (six
				// digits), shorter entries are left to grow.
				if(patternStr.length() <= AppHelper.storedLength(enteredCode))
				{
					numbersText.setText("");
			        spinnerStatusText.setText("");
			        
			        //clear out the old typed input
			        clearInput();

					//count failures to prevent constant inputting of pins
					if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("limited_unlock_enabled", false))
					{
						// With limited unlocking off, failedAttempts is zeroed on every failure,
						// so the lockout below is never reached; totalFailures still grows.
						failedAttempts++;
						totalFailures++;
					}
					else
					{
						failedAttempts = 0;
						totalFailures++;
					}
					
					//after 4 failed attempts disable the lock until the user confirms the account
					if(failedAttempts >= 4)
					{
						// Lockout: onClick and the dial ignore input at 4 or more. Two threads
						// start, one flashing the disabled messages and one prompting for the
						// account password.
						try 
						{
							Toaster.showToastForDuration(uiHandler, "You have exceeded the number of unlock attempts allowed, Combination Lock is now disabled."
									+ " Please confirm your Google account password to gain access to your device.", false, 9000);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						new Thread()
					    {
					        @Override
					        public void run()
					        {
		                        // Runs while nothing has been typed and either this screen is
		                        // still visible or credentials are unconfirmed. Each cycle takes
		                        // about 20.5 seconds: 1.5 s on the red message, then 19 s on the
		                        // confirm prompt.
		                        while(enteredCode.length() < 1 && (visibleScreen != null || !credentialsConfirmed))
		                        {
		                        	uiHandler.post(new Runnable() 
		                        	{
		                        	   @Override
		            			       public void run() 
		            			       {
		            			    	   if(!credentialsConfirmed)
		            			    	   {
		            			    		   infoText.setText("ACCESS DISABLED!");
				            				   
				            				   if(activeScreen != null && ComboLockService.soundPlayer != null)
				            				   {
				            					   ComboLockService.soundPlayer.playSound(2, activeScreen.getApplicationContext());
				            				   }
				            				   
				            				   setRedLights(true);
		            			    	   }
		            			       }
		                        	});
		            		       
		                		   try
		                		   {
		        					  Thread.sleep(1500);
		                		   } 
		                		   catch (InterruptedException e) 
		                		   {
		        					  e.printStackTrace();
		                		   }
		                		   
		                		   uiHandler.post(new Runnable() 
		                		   {
		                			   @Override
		                			   public void run() 
		                			   {
		                				   if(!credentialsConfirmed)
				            			   {
		                					   infoText.setText("PLEASE CONFIRM YOUR DEVICE PASSWORD!");
					            			   setRedLights(false);
				            			   }
		                			   }
		                		   });
					               
					               try 
				            	   {
				                	  Thread.sleep(19000);
				            	   }
				            	   catch(InterruptedException ie)
				            	   {
				            		   ie.printStackTrace();
				            	   }
		                        }
					        }
					    }.start();
					    
					    new Thread()
					    {
					        @Override
					        public void run()
					        {
					        	try 
			            	    {
					           		// After 19.5 seconds, before the message loop's second cycle,
					           		// the first Google account is asked to confirm its password.
					           		// This activity acts as both host and callback, so the answer
					           		// arrives in run.
					           		Thread.sleep(19500);
					           	}
			            	    catch(InterruptedException ie)
			            	    {
			            		    ie.printStackTrace();
			            	    }
		            		   
		            		   uiHandler.post(new Runnable() 
		            		   {
		            			   @Override
		            			   public void run() 
		            			   {
		            				   Account[] accounts = ((AccountManager)getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google");
		            				    // Takes the first account of type com.google, if there is
		            				    // one; with none the loop body never runs and
		            				    // googleAccount keeps its previous value.
		            				    for (int i = 0; 0 < accounts.length; i++) {
		            				        Account account = accounts[i];
		            				        googleAccount = account;
		            				        break;
		            				    }
		            				    
		            				    if(googleAccount != null)
		            				    {
		            				    	// Clearing presence timestamps presenceClearedAt, so a
		            				    	// leave hint within the next second, caused by the
		            				    	// credential screen, is ignored. Presence is restored
		            				    	// once the request is queued.
		            				    	setLockPresence(false);
		            				    	AccountManager.get(activeScreen).confirmCredentials(googleAccount, null, activeScreen, activeScreen, null);
		            				    	setLockPresence(true);
		            				    }
		            			   }
		            		   });
					        }
					    }.start();
					}
					else
					{
						//clear out the old typed input
				        clearInput();
						
						// Below the lockout, the entry is cleared and three things start: a thread
						// that alternates the denied and try-again messages, a thread that may
						// show a native ad dialog, and the failure sound.
						new Thread()
					    {
					        @Override
					        public void run()
					        {
					        	// Each cycle lasts 3 seconds. With limited unlocking on, the loop
					        	// also ends once lockout is reached. Otherwise it ends after the
					        	// counter passes 100, which is about 102 cycles or roughly five
					        	// minutes, unless typing resumes first.
					        	int attemptCount = 0;
					        	/*
					        	 * Flash the denied message until the user starts typing again
					        	 */
		                        while(enteredCode.length() < 1)
		                        {
		                        	uiHandler.post(new Runnable() 
		                        	{
		                        	   @Override
		            			       public void run() 
		            			       {	
		            			    	   try 
		            			    	   {
		            			    		   	infoText.setText("ACCESS DENIED!");
		            			    		   
				            				   setRedLights(true);
		            			    	   } 
		            			    	   catch (Exception e) 
		            			    	   {
		            			    		   e.printStackTrace();
		            			    	   }
		            			       }
		                        	});
		                        	
		                		   try {
		                			   Thread.sleep(1500);
		                		   } catch (InterruptedException e) {
		                			   e.printStackTrace();
		                		   }
		                		   
		                		   uiHandler.post(new Runnable() 
		                		   {
		                			   @Override
		                			   public void run() 
		                			   {
		                				   try 
		                				   {
		                					   infoText.setText("PLEASE TRY AGAIN.");

		                					   setRedLights(false);
		                				   } 
		                				   catch (Exception e) 
		                				   {
		                					   e.printStackTrace();
		                				   }
		                			   }
		                		   });
		                		   
		                		   try 
		                			{
					                	Thread.sleep(1500);
					            	}
					            	catch(InterruptedException ie)
					            	{
					                	ie.printStackTrace();
					            	}
		                		   
		                		   if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("limited_unlock_enabled", false))
		        					{		
		                			   if(failedAttempts >= 4)
		                			   {
		                				   break;
		                			   }
		        					}
		        					else
		        					{
		        						if(attemptCount > 100)
		        						{
		        							break;
		        						}
		        						
		        						attemptCount++;
		        					}
		                        }
					        }
					    }.start();
					    
					    new Thread()
					    {
					        @Override
					        public void run()
					        {
					        	try
					        	{
					        		// No ad is shown when no failure has been recorded, or when
					        		// the user is already typing again.
					        		if(totalFailures < 1)
					        		{
					        			return;
					        		}
					        		else
					        		{
					        			if(enteredCode.length() >= 1)
					        			{
					        				//return and do not show ad
					        				return;
					        			}
					        		}
					        		
					        		try 
					            	{
							            // Loads a dialog ad if none is ready, then gives it 5
							            // seconds before the typing check and the display below.
							            if(AppHelper.dialogNativeAd == null || (AppHelper.dialogNativeAd != null && !AppHelper.dialogNativeAd.isAdLoaded()))
							            {
							            	//Load the ad in the background
								           runOnUiThread(new Runnable()
								            {
												@Override
												public void run() 
												{
													try
													{
														AppHelper.loadDialogNativeAd(activeScreen); 
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
												}
								            });
								            
								            try 
								            {
												Thread.sleep(5000);
											} 
								            catch (InterruptedException e1) 
								            {
												e1.printStackTrace();
											}
							            }
					            	}
		            	    	    catch(Exception e)
		            	    	    {
		            	    		    e.printStackTrace();
		            	    	    }
		            	    	    
		            	    	    //Lets show the native ad
		            	    	    try
		            	    	    {
		            	    	    	// Checked again after the wait, so the dialog is not shown
		            	    	    	// over a new entry.
		            	    	    	if(enteredCode.length() < 1)
		    	                        {
		            	    	    		runOnUiThread(new Runnable()
		    					            {
		    									@Override
		    									public void run() 
		    									{
		    										try
		    										{
		    											AppHelper.showNativeAdDialog(activeScreen, true, true);
		    										}
		    										catch(Exception e)
		    										{
		    											e.printStackTrace();
		    										}
		    									}
		    					            });
		    	                        }
		                        		else
		                        		{
		                        			DebugUtils.DebugLog.logError("Adverts", "User has started typing again lets not show ad.", true, true);
		                        		}
		            	    		}
				                	catch(Exception e)
				                	{
				                		e.printStackTrace();
				                	}
					        	}
					        	catch(Exception e)
		            	    	{
		            	    		e.printStackTrace();
		            	    	}
					        }
					    }.start();
					    
					    runOnUiThread(new Runnable()
			            {
							@Override
							public void run() 
							{
								try 
								{
									if(activeScreen != null && ComboLockService.soundPlayer != null)
									{
										ComboLockService.soundPlayer.playSound(2, activeScreen.getApplicationContext());
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
			            });
					}
				}
			}
		}
		catch(NumberFormatException nfe)
		{
			// Entries that cannot be parsed as a long, such as an empty string or more digits than
			// a long holds, end up here and are discarded.
			nfe.printStackTrace();
			
			//clear the incorrect entry
			enteredCode = "";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the open state, records the unlock event
	 * and closes the lock screen.
	 */
	public void unlockScreen()
	{		
		// Shows the open state and immediately resets the dial and both counters. The analytics
		// event is sent in finally, so it is recorded even when a view is missing. After 1.5
		// seconds a thread marks credentials confirmed and the screen as no longer off; the UI
		// thread then shows an interstitial in mode 2 and closes the screen.
		try
		{
			numbersText.setText("");
	        spinnerStatusText.setText("");
			closedStatusText.setVisibility(View.GONE);
		    openStatusText.setVisibility(View.VISIBLE);
		    
		    //reset the spinner to its original position
		    SafeKnob.angle = 0.0f;
		    // SafeKnob.angle is static, so zeroing it and invalidating the knob redraws the dial
		    // at rest.
		    knob.invalidate();
		    
		    failedAttempts = 0;
		    totalFailures = 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				((ComboApplication)activeScreen.getApplication()).getTracker(ComboApplication.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("Lock Events").setAction("Screen Unlocked.").build());
				
				DebugUtils.DebugLog.logError("Google Analytics", "Event: " + "Screen Unlocked.", false, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		new Thread() 
		{
			@Override
			public void run() 
			{
			    try 
			    {
			    	try 
			    	{
			    		Thread.sleep(1500);
			    	} 
			    	catch (InterruptedException e) 
			    	{
			    		e.printStackTrace();
			    	}
			    	
			    	credentialsConfirmed = true;
			    	// Clearing screenOff means a later onCreate before the next screen-off event
			    	// routes away instead of building the lock, unless the keyguard or a recent
			    	// shutdown sets it again.
			    	ScreenStateReceiver.screenOff = false;    
				
			    	runOnUiThread(new Runnable()
			    	{
			    		@Override
			    		public void run()
			    		{
			    			try
			    			{
			    				if(AppHelper.prefs.getInt("status_bar_action", 1) == 2)
			    				{
			    					AppHelper.showMoPubInterstitial(activeScreen, true, false, false);
			    				}
			    			}
			    			catch(Exception e)
			    			{
			    				e.printStackTrace();
			    			}
			    			finally
			    			{
			    				try
			    				{
			    					// closeScreen runs in finally, so the screen closes even if
			    					// the interstitial call throws.
			    					closeScreen();
			    					Log.i("Autostart", "Screen\u00a0Status: showOpen() moveTaskToBack");
			    				}
			    				catch(Exception e)
			    				{
			    					e.printStackTrace();
			    				}
			    			}
			    		}
			    	});
			    }
			    catch (Exception e2) 
			    {
			    	e2.printStackTrace();
			    }
			}
		}.start();
	}
	
	/**
	 * Incorrect combination has been entered so we must
	 * clear the current UI.
	 */
	public void clearInput() 
	{
		// Does a full reset only when both the typed numbers and the dial value are empty: it
		// hides the status texts, clears enteredCode, zeroes the dial and turns both lights off.
		// onClick sets the numbers text before calling it, so during typing only the info line is
		// hidden.
		try
		{
			infoText.setVisibility(View.GONE);
			
			if(numbersText.getText().length() <= 0 && spinnerStatusText.getText().length() <= 0)
			{
			    closedStatusText.setVisibility(View.GONE);
			    openStatusText.setVisibility(View.GONE);
			    
			    numbersText.setText("");
			    spinnerStatusText.setText("");	                
			    
			    infoText.setVisibility(View.VISIBLE);
			    infoText.setSelected(true);
			    
	    	    //clear the last combination
	    	    enteredCode = "";
	    	    
	    	    //reset the spinner to its original position
	    	    SafeKnob.angle = 0.0f;
	    	    knob.invalidate();
	    	    
	    	    //lets set the lights back to their defaults
	    	    setGreenLights(false);
	    	    setRedLights(false);
			}
			else
			{
				infoText.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the locked state and resets the lights.
	 */
	public void showLockedState()
	{
		// Used before guarded launches and after an app-access launch. Unlike clearInput's full
		// reset, it leaves enteredCode untouched.
		try
		{
			closedStatusText.setVisibility(View.VISIBLE);
			openStatusText.setVisibility(View.GONE);
			numbersText.setText("");
	        spinnerStatusText.setText("");
	        
	        infoText.setVisibility(View.GONE);
	        infoText.setSelected(true);
	        
			closedStatusText.setText("LOCKED");
			
			setGreenLights(false);
			setRedLights(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * We will toggle the lights back and forth depending on
	 * the boolean setting.
	 * 
	 * @param setOn
	 */
	public void setGreenLights(boolean setOn)
	{
		try
		{
			// Visibility is swapped as a pair so exactly one image shows; both are invalidated to
			// force a redraw.
			if(setOn)
			{
				greenLightOn.setVisibility(View.VISIBLE);
				greenLightOff.setVisibility(View.GONE);
			}
			else
			{
				greenLightOn.setVisibility(View.GONE);
				greenLightOff.setVisibility(View.VISIBLE);
			}
			
			greenLightOn.invalidate();
			greenLightOff.invalidate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * This will be used to check if the Lock Screen
	 * is currently in the foreground as the user is
	 * attempting to launch another app.
	 * 
	 * @param present
	 */
	public void setLockPresence(boolean present)
	{
		//lets track if user left lock screen without passing
		Log.e("Screen Status", "setLockScreenPresence status: " + present);
		// presenceClearedAt uses uptimeMillis, which does not jump with wall-clock changes, and
		// only moves on clears, so onUserLeaveHint measures the time since the most recent clear.
		lockPresent = present;
		if(!present)
			presenceClearedAt = SystemClock.uptimeMillis();
	}
	
	/**
	 * Same pairing as setGreenLights, for the red on and off images.
	 */
	public void setRedLights(boolean setOn)
	{
		try
		{
			if(setOn)
			{
				redLightOn.setVisibility(View.VISIBLE);
				redLightOff.setVisibility(View.GONE);
			}
			else
			{
				redLightOn.setVisibility(View.GONE);
				redLightOff.setVisibility(View.VISIBLE);
			}
			
			redLightOn.invalidate();
			redLightOff.invalidate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Button click was pressed so we will assemble the string here.
	 */
	@Override
	public void onClick(View view) 
	{
		// Ignored while locked out (4 or more consecutive failures). The button's tag holds its
		// digit; the shown text and enteredCode are extended separately, then the whole entry is
		// validated.
		try
		{
			if(failedAttempts < 4)
			{
				if(activeScreen != null && ComboLockService.soundPlayer != null)
				{
					ComboLockService.soundPlayer.playSound(3, activeScreen.getApplicationContext());
				}
				
				//vibrate the device on button press
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				final String codeEntered = numbersText.getText() + (String)view.getTag();
				
		    	numbersText.setText(codeEntered);
		    	// Called after the text is set, so clearInput sees non-empty text and only hides
		    	// the info line instead of clearing the code.
		    	clearInput();
		    	   	    
		    	enteredCode += (String)view.getTag();
		    	
		    	validatePattern();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the timer that updates the clock display.
	 */
	public void startClock()
	{
		// Stopping first keeps only one timer alive when onResume runs repeatedly.
		stopClock();
		clockTimer = new Timer();
		
		createClockTask();
		
		// The first tick comes after 3 seconds, then one every second, on the timer's own thread.
		clockTimer.schedule(clockTask, 3000, 1000);
	}
	
	/**
	 * Creates the task that redraws the clock display
	 * every second.
	 */
	public void createClockTask()
	{
		clockTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					if(AppHelper.prefs.getBoolean("toggle_time_view", true) == true)
					{
						// stopClock nulls clockTimer, so a tick already under way cancels its
						// task; the rest of that tick still runs.
						if(clockTimer == null)
						{
							cancel();
						}
						
						if(SvgCache.infoDisplayBitmap == null)
						{
							// Bitmaps are sized to 105% of the glass view and rendered here only
							// if drawKnobHandle has not already cached them.
							SvgCache.infoDisplayBitmap = SvgCache.renderThemedSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_spinner_info_display.svg", "theme_target_gradient", (int)(lockGlassView.getWidth() * 1.05f), (int)(lockGlassView.getHeight() * 1.05f), false);
						}
						
						if(SvgCache.glassEffectBitmap == null)
						{
							SvgCache.glassEffectBitmap = SvgCache.renderThemedSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_display_glass_effect.svg", "", (int)(lockGlassView.getWidth() * 1.05f), (int)(lockGlassView.getHeight() * 1.05f), false);
						}
						
						// The time is drawn off the UI thread onto the cached display and glass
						// bitmaps; only setting the image is posted.
						final Bitmap timeBitmap = BitmapHelper.drawTimeText(SvgCache.infoDisplayBitmap, SvgCache.glassEffectBitmap, activeScreen);
						
						uiHandler.post(new Runnable() 
						{
						   @Override
						   public void run() 
						   {
						       try 
						       {
						    	   lockGlassView.setImageBitmap(timeBitmap);
						    	   lockGlassView.invalidate();
						       	} 
						       	catch (Exception e) 
						       	{
						    	   e.printStackTrace();
						       	}
						   }
						}); 
					}
					else
					{
						// Turning the time view off stops the timer from inside its own task.
						stopClock();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					stopClock();
				}
			}
		};	
	}
	
	/**
	 * Stops the clock from updating any further.
	 */
	public void stopClock()
	{
		// Guarded by clockTimer, so a second call, or a call before startClock, does nothing.
		if(clockTimer != null)
		{
			clockTimer.cancel();
			clockTimer = null;
			clockTask.cancel();
		}
	}
	
	/**
	 * This will be used to show a prompt message to
	 * notify the user of a new version.
	 * 
	 * @param whatsNew
	 */
	private void showUpdateDialog(String whatsNew)
	{
		// Builds the update prompt from the generic dialog layout, whose views are found by name
		// at runtime. The message is HTML, so line breaks in whatsNew must already be <br/> tags.
		try
		{
			String alert;
			
			// An empty whatsNew gives the short message without a change list.
			if(whatsNew.equalsIgnoreCase(""))
			{
				alert = "A new version of Combination Lock is now available on the Google Play Store.<br/><br/>Would you like to update now?";
			}
			else
			{
				alert = "A new version of Combination Lock is now available on the Google Play Store. Update now to get access to the following features/changes:<br/><br/>"
						+ whatsNew + "<br/><br/><br/>Would you like to update now?";
			}
	
			final Dialog dialog = AppHelper.createGenericDialog("Update Available", alert, activeScreen);
	        
	        TextView alertText = (TextView)dialog.findViewById(activeScreen.getResources().getIdentifier("txtTips", "id", activeScreen.getPackageName()));
	        
	        Button actionYesButton = (Button)dialog.findViewById(activeScreen.getResources().getIdentifier("btnOK", "id", getPackageName()));
	        Button actionCancelButton = (Button)dialog.findViewById(activeScreen.getResources().getIdentifier("btnCancel", "id", getPackageName()));
	        
	        alertText.setText(Html.fromHtml(alert));
	        actionYesButton.setText("Update Now");
	        actionCancelButton.setText("Later");
	        
	        actionYesButton.setOnClickListener(new Button.OnClickListener() 
	        {
	        	@Override
	        	public void onClick(View v) 
	        	{
	        		try 
	        		{
	        			activeScreen.startActivity(new Intent(Intent.ACTION_VIEW, Uri
	        				      .parse("market://details?id=com.dorrolor.combination.lock")));
	        		}
	        		catch (Exception e) 
	        		{
	        			e.printStackTrace();
	        		}
	        		finally
	        		{
	        			dialog.dismiss();
	        		}
	        	}
	        });
	        
	        actionCancelButton.setOnClickListener(new Button.OnClickListener() 
	        {
	        	@Override
	        	public void onClick(View v) 
	        	{
	        		try 
	        		{
	        			// Close dialog
	            		dialog.cancel();
	        		} 
	        		catch (Exception e) 
	        		{
	        			e.printStackTrace();
	        		}
	        	}
	        });
	        
	        // The push-in animation starts on the dialog's parent layout right after show.
	        dialog.show();
	        
			//lets get the layout view and do the animation
	        LinearLayout dialogLayout = (LinearLayout)dialog.findViewById(activeScreen.getResources().getIdentifier("dialogParent", "id", getPackageName()));
			Animation pushIn = AnimationUtils.loadAnimation(activeScreen, R.anim.push_in_diag);
			dialogLayout.startAnimation(pushIn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks for a newer published version and reads the
	 * advert intervals, showing the update dialog when needed.
	 */
	private void checkForUpdate()
	{
		// Runs on the worker thread that drew the knob, so the network fetch stays off the UI
		// thread; only the dialog is posted back. The check repeats at most every two hours,
		// tracked by VersionCheckLastDoneAt.
		try
		{			
			//lets see if we have checked for a new version recently
			long gapLimit = 120 * 60 * 1000; 
			
			// On the very first call the timestamp is written now, so the elapsed time below is
			// near zero and that call only records the time without fetching.
			if(!AppHelper.prefs.contains("VersionCheckLastDoneAt"))
			{
				AppHelper.prefs.edit().putLong("VersionCheckLastDoneAt", System.currentTimeMillis()).commit();
				gapLimit = 15 * 60 * 1000;
			}
			
			if(System.currentTimeMillis() - AppHelper.prefs.getLong("VersionCheckLastDoneAt", 0) > gapLimit)
			{
				AppHelper.prefs.edit().putLong("VersionCheckLastDoneAt", System.currentTimeMillis()).commit();
				
				Log.i("Version Check", "Screen Status: execute appVersionDetails()");
		        JSONObject json = AppHelper.fetchAppVersionInfo();
		        
		        // The installed version code is read first and stays the compared value if the
		        // JSON lacks a code.
		        String versionName = activeScreen.getPackageManager().getPackageInfo(activeScreen.getPackageName(), 0).versionName;
				int versionCode = activeScreen.getPackageManager().getPackageInfo(activeScreen.getPackageName(), 0).versionCode;
		        try
		        {
					json.getString("VersionName");
					// From here versionCode holds the published code. If these keys are missing,
					// the installed code remains and the comparison below cannot show the dialog.
					versionCode = json.getInt("VersionCode");
					
					//Check for advert intervals to use
    	    		AppHelper.advertIntervalMinutes = json.optInt("AdvertIntervals", 40);
    	    		
    	    		//Check native ad interval to use
    	    		AppHelper.defaultAlpha = json.optInt("NativeAdDialogIntervals", 20);
    	    		
    	    		//Check for slider panel expand interval
    	    		AppHelper.defaultSpacing = json.optInt("SlidePanelExpandIntervals", 30);
    	    		
    	    		// The three intervals are read in minutes with defaults of 40, 20 and 30 and
    	    		// stored in AppHelper for the advert logic in onCreate.
    	    		Log.w("Version Check", "Screen Status: ADVERT_INTERVAL >> " + AppHelper.advertIntervalMinutes);
    	    		Log.w("Version Check", "Screen Status: NATIVE_AD_DIALOG_INTERVAL >> " + AppHelper.defaultAlpha);
    	    		Log.w("Version Check", "Screen Status: SLIDE_PANEL_EXPAND_INTERVAL >> " + AppHelper.defaultSpacing);
		        } 
		        catch (JSONException e) 
		        {
					e.printStackTrace();
				}
		
		        // get the whats new string
		        final String whatsNew = json.getString("WhatsNew");
		        
		        // Only a published code above the installed one shows the dialog. A missing
		        // WhatsNew makes getString throw first, which the outer catch absorbs.
		        if(versionCode > activeScreen.getPackageManager().getPackageInfo(activeScreen.getPackageName(), 0).versionCode)
		        {
		        	runOnUiThread(new Runnable()
			        {
						@Override
						public void run() 
						{
							try
							{
								Log.i("Version Check", "Screen Status: show new version dialog");
								
								String description;
								if(whatsNew != null)
								{
									// Turns each '/n' sequence in the fetched text into an HTML
									// break for showUpdateDialog.
									description = whatsNew.replaceAll("/n", "<br/>");
								}
								else
								{
									description = "";
								}
								
								showUpdateDialog(description);
			            	}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							try
							{
								// Recorded after showing, whether or not the dialog call
								// succeeded.
								AppHelper.prefs.edit().putBoolean("check_new_version_dialog", false).commit();
			            	}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
			        });
		        }
		        else
		        {
		        	Log.i("Version Check", "Screen Status: no new version available");
		        }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies colours to text label to ensure contrast over background.
	 */
	private void applyTextColors()
    {
		// Main labels take the theme text colour. The underlays reuse its red, green and blue with
		// only the alpha channel of the literal, so they show as faint copies behind the labels.
		try
		{
			//get the current text colour for the theme being used
			final int currentTheme = SvgCache.getThemeTextColor(activeScreen);
			
			//apply the text colour used for the text labels
			numbersText.setTextColor(currentTheme); 
			closedStatusText.setTextColor(currentTheme);
			openStatusText.setTextColor(currentTheme);
			infoText.setTextColor(currentTheme);
			spinnerStatusText.setTextColor(currentTheme);
			
			int alpha = Color.alpha(Color.parseColor("#1fffffff"));
			int apply = Color.argb(alpha, Color.red(currentTheme), Color.green(currentTheme), Color.blue(currentTheme));
			
			underlayNumbersText.setTextColor(apply);
			underlayClosedText.setTextColor(apply);
			underlayOpenText.setTextColor(apply);
			underlaySpinnerText.setTextColor(apply);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Applied a coloured background image to each button
	 * based on the current theme setup by the user.
	 */
	private void applyButtonBackgrounds()
    {
		// Called from the worker thread after layout, so firstButton's measured size is the real
		// one. Both state bitmaps are rendered once at that size and shared by all buttons.
		try
		{
			int widthM = activeScreen.getResources().getDisplayMetrics().widthPixels;
			int heightM;
			
			if(activeScreen.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
			    heightM = activeScreen.getResources().getDisplayMetrics().heightPixels;
			}
			
			final float scaleWidth = firstButton.getMeasuredWidth();
			final float scaleHeight = firstButton.getMeasuredHeight();
			
			float scaleMediaHeight = activeScreen.getResources().getDimensionPixelSize(R.dimen.media_button_height);
			
			/*
			 * Using SVG vector instead of scaling raster images
			 */
			if(SvgCache.buttonDefaultBitmap == null)
			{
				SvgCache.buttonDefaultBitmap = SvgCache.renderButtonBitmap(activeScreen.getApplicationContext(), "drawables/button_default_alt.svg", "theme_target_gradient", scaleWidth, scaleHeight, "");
			}
			
			if(SvgCache.buttonPressedBitmap == null)
			{
				SvgCache.buttonPressedBitmap = SvgCache.renderButtonBitmap(activeScreen.getApplicationContext(), "drawables/button_pressed_alt.svg", "theme_target_gradient", scaleWidth, scaleHeight, "");
			}
			
	    	final Bitmap firstButtonBitmap = SvgCache.buttonDefaultBitmap;
	    	final Bitmap secondButtonBitmap = SvgCache.buttonPressedBitmap;
	    	
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						/*
						 * Each button in the RelativeLayout object
						 * will need its background drawable to be set.
						 */
						for(int i = 0; i < ((RelativeLayout)firstButton.getParent()).getChildCount(); ++i) 
					    {
							// Every child of the keypad's parent is cast to Button; any other
							// child type throws and ends the loop through the outer catch.
							Button nextChild = (Button)((RelativeLayout)firstButton.getParent()).getChildAt(i);
	
					        StateListDrawable stateDrawable = new StateListDrawable();
					         
					        // The pressed state is added before the wildcard because
					        // StateListDrawable picks the first matching entry, and the wildcard
					        // matches every state.
					        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(secondButtonBitmap));
					        stateDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(firstButtonBitmap));
					        try
					        {
					        	nextChild.setBackgroundDrawable(stateDrawable);
					        	nextChild.invalidate();
					        }
					        catch(Exception e)
					        {
					        	e.printStackTrace();
					        }
					    }
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
    }
	
	/**
	 * Sets up the main background image to be used
	 * by the digital display inside the app.
	 */
	private void loadDigitalScreenBackground()
    {
		// Renders the number display background once at screen width and derives a slanted
		// reflection from it. Both are applied on the UI thread to the numbers text's parent and
		// its reflection image.
		try
		{
			BitmapHelper.createDecodeOptions();

			if(SvgCache.numberScreenBitmap == null)
			{
				SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", activeScreen.getResources().getDisplayMetrics().widthPixels, 0, false);
			}
			
			//lets apply a surface reflection to the bitmap
			final Bitmap reflectionBitmap = BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap);
		
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						// The numbers text's parent is the display background, and that layout's
						// own parent holds the reflection image.
						RelativeLayout digitalBackgroundLayout = (RelativeLayout)numbersText.getParent();
						
						ImageView imgDigitalScreenReflection = (ImageView)((RelativeLayout)digitalBackgroundLayout.getParent())
								.findViewById(R.id.imgDigitalScreenReflection);
						
						digitalBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
						imgDigitalScreenReflection.setImageBitmap(reflectionBitmap);
						digitalBackgroundLayout.invalidate();
						imgDigitalScreenReflection.invalidate();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Sets up the main background image to be used
	 * by the ad view area inside the app.
	 */
	private void loadBackgrounds()
    {
		// Prepares three images off the UI thread: the misc background, a flipped copy of its
		// lower half for the ad area, and the centre background chosen by
		// use_center_background_surface_texture.
		try
		{
			//grab our background images for the template layout views
			final BitmapFactory.Options opt = BitmapHelper.createDecodeOptions();
	
			if(SvgCache.miscBackgroundBitmap == null)
			{
				SvgCache.miscBackgroundBitmap = SvgCache.renderMiscBackgroundBitmap(activeScreen.getApplicationContext(), "drawables/lock_misc_bg.svg", "theme_target_gradient", activeScreen.getResources().getDisplayMetrics().widthPixels, 0, false);
			}
		
			if(SvgCache.miscBackgroundCopy == null)
			{
				// The crop below is taken from this separate copy, which is cached as well.
				SvgCache.miscBackgroundCopy = SvgCache.miscBackgroundBitmap.copy(SvgCache.miscBackgroundBitmap.getConfig(), true);
			}
			
			if(SvgCache.centerBackgroundBitmap == null)
			{
				/*
				 * Lets show shader or texture depending on user preference
				 */
				if(!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false))
				{
					SvgCache.centerBackgroundBitmap = SvgCache.renderThemedSvgBitmap(activeScreen.getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", activeScreen.getResources().getDisplayMetrics().widthPixels, 0, false);
				}
				else
				{
					SvgCache.centerBackgroundBitmap = BitmapHelper.loadTexture(opt, activeScreen.getApplicationContext(), 2);
				}
			}
			
			final Bitmap backgroundBitmap = SvgCache.miscBackgroundBitmap;
			final Bitmap newBitmap = SvgCache.miscBackgroundCopy;
			
			// The ad area's measured width bounds the horizontal scale below.
			int widthM = adViewLayout.getMeasuredWidth();
			int heightM = adViewLayout.getMeasuredHeight();
			
			int bitmapHeight = newBitmap.getHeight();
			
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Width: " + widthM, false, true);
				
		    DebugUtils.DebugLog.logDebug("UI Images", "relAdView Height: " + heightM, false, true);
		    
		    DebugUtils.DebugLog.logDebug("UI Images", "relAdView Bitmap Height: " + bitmapHeight, false, true);
		    
		    //only the bottom half of the bitmap is used
		    int targetHeight = (int)(bitmapHeight / 2);
		    
		    DebugUtils.DebugLog.logDebug("UI Images", "new targetHeight: " + targetHeight, false, true);
			
			Matrix m = new Matrix();
			// Crops the rows from targetHeight down. A 600-row bitmap gives rows 300 to 599; for
			// 601 rows targetHeight is 300 and the last row is left out.
			Bitmap bitmap = Bitmap.createBitmap(newBitmap, 0, targetHeight, newBitmap.getWidth(), targetHeight, m, true);
			
			float targetScaleVertical;
			float targetScale;
			float targetScaleHorizontal;
			
			// The crop is exactly targetHeight tall, so this ratio is 1 and the scale is min(width
			// ratio, 1). A 1080-wide bitmap under a 540-wide ad area scales to 0.5, while a
			// narrower bitmap keeps its size.
			targetScaleVertical = (float)targetHeight / (float)bitmap.getHeight();
					
			targetScaleHorizontal = (float)widthM / (float)bitmap.getWidth();
					
			targetScale = Math.min(targetScaleHorizontal, targetScaleVertical);
			
			//scale the cropped bitmap and flip it upside down
			final Bitmap newBitmap2 = BitmapHelper.scaleBitmap(bitmap, targetScale, targetScale);
			// Rotating 180 degrees turns the cropped lower half upside down for the ad area.
			final Bitmap flippedBitmap = BitmapHelper.rotateBitmap(newBitmap2, 180f);
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
				    	surfaceRippleView.setImageBitmap(SvgCache.centerBackgroundBitmap);
				    	surfaceRippleView.invalidate();
						// From API 11 the set plays the alpha animator, which fades the ripple
						// view between full and 70% opacity over 8 seconds and reverses forever.
						// The misc and ad area backgrounds are applied inside this branch as well.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
						    surfaceRippleView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						    
						    /*
							 * Create a ObjectAnimator for the scale x and y  
							 * */
							com.nineoldandroids.animation.ObjectAnimator scaleX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(surfaceRippleView, "scaleX", new float[]{1.1f, 1.3f}); 
							scaleX.setRepeatCount(ValueAnimator.INFINITE);
							scaleX.setRepeatMode(ValueAnimator.REVERSE);
							scaleX.setDuration(10000L);
					
							com.nineoldandroids.animation.ObjectAnimator scaleY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(surfaceRippleView, "scaleY", new float[]{1.1f, 1.3f});
							scaleY.setRepeatCount(ValueAnimator.INFINITE);
							scaleY.setRepeatMode(ValueAnimator.REVERSE);
							scaleY.setDuration(10000L);
							
							com.nineoldandroids.animation.ObjectAnimator alphaAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(surfaceRippleView, "alpha", new float[]{1f, 0.7f}); 
							alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
							alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
							alphaAnimator.setDuration(8000L); 
							
							com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
							animatorSet.setDuration(14000L);
							animatorSet.play(alphaAnimator);
							animatorSet.start();
							
							miscLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
							miscLayout.invalidate();
							adViewLayout.setBackgroundDrawable(new BitmapDrawable(flippedBitmap));
							adViewLayout.invalidate();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
    	catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Sets up the background image to be used
	 * by the knob area inside the app.
	 */
	private void loadBaseBackground()
    {
		// Renders lock_base once at screen width and sets it as the knob layout background on the
		// UI thread.
		try
		{
			if(SvgCache.lockBaseBitmap == null)
			{
				SvgCache.lockBaseBitmap = SvgCache.renderSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_base.svg", "theme_target_gradient", activeScreen.getResources().getDisplayMetrics().widthPixels, 0);
			}
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
				    	knobLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.lockBaseBitmap));
				    	knobLayout.invalidate();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
    	catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Launch call to update the ComboOrb handle image.
	 */
	private void drawKnobHandle(final View view)
	{
		// Last step of the worker thread. With the time view on, the large knob and the time
		// display are drawn; otherwise only the small knob. Both modes may start the glint sweep.
		// It then schedules showing the screen after 1 second, marks it locked after 2.1 seconds,
		// and checks for updates on the calling thread.
		try
		{
			BitmapHelper.createDecodeOptions();
            
			if(AppHelper.prefs.getBoolean("toggle_time_view", true) == true)
			{
				if(SvgCache.knobBitmap == null)
				{
					// Knob bitmaps use the knob layout's laid-out width, which is known because
					// this runs after the first global layout.
					SvgCache.knobBitmap = SvgCache.renderSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_spinner_knob_alt.svg", "theme_target_gradient", knobLayout.getWidth(), 0);
				}
				
				if(SvgCache.infoDisplayBitmap == null)
				{
					SvgCache.infoDisplayBitmap = SvgCache.renderThemedSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_spinner_info_display.svg", "theme_target_gradient", (int)(lockGlassView.getMeasuredWidth() * 1.05f), (int)(lockGlassView.getMeasuredHeight() * 1.05f), false);
				}
				
				if(SvgCache.glassEffectBitmap == null)
				{
					SvgCache.glassEffectBitmap = SvgCache.renderThemedSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_display_glass_effect.svg", "", (int)(lockGlassView.getMeasuredWidth() * 1.05f), (int)(lockGlassView.getMeasuredHeight() * 1.05f), false);
				}
				
				final Bitmap timeBitmap = BitmapHelper.drawTimeText(SvgCache.infoDisplayBitmap, SvgCache.glassEffectBitmap, activeScreen);
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
					    	//update the image scale type to fit the view
					    	knob.setScaleType(ImageView.ScaleType.FIT_CENTER);
					    	lockGlassView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					    	
						    knob.setImageBitmap(SvgCache.knobBitmap);
						    lockGlassView.setImageBitmap(timeBitmap);
						    lockGlassView.invalidate();
						    knob.invalidate();
						    
						    DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Width: " + timeBitmap.getWidth(), false, true);
						    DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Height: " + timeBitmap.getHeight(), false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Width: " + lockGlassView.getMeasuredWidth(), false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Height: " + lockGlassView.getMeasuredHeight(), false, true);
							
						    // Low-density small screens (160 dpi or less and a layout size of 2 or
						    // less from AppHelper) skip the glint.
						    if(BitmapHelper.displayMetrics != null && BitmapHelper.displayMetrics.densityDpi <= 160 && AppHelper.getScreenLayoutSize(activeScreen) <= 2)
						    {
						    	//lets hide the glint for performance
						    	knobRippleView.setVisibility(View.INVISIBLE); 
						    }
						    else
						    {
						    	//lets check the preference if glint should be displayed
							    if(AppHelper.prefs.getBoolean("toggle_glint_animation", true))
							    {
							    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									{
										glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
										
										//sweep the glint across the display
										com.nineoldandroids.animation.ObjectAnimator xTranslate = com.nineoldandroids.animation.ObjectAnimator.ofInt(glintScroll, "scrollX", new int[]{0, knobRippleView.getWidth()}); 
										// Scrolls the glint strip from 0 to the ripple view's
										// width over 3 seconds, after a 3 second delay, reversing
										// forever.
										xTranslate.setDuration(3000);
										xTranslate.setStartDelay(3000);
										xTranslate.setRepeatCount(ValueAnimator.INFINITE);
										xTranslate.setRepeatMode(ValueAnimator.REVERSE);
										
										// Dims the ripple to 30% in 100 ms, once.
										com.nineoldandroids.animation.ObjectAnimator alphaAnimatorGlint = com.nineoldandroids.animation.ObjectAnimator.ofFloat(knobRippleView, "alpha", new float[]{1f, 0.3f});
										alphaAnimatorGlint.setDuration(100); 
										alphaAnimatorGlint.start();
										
										com.nineoldandroids.animation.AnimatorSet animatorSetGlint = new com.nineoldandroids.animation.AnimatorSet();
										animatorSetGlint.play(xTranslate);
										animatorSetGlint.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() 
										{
											@Override
											public void onAnimationStart(com.nineoldandroids.animation.Animator animation) 
											{
											}
											
											@Override
											public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) 
											{
											}
											
											@Override
											public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) 
											{
											}
										});
										animatorSetGlint.start();
									}
							    }
							    else
							    {
							    	knobRippleView.setVisibility(View.INVISIBLE);
							    }
						    }
			            }
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				// Without the time view only the small knob bitmap is rendered and set.
				if(SvgCache.smallKnobBitmap == null)
				{
					SvgCache.smallKnobBitmap = SvgCache.renderSvgBitmap(activeScreen.getApplicationContext(), "drawables/lock_spinner_small_knob_.svg", "theme_target_gradient", knobLayout.getWidth(), 0);
				}
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
					    	//update the image scale type to fit the view
					    	knob.setScaleType(ImageView.ScaleType.FIT_CENTER);
					    	lockGlassView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					    	
					    	knob.setImageBitmap(SvgCache.smallKnobBitmap);
						    
						    if(BitmapHelper.displayMetrics != null && BitmapHelper.displayMetrics.densityDpi <= 160 && AppHelper.getScreenLayoutSize(activeScreen) <= 2)
						    {
						    	//lets hide the glint for performance
						    	knobRippleView.setVisibility(View.INVISIBLE);
						    }
						    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
								
								//sweep the glint across the display
								com.nineoldandroids.animation.ObjectAnimator xTranslate = com.nineoldandroids.animation.ObjectAnimator.ofInt(glintScroll, "scrollX", new int[]{0, knobRippleView.getWidth()}); 
								xTranslate.setDuration(3000);
								xTranslate.setStartDelay(3000);
								xTranslate.setRepeatCount(ValueAnimator.INFINITE);
								xTranslate.setRepeatMode(ValueAnimator.REVERSE);
								
								com.nineoldandroids.animation.ObjectAnimator alphaAnimatorGlint = com.nineoldandroids.animation.ObjectAnimator.ofFloat(knobRippleView, "alpha", new float[]{1f, 0.3f});
								alphaAnimatorGlint.setDuration(100); 
								alphaAnimatorGlint.start();
								
								com.nineoldandroids.animation.AnimatorSet animatorSetGlint = new com.nineoldandroids.animation.AnimatorSet();
								animatorSetGlint.play(xTranslate);
								animatorSetGlint.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() 
								{
									@Override
									public void onAnimationStart(com.nineoldandroids.animation.Animator animation) 
									{
									}
									
									@Override
									public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) 
									{
									}
									
									@Override
									public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) 
									{
									}
								});
								animatorSetGlint.start();
							}
			              }
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			
			//set ready to show knob
			uiHandler.postDelayed(new Runnable() 
		    {
			   @Override
	           public void run() 
	           {
	        	   try 
	        	   {
					// knobReady and the visible root view come together, one second after the
					// drawing was queued; rootView was made invisible in onCreate.
					knobReady = true;
					view.setVisibility(View.VISIBLE);
					
					try 
					{
						/*
						 * We will show rating nag if applicable
						 */
						AppHelper.showRatingNag(activeScreen);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					new Thread()
				    {
				        @Override
				        public void run()
				        {
				        	try
				        	{
				        		int cycleCount = 0;
				        		DebugUtils.DebugLog.logDebug("Adverts", "Get ready to show Native Ad Dialog", false, true);
				        		// Waits one second at a time for the dialog native ad. After 12
				        		// waits, about 12 seconds, it stops waiting and calls the dialog
				        		// anyway.
				        		while((AppHelper.dialogNativeAd == null) || (AppHelper.dialogNativeAd != null && !AppHelper.dialogNativeAd.isAdLoaded()))
	    		            {
				        			DebugUtils.DebugLog.logDebug("Adverts", "Waiting for Native Ad Dialog", false, true);
		    		            	try 
					            	{
							           Thread.sleep(1000);
					            	}
		    		            	catch(InterruptedException ie)
		    		            	{
		    		            		ie.printStackTrace();
		    		            	}
				        			
		    		            	if(cycleCount > 10)
		    		            	{
		    		            		break;
		    		            	}
		    		            	else
		    		            	{
		    		            		++cycleCount;
		    		            	}
					            }
				        		
				        		runOnUiThread(new Runnable()
					            {
									@Override
									public void run() 
									{
										try
										{
											AppHelper.showNativeAdDialog(activeScreen, true, false);
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
					            });
				        	}
				            catch(Exception e)
				            {
					            e.printStackTrace();
				            }
			            }
				    }.start();
				} 
	        	catch (Exception e) 
	        	{
					e.printStackTrace();
				}
	           }  
		     
		   }, 1000);  
			
			uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
		        	try
		        	{
		        		// screenLocked only becomes true 2.1 seconds after drawing starts, so
		        		// onUserLeaveHint's evasion check does not apply before then.
		        		screenLocked = true;
		        		
		        		((ComboApplication)activeScreen.getApplication()).getTracker(ComboApplication.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder()
					    .setCategory("Lock Events").setAction("Screen Locked.").build());
						
						DebugUtils.DebugLog.logError("Google Analytics", "Event: " + "Screen Locked.", false, true);
		        	}
		        	catch(Exception e)
		        	{
		        		e.printStackTrace();
		        	}
				}
			}, 2100);
			
			try
			{
				//lets attempt to check for updates
				checkForUpdate();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadAppBar()
	{
		// Runs off the UI thread. It lists all launcher activities, keeps those whose package
		// appears as fav_app_name in the app_bar_list JSON, splits them across the two lists and
		// sets the adapters on the UI thread. A missing or malformed list returns early, and the
		// lists get no adapter.
		new Thread() 
		{
			@Override
		    public void run() 
		    {
		        try 
		        {
        	        //Lets get the list of apps the user has already stored
			        ArrayList<AppEntry> appBar = getAppBarList();
			        String items = AppHelper.prefs.getString("app_bar_list", "");
			                        
			        JSONArray favoritesList = null;
			        try 
			        {
					    // The default empty string is not valid JSON, so with no stored list this
					    // throws, favoritesList stays null and the method returns below.
					    favoritesList = new JSONArray(items);
					} 
			        catch (JSONException e) 
			        {
					    e.printStackTrace();
					}
			        
			        //nothing to show without a stored favorites list
			        if(favoritesList == null || favoritesList.length() <= 0)
			        {
			        	return;
			        }
			        
		        	/*
		        	 * Travers through the list which we have returned
		        	 * and check each item if it is found in the favorites
		        	 * string. If not remove it from the visible list.
		        	 */
					for(int i = 0; i < appBar.size(); ++i)
			    	{
			    		try 
			    		{
			    			boolean isInFavorites = false;
			    			if(favoritesList != null && favoritesList.length() > 0)
			    			{
			    				 for (int x = 0; x < favoritesList.length(); ++x)
				    			    {
				    			    	JSONObject object = null;
				    					try 
				    					{
				    						// Package names are compared ignoring case; an entry
				    						// without fav_app_name throws and is skipped.
				    						object = favoritesList.getJSONObject(x);
				    						
				    						//lets keep any app that matches the favorites list stored
				    						if(object.getString("fav_app_name").equalsIgnoreCase(appBar.get(i).packageName))
				    						{
				    							isInFavorites = true;
				    						}
				    					} 
				    					catch (Exception e) 
				    					{
				    						e.printStackTrace();
				    					}
				    			    }
			    			}
			    			if(!isInFavorites)
			    			{
			    				// Removing shifts later items down, so i is stepped back to
			    				// examine the item that now sits at this index.
			    				appBar.remove(i);
			    				
			    				//lets decrease the i value as we have removed an item
			    				--i;
			    			}
		    		    } 
			    		catch (Exception e) 
						{
							e.printStackTrace();
						}
			    	}
				        
				    ArrayList<AppEntry> appList1 = new ArrayList<AppEntry>(); 
				    ArrayList<AppEntry> appList2 = new ArrayList<AppEntry>(); 
				    
				    // The subList views are copied into new lists, so the adapters do not depend
				    // on appBar. With 5 favourites the right list gets indices 0 and 1.
				    appList1.addAll(appBar.subList(0, appBar.size() / 2));
				    
				    /*
				     * The second list takes the rest, so with an odd
				     * count it holds one item more.
				     */
				    appList2.addAll(appBar.subList(appBar.size() / 2, appBar.size()));
				    
				    //send the results to the view
				    runOnUiThread(new Runnable()
		            {
						@Override
						public void run() 
						{
							try
							{
								// The adapters get the application context rather than the
								// activity.
								AppListAdapter appToAdapter1 = new AppListAdapter(activeScreen.getApplicationContext(), appList1);
								
								rightAppBarList.setDivider(null);
								leftAppBarList.setDivider(null);
						        
								rightAppBarList.setAdapter(appToAdapter1);
								
								rightAppBarList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view,
										    int position, long id) 
									{
										try 
										{
											// App bar taps launch without the passcode prompt
											// (canGuard false). Presence is cleared and restored
											// around the launch so the leave hint is ignored.
											setLockPresence(false);
											AppEntry appInformation = appList1.get(position);
								        	
											Intent newIntent = getPackageManager().getLaunchIntentForPackage(appInformation.packageName);
												
											startGuardedActivity(newIntent, false);
											
											setLockPresence(true);
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
									}
								});
								
								AppListAdapter appToAdapter2 = new AppListAdapter(activeScreen.getApplicationContext(), appList2);
								leftAppBarList.setAdapter(appToAdapter2);
								
								leftAppBarList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view,
										     int position, long id) 
									{
										try 
										{
											setLockPresence(false);
											
											AppEntry appInformation = appList2.get(position);
								        	
											Intent newIntent = getPackageManager().getLaunchIntentForPackage(appInformation.packageName);
												
											startGuardedActivity(newIntent, false);
											
											setLockPresence(true);
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
									}
								});
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
		            }); 
					
		        }
                catch (Exception e) 
		        {
			        e.printStackTrace();
		        }  
		    }
		}.start();
	}
	
	private ArrayList<AppEntry> getAppBarList() 
	{
		// Every launcher activity is returned, so an app with several launcher entries appears
		// once per entry.
		ArrayList<AppEntry> apps = loadInstalledApps(true);
		final int max = apps.size();
		for (int i=0; i<max; i++) 
		{
		    apps.get(i).reset();
		}
		return apps;
	}
	
	private ArrayList<AppEntry> loadInstalledApps(boolean includeSysApps) 
	{
	    ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
	    
		getPackageManager().getInstalledPackages(0);

	    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    // Queries activities for ACTION_MAIN with CATEGORY_LAUNCHER, the entries a home screen
	    // shows; the label and icon of each are loaded through the package manager.
	    List<ResolveInfo> availableActivities = getPackageManager().
	            queryIntentActivities(mainIntent, 0);

	    for(ResolveInfo ri:availableActivities) 
	    {
	    	AppEntry appInfo = new AppEntry();
	    	
    		appInfo.label = ri.loadLabel(getPackageManager()).toString();
    		appInfo.packageName = ri.activityInfo.packageName;
    		appInfo.icon = ri.loadIcon(getPackageManager());
    	
    		apps.add(appInfo);
	    }
	    return apps;
	}
	
	/**
	 * Row adapter for the app bar lists; it keeps its own reference to the list it was built with.
	 */
	private class AppListAdapter extends ArrayAdapter<AppEntry> 
	{
	    private ArrayList<AppEntry> apps;

	    private boolean unusedFlag = false;

	    public AppListAdapter(Context context, ArrayList<AppEntry> apps) 
	    {
	        super(context, 0, apps);
	    
	        this.apps = apps;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        try 
	        {
		    	LayoutInflater mInflater = (LayoutInflater)activeScreen.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	
		    	// A new row is inflated on every call and convertView is not reused. The row's
		    	// checkbox is hidden because app bar rows do not toggle.
		    	View openView = mInflater.inflate(activeScreen.getResources().getLayout(R.layout.app_list), null);
		    	
		    	AppEntry info = apps.get(position);
		    	
		    	TextView applicationName = (TextView)openView.findViewById(R.id.txtNowPlayingTitle);
		    	ImageView imageIcon = (ImageView)openView.findViewById(R.id.nowplaying_row_icon);
		    	

		    	if(applicationName != null)
		    	{
		    		applicationName.setText(info.label);
		    	}
		    	
		    	imageIcon.setImageDrawable(info.icon);
		    	
		    	try
		    	{
			    	CheckBox itemCheckbox = (CheckBox)openView.findViewById(R.id.chkItem);
			    	itemCheckbox.setVisibility(View.GONE);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    	
				return openView;
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
	        // Returns null only when building the row failed.
	        return null;
	    }
	}
	
	/**
	 * Holder for one launcher entry; label, packageName and icon are what the app bar uses.
	 */
	public class AppEntry 
	{
	    private String label = "";
	    private String packageName = "";
	    private String unusedTextAlt = "";
	    private String unusedText = "";
	    private Drawable icon;
	    private int unusedCount = 0;

	    private void reset() {}
	}
	
/**
 * Adapter for the quick access list, built from the groups list. It caches one rendered icon per
 * child position of group 0 and a single shared native ad view.
 */
public class ExpandableAdapter extends AppListView.GroupListener
{
    private String[] groups;

    Bitmap[] bitmaps = new Bitmap[2]; 
    private RelativeLayout.LayoutParams headerParams = null;
    
    private ArrayList<PreferenceItem> children;
    private ArrayList<PreferenceGroup> items;
    private Activity activity;
    View nativeAdView;
    
    /**
     * Base text sizes in pixels, measured from the first inflated row and shared by every later
     * row and header.
     */
    float title = 0.0f;
    float summary = 0.0f;
    
    /**
     * Sized to group 0's item count at construction, and child positions index it directly, so a
     * new adapter is needed whenever the item list changes, as rebuildPreferences does.
     */
    Bitmap[] cachedBitmaps;
    
    public ExpandableAdapter(String[] groups, ArrayList<PreferenceGroup> items)
    {
    	this.groups = groups;
    	this.items = items;
    	
    	// items must be non-empty, since the constructor reads group 0.
    	cachedBitmaps = new Bitmap[this.items.get(0).items.size()];
    	
    	DebugUtils.DebugLog.logInfo(logTag, "MyExpandableAdapter: cachedBitmaps.length = " + cachedBitmaps.length, false, true);
    }
    
    public void attachActivity(LayoutInflater inflater, Activity activity)
    {
    	this.activity = activity;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public View createChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent)
    {        
        ViewHolder holder = null;
        this.children = (ArrayList<PreferenceItem>) this.items.get(groupPosition).items;
        final PreferenceItem item = children.get(childPosition);
        // Converts 30 dp and 5 dp to pixels with +0.5 rounding: at density 2.0 these are 60 and 10
        // px.
        int dp5 = (int) (30 * AppHelper.displayMetrics.density + 0.5f);
        int dp2 = (int) (5 * AppHelper.displayMetrics.density + 0.5f);
        //views tagged with an Integer are the native ad view and are not reused
        if ((convertView != null && (convertView == null || !(convertView.getTag() instanceof Integer)))) 
        {
            // Only views tagged with a ViewHolder are reused. The native ad view carries an
            // Integer tag, so a new row is inflated instead of casting it.
            holder = (ViewHolder) convertView.getTag();
        } 
        else 
        {
            //lets setup the view holders
            holder = new ViewHolder();

            //lets apply our custom row
            LayoutInflater mInflater = (LayoutInflater)activeScreen.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows inflate the quick_access_view layout, found by name, and use a hardware layer
            // from API 11.
            convertView = mInflater.inflate(
            		activeScreen.getResources().getIdentifier("quick_access_view", "layout", getPackageName())
            		, null);
            
            try 
            {
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	{
            		convertView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            	}
			} 
            catch (Exception e1) 
            {
				e1.printStackTrace();
			}
            
            // Rows do not take focus, so list clicks reach the expandable list's child click
            // listener.
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);
            convertView.setPadding(dp5, dp2, dp5, dp2);

            holder.icon = (ImageView)convertView.findViewById(activeScreen.getResources().getIdentifier("pref_icon", "id", getPackageName()));
            holder.title = (TextView)convertView.findViewById(activeScreen.getResources().getIdentifier("title", "id", getPackageName()));
            holder.summary = (TextView)convertView.findViewById(activeScreen.getResources().getIdentifier("summary", "id", getPackageName()));
            holder.checkBox = (CheckBox)convertView.findViewById(activeScreen.getResources().getIdentifier("checkBox", "id", getPackageName()));

            // The checkbox is non-clickable for the same reason; taps toggle it through the list's
            // listener instead.
            holder.checkBox.setFocusable(false);
            holder.checkBox.setFocusableInTouchMode(false);
            holder.checkBox.setClickable(false);
            
            //Create our own font settings for text
            if(holder.title != null)
            {
            	holder.title.setGravity(Gravity.CENTER_VERTICAL);
            	
            	// The first row's text size minus DebugUtils.letterSpacing is kept. Converting it
            	// back by density and dividing by 1.03 slightly shrinks the text: 40 px at density
            	// 2.0 becomes about 19.4 sp.
            	if(title == 0.0f)
            	{
                	title = holder.title.getTextSize() - DebugUtils.letterSpacing;
            	}
                
                float titleHDP = title / AppHelper.displayMetrics.density;
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleHDP / 1.03f);
                holder.title.setTypeface(DebugUtils.getFont(activeScreen, 1));
            }
            
            if(holder.summary != null)
            {
            	holder.summary.setGravity(Gravity.CENTER_VERTICAL);
            	
            	if(summary == 0.0f)
            	{
                	summary = holder.summary.getTextSize() - DebugUtils.letterSpacing;
            	}
            	
                float summaryHDP = summary / AppHelper.displayMetrics.density;
                holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, summaryHDP / 1.03f);
                holder.summary.setTypeface(DebugUtils.getFont(activeScreen, 1));
            }
            
            convertView.setTag(holder);
        }
        
        try
        {
        	convertView.setVisibility(View.VISIBLE);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        try
        {
        	// lets set the data from our class object
        	if (holder != null) 
        	{
        		if (holder.icon != null) 
        		{
        			// Non-actionable rows hide their icon.
        			if (!item.actionable) 
        			{
        				holder.icon.setVisibility(View.GONE);
        			} 
        			else 
        			{
        				holder.icon.setVisibility(View.VISIBLE);
        			}
        		}

        		try 
        		{
        			holder.extraIcon.setVisibility(View.GONE);
        			holder.subtitle.setVisibility(View.GONE);
        			holder.footer.setVisibility(View.GONE);

        			if(holder.adChoices != null)
        			{
        				holder.adChoices.setVisibility(View.GONE);
        			}
        			convertView.setVisibility(View.VISIBLE);
        		} 
        		catch(Exception e) 
        		{}

        		if (holder.title != null) 
        		{
        			holder.title.setTextColor(Color.WHITE);

        			holder.title.setText(item.title);
        		}
        		if(holder.summary != null)
        		{
        			holder.summary.setTextColor(Color.WHITE);
        			holder.summary.setText(item.summary);
        		}

        		// Rows with a preference key show a checkbox read from saved prefs, defaulting to
        		// the item's checked value.
        		if (holder.checkBox != null && item.prefKey != null) 
        		{
        			holder.checkBox.setChecked(AppHelper.prefs.getBoolean(item.prefKey, item.checked));
        			holder.checkBox.setVisibility(View.VISIBLE);
        		} 
        		else if(item.prefKey == null) 
        		{
        			holder.checkBox.setVisibility(View.GONE);
        		}

        		
        		if(holder.icon != null)
        		{
        			holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        			
        			//render the icon once and cache it
        			if(cachedBitmaps[childPosition] == null)
        			{
        				// The icon is rendered once per position. Its size comes from the title
        				// size divided by density and 1.2, and from half the row's unconstrained
        				// measured height.
        				BitmapFactory.Options options = new BitmapFactory.Options();
        				float textSizeHDPI = title / AppHelper.displayMetrics.density;
        				convertView.measure(0, 0);
	        			cachedBitmaps[childPosition] = SvgCache.decodeIcon(activeScreen, item.iconRes, item.iconResName,
	        					options, false, item.enabled, textSizeHDPI / 1.2f, (int)(convertView.getMeasuredHeight() / 2), true, false);
        			}
        			
        			if(cachedBitmaps[childPosition] != null)
        			{
        				holder.icon.setImageBitmap(cachedBitmaps[childPosition]);
        			}
        		}
        	} 
        	
        	/*
        	 * Lets show ad as needed
        	 */
        	if(item.title.toLowerCase().contains("native_ad"))
        	{
        		// The ad row is shown only for the Lite tier, or in advert test mode with a debug
        		// account, and only once the list ad has loaded; otherwise the row view is hidden.
        		if(((ComboLockService.verifier != null && ComboLockService.verifier.resolveLicenseTier(activeScreen).equalsIgnoreCase("Lite"))) || 
            			(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive()))
            	{
	            	//Ad ready to be shown so lets do that!
	    			if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded())
	    			{
		            	// Create native UI using the ad metadata.
			    		String adTitle = AppHelper.nativeAd.getAdTitle();
			            NativeAd.Image adIcon = AppHelper.nativeAd.getAdIcon();
			            String adSubtitle = AppHelper.nativeAd.getAdSocialContext();
			            String adCallToAction = AppHelper.nativeAd.getAdCallToAction();
			            String adBody = AppHelper.nativeAd.getAdBody();
	
			            // The ad view is built once per adapter; later calls return the same view.
			            if(nativeAdView == null)
		    			{
				            LayoutInflater mInflater = (LayoutInflater)activeScreen.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				            nativeAdView = mInflater.inflate(
				            		activeScreen.getResources().getIdentifier("quick_access_native_ad_view", "layout", getPackageName())
				            		, null);
				            
				            try 
				            {
				            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				            	{
				            		nativeAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				            	}
							} 
				            catch (Exception e1) 
							{
								e1.printStackTrace();
							}
				            
				            nativeAdView.setFocusable(false);
				            nativeAdView.setFocusableInTouchMode(false);
				            nativeAdView.setPadding(dp5, dp2, dp5, dp2);
				            
				            // The ad view's parts are found by name in
				            // quick_access_native_ad_view, and any part that is absent is skipped.
				            TextView nativeAdTitle = (TextView)nativeAdView.findViewById(activeScreen.getResources().getIdentifier("title", "id", getPackageName()));
				            TextView nativeAdBody = (TextView)nativeAdView.findViewById(activeScreen.getResources().getIdentifier("summary", "id", getPackageName()));
				            ImageView nativeAdIcon = (ImageView)nativeAdView.findViewById(activeScreen.getResources().getIdentifier("pref_icon", "id", getPackageName()));
				            ImageView nativeAdMediaView = (ImageView)nativeAdView.findViewById(activeScreen.getResources().getIdentifier("imgAdIcon", "id", getPackageName()));
				            TextView txtAdAction = (TextView)nativeAdView.findViewById(activeScreen.getResources().getIdentifier("txtAdAction", "id", getPackageName()));
				            TextView txtAdChoice = (TextView)nativeAdView.findViewById(activeScreen.getResources().getIdentifier("txtAdChoice", "id", getPackageName()));
			            
			            	//Create our own font settings for text
	        	            if(nativeAdTitle != null)
	        	            {
	        	            	nativeAdTitle.setText(adTitle);
	        	            	nativeAdTitle.setGravity(Gravity.CENTER_VERTICAL);
	        	            	// The title stays on one line and scrolls as a marquee up to 3
	        	            	// times; setSelected starts the marquee.
	        	            	nativeAdTitle.setLines(1);
	        	                nativeAdTitle.setMarqueeRepeatLimit(3);
	        	                nativeAdTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        	                nativeAdTitle.setSelected(true);
	        	            	
	        	                nativeAdTitle.setTextColor(Color.WHITE);
	        	                
	        	            	nativeAdTitle.setGravity(Gravity.CENTER_VERTICAL);
	        	            	
	        	            	if(title == 0.0f)
	        	            	{
	        	                	title = nativeAdTitle.getTextSize() - DebugUtils.letterSpacing;
	        	            	}
	        	                
	        	                float titleHDP = title / AppHelper.displayMetrics.density;
	        	                nativeAdTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleHDP / 1.03f);
	        	                nativeAdTitle.setTypeface(DebugUtils.getFont(activeScreen, 1));
	        	            }
	        	            
	        	            if(nativeAdBody != null)
	        	            {
	        	            	nativeAdBody.setText(adBody);
	        	            	nativeAdBody.setTextColor(Color.WHITE);
	        	            	
	        	            	nativeAdBody.setGravity(Gravity.CENTER_VERTICAL);
	        	            	
	        	            	if(summary == 0.0f)
	        	            	{
	        	                	summary = nativeAdBody.getTextSize() - DebugUtils.letterSpacing;
	        	            	}
	        	            	
	        	                float summaryHDP = summary / AppHelper.displayMetrics.density;
	        	                nativeAdBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, summaryHDP / 1.03f);
	        	                nativeAdBody.setTypeface(DebugUtils.getFont(activeScreen, 1));
	        	            }
	        	            
	        	            if(txtAdAction != null)
	        	            {
	        	            	txtAdAction.setText(adCallToAction);
	        	            	txtAdAction.setTextColor(Color.parseColor("#00BCC5"));
	        	            	txtAdAction.setVisibility(View.VISIBLE);
	        	            }
			
				            // Download and display the ad icon.
			                if(nativeAdIcon != null)
			                {
				                // Downloading and displaying the icon is left to the ad library.
				                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
				                nativeAdIcon.setVisibility(View.VISIBLE);
			                }
			
			                //hide the image for now
			                if(nativeAdMediaView != null)
			                {
			                	nativeAdMediaView.setVisibility(View.GONE);
			                }
			                
			                if(txtAdChoice != null)
			                {
			                	// Add adChoices icon
			                	AdChoicesView adChoicesView = new AdChoicesView(activeScreen, AppHelper.nativeAd, true);
			                	adChoicesView.setLayoutParams(txtAdChoice.getLayoutParams());
			                	
			                	try
			                	{
			                		adChoicesView.setVisibility(View.VISIBLE);
                            		((RelativeLayout)txtAdChoice.getParent()).addView(adChoicesView, 0);
			                	}
                            	catch(Exception e)
                            	{
                            		e.printStackTrace();
                            	}
			                }
			
			                // Register the icon and CTA text to listen for clicks.
			                List<View> clickableViews = new ArrayList<View>();
			                // Only the icon and the call-to-action text are registered as
			                // clickable parts of the ad.
			                clickableViews.add(nativeAdIcon);
			                clickableViews.add(txtAdAction);
			                
			                AppHelper.nativeAd.registerViewForInteraction(nativeAdView, clickableViews);
				            
				            DebugUtils.DebugLog.logInfo(logTag, "Advert added to ListView", false, true);
				            
				            nativeAdView.setVisibility(View.VISIBLE);
			            
				            //Set the tag number so we dont do this again
			            	nativeAdView.setTag(1);
		    			}
			            
		    			return nativeAdView;
	    			}
	    			else
	    			{
	    				convertView.setVisibility(View.GONE);
	            	}
            	}
        		else
            	{
        			convertView.setVisibility(View.GONE);
            	}
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        	        		
        return convertView;
    }

    @Override
    public int getChildItemCount(int groupPosition)
    {
    	int result = 0;
    	
    	try
    	{
    		// An index outside the groups list is caught and reported as zero children.
    		result = items.get(groupPosition).items.size();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return result;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return null; 
    }

    @Override
    public int getGroupCount()
    {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        PreferenceGroup visibleGroup = items.get(groupPosition);
        
        // Header padding is 10 dp horizontally and 5 dp vertically, rounded the same way as the
        // rows.
        int dp5 = (int) (10 * AppHelper.displayMetrics.density + 0.5f);
        int dp2 = (int) (5 * AppHelper.displayMetrics.density + 0.5f);
        
        if (convertView != null && convertView.getTag() != null) 
        {
            holder = (ViewHolder) convertView.getTag();
        } 
        else 
        {
            //lets setup the view holders
            holder = new ViewHolder();

            //lets apply our custom header row
            LayoutInflater mInflater = (LayoutInflater)activeScreen.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
            		activeScreen.getResources().getIdentifier("preference_view_header", "layout", getPackageName())
            		, null);
            
            convertView.setFocusable(false);
            convertView.setClickable(false);
            convertView.setFocusableInTouchMode(false);
            convertView.setPadding(dp5, dp2, dp5, dp2);
            
            //lets use the svg bitmap as header background
            float width = getResources().getDisplayMetrics().widthPixels;
            
            if(SvgCache.groupHeaderBitmap == null)
            {
            	// Rendered once at screen width and a height of 2 pixels, then drawn at alpha 50
            	// of 255 as the header background.
            	SvgCache.groupHeaderBitmap = SvgCache.renderThemedSvgBitmap(activeScreen, "drawables/preference_header_bg.svg", "SVGID_1_", (int)width, (int)2f, false);
            }
            
            BitmapDrawable background = new BitmapDrawable(SvgCache.groupHeaderBitmap);
            background.setAlpha(50);
            convertView.setBackgroundDrawable(background);
            
            holder.title = (TextView)convertView.findViewById(activeScreen.getResources().getIdentifier("txtPreferenceTitle", "id", getPackageName()));
            holder.icon = (ImageView)convertView.findViewById(activeScreen.getResources().getIdentifier("pref_icon", "id", getPackageName()));
            holder.indicator = (ImageView)convertView.findViewById(activeScreen.getResources().getIdentifier("indicator", "id", getPackageName()));

            if(holder.title != null)
            {
            	if(title == 0.0f)
            	{
                	title = holder.title.getTextSize() - DebugUtils.letterSpacing;
            	}
            	
                float titleHDP = title / AppHelper.displayMetrics.density;
                // Header text uses the shared base size divided by 1.2, smaller than the rows'
                // 1.03.
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleHDP / 1.2f);
            }

            convertView.setTag(holder);
        }

        try
        {
        	convertView.setClickable(false);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are not stable, and every id method here returns 0.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
    
    @Override
    public void onGroupCollapsed(int groupPosition)
    {
    	super.onGroupCollapsed(groupPosition);
    }
    
    @Override
    public void onGroupExpanded(int groupPosition)
    {
    	super.onGroupExpanded(groupPosition);
    }
    
    /**
     * Holds the views of one inflated row or header; fields that a layout lacks stay null.
     */
    class ViewHolder
    {
        TextView title;
        ImageView icon;
        ImageView extraIcon;
        CheckBox checkBox;

        TextView summary;

        TextView footer;
        TextView subtitle;
        ImageView indicator;
        AdChoicesView adChoices;
    }
}

/**
 * One titled group of quick access rows.
 */
public static class PreferenceGroup 
{
    String title;
    String subtitle = "";
    List<PreferenceItem> items = new ArrayList<LockScreen.PreferenceItem>();
    boolean visible = true;
    boolean highlighted = false;
}

/**
 * One quick access row. Title keywords route taps, a prefKey marks a checkbox row, and iconRes
 * holds the icon text that SvgCache renders.
 */
public static class PreferenceItem 
{

    String title;
    String summary;
    String prefKey = null;
    String iconRes;
    String iconResName = "";
    boolean enabled = true;
    boolean checked = false;
    boolean actionable = true;
}

	/**
	 * Sets up the Views which will be used
	 * to display the primary elements, or redirects to
	 * the home, settings or walkthrough screen when the
	 * lock should not be shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// super.onCreate is called first, so the activity is in a valid state even when the try
		// block fails.
		super.onCreate(savedInstanceState);
		
		try
		{
			Log.e("Screen Status", "onCreate called");
			
			Log.i("Autostart", "Lock Screen created");
			
			// Both statics point at this instance, and many helpers reach the activity only
			// through activeScreen.
			visibleScreen = this;
			activeScreen = this;
			// The activity serves as both gesture listener and double-tap listener.
			gestureDetector = new GestureDetector(this, this);
			gestureDetector.setOnDoubleTapListener(this);
			
			// Created here so it is bound to the main thread's looper.
			uiHandler = new Handler();
			
			//lets check to see if our service was started as it should be
			if(ComboLockService.appContext == null)
			{
				try
				{
					// A null ComboLockService.appContext is taken to mean the service is not
					// running, so it is started from a short-lived thread.
					new Thread()
					{
						@Override
						public void run() 
						{
							try
							{
								final Intent serviceIntent = new Intent(activeScreen, ComboLockService.class);
									    	    
								activeScreen.startService(serviceIntent);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}.start();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if(AppHelper.prefs == null)
			{
				// Preferences are loaded here if no other component has set them yet.
				AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			
			try
			{
				if(ComboLockService.verifier != null)
				{
					if(ComboLockService.verifier.preferenceObfuscator == null)
					{
						ComboLockService.verifier.preferenceObfuscator = ComboLockService.verifier.createPreferenceObfuscator(AppHelper.prefs, this);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			//check to see if keyguard is active
			KeyguardManager kgMgr = (KeyguardManager) activeScreen.getSystemService(Context.KEYGUARD_SERVICE);
		    
			// While the system keyguard is up, the screen is treated as having been off, so the
			// lock is shown.
			boolean showing = kgMgr.inKeyguardRestrictedInputMode();
			
			if(showing)
			{
				Log.i("Screen Status", "inKeyguardRestrictedInputMode(): true");
				ScreenStateReceiver.screenOff = true;
			}
			
			//lets show the lock if the device recently shut down
			if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("device_recently_shutdown", false))
			{
				Log.i("Screen Status", "device_recently_shutdown: true");
				Log.i("Screen Status", "show lock screen.");
				// A recent shutdown also forces the lock, and the flag is cleared so it applies to
				// one start only.
				ScreenStateReceiver.screenOff = true;
				
				//clear it for next session
				AppHelper.prefs.edit().putBoolean("device_recently_shutdown", false).apply();
			}
			
			/*
			 * We only care to show the lock screen if
			 * the screen is currently in the off state
			 */
			if(ScreenStateReceiver.screenOff)
			{
				// The lock UI is built only when pass_lock_enabled and is_pattern_confirmed are
				// both true; otherwise the intent's category decides where to go.
				Log.i("Screen Status", "wasScreenOff: true");
				
				if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("pass_lock_enabled", false) && AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
				{
					//before activating the screen lets try and pick up a selected theme
					try
					{
						if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("enable_theme_refresh", true))
						{
							AppHelper.loadRandomCustomTheme(getBaseContext());
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					try
					{
						//randomize the ad choice for this session
			            adChoice = (int)(8 * Math.random()) + 1; 
			            
			            // adChoice is 1 to 8. For example, Math.random() of 0.4 gives 8 × 0.4 =
			            // 3.2, truncated to 3, plus 1 = 4. Values 1 to 3 use the list native ad
			            // and 4 to 8 the banner. The old native ad is dropped so a fresh one is
			            // loaded.
			            AppHelper.nativeAd = null;
			            
			            DebugUtils.DebugLog.logError("Adverts", "adRandomizer Result: " + adChoice, true, true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					try
					{
						// Billing is initialised again for each lock session, with its ready flag
						// reset first.
						Settings.billingReady = false;
						
						Settings.initBilling(this, uiHandler);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					try
					{
						//initialize the facebook sdk
						FacebookSdk.sdkInitialize(this);
						AppHelper.callbackManager = CallbackManager.Factory.create();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					try
					{
						//load the native ad for the lower ad choices
			            if(adChoice < 4)
			            {
							DebugUtils.DebugLog.logError("Adverts", "adRandomizer Choice - Load Native Ad: " + adChoice, true, true);
							
							AppHelper.loadListNativeAd(this);
			            }
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					//sets the flag to indicate if we have passed lock
					credentialsConfirmed = false;
					
					(activeScreen.getWindowManager()).getDefaultDisplay().
							getMetrics(BitmapHelper.displayMetrics);
					
					paused = true;
					
					// The entry starts empty; every keypad press and fling appends to it.
					enteredCode = "";
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					{
						// Portrait follows the sensor on API 9 and up, and is fixed portrait
						// otherwise.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					else
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					
					// Snapshot for validatePattern's app access scan.
					this.savedPrefs = AppHelper.prefs.getAll();
					
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					
					// status_bar_action chooses the mode. 0 is a normal content view. 1 is the
					// same plus a thread broadcasting ACTION_CLOSE_SYSTEM_DIALOGS every 150 ms.
					// Any other value is an overlay window added through WindowManager, with the
					// same broadcast every 500 ms.
					rootView = inflater.inflate(getResources().getLayout(R.layout.main),null);
				    
				    //lets determine if we show this as the system lock screen or a bar
					if(AppHelper.prefs.getInt("status_bar_action", 1) == 0)
					{
						//lets just call show the lock screen as usual
						setContentView(rootView);
					}
					else if(AppHelper.prefs.getInt("status_bar_action", 1) == 1)
					{
						//lets just call show the lock screen as usual
						setContentView(rootView);
						
						//keep closing system dialogs while the screen is visible
						new Thread()
						{
							@Override
							public void run() 
							{
								try
								{
									while(visibleScreen != null)
									{
										final Intent closeMsg = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
									    
										sendBroadcast(closeMsg);
										
										Thread.sleep(150);
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}.start();
					}
					else
					{
						// The overlay fills the screen, does not take focus and is translucent;
						// releaseResources removes it through windowManager.
						WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					            WindowManager.LayoutParams.MATCH_PARENT,
					            WindowManager.LayoutParams.MATCH_PARENT,
					            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					            PixelFormat.TRANSLUCENT
					    );
	
					    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
							      
					    getWindow().addFlags(2003);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							// Immersive sticky mode with the navigation bar hidden is requested
							// for the overlay mode.
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}

					    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
									    
					    try
					    {
						    windowManager.addView(rootView, params);
					    }
					    catch(Exception ex)
					    {
					    	ex.printStackTrace();
					    }
					    
					    //keep closing system dialogs while the screen is visible
					    new Thread()
						{
							@Override
							public void run() 
							{
								try
								{
									// Both broadcast loops end only when visibleScreen becomes
									// null in releaseResources.
									while(visibleScreen != null)
									{
										final Intent closeMsg = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
									    
										sendBroadcast(closeMsg);
										
										Thread.sleep(500);
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}.start();
					}
					
				    // Touches on the root view go to the shared gesture detector, for the double
				    // tap that hides the app bar.
				    rootView.setOnTouchListener(new View.OnTouchListener()
				    {
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							return gestureDetector.onTouchEvent(event);
						}
					});
				    
					favoritesLayout = (LinearLayout)rootView.findViewById(R.id.relAppFavorites);
					
					adViewLayout = (RelativeLayout)rootView.findViewById(R.id.relAdView);
					miscLayout = (RelativeLayout)rootView.findViewById(R.id.relLockMisc);
					knobLayout = (RelativeLayout)rootView.findViewById(R.id.relImageLockKnob);
					
					numbersText = (TextView)rootView.findViewById(R.id.txtNumbers);
					infoText = (TextView)rootView.findViewById(R.id.txtInfo);
					
					underlayNumbersText = (TextView)rootView.findViewById(R.id.txtUnderlayNumbers);
					
					closedStatusText = (TextView)rootView.findViewById(R.id.txtClosedStatus);
					underlayClosedText = (TextView)rootView.findViewById(R.id.txtUnderlayClosed);
					
					openStatusText = (TextView)rootView.findViewById(R.id.txtOpenStatus);
					underlayOpenText = (TextView)rootView.findViewById(R.id.txtUnderlayOpen);
					
					spinnerStatusText = (TextView)rootView.findViewById(R.id.txtSpinnerStatus);
					underlaySpinnerText = (TextView)rootView.findViewById(R.id.txtUnderlaySpinner);
					
					greenLightOff = (ImageView)rootView.findViewById(R.id.img_green_light_off);
					redLightOff = (ImageView)rootView.findViewById(R.id.img_red_light_off);
					redLightOn = (ImageView)rootView.findViewById(R.id.img_red_light_on);
					greenLightOn = (ImageView)rootView.findViewById(R.id.img_green_light_on);
					
					firstButton = (Button)rootView.findViewById(R.id.Button01);
					Button secondButton = (Button)rootView.findViewById(R.id.Button02);
					Button thirdButton = (Button)rootView.findViewById(R.id.Button03);
					Button fourthButton = (Button)rootView.findViewById(R.id.Button04);
					Button fifthButton = (Button)rootView.findViewById(R.id.Button05);
					Button sixthButton = (Button)rootView.findViewById(R.id.Button06);
					Button seventhButton = (Button)rootView.findViewById(R.id.Button07);
					Button eighthButton = (Button)rootView.findViewById(R.id.Button08);
					Button ninthButton = (Button)rootView.findViewById(R.id.Button09);
					Button zeroButton = (Button)rootView.findViewById(R.id.Button0);
					
					knob = (SafeKnob)rootView.findViewById(R.id.ImageLockKnob);
					
					surfaceRippleView = (ImageView)rootView.findViewById(R.id.imgSurfaceRipple);
					
					lockGlassView = (ImageView)rootView.findViewById(R.id.ImageLockGlass);
					lockGlassBorderView = (ImageView)rootView.findViewById(R.id.ImageLockGlassBorder);
					
					knobRippleView = (ImageView)rootView.findViewById(R.id.imgKnobRipple);
					glintScroll = (HorizontalScrollView)rootView.findViewById(R.id.hScrollImageGlint);
					knob.takeTouchesOf(glintScroll);
					
					rightAppBarList = (ListView)rootView.findViewById(R.id.lvAppBarRight);
					leftAppBarList = (ListView)rootView.findViewById(R.id.lvAppBarLeft);
				    
				    //measure the background image we use for the knob
				    lockGlassView.measure(0, 0);
				    // measure(0, 0) asks for the natural size with no constraint, giving sizes
				    // before the first layout pass.
				    knobLayout.measure(0, 0);
				    adViewLayout.measure(0, 0);
				    int widthM;
				    int heightM;
				    
					// The texture sizes stored in SvgCache are 110% of the measured layouts.
					widthM = (int)(miscLayout.getMeasuredWidth() * 1.1f);
					heightM = (int)(miscLayout.getMeasuredHeight() * 1.1f);
					
					SvgCache.mainTextureWidth = widthM;
					SvgCache.mainTextureHeight = heightM;
					
					SvgCache.centerTextureWidth = (int)(knobLayout.getMeasuredWidth() * 1.1f);
					SvgCache.centerTextureHeight = (int)(knobLayout.getMeasuredHeight() * 1.1f);
					
				    //lets resize a few containers as needed
					favoritesLayout.getLayoutParams().height = (activeScreen.getResources().getDisplayMetrics().heightPixels - knobLayout.getMeasuredHeight());
					
					// The panel gets the screen height left below the knob area's measured height.
					// The knob area shrinks to 95%, and the knob, glass and glint take 79%, 65%
					// and 52% by 60% of its measured size. Measured values do not change until the
					// next layout, so all of them scale from the same base: a 500 px knob area
					// gives a 395 px knob.
					knobLayout.getLayoutParams().width = (int)(knobLayout.getMeasuredWidth() * 0.95f);
					knobLayout.getLayoutParams().height = (int)(knobLayout.getMeasuredHeight() * 0.95f);
					
					knobLayout.requestLayout();

					knob.getLayoutParams().width = (int)(knobLayout.getMeasuredWidth() * 0.79f);
					knob.getLayoutParams().height = (int)(knobLayout.getMeasuredHeight() * 0.79f);
					
					knob.requestLayout();

					lockGlassView.getLayoutParams().width = (int)(knobLayout.getMeasuredWidth() * 0.65f);
					lockGlassView.getLayoutParams().height = (int)(knobLayout.getMeasuredHeight() * 0.65f);
					
					lockGlassView.requestLayout();
					
					glintScroll.getLayoutParams().width = (int)(knobLayout.getMeasuredWidth() * 0.52f);
					glintScroll.getLayoutParams().height = (int)(knobLayout.getMeasuredHeight() * 0.6f);
					
					glintScroll.requestLayout();
					
				    //set the typeface for the components
				    try
				    {
					    // Font 0 from DebugUtils is applied to the whole view tree; rows and
					    // titles later use font 1.
					    DebugUtils.applyTypeface((ViewGroup)rootView, DebugUtils.getFont(activeScreen, 0));
				    }
				    catch(Exception ex)
				    {
				    	ex.printStackTrace();
				    }
				    
					final BitmapFactory.Options options = BitmapHelper.createDecodeOptions();
	
					if(AppHelper.displayMetrics == null)
					{
						AppHelper.displayMetrics = getResources().getDisplayMetrics();
					}
					
					// The group list is created in code and only added to favoritesLayout when
					// rebuildPreferences finishes.
					groupList = new AppListView(activeScreen); 
			        
					try
					{
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							groupList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					try
					{
						//set custom background resource for each child header
						AppHelper.applyHeaderSelector(activeScreen, groupList);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
			        favoritesLayout.setVisibility(View.VISIBLE);
					
			        groupList.setGroupIndicator(null);
			        
			        groupList.setClickable(true);
					
					SlidingUpPanelLayout slider = null;
					try 
					{
						slider = (SlidingUpPanelLayout) rootView.findViewById(R.id.sothreeSlideUpMenu);
						slider.setPanelSlideListener(panelListener);
					} 
					catch (Resources.NotFoundException e) 
					{
						e.printStackTrace();
					}
			        
					//show ads only for the lite version or in advert test mode
					try 
					{
						// Adverts run only for the Lite tier, or with advert test mode and a debug
						// account. A null verifier throws here, and the whole advert block is
						// skipped.
						if(ComboLockService.verifier.resolveLicenseTier(activeScreen).equalsIgnoreCase("Lite") || 
								(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive()))
						{
							DebugUtils.DebugLog.logVerbose("Adverts", "showAdsGlobal: ADVERT_INTERVAL >> " + AppHelper.advertIntervalMinutes, true, true);
				        	
				        	// advertInterval is the advert interval in milliseconds with a 10
				        	// minute floor; 40 minutes gives 2,400,000 ms. On first use the
				        	// timestamp is set to now and the interval drops to 5 minutes.
				        	long advertInterval = 60 * 1000 * AppHelper.advertIntervalMinutes;
				        	
				        	if(advertInterval < (10 * 60 * 1000))
				        	{
				        		advertInterval = 10 * 60 * 1000;
				        	}
				        	
				        	if(!AppHelper.prefs.contains("AdLastShownAt"))
							{
				        		//cater for first use
								AppHelper.prefs.edit().putLong("AdLastShownAt", System.currentTimeMillis()).commit();
								advertInterval = 5 * 60 * 1000;
							}
				        	
				        	long sinceLastAd = System.currentTimeMillis() - AppHelper.prefs.getLong("AdLastShownAt", 0);
				        	
				        	int limitOccurrence = AppHelper.prefs.getInt("showAdsGlobalOccurrence", 0);
				        	
				        	DebugUtils.DebugLog.logError("Adverts", "showAdsGlobalOccurrence: " + limitOccurrence, true, true);
				        	
				        	//check for overall limit occurrence
	        				if((sinceLastAd > advertInterval && limitOccurrence >= 2) || (AppHelper.mopubInterstitial != null && AppHelper.mopubInterstitial.isReady()))
				        	{
	        					// An interstitial counts as due when enough time has passed and
	        					// the occurrence count is at least 2, or when one is already
	        					// loaded. In that case no other advert is loaded here.
	        					DebugUtils.DebugLog.logError("Adverts", "Interstitial is due so lets not load anything else.", true, true);
				        	}
				        	else
				        	{
				        		DebugUtils.DebugLog.logWarning("Adverts", "showAdsGlobal: SLIDE_PANEL_EXPAND_INTERVAL >> " + AppHelper.defaultSpacing, true, true);
					        	// Panel spacing in milliseconds with a 5 minute floor: 30 minutes
					        	// gives 1,800,000 ms.
					        	long defaultSpacing = 60 * 1000 * AppHelper.defaultSpacing;
					        	
					        	if(defaultSpacing < (5 * 60 * 1000))
					        	{
					        		defaultSpacing = 5 * 60 * 1000;
					        	}
					        	
				        		//lets show the advert when the slider panel is expanded
					        	if(System.currentTimeMillis() - AppHelper.prefs.getLong("sliderExpandInterval", 0) > defaultSpacing)
								{
					        		DebugUtils.DebugLog.logError("Adverts", "Expand Panel for AdView", false, true);
									AppHelper.prefs.edit().putLong("sliderExpandInterval", System.currentTimeMillis()).commit();
									// Once the spacing has passed, the panel is opened in code and
									// the stored time is updated; the arrow is switched to the
									// down arrow to match.
									slider.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
									
									//get the arrow
									ImageButton imgBtnSlidePanel = (ImageButton)favoritesLayout.findViewById(R.id.imgBtnSlidePanel);
									
									//lets get the proper height and width for the icon
									int height = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
									float width = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
									
									if(SvgCache.downArrowBitmap == null)
									{
										SvgCache.downArrowBitmap = SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_down_open_big), "ftel_icon_down_open_big", options, false, true, width, height, true, false);
									}
									
									imgBtnSlidePanel.setImageBitmap(SvgCache.downArrowBitmap); 
									
									DebugUtils.DebugLog.logWarning("slideUpPanelListener", "PanelExpanded: True", false, true);
									
									try 
									{
										// Banner sessions (adChoice 4 to 8) create and load the
										// banner here.
										if(adChoice >= 4)
										{
											DebugUtils.DebugLog.logError("Adverts", "adRandomizer Choice - Load Banner Ad: " + adChoice, true, true);
											if(bannerAd == null)
											{
												//create ad view and assign self reference object to it
												bannerAd = new MoPubView(activeScreen);
												
												//setup the ad listener
												bannerAd.setBannerAdListener(bannerListener);
												bannerAd.setAdUnitId(activeScreen.getResources().getString(R.string.mopub_banner_id));
											}
											
											if(bannerAd.getVisibility() == View.VISIBLE)
											{
												bannerAd.loadAd();
											}
										}
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
									}
									finally
									{
										//reset so we can show the next avail advert
										AppHelper.dialogNativeAd = null;
									}
								}
					        	else
					        	{
					        		//lets load the native advert here
					        		try
					        		{
						        		// When the panel is not due to open, a dialog native ad is
						        		// loaded instead.
						        		AppHelper.loadDialogNativeAd(this);
					        		}
					        		catch(Exception e)
					        		{
					        			e.printStackTrace();
					        		}
					        	}
				        	}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					//lets rebuild the Preferences in a separate thread
					new Thread() 
					{
						@Override
						public void run() 
						{
							try 
							{
								// Built off the UI thread because it may refresh location and
								// weather first.
								rebuildPreferences(true);
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					}.start();

					/*
					 * Lets apply highlight colour to the Quick Access header
					 */
					ImageButton imgBtnSlidePanel = (ImageButton)favoritesLayout.findViewById(R.id.imgBtnSlidePanel);
					LinearLayout linQuickAccess = (LinearLayout) favoritesLayout.findViewById(R.id.linQuickAccess);
					TextView txtPreferenceTitle = (TextView)favoritesLayout.findViewById(activeScreen.getResources().getIdentifier("txtPreferenceTitle", "id", getPackageName()));
					
					/*
					 * Lets get the current text colour for the theme being used
					 */
					int currentTheme = SvgCache.getThemeTextColor(getApplicationContext());
					
					//lets reduce the saturation of the colour by half
					float hsvColour[] = new float[3];
					// Alpha is stripped before conversion, so only the colour feeds the HSV
					// values.
					Color.colorToHSV(BitmapHelper.stripAlpha(currentTheme), hsvColour);
					
					DebugUtils.DebugLog.logInfo(logTag, "hsvColour[] before change: " + hsvColour[0] + " " + hsvColour[1] + " " + hsvColour[2], false, true);
					
					// Saturation is halved, and a zero saturation becomes 0.1: 0.8 ends as 0.4,
					// while a grey of 0 gets 0.1. The second check runs after halving, so only an
					// original zero is raised.
					if(hsvColour[1] > 0)
					{
						hsvColour[1] *= 0.5f;
					}
					
					if(hsvColour[1] <= 0)
					{
						hsvColour[1] = 0.1f; //lets add a subtle colour back in
					}
					
					DebugUtils.DebugLog.logInfo(logTag, "hsvColour[] after change: " + hsvColour[0] + " " + hsvColour[1] + " " + hsvColour[2], false, true);
					
					int newFontColour =  Color.HSVToColor(hsvColour);
					
					txtPreferenceTitle.setTypeface(DebugUtils.getFont(activeScreen, 1));
					txtPreferenceTitle.setTextColor(newFontColour);
					
					float width = getResources().getDisplayMetrics().widthPixels;
					
					float height = getResources().getDimensionPixelSize(R.dimen.quick_access_header_height);
					
					if(SvgCache.quickAccessHeaderBitmap == null)
					{
						// The header bitmap is rendered once at screen width and the quick access
						// header height.
						SvgCache.quickAccessHeaderBitmap = SvgCache.renderThemedSvgBitmap(activeScreen, "drawables/preference_header_bg.svg", "SVGID_1_", (int)width, (int)height, false);
					}
					
					linQuickAccess.setBackgroundDrawable(new BitmapDrawable(SvgCache.quickAccessHeaderBitmap));
							
					//lets get the proper height and width for the icon
					int iconHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
					float iconWidth = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
					
					if(SvgCache.upArrowBitmap == null)
					{
						SvgCache.upArrowBitmap = SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_up_open_big), "ftel_icon_up_open_big", options, false, true, iconWidth, iconHeight, true, false);
					}
					
					if(slider != null)
					{
						// The up arrow is set unless the panel was already expanded above, which
						// set the down arrow.
						if(slider.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
						{
							imgBtnSlidePanel.setImageBitmap(SvgCache.upArrowBitmap);
						}
					}
					
					//ensure the user cant click on the arrow
					imgBtnSlidePanel.setClickable(false);
					imgBtnSlidePanel.setFocusable(false);
					imgBtnSlidePanel.setFocusableInTouchMode(false);
					
					// Text colours are applied after the views are found and before the worker
					// thread draws the images.
					applyTextColors();
					
					//clear the previous typed in numbers
				    openStatusText.setVisibility(View.GONE);
				    spinnerStatusText.setText("");
					numbersText.setText("");
					
					// With visible_pin off, both the typed numbers and the dial value are masked.
					if(!AppHelper.prefs.getBoolean("visible_pin", true))
					{
						numbersText.setTransformationMethod(new PasswordTransformationMethod());
						spinnerStatusText.setTransformationMethod(new PasswordTransformationMethod());
					}
					
					infoText.setVisibility(View.GONE);
					
					setGreenLights(false);
					setRedLights(false);
					
					/*
					 * Applies the shadow background drawable
					 */
					try
					{
						View layView = rootView.findViewById(R.id.viewShadow);
						Bitmap shadowBitmap = BitmapHelper.loadShadow(options, activeScreen);
						layView.setBackgroundDrawable(new BitmapDrawable(shadowBitmap));
					}
					catch(OutOfMemoryError oom)
					{
						oom.printStackTrace();
						// Running out of memory while loading the shadow kills the process
						// outright.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					// The button text size is a pixel dimension, applied with COMPLEX_UNIT_PX so
					// it is not scaled a second time.
					float buttonTextSize = activeScreen.getResources().getDimensionPixelSize(R.dimen.button_text_size);
					
					firstButton.measure(0, 0);
					
					// Every keypad button gets this activity as its click handler and shows its
					// tag as its label, so each button's tag must be its digit string.
					for(int i = 0; i < ((RelativeLayout)firstButton.getParent()).getChildCount(); ++i) 
				    {
						Button nextChild = (Button)((RelativeLayout)firstButton.getParent()).getChildAt(i);
						
						nextChild.setOnClickListener(this);
						
						//the tag holds the digit of the button
						nextChild.setText((CharSequence)(nextChild.getTag()));
						nextChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
						nextChild.setTextColor(Color.parseColor("#191919"));
						nextChild.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						nextChild.setShadowLayer(1, 1, 1, Color.LTGRAY);
						
						try
						{
							// A resource background from BitmapHelper is set now;
							// applyButtonBackgrounds later replaces it with the state drawables.
							nextChild.setBackgroundResource(BitmapHelper.getButtonTexture(activeScreen));
							nextChild.invalidate();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
				    }
					
					try
					{
						if(ComboLockService.verifier != null && !ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_ad_free", false))
						{
							RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// Hidden until drawKnobHandle's delayed runnable makes it visible, so the
					// half-drawn screen is not seen.
					rootView.setVisibility(View.INVISIBLE);
					
					//finish setting up the views once the layout is measured
					rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
					{
					    @Override
					    public void onGlobalLayout() 
					    {
					    	Log.i("Screen Status", "OnGlobalLayoutListener: called");
					        // The listener removes itself, so this setup runs once, at the first
					        // layout, when real sizes are known.
					        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					        // Custom LEDs use the resource sizes. The default lights are 1.7 times
					        // those sizes, with the edge margins cut to 17% and the bottom margin
					        // to 75% of their resources.
					        if(AppHelper.prefs.getBoolean("toggle_custom_leds", false))
							{
					        	greenLightOn.setImageResource(R.drawable.led_on_green);
								greenLightOff.setImageResource(R.drawable.led_off_black);
								redLightOn.setImageResource(R.drawable.led_on_red);
								redLightOff.setImageResource(R.drawable.led_off_black);
								
								int size = getResources().getDimensionPixelSize(R.dimen.lights_width);
								int height = getResources().getDimensionPixelSize(R.dimen.lights_height);
									
								greenLightOn.getLayoutParams().width = size;
								greenLightOn.getLayoutParams().height = height;
								greenLightOff.getLayoutParams().width = size;
								greenLightOff.getLayoutParams().height = height;
									
								redLightOn.getLayoutParams().width = size;
								redLightOn.getLayoutParams().height = height;
								redLightOff.getLayoutParams().width = size;
								redLightOff.getLayoutParams().height = height;
							}
							else
							{
								greenLightOn.setImageResource(R.drawable.green_light_on);
								greenLightOff.setImageResource(R.drawable.green_light_off);
								redLightOn.setImageResource(R.drawable.red_light_on);
								redLightOff.setImageResource(R.drawable.red_light_off);
								
								int margin = (int)(getResources().getDimensionPixelSize(R.dimen.rel_lights_edge_margin) * 0.17f);
								int bottom = (int)(getResources().getDimensionPixelSize(R.dimen.rel_lights_bottom_margin) * 0.75f);
								
								((RelativeLayout.LayoutParams)((RelativeLayout)greenLightOn.getParent()).getLayoutParams()).leftMargin = margin;
								((RelativeLayout.LayoutParams)((RelativeLayout)greenLightOn.getParent()).getLayoutParams()).rightMargin = margin;
								((RelativeLayout.LayoutParams)((RelativeLayout)greenLightOn.getParent()).getLayoutParams()).bottomMargin = bottom;
									
								int size = (int)(getResources().getDimensionPixelSize(R.dimen.lights_width) * 1.7f);
								int height = (int)(getResources().getDimensionPixelSize(R.dimen.lights_height) * 1.7f);
									
								greenLightOn.getLayoutParams().width = size;
								greenLightOn.getLayoutParams().height = height;
								greenLightOff.getLayoutParams().width = size;
								greenLightOff.getLayoutParams().height = height;
									
								redLightOn.getLayoutParams().width = size;
								redLightOn.getLayoutParams().height = height;
								redLightOff.getLayoutParams().width = size;
								redLightOff.getLayoutParams().height = height;
							}
					        
					    	Thread workerThread = new Thread()
							{
								@Override
								public void run() 
								{
									try 
									{
										//render the interface images off the UI thread
										loadBackgrounds();
										// drawKnobHandle runs last because it schedules showing
										// the screen and marking it locked, after the other images
										// have been queued.
										loadDigitalScreenBackground();
										applyButtonBackgrounds();
										loadBaseBackground();
										drawKnobHandle(rootView);
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
									}
								}
							};
							
							//spin up the thread to work in the background
							workerThread.start();
							
							//get the app bar settings and display to user
							loadAppBar();
					    }
					});
					
					//lets handle the spinner here
					knob.setOnKnobPositionChangeListener(new SafeKnob.KnobPositionListener()
			        {
						@Override
						public void onKnobPositionChanged(SafeKnob knob, float angle, boolean change,
								boolean isFling) 
						{
							// Dial changes are ignored during lockout. clearInput runs first,
							// while the dial text still holds its old value, so unless both texts
							// are empty only the info line is hidden.
							if(change && failedAttempts < 4)
							{
								clearInput();
							
								String angleValue = "";
						    
								//round the angle to the nearest dial number
								float angleToAdd = 6.5f;
								
								if(angle < 0.0f)
								{
									angleToAdd = -6.5f;
								}
								
								int negAngle = 0;
								float fNegAngle = 0;
								
								//lets get the int and float values
								int iAngle = (((int)(angle + angleToAdd) / 36) * 10) + 0;
								// The angle is offset by 6.5 degrees toward its sign, then every
								// 36 degrees is one step of 10, truncated toward zero. For 100°:
								// 106.5, int 106 / 36 = 2, so 20, and a positive value reads as
								// 100 − 20 = 80. −100° gives −20, which reads as 20. Any angle
								// strictly between −29.5° and 29.5° reads 0.
								float fAngle = (((angle + angleToAdd) / 36.0f) * 10.0f) + 0;
								
								if(iAngle < 0)
								{
									negAngle = Math.abs(iAngle);
									fNegAngle = Math.abs(fAngle);
								}
								else if(iAngle == 0)
								{
									negAngle = 0;
									fNegAngle = 0;
								}
								else
								{
									negAngle = 100 - (iAngle);
									fNegAngle = 100 - (fAngle);
								}
								
								angleValue = String.valueOf(negAngle);
								
								spinnerStatusText.setText(angleValue);
								
								// A fling commits the current value: it is appended to enteredCode
								// and validated. Ordinary turns only update the display and give
								// feedback.
								if(isFling)
								{
									ComboLockService.soundPlayer.playSound(3, activeScreen.getApplicationContext());
									
									enteredCode += angleValue;
									
									validatePattern();
								}
								else
								{
									try
									{
										// A haptic tick comes when the two-decimal value has 8 or
										// 9 just before the point while turning positive, or 1 or
										// 2 while turning negative, that is close to a multiple of
										// ten: 70.42 gives none, 68.30 gives a tick.
										String formattedAngle = String.format(java.util.Locale.US, "%.2f", Math.abs(fNegAngle));

										DebugUtils.DebugLog.logError("SafeLock", "Haptic Feedback: " + formattedAngle, false, true);
							    		  
							    		if((angleToAdd > 0 && formattedAngle.contains("8.")) || (angleToAdd > 0 && formattedAngle.contains("9.")) ||  
							    				(angleToAdd < 0 && formattedAngle.contains("1.")) || (angleToAdd < 0 && formattedAngle.contains("2.")))
							    		{
							    			knob.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							    		}
									}
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
									
									if(AppHelper.prefs.getBoolean("enable_vibration_hints", true))
									{
										boolean firstValueOnly = AppHelper.prefs.getBoolean("enable_vibration_hints_first", true);

										DebugUtils.DebugLog.logError("SafeLock", "firstValueOnly: " + firstValueOnly, false, true);
										
										// Hint vibration for a non-zero value that occurs anywhere
										// in the saved code, or, with enable_vibration_hints_first
										// on, that starts it. With code 204060, a value of 20
										// vibrates in both modes, and 40 only when any position
										// counts.
										if((Integer.parseInt(angleValue) != 0) && (!firstValueOnly && 
												String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)).contains(angleValue)) || ((Integer.parseInt(angleValue) != 0) && (firstValueOnly && 
														String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)).startsWith(angleValue))))  
										{
											// Two long-press haptics, plus a 1.3 second vibration
											// when a vibrator is present on API 11 and up.
											knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
											knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
											
											try
											{
												if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
												{
													if(AppHelper.vibrator != null && AppHelper.vibrator.hasVibrator())
													{
														AppHelper.vibrator.vibrate(1300);
													}
												}
											}
											catch(Exception ex)
											{
												ex.printStackTrace();
											}
										}
									}
								}
							}
					    }
					});
				    
					if(activeScreen != null && ComboLockService.soundPlayer != null)
					{
						ComboLockService.soundPlayer.playSound(4, activeScreen.getApplicationContext());
					}
					
					//lets reset the relaunch count as the lock screen started fine
					AppHelper.prefs.edit().putInt("relaunchCount", 0).commit();
				}
				else if(getIntent().getCategories() != null && getIntent().getCategories().contains(Intent.CATEGORY_HOME))
				{
					// With the lock disabled, home-category launches go to the remembered home
					// screen, launcher-category launches go to settings, and anything else goes
					// home.
					launchHomeScreen();
				}
				else if(getIntent().getCategories() != null && getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER))
				{
					launchSettingsScreen();
				}
				else
				{
					launchHomeScreen();
				}
			}
			else
			{
				Log.i("Autostart", "Screen Status: false");
				
				// When the screen was not off: a home launch goes to the home screen, a launcher
				// launch goes to the walkthrough on first start or to settings afterwards, and
				// anything else just finishes.
				if(getIntent().getCategories() != null && getIntent().getCategories().contains(Intent.CATEGORY_HOME))
				{
					launchHomeScreen();
				}
				else if(getIntent().getCategories() != null && getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER))
				{
					if(!AppHelper.prefs.contains("app_first_start"))
					{
						launchWalkthrough();
					}
					else
					{
						launchSettingsScreen();
					}
				}
				else
				{
					Log.i("Autostart", "Screen Status: This is a fall through so do nothing");
					finish();
				}
			}
		}
		catch (NullPointerException npe)
		{
			// Any failure while building schedules a relaunch. Inflation and memory failures also
			// kill the process, so the relaunch alarm brings up a fresh process.
			npe.printStackTrace();
			//now that it has crashed, reboot it
			scheduleRelaunch();
			finish();
		}
		catch (InflateException ie)
		{
			ie.printStackTrace();
			//now that it has crashed, reboot it
			scheduleRelaunch();
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
		}
		catch (OutOfMemoryError oom)
		{
			oom.printStackTrace();
			//now that it has crashed, reboot it
			scheduleRelaunch();
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
		}
        catch (Exception e) 
        {
			e.printStackTrace();
			//now that it has crashed, reboot it
			scheduleRelaunch();
			finish();
		}
	}
	
	/**
	 * Launches user to the current default home screen
	 */
	public void launchHomeScreen()
	{
		// Starts the remembered home activity and closes the lock. On first use it scans all home
		// activities and stores one whose package contains neither excluded substring. If none
		// qualifies, both names stay empty, startActivity throws and the lock is not closed.
		try
		{
			Intent startMain;
			
			PackageManager pm = getPackageManager();
			
			if(AppHelper.prefs.contains("home_package_name") == false)
			{
				//get list of home apps from apps installed
				List<ResolveInfo> homeApps = pm.queryIntentActivities(
						new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
				
				for(int i = 0; i < homeApps.size(); ++i)
				{
					//remember a launcher that is not our own
					if(homeApps.get(i).activityInfo.packageName.contains("easy") == false && homeApps.get(i).activityInfo.packageName.contains("dorrolor") == false)
					{
						// Each qualifying match overwrites the previous one, so with several other
						// launchers the last one in query order is kept.
						AppHelper.prefs.edit().putString("home_package_name", homeApps.get(i).activityInfo.packageName).commit();
						AppHelper.prefs.edit().putString("home_intent", homeApps.get(i).activityInfo.name).commit();
					}
				}
				
				startMain = new Intent();
				
				//retrieve launcher activity name
				String launcherActivity = AppHelper.prefs.getString("home_intent", "");

				startMain.setClassName(AppHelper.prefs.getString("home_package_name", ""), launcherActivity);
	            startMain.addCategory(Intent.CATEGORY_LAUNCHER);
	            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(startMain);
			}
			else
			{
				startMain = new Intent();

				//retrieve launcher activity name
				String launcherActivity = AppHelper.prefs.getString("home_intent", "");

				startMain.setClassName(AppHelper.prefs.getString("home_package_name", ""), launcherActivity);
	            startMain.addCategory(Intent.CATEGORY_LAUNCHER);
	            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(startMain);
			}
			
			// The lock closes only after the home activity has started without throwing.
			closeScreen();

			Log.i("Screen Status", "launchDefaultHomeScreen");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the Settings screen.
	 */
	public void launchSettingsScreen()
	{
		try
		{
			Intent settingsIntent = new Intent();
					
			// The component's package comes from the Settings class's Java package and its class
			// from the full class name.
			settingsIntent.setClassName(com.dorrolor.combination.lock.Settings.class.getPackage().getName(), com.dorrolor.combination.lock.Settings.class.getName());
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingsIntent);
			// The lock finishes right after handing over to settings.
			finish();
			
			Log.i("Screen Status", "launchSettingsScreen...");
			Log.i("Screen Status", "launchSettingsScreen...");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Activate the walkthrough of the app settings.
	 */
	public void launchWalkthrough()
	{
		try
		{
			Intent settingsIntent = new Intent(this, Walkthrough.class);
					
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingsIntent);
			finish();
			
			Log.i("Screen Status", "launchStartWizard");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Consumes the back and home keys.
	 */
	@Override
	public boolean onKeyDown(int iKey, KeyEvent keyEvent) 
	{
		// Back and home key presses are consumed; all other keys get the default handling.
		switch(iKey)
		{
			case KeyEvent.KEYCODE_BACK:
				break;
			case KeyEvent.KEYCODE_HOME:
				break;
			default:
				return super.onKeyDown(iKey, keyEvent);
		}
			
    	return true;
	}
	
	@Override
	public void onAttachedToWindow()
	{
		// FLAG_DISMISS_KEYGUARD, on unless disable_keyguard is false, lets this window dismiss a
		// non-secure system keyguard.
		if(AppHelper.prefs.getBoolean("disable_keyguard", true))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		
		Log.e("Screen Status", "onAttachedToWindow called");
	}
	
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		
		try
		{
			// Restores activeScreen if it was cleared, starting again from an empty entry.
			if(activeScreen == null)
			{
				//lets reset on every entry
				enteredCode = "";
				activeScreen = this;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		
		try
		{
			// A leave hint within 1000 ms of the lock clearing its own presence comes from one of
			// its own launches and is ignored; later hints mark the lock as left.
			Log.e("Screen Status", "onUserLeaveHint called");
			// the user is leaving the lock, unless one of the lock's own launches is
			if(SystemClock.uptimeMillis() - presenceClearedAt > 1000)
				setLockPresence(false);
			
			//relaunch the lock screen if it was left without being unlocked
		    if(AppHelper.prefs != null && AppHelper.prefs.getBoolean("pass_lock_enabled", false) && AppHelper.prefs.getBoolean("is_pattern_confirmed", false) && failedAttempts < 4) 
	    	{
		    	// Five seconds later the screen counts as evaded if it is locked and visible, not
		    	// present, and no guarded launch is pending. It then finishes and, after a second,
		    	// starts a new LockScreen through the service context with a fresh entry. Lockout
		    	// (4 failures) skips this check.
		    	uiHandler.postDelayed(new Runnable() 
			    {
			    	   @Override
			           public void run() 
			           {
			        	   try 
			        	   {
			    				if(screenLocked && visibleScreen != null && activeScreen != null && (!lockPresent && pendingIntent == null))
			    				{
			    					Log.e("Screen Status", "Lock screen was evaded");

			    					Toaster.showToastForDuration(uiHandler, "Lock screen was evaded without being unlocked." +
			    							"  Now reactivating...",
			    							false, 6000);
		    						
			    					try
			    					{
			    						finish();
			    					}
			    					catch(Exception e)
			    					{
			    						e.printStackTrace();
			    					}
			    					
			    					new Thread() 
									{
										@Override
									    public void run() 
									    {
										    try 
										    {
										    	try 
									    		{
									    			Thread.sleep(1000);
									    		} 
										    	catch (InterruptedException e) 
										    	{
										    		e.printStackTrace();
										    	}
		
										    	enteredCode = "";
					    						
					    						// The relaunch uses the service's context with
					    						// NEW_TASK, because this activity has finished by
					    						// then.
					    						Intent newIntent = new Intent((Context)ComboLockService.appContext, LockScreen.class);
												newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												
												newIntent.putExtra("Key", "");
	
					    			        	((Context)ComboLockService.appContext).startActivity(newIntent);
										    }
										    catch(Exception e)
										    {
										    	e.printStackTrace();
										    }
									    }
									}.start();
			    				}
						   } 
			        	   catch (Exception e) 
			        	   {
								e.printStackTrace();
							}
			           }  
				     
			   }, 5000);
	    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.e("Screen Status", "onPause called");
		
		if(paused)
		{
			paused = false;
		}
		else
		{
			paused = true;
		}
	}

	@Override
	public void onBackPressed() 
	{
	    closeScreen();
	}

	@Override
	protected void onStop() 
	{
	    super.onStop();
	    
	    Log.e("Screen Status", "onStop called");
	}

	/**
	 * If the timer was shutdown, start it again here.
	 */
	@Override
	protected void onResume() 
	{	
		super.onResume();
		
		try
		{
			Log.e("Screen Status", "onResume called");

			// Returning to the front counts as present, which ends any pending evasion check.
			setLockPresence(true);
			
			if(activeScreen == null)
			{
				activeScreen = this;
			}
			
			//lets see if we need to try the account passcode again
			if(!credentialsConfirmed && failedAttempts >= 4)
			{
				// During lockout without confirmation, each resume asks the first Google account
				// to confirm its password again.
				if(googleAccount == null)
				{
					Account[] accounts = ((AccountManager)getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google");
					 for (int i = 0; 0 < accounts.length; i++) 
					 {
					     Account account = accounts[i];
					     googleAccount = account;
					     break;
					 }
				}
				
				if(googleAccount != null)
				{
					AccountManager.get(activeScreen).confirmCredentials(googleAccount, null, activeScreen, activeScreen, null);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			//reset the value
			try
			{
				// The entry is cleared on every resume, so a partly typed code does not survive
				// leaving the screen; the clock restarts and AppHelper's worker thread is
				// interrupted.
				enteredCode = "";
				paused = true;
				startClock();
				
				if(AppHelper.workerThread != null)
				{
					AppHelper.workerThread.interrupt();
				}
			}
			catch(Exception ex)
			{
				
			}
			
			//lets see if should immediately display the advert
			if(ScreenStateReceiver.screenOn && AppHelper.prefs != null && AppHelper.prefs.getBoolean("pass_lock_enabled", false) && AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
			{
				try
				{
					// Goes ahead only when an interstitial exists and is ready; otherwise
					// AppHelper is asked to show one directly.
					if(AppHelper.mopubInterstitial != null && (AppHelper.mopubInterstitial == null || AppHelper.mopubInterstitial.isReady()))
	        	    {
						if(AppHelper.mopubInterstitial != null && AppHelper.mopubInterstitial.isReady() && visibleScreen != null)
						{
							new Thread()
							{
								@Override
								public void run() 
								{
									try
									{
										// Waits up to 21 checks of 300 ms, about 6.3 s, for the
										// screen to be on, then as long again for the root view to
										// be visible, before showing the interstitial.
										int screenCount = 0;
										int viewCount = 0;
										
										//simply wait for the screen to become active and visible to the user before rendering
										while(!ScreenStateReceiver.screenOn && screenCount <= 20)
										{
											++screenCount;
											
											try
									    	{
									    		Thread.sleep(300);
									    	}
									    	catch(InterruptedException ie)
									    	{
									    		ie.printStackTrace();
									    	}
										}
										
										while((rootView != null && rootView.getVisibility() != View.VISIBLE) && viewCount <= 20)
										{
											++viewCount;
											
											try
									    	{
									    		Thread.sleep(300);
									    	}
									    	catch(InterruptedException ie)
									    	{
									    		ie.printStackTrace();
									    	}
										}
										
							    		if(rootView != null)
							    		{
							    			runOnUiThread(new Runnable()
								            {
												@Override
												public void run() 
												{
													try
													{
														// Shown only in modes 0 and 1. Presence is set first
														// so the ad is not taken for leaving the lock.
														if(ScreenStateReceiver.screenOn && AppHelper.prefs.getInt("status_bar_action", 1) < 2)
														{
															setLockPresence(true);
															
															Log.i("Adverts", "Screen\u00a0Status: Advert Interstitial is ready");
															
															AppHelper.showMoPubInterstitial(activeScreen, true, false, true);
														}
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
												}
								            });
							    		}
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}.start();
						}
					}
					else
	        	    {      
	        	    	Log.i("Adverts", "Screen\u00a0Status: Advert Interstitial not ready");
	        	    		
	        	    	//forcefully load interstitial
	        	    	AppHelper.showMoPubInterstitial(activeScreen, true, false, true);
	        	    }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onStart() 
	{
	    super.onStart();
	    
	    try
	    {
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	    // AppHelper.appContext is refreshed on every start.
	    AppHelper.appContext = getApplicationContext();
	    
	    Log.e("Screen Status", "onStart called");
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.i("Screen Status", "Lock screen destroyed");
		
		try
		{
			// The banner and billing are released before super.onDestroy, and the views after it.
			if(bannerAd != null)
			{
				//lets destroy the current banner if applicable
				bannerAd.destroy();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
    	{
			if(com.dorrolor.combination.lock.Settings.billing != null)
			{
				com.dorrolor.combination.lock.Settings.billing.release();
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		
		super.onDestroy();
		
		releaseResources();
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
    	try
    	{
	    	// Billing gets the result first, and the default handling runs only if billing does
	    	// not handle it. The Facebook callback manager always receives it.
	    	if (!com.dorrolor.combination.lock.Settings.billing.handleActivityResult(requestCode, resultCode, data)) 
	    	{
	            super.onActivityResult(requestCode, resultCode, data);
	        }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	//pass the result back to the facebook Sdk
    	try
    	{
    		AppHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
    		
    		getIntent().setAction(null);
    	}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

	@Override
	public void run(AccountManagerFuture<Bundle> arg0) 
	{
		// Called when the user has confirmed (or not) their account password
		credentialsConfirmed = false;
		
	    try 
        {
            //retrieve the result from the activity
            Bundle bundle = (Bundle) arg0.getResult();
            credentialsConfirmed = false;
            //get result parameter
            credentialsConfirmed = bundle.getBoolean("booleanResult");
            
        }
        catch (OperationCanceledException e) 
        {
            e.printStackTrace();
        } 
        catch (AuthenticatorException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        finally
        {
        	//if verified then unlock the screen
            //else ask for the password again
        	if(credentialsConfirmed)
        	{
        		// A confirmed password clears both counters and unlocks. A refusal or a cancel
        		// asks again, so the prompt repeats until the password is confirmed.
        		failedAttempts = 0;
        		totalFailures = 0;

           		if(activeScreen != null && ComboLockService.soundPlayer != null)
           		{
           			ComboLockService.soundPlayer.playSound(1, activeScreen.getApplicationContext());
           		}
        
           		unlockScreen();
        	}
        	else
        	{
        		//lets make another attempt at this password
        		if(googleAccount == null)
				{
					Account[] accounts = ((AccountManager)getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google");
					 for (int i = 0; 0 < accounts.length; i++) 
					 {
					     Account account = accounts[i];
					     googleAccount = account;
					     break;
					 }
				}
				
				if(googleAccount != null)
				{
					setLockPresence(false);
					AccountManager.get(activeScreen).confirmCredentials(googleAccount, null, activeScreen, activeScreen, null);
					setLockPresence(true);
				}
        	}
        }
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// The activity passes the event to its views first, then to the gesture detector, and
		// returns the detector's answer, so double taps are seen even over views that consume
		// touches.
		super.dispatchTouchEvent(ev);
		
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) 
	{
		try
    	{
    		/*
    		 * Double tap hides the app bar when it is showing
    		 */
    		if(rightAppBarList.getVisibility() == View.VISIBLE)
			{
				// A double tap with the app bar showing bounces both lists out and hides them;
				// after half a second the sound plays and presence is cleared. Otherwise the
				// double tap does nothing.
				new Thread()
	        	{
	        		@Override
	        		public void run() 
	        		{
	        			try
	        			{
		        			runOnUiThread(new Runnable()
		        			{
		        				@Override
		        				public void run() 
		        				{
		        					try
		        					{
		        						// The bounce-out animation starts before the lists are set
		        						// to GONE, and both lists share one animation instance.
		        						Animation a = AnimationUtils.loadAnimation(activeScreen, R.anim.bounce_out_anim);
		        						rightAppBarList.startAnimation(a);
		        						leftAppBarList.startAnimation(a);
		        		        		
		        		        		rightAppBarList.setVisibility(View.GONE);
		        						leftAppBarList.setVisibility(View.GONE);
		        					}
		        					catch(Resources.NotFoundException nfe)
		        					{
		        						nfe.printStackTrace();
		        					}
		        				}
		        			});
		        			Thread.sleep(500);
		        			
		        			ComboLockService.soundPlayer.playSound(7, activeScreen.getApplicationContext());
		        			
		        			setLockPresence(false);
	        			}
	        			catch(Exception e)
	        			{
	        				e.printStackTrace();
	        			}
	        		}
	        	}.start();
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		// Every double tap is reported as handled.
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) 
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) 
	{
		return false;
	}
}
