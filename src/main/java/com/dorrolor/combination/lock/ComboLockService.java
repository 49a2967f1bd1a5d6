package com.dorrolor.combination.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;

/**
 * The app's background service and shared state: it keeps the screen receiver and the call-state listener
 * registered, so that the lock shows when the screen goes off outside a call.
 */
public class ComboLockService extends Service {

	static final String TRIAL_ENDED = "TrialEnded";
	static final long TRIAL_MINUTES = 5;
	static final String TRIAL_ENDS_AT = "trial_ends_at";

	public static Context appContext = null;
	public static Verifier verifier = null;
	public static SoundPlayer soundPlayer = null;
	/** The call state that CallStateListener last saw: 1 ringing, 2 idle, 3 off hook. */
	public static int callState = 2;
	public static boolean debugMode = false;
	/** Drawable names of the textures, keyed by their index written as text. */
	public static final HashMap<String, String> wallKeys = keys("wall_silver", "wall_black_stone", "wall_metallic", "wall_white",
			"wall_grainy_texture", "wall_metallic_dark_wood", "wall_plastic_white");
	public static final HashMap<String, String> knobKeys = keys("knob_dark_wood", "knob_black_stone_v2", "knob_diamond_pattern",
			"knob_grainy_texture", "knob_metallic_dark_wood", "knob_white");
	public static final HashMap<String, String> buttonKeys = keys("button_stateful", "button_default_stateful", "button_white_stateful");

	private ScreenStateReceiver screenReceiver;
	private CallStateListener callStateListener;

	private static HashMap<String, String> keys(String... names) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < names.length; i++) map.put("" + i, names[i]);
		return map;
	}

	/** Sets the shared state that every screen and receiver reads, and starts the service. */
	public static void initializeApp(Context context) {
		Context app = context.getApplicationContext();
		appContext = app;
		AppHelper.appContext = app;
		AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(app);
		AppHelper.handler = new Handler(Looper.getMainLooper());
		AppHelper.displayMetrics = app.getResources().getDisplayMetrics();
		AppHelper.vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer();
			soundPlayer.loadSounds(app);
		}
		try {
			verifier = new Verifier(app, AppHelper.prefs, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long trialEndsAt = AppHelper.prefs.getLong(TRIAL_ENDS_AT, 0);
		if (trialEndsAt > System.currentTimeMillis()) scheduleTrialAlarm(trialEndsAt);
		else if (trialEndsAt > 0) GlobalReceiver.endTrial(app);
		app.startService(new Intent(app, ComboLockService.class));
	}

	/** Loads what the first screen draws with: the fonts and the chosen surface gradient. */
	public static void preloadResources(Context context) {
		DebugUtils.getFont(context, 0);
		DebugUtils.getFont(context, 1);
		SvgCache.gradientIDString = AppHelper.prefs.getString("theme_surface_texture_id", SvgCache.gradientIDString);
	}

	/** Starts the few minutes of a trial; GlobalReceiver ends it, or the app's next start once its time has passed. */
	public static void scheduleTrialAlarm() {
		scheduleTrialAlarm(System.currentTimeMillis() + TRIAL_MINUTES * 60 * 1000);
	}

	private static void scheduleTrialAlarm(long endsAt) {
		AppHelper.prefs.edit().putLong(TRIAL_ENDS_AT, endsAt).commit();
		Intent intent = new Intent(appContext, GlobalReceiver.class);
		intent.setAction(TRIAL_ENDED);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, endsAt, pendingIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (AppHelper.prefs == null) initializeApp(this);
		screenReceiver = new ScreenStateReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
		callStateListener = new CallStateListener();
		try {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
