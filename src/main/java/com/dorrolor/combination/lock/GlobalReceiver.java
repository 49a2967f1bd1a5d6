package com.dorrolor.combination.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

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
			creditPartnerApp(intent.getStringExtra("referrer"));
		}
	}

	static final String INSTALL_REFERRER = "dorroLor.INSTALL_REFERRER";

	/** The upgrade store's partner apps and their points. */
	private void creditPartnerApp(String referrer) {
		int points = "Action_App_SDStats".equals(referrer) ? 300
				: "Action_App_BoomPlayer".equals(referrer) || "Action_App_SpeakerBox".equals(referrer) ? 1000 : 0;
		Verifier verifier = ComboLockService.verifier;
		if (points == 0 || verifier == null || verifier.preferenceObfuscator.getBoolean(referrer, false)) return;
		verifier.preferenceObfuscator.putBoolean(referrer, true);
		verifier.preferenceObfuscator.commit();
		verifier.putPoint(verifier.preferenceObfuscator, verifier.getPoint(verifier.preferenceObfuscator) + points);
	}

	/** Turns off what a trial may have turned on, for each option whose flag is still off. */
	private void endTrial(Context context) {
		if (ComboLockService.verifier == null) return;
		ComboLockService.verifier.resolveLicenseTier(context);
		if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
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
