package com.dorrolor.combination.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Alarms of the app: "Relaunch" starts the lock screen again after a crash, and "TrialEnded" takes back
 * the options that a timed trial turned on, unless they have been unlocked since.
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
		}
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
