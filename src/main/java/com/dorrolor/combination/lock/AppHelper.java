package com.dorrolor.combination.lock;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.ads.NativeAd;
import com.facebook.share.widget.LikeView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.mopub.mobileads.MoPubInterstitial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** The app's shared state, dialogs, themes, language and outside services. */
public class AppHelper {

	public static SharedPreferences prefs = null;
	public static DisplayMetrics displayMetrics = null;
	public static Context appContext = null;
	/** Posts to the main thread. */
	public static Handler handler = null;
	public static Vibrator vibrator = null;
	public static Thread workerThread = null;
	public static ProgressDialog progressDialog = null;
	public static int loadedPercent = 0;
	/** The size class that picks the full or the light theme art (50 and below: small memory). */
	public static int defaultButtonSize = 56;
	/** The published intervals, in minutes: adverts, the native-ad dialog and the quick-access panel. */
	public static int advertIntervalMinutes = 40;
	public static int defaultAlpha = 20;
	public static int defaultSpacing = 30;

	public static NativeAd nativeAd = null;
	public static NativeAd dialogNativeAd = null;
	public static MoPubInterstitial mopubInterstitial = null;
	public static CallbackManager callbackManager = null;
	public static Object accessTokenTracker = null;

	/** The last weather report and the place it is for. */
	public static class WeatherInfo {
		public static String condition = null;
		public static String conditionDescription = "";
		public static String temperature = "";
		public static double latitude = 0;
		public static double longitude = 0;
	}

	/***************************************************************************
	 * Dialogs
	 **************************************************************************/
	public static AlertDialog.Builder createAlertBuilder(String title, String message, Context context) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
	}

	private static Dialog createDialog(String title, String message, Context context, boolean input) {
		Dialog dialog = new Dialog(context);
		if (title == null || title.length() == 0) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			dialog.setTitle(title);
		}
		dialog.setContentView(R.layout.dialog_generic);
		TextView tips = (TextView) dialog.findViewById(R.id.txtTips);
		tips.setText(message);
		tips.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		dialog.findViewById(R.id.txtEnterText).setVisibility(input ? View.VISIBLE : View.GONE);
		return dialog;
	}

	public static Dialog createGenericDialog(String title, String message, Activity activity) {
		return createDialog(title, message, activity, false);
	}

	public static Dialog createConfirmDialog(String title, String message, Context context) {
		return createDialog(title, message, context, false);
	}

	public static Dialog createInputDialog(String title, String message, Context context) {
		return createDialog(title, message, context, true);
	}

	/** A dialog for the caller to wire and show. */
	public static Dialog createTipDialog(String title, String message, Context context) {
		Dialog dialog = createDialog(title, message, context, false);
		dialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
		return dialog;
	}

	/** Shows a tip unless the user chose not to see it again, which is kept under hidePrefKey. */
	public static void showTipDialog(String message, final String hidePrefKey, Context context) {
		if (prefs.getBoolean(hidePrefKey, false)) return;
		final Dialog dialog = createDialog("Tip", message, context, false);
		Button ok = (Button) dialog.findViewById(R.id.btnOK);
		Button hide = (Button) dialog.findViewById(R.id.btnCancel);
		hide.setText("Don't show again");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		hide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit().putBoolean(hidePrefKey, true).commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
		progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
		return progressDialog;
	}

	/** Offers the upgrade store for an option that is locked. */
	public static void showUpgradePrompt(final Context context) {
		createAlertBuilder(context.getString(R.string.upgrade), context.getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_), context)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, Settings_Upgrade.class));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Lets the user pick the colour and the angle of one themed element; the style is kept under
	 * styleData[0] as "simple_colour_colour_colour_rotation" and the preview redrawn; where showReverse is set, the
	 * gradient can be inverted (turned half a turn).
	 */
	public static void showGradientEditor(final Context context, String title, final String[] styleData, String mode,
			boolean showBackground, boolean showSurface, boolean showReverse) {
		final View view = LayoutInflater.from(context).inflate(R.layout.colour_picker_old, null);
		final ColorPicker picker = (ColorPicker) view.findViewById(R.id.picker);
		final SeekBar rotation = (SeekBar) view.findViewById(R.id.seekGlareRadius);
		picker.addSVBar((com.larswerkman.holocolorpicker.SVBar) view.findViewById(R.id.svbar));
		picker.addOpacityBar((com.larswerkman.holocolorpicker.OpacityBar) view.findViewById(R.id.opacitybar));
		view.findViewById(R.id.chkUseGradientEffect).setVisibility(View.GONE);
		final android.widget.CheckBox inverse = (android.widget.CheckBox) view.findViewById(R.id.chkInverseGradient);
		inverse.setVisibility(showReverse ? View.VISIBLE : View.GONE);
		((View) view.findViewById(R.id.seekGlareVPos).getParent()).setVisibility(View.GONE);
		rotation.setMax(360);
		if (styleData[1] != null && styleData[1].split("_").length > 4) {
			String[] parts = styleData[1].split("_");
			int colour = SvgCache.parseColorString(parts[1]);
			// a colour stored as a plain number without alpha (an SVG stop's) is opaque
			picker.setColor(Color.alpha(colour) == 0 && !parts[1].startsWith("#") ? colour | 0xFF000000 : colour);
			picker.setOldCenterColor(picker.getColor());
			rotation.setProgress((int) Float.parseFloat(parts[4]));
		}
		new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String colour = String.format("#%08X", picker.getColor());
						prefs.edit().putString(styleData[0], "simple_" + colour + "_" + colour + "_" + colour + "_" + (float) ((rotation.getProgress() + (inverse.isChecked() ? 180 : 0)) % 360)).commit();
						clearThemeImages();
						if (context instanceof LockScreen_Preview) ((LockScreen_Preview) context).refreshThemes();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** Asks, once in a while, for a rating in the store. */
	public static void showRatingNag(final Activity activity) {
		int count = prefs.getInt("rating_nag_count", 0) + 1;
		prefs.edit().putInt("rating_nag_count", count).commit();
		if (count % 25 != 0 || prefs.getBoolean("rating_nag_done", false)) return;
		createAlertBuilder("Rate", "Enjoying Combination Lock? Please take a moment to rate it.", activity)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("rating_nag_done", true).commit();
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}

	/** The length of an entered pattern as its stored number keeps it, without leading zeros. */
	public static int storedLength(String pattern) {
		return pattern.replaceFirst("^0+(?=.)", "").length();
	}

	/** Asks for a recovery e-mail address for the pattern just confirmed. */
	public static void showRecoveryEmailPrompt(Activity activity, String pattern) {
		if (activity == null || activity.isFinishing()) return;
		final Dialog dialog = createInputDialog("Recovery E-mail", "Enter an e-mail address to recover your lock pattern.", activity);
		final EditText email = (EditText) dialog.findViewById(R.id.txtEnterText);
		dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (email.getText().toString().contains("@")) {
					prefs.edit().putString("recovery_email", email.getText().toString().trim()).commit();
					dialog.dismiss();
				} else {
					email.setError("Please enter a valid e-mail address.");
				}
			}
		});
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/***************************************************************************
	 * Themes, kept as a JSON array of preference snapshots under combo_lock_themes
	 **************************************************************************/
	private static JSONArray themes() {
		try {
			return new JSONArray(prefs.getString("combo_lock_themes", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/** Drops every cached theme image, so that each screen renders the current theme again. */
	static void clearThemeImages() {
		for (java.lang.reflect.Field field : SvgCache.class.getFields()) {
			if (field.getType() == android.graphics.Bitmap.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				try {
					field.set(null, null);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		SvgCache.svgGlobal = null;
		SvgCache.svgNormal = null;
		SvgCache.svgPressed = null;
	}

	/** Writes the named theme's values into the preferences; a name that is not stored changes none. */
	public static void applyTheme(Context context, String themeName, boolean customTheme, boolean silent) {
		JSONArray array = themes();
		for (int i = 0; i < array.length(); i++) {
			JSONObject theme = array.optJSONObject(i);
			if (theme == null || !theme.optString("themeName").equalsIgnoreCase(themeName)) continue;
			SharedPreferences.Editor editor = prefs.edit();
			Iterator<String> keys = theme.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = theme.opt(key);
				if (key.equals("themeName")) continue;
				if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
				else if (value instanceof Integer) editor.putInt(key, (Integer) value);
				else if (value instanceof Long) editor.putLong(key, (Long) value);
				else editor.putString(key, String.valueOf(value));
			}
			if (customTheme) editor.putString("theme_currently_active", theme.optString("themeName"));
			editor.commit();
			break;
		}
		clearThemeImages();
		if (customTheme && context instanceof LockScreen_Preview) ((LockScreen_Preview) context).refreshThemes();
	}

	/** Saves the current look under a name; an empty name is refused. */
	public static void saveThemeAs(Context context, String themeName) {
		if (themeName == null || themeName.trim().length() == 0) {
			Toaster.showToast(handler, "Please enter a name for the theme.", false);
			return;
		}
		((LockScreen_Preview) context).saveTheme(context, themeName.trim());
	}

	public static void deleteTheme(Context context, String themeName) {
		JSONArray array = themes();
		for (int i = array.length() - 1; i >= 0; i--) {
			JSONObject theme = array.optJSONObject(i);
			if (theme != null && theme.optString("themeName").equalsIgnoreCase(themeName)) array = removeJsonItem(i, array);
		}
		prefs.edit().putString("combo_lock_themes", array.toString()).commit();
	}

	/** Clears the element styles (the theme_ preferences but the active theme's name). */
	public static void resetThemeSettings(Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith("theme_") && !key.equals("theme_currently_active")) editor.remove(key);
		}
		editor.commit();
		clearThemeImages();
	}

	/** Switches to a random saved theme when the user asked for one at each start. */
	public static void loadRandomCustomTheme(Context context) {
		JSONArray array = themes();
		if (!prefs.getBoolean("enable_theme_refresh", true) || array.length() == 0) return;
		String name = array.optJSONObject(new Random().nextInt(array.length())).optString("themeName");
		resetThemeSettings(context);
		applyTheme(context, name, false, false);
		prefs.edit().putString("theme_currently_active", name).commit();
	}

	public static JSONArray removeJsonItem(int index, JSONArray array) {
		JSONArray copy = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) copy.put(array.opt(i));
		}
		return copy;
	}

	/***************************************************************************
	 * Language and views
	 **************************************************************************/
	public static void setLanguage(Context context, String languageCode) {
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = context.getApplicationContext().getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static String toTitleCase(String text) {
		StringBuilder result = new StringBuilder(text.length());
		boolean start = true;
		for (char c : text.toCharArray()) {
			result.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = Character.isWhitespace(c);
		}
		return result.toString();
	}

	public static int getScreenLayoutSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** Unhooks a view tree from its drawables; the cached theme images themselves stay for reuse. */
	public static void releaseViews(View view) {
		if (view == null) return;
		if (view.getBackground() != null) view.getBackground().setCallback(null);
		if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) releaseViews(group.getChildAt(i));
			if (!(view instanceof AdapterView)) group.removeAllViews();
		}
	}

	public static void applyHeaderSelector(Activity activity, AppListView list) {
		list.setSelector(new ColorDrawable(Color.argb(60, 30, 144, 255)));
	}

	public static void trackActivity(Activity activity) {
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	public static void onActivityResumed(Activity activity) {
		if (prefs == null) ComboLockService.initializeApp(activity);
		appContext = activity.getApplicationContext();
	}

	public static void logMethodTrace(String method) {
		DebugUtils.DebugLog.logDebug("MethodTrace", method, true, false);
	}

	/***************************************************************************
	 * Ads (through the ad stand-ins)
	 **************************************************************************/
	/** Loads the native ad of the list rows (nativeAd). */
	public static void loadListNativeAd(Activity activity) {
		nativeAd = new NativeAd(activity, "list_row_ad");
		nativeAd.loadAd();
	}

	/** Loads the native ad of the ad dialog (dialogNativeAd). */
	public static void loadDialogNativeAd(Activity activity) {
		dialogNativeAd = new NativeAd(activity, "dialog_ad");
		dialogNativeAd.loadAd();
	}

	public static void loadAdverts(Activity activity, boolean nativeAds, boolean interstitial, boolean show) {
		if (nativeAds) {
			loadDialogNativeAd(activity);
			loadListNativeAd(activity);
		}
		if (interstitial && mopubInterstitial == null) {
			mopubInterstitial = new MoPubInterstitial(activity, activity.getString(R.string.mopub_banner_id));
			mopubInterstitial.load();
		}
	}

	/** Shows the dialog's native ad when one has loaded. */
	public static void showNativeAdDialog(Activity activity, boolean cancelable, boolean reload) {
		if (dialogNativeAd == null || !dialogNativeAd.isAdLoaded() || activity.isFinishing()) return;
		View adView = LayoutInflater.from(activity).inflate(R.layout.native_ad_view, null);
		((TextView) adView.findViewById(R.id.title)).setText(dialogNativeAd.getAdTitle());
		((TextView) adView.findViewById(R.id.summary)).setText(dialogNativeAd.getAdBody());
		((TextView) adView.findViewById(R.id.txtAdAction)).setText(dialogNativeAd.getAdCallToAction());
		NativeAd.downloadAndDisplayImage(dialogNativeAd.getAdIcon(), (ImageView) adView.findViewById(R.id.pref_icon));
		List<View> clickable = new ArrayList<View>();
		clickable.add(adView.findViewById(R.id.txtAdAction));
		dialogNativeAd.registerViewForInteraction(adView, clickable);
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(adView);
		dialog.setCancelable(cancelable);
		dialog.show();
		if (reload) loadDialogNativeAd(activity);
	}

	/** Shows the interstitial when it is ready, and loads the next one. */
	public static void showMoPubInterstitial(Context context, boolean show, boolean reload, boolean countShown) {
		if (mopubInterstitial == null && context instanceof Activity) {
			mopubInterstitial = new MoPubInterstitial((Activity) context, ((Activity) context).getString(R.string.mopub_banner_id));
		}
		if (mopubInterstitial == null) return;
		if (show && mopubInterstitial.isReady()) {
			mopubInterstitial.show();
			if (countShown) prefs.edit().putLong("AdLastShownAt", System.currentTimeMillis()).commit();
		}
		if (!mopubInterstitial.isReady()) mopubInterstitial.load();
	}

	/** Shows the dialog ad in place of an interstitial; true when it was shown. */
	public static boolean showFbInterstitial(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, Context context) {
		if (!(context instanceof Activity) || dialogNativeAd == null || !dialogNativeAd.isAdLoaded()) return false;
		showNativeAdDialog((Activity) context, true, true);
		return true;
	}

	/***************************************************************************
	 * Facebook (through the sign-in stand-in: nobody is signed in here)
	 **************************************************************************/
	public static void fetchAccessToken(Context context) {
		// No account can sign in here, so no token is tracked
	}

	public static Intent getFacebookPageIntent(Context context) {
		String pageId = context.getString(R.string.facebook_page_id);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
		intent.putExtra("page_id", pageId);
		return intent;
	}

	/** True once the user has liked the page with the Like button. */
	public static boolean isFanOfPage(Context context, String pageId) {
		return LikeView.likedObjects.contains(pageId);
	}

	public static void postToTimeline(Context context, Handler handler, Bundle params) {
		Toaster.showToast(handler, "Please sign in to Facebook to share.", false);
	}

	/***************************************************************************
	 * Location, weather and the published version, fetched from the URLs the settings hold
	 **************************************************************************/
	/** Counts a call under the key; true when forced or on every tenth call, starting with the first. */
	private static boolean due(String occurrenceKey, boolean force) {
		int occurrence = prefs.getInt(occurrenceKey, 0);
		prefs.edit().putInt(occurrenceKey, occurrence + 1).commit();
		return force || occurrence % 10 == 0;
	}

	/** Takes the last known position, at most once every ten calls unless forced. */
	public static void refreshUserLocation(Context context, boolean force) {
		if (!due("getUserLocationOccurrence", force)) return;
		try {
			LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					WeatherInfo.latitude = location.getLatitude();
					WeatherInfo.longitude = location.getLongitude();
					return;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; ) body.append(line);
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}

	private static String serviceUrl(String key, int defaultUrl) {
		return prefs.getString(key, appContext.getString(defaultUrl));
	}

	/** Fills WeatherInfo for a place, at most once every ten calls unless forced. */
	public static void fetchWeather(Context context, double latitude, double longitude, boolean force) {
		if (!due("getWeatherOccurrence", force)) return;
		try {
			JSONObject weather = new JSONObject(fetch(serviceUrl("weather_url", R.string.weather_url)
					+ "?lat=" + latitude + "&lon=" + longitude));
			WeatherInfo.condition = weather.getString("condition");
			WeatherInfo.conditionDescription = weather.optString("description");
			WeatherInfo.temperature = weather.optString("temperature");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The published version's details, or null when they cannot be fetched. */
	public static JSONObject fetchAppVersionInfo() {
		try {
			return new JSONObject(fetch(serviceUrl("version_url", R.string.version_url)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
