package com.dorrolor.combination.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Alarms and notices of the app: "Relaunch" starts the lock screen again after a crash, "TrialEnded" takes back
 * the options that a timed trial turned on, unless they have been unlocked since, and the store's
 * INSTALL_REFERRER notice credits a partner app installed from the upgrade store.
 */
public class GlobalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppHelper.prefs == null) ComboLockService.initializeApp(context);
		if ("Relaunch".equals(intent.getAction())) {
			Intent lock = new Intent(context, LockScreen.class);
			lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			lock.putExtra("Key", "");
			context.startActivity(lock);
		} else if (ComboLockService.TRIAL_ENDED.equals(intent.getAction())) {
			endTrial(context);
		} else if (INSTALL_REFERRER.equals(intent.getAction())) {
			creditPartnerApp(context, intent.getStringExtra("referrer"));
		}
	}

	static final String INSTALL_REFERRER = "dorroLor.INSTALL_REFERRER";

	/** The upgrade store's partner apps, by the package its store link names, and their points. */
	private void creditPartnerApp(Context context, String referrer) {
		String partner = "Action_App_SDStats".equals(referrer) ? "com.dorroLor.sd.stat"
				: "Action_App_BoomPlayer".equals(referrer) ? "dorroLor.beatbox.media.flash"
				: "Action_App_SpeakerBox".equals(referrer) ? "com.dorroLor.wallpaper.speaker.box" : null;
		int points = "Action_App_SDStats".equals(referrer) ? 300 : 1000;
		Verifier verifier = ComboLockService.verifier;
		if (partner == null || verifier == null || verifier.preferenceObfuscator.getBoolean(referrer, false)) return;
		try {
			context.getPackageManager().getPackageInfo(partner, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return; // not installed: no points
		}
		verifier.preferenceObfuscator.putBoolean(referrer, true);
		verifier.preferenceObfuscator.commit();
		verifier.putPoint(verifier.preferenceObfuscator, verifier.getPoint(verifier.preferenceObfuscator) + points);
	}

	/** Turns off what a trial may have turned on, for each option whose flag is still off. */
	static void endTrial(Context context) {
		AppHelper.prefs.edit().remove(ComboLockService.TRIAL_ENDS_AT).commit();
		if (ComboLockService.verifier == null) return;
		ComboLockService.verifier.resolveLicenseTier(context);
		if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
			// what the preview's trials write; the active theme's values follow
			SharedPreferences.Editor editor = AppHelper.prefs.edit();
			for (String key : new String[] {"lock_display_color", "lock_info_display_color", "lock_text_display_color",
					"current_button_texture", "current_knob_texture", "current_surface_texture"}) editor.remove(key);
			editor.commit();
			AppHelper.resetThemeSettings(context);
			AppHelper.applyTheme(context, AppHelper.prefs.getString("theme_currently_active", "Default"), false, false);
		}
		if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_extra_security", false)
				&& AppHelper.prefs.getInt("status_bar_action", 1) == 2) {
			AppHelper.prefs.edit().putInt("status_bar_action", 1).commit();
		}
		if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_apps_access", false)) {
			SharedPreferences.Editor editor = AppHelper.prefs.edit().remove("app_bar_pattern").remove("app_bar_list");
			for (String key : AppHelper.prefs.getAll().keySet()) {
				if (key.startsWith("appaccess_")) editor.remove(key);
			}
			editor.commit();
		}
	}
}
