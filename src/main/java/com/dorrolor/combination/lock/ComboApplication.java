/*
 * Sets up process-wide state when the app starts. onCreate installs a Calligraphy default font.
 * Its finally block then calls ComboLockService.initializeApp whether or not the font setup threw,
 * and starts a background thread. That thread preloads resources, resets two occurrence counters
 * in AppHelper.prefs, refreshes location and weather, applies the saved language and clears ad
 * test devices. getTracker builds one Google Analytics Tracker per TrackerType the first time it
 * is asked and returns the cached one afterwards.
 */
package com.dorrolor.combination.lock;

import android.app.Application;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ComboApplication extends Application {
	
	public static String fontPath = "fonts/Xolonium-Regular.otf";

	/**
	 * Both counters start at zero and nothing in this class changes them.
	 */
	public static int startCount = 0;  
	public static int resumeCount = 0;
	
	public enum TrackerType {
		
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER 

	};
	
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	/**
	 * Each call-state change is only logged: ringing at error level, off-hook and idle at warning
	 * level; any other state value is ignored.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if(state == TelephonyManager.CALL_STATE_RINGING) {

				Log.e("ComboLock (App Class)", "Combo Lock (Phone State): CALL_STATE_RINGING");

			} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {

				Log.w("ComboLock (App Class)", "Combo Lock (Phone State): CALL_STATE_OFFHOOK");

			} else if(state == TelephonyManager.CALL_STATE_IDLE) {

				Log.w("ComboLock (App Class)", "Combo Lock (Phone State): CALL_STATE_IDLE");

			}

		}
	};	
	
	@Override
	public void onCreate() {

		super.onCreate();	    				
	    
    	try {

    		Log.i("ComboLock (App Class)", "Screen\u00a0Status: Application class started.");  

			// Set the default font
			CalligraphyConfig font = new CalligraphyConfig.Builder()
			.setDefaultFontPath("fonts/Gravity-Book.ttf")
			.setFontAttrId(R.attr.fontPath)
			.build();

			CalligraphyConfig.initDefault(font);
			
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {

			// Placing this in finally means app initialization still runs when the font
			// configuration throws.
			ComboLockService.initializeApp(ComboApplication.this);

    		try {
    		
    			new Thread() {
    				public void run() {
    					
    	        		try {
    	        			
    	    				ComboLockService.preloadResources(ComboApplication.this);
    	    					
    					} catch (Exception e) {
    						e.printStackTrace();
    						// Returning here skips the preference reset, the location and weather
    						// fetches and the language setup whenever preloading fails.
    						return;
        				}
    	        		
    	        		try {
							
    	    				// commit() writes synchronously, which blocks only this background
    	    				// thread rather than the main thread.
    	    				AppHelper.prefs.edit().putInt("getUserLocationOccurrence", 0).commit();
    	    				AppHelper.prefs.edit().putInt("getWeatherOccurrence", 0).commit();

						} catch (Exception e) {
							e.printStackTrace();
						}
						
    	        		try {

    	    	        	AppHelper.refreshUserLocation(ComboApplication.this, true);
    	    	        	// The weather request uses the latitude and longitude currently held
    	    	        	// in AppHelper.WeatherInfo, read just after refreshUserLocation is
    	    	        	// called.
    	    	        	AppHelper.fetchWeather(ComboApplication.this,
    	    	        		AppHelper.WeatherInfo.latitude, AppHelper.WeatherInfo.longitude, true);

    	    	        	try {

    							// Maps the stored language_id to a locale code: 0 en, 1 es, 2 ru,
    							// 3 in, 4 zh, 5 pt. An unset id defaults to 0 and gives "en",
    							// while any other stored value, such as 7, leaves the language
    							// unchanged.
    							if (AppHelper.prefs.getInt("language_id", 0) == 0)
    								AppHelper.setLanguage(getApplicationContext(), "en");
    							else if (AppHelper.prefs.getInt("language_id", 0) == 1)
    								AppHelper.setLanguage(getApplicationContext(), "es");
    							else if (AppHelper.prefs.getInt("language_id", 0) == 2)
    								AppHelper.setLanguage(getApplicationContext(), "ru");
    							else if (AppHelper.prefs.getInt("language_id", 0) == 3)
    								AppHelper.setLanguage(getApplicationContext(), "in");
    							else if (AppHelper.prefs.getInt("language_id", 0) == 4)
    								AppHelper.setLanguage(getApplicationContext(), "zh");
    							else if (AppHelper.prefs.getInt("language_id", 0) == 5)
    								AppHelper.setLanguage(getApplicationContext(), "pt");

    						} catch (Exception e) {
    							e.printStackTrace();
    						}

    	    	        	AdSettings.clearTestDevices();
							
    					} catch (Exception e) {
    						e.printStackTrace();
    	    			}
    					
    				}
    			}.start();
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

        }

	}

	// Creates each tracker once and caches it
	synchronized public Tracker getTracker(TrackerType trackerId) {

		// Because the method is synchronized, two threads asking for the same type cannot both
		// create a tracker and overwrite the cached one.
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker;

			if (trackerId == TrackerType.APP_TRACKER) {

				tracker = analytics.newTracker(R.xml.app_tracker);

			} else if (trackerId == TrackerType.GLOBAL_TRACKER) {

				tracker = analytics.newTracker("UA-00000000-0");

			} else {

				// Any type other than APP_TRACKER and GLOBAL_TRACKER, which here means
				// ECOMMERCE_TRACKER, gets a tracker built from the global_tracker XML
				// configuration.
				tracker = analytics.newTracker(R.xml.global_tracker);

			}

			trackers.put(trackerId, tracker);

		}

		return trackers.get(trackerId);

	}

}
