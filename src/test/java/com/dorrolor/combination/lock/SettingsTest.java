/*
 * Exercises the settings activities through their expandable lists, dialogs and option menus, and
 * checks what each row stores in the prefs or starts. open() sets app_first_start, launches a
 * screen and settles. tap() finds a row by title text in the AppListView's adapter and clicks it
 * through the list, after which tests read the prefs, the next started intent or the latest
 * dialog. Some tests remove a licence flag so that a locked option offers its trial instead of
 * only the upgrade.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The settings screens, each row through the list the user taps. */
public class SettingsTest extends AppTestBase {

	private <T extends Activity> T open(Class<T> screen) {
		AppHelper.prefs.edit().putBoolean("app_first_start", true).commit();
		T activity = launch(screen, null);
		settle(2500);
		return activity;
	}

	private View tap(Activity screen, String title) {
		return tap(screen, title, null);
	}

	/** Taps the row whose title holds the text, right after the step given, and gives its view back. */
	private View tap(Activity screen, String title, Runnable beforeTap) {
		// Rows are built fresh from the adapter rather than read off the screen, so a row is found
		// even in a collapsed group.
		ExpandableListView list = find(screen.getWindow().getDecorView(), AppListView.class);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				View row = adapter.getChildView(group, child, false, null, list);
				TextView text = (TextView) row.findViewById(R.id.title);
				if (text != null && text.getText().toString().contains(title)) {
					// The group is expanded first so the child has a flat list position to click.
					list.expandGroup(group);
					// beforeTap runs once the screen is open and just before the click, for prefs
					// that must change at exactly that point.
					if (beforeTap != null) beforeTap.run();
					// The freshly built row is both clicked and returned; the security toggle test
					// reads its checkbox afterwards.
					list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
					settle(500);
					return row;
				}
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void theMainMenuOpensEachScreenAndItsGroupCollapses() {
		Settings settings = open(Settings.class);
		tap(settings, app.getString(R.string.settings__text_label__security_settings));
		assertEquals(Settings_Security.class.getName(), nextStarted(settings).getComponent().getClassName());
		tap(settings, app.getString(R.string.settings__text_label__help));
		assertEquals(Walkthrough.class.getName(), nextStarted(settings).getComponent().getClassName());

		ExpandableListView list = find(settings.getWindow().getDecorView(), AppListView.class);
		// Flat position 0 is group 0's header. Clicking it while the group is expanded must
		// collapse the group and store settings_preferences_expanded as false.
		list.expandGroup(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle(300);
		assertFalse(list.isGroupExpanded(0));
		assertFalse(AppHelper.prefs.getBoolean("settings_preferences_expanded", true));
	}

	@Test
	public void theLiteSettingsShowTheNativeAdRow() {
		Settings settings = open(Settings.class);
		ExpandableListAdapter adapter = find(settings.getWindow().getDecorView(), AppListView.class).getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			// Texts of every child row in every group are joined, so the ad title is searched for
			// across the whole list.
			for (int child = 0; child < adapter.getChildrenCount(group); child++) shown.append(texts(adapter.getChildView(group, child, false, null, null)));
		}
		assertTrue(shown.toString(), shown.toString().contains(AppHelper.nativeAd.getAdTitle()));
	}

	private void chooseLanguage(Settings settings, int id) {
		MenuBuilder menu = new MenuBuilder(settings);
		settings.onCreateOptionsMenu(menu);
		// The languages sit two submenus deep: the first item of the menu, then the first item of
		// its submenu.
		SubMenu languages = menu.getItem(0).getSubMenu().getItem(0).getSubMenu();
		for (int i = 0; i < languages.size(); i++) {
			// Each item with a matching id is invoked, which runs the handler the menu binds to
			// it.
			if (languages.getItem(i).getItemId() == id) ((MenuItemImpl) languages.getItem(i)).invoke();
		}
		settle(300);
	}

	@Test
	public void theLanguageMenuShowsTheSettingsInTheLanguageChosen() {
		Settings settings = open(Settings.class);
		// Id 1 must give the Spanish strings and id 0 the English ones. A new Settings_General is
		// opened each time so its texts are inflated after the change.
		chooseLanguage(settings, 1);
		assertEquals(1, AppHelper.prefs.getInt("language_id", 0));
		assertTrue(texts(open(Settings_General.class).getWindow().getDecorView()).contains("Activar efectos de sonido"));
		chooseLanguage(settings, 0);
		assertTrue(texts(open(Settings_General.class).getWindow().getDecorView()).contains("Enable sound effects"));
	}

	@Test
	public void aTrialEndsAtItsTimeEvenWhenTheAppStartsAgainMeanwhile() {
		Settings_Security security = open(Settings_Security.class);
		tap(security, app.getString(R.string.settings_security__text_label__status_bar_security));
		android.support.v7.app.AlertDialog choices = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// before the licence has been checked, the option can be tried
		AppHelper.prefs.edit().remove("allow_extra_security").commit();
		// Row 2 is the locked status-bar choice. With the flag removed, the neutral button of its
		// dialog starts the trial, which stores 2.
		choices.getListView().performItemClick(choices.getListView().getAdapter().getView(2, null, choices.getListView()), 2, 2);
		settle(500);
		((android.support.v7.app.AlertDialog) latestDialogWith(android.R.id.message)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(800);
		assertEquals(2, AppHelper.prefs.getInt("status_bar_action", 1));

		// the alarm is lost (a reboot) and the app starts again past the trial's end
		long endsAt = AppHelper.prefs.getLong(ComboLockService.TRIAL_ENDS_AT, 0);
		assertTrue(endsAt > System.currentTimeMillis());
		AppHelper.prefs.edit().putLong(ComboLockService.TRIAL_ENDS_AT, System.currentTimeMillis() - 1).commit();
		ComboLockService.initializeApp(app);
		// The getInt default is 1, so either a restored 1 or a removed key passes.
		assertEquals(1, AppHelper.prefs.getInt("status_bar_action", 1));
	}

	@Test
	public void theGeneralTogglesAreStoredAndTheLauncherPickedIsKept() {
		installLauncher();
		Settings_General general = open(Settings_General.class);
		tap(general, app.getString(R.string.settings_general__text_label__enable_sound_effects));
		assertFalse(AppHelper.prefs.getBoolean("sound_enabled", true));

		tap(general, app.getString(R.string.settings_general__text_label__set_default_launcher));
		settle(1000);
		// The launcher chooser's first row must be com.example.launcher; both its package and its
		// Home activity are stored.
		ListView launchers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		launchers.performItemClick(launchers.getAdapter().getView(0, null, launchers), 0, 0);
		settle(300);
		assertEquals("com.example.launcher", AppHelper.prefs.getString("home_package_name", null));
		assertEquals("com.example.launcher.Home", AppHelper.prefs.getString("home_intent", null));
	}

	@Test
	public void theLookAndFeelTogglesReachTheClock() {
		Settings_LookAndFeel looks = open(Settings_LookAndFeel.class);
		tap(looks, app.getString(R.string.settings_look_and_feel__text_label__enable_time_date));
		assertFalse(AppHelper.prefs.getBoolean("toggle_time_view", true));
		// With the time view off, drawTimeText must leave the 120x40 result fully transparent, and
		// the alpha of every pixel is checked.
		Bitmap clock = BitmapHelper.drawTimeText(Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888), looks);
		for (int x = 0; x < clock.getWidth(); x++) {
			for (int y = 0; y < clock.getHeight(); y++) assertEquals(0, Color.alpha(clock.getPixel(x, y)));
		}
		tap(looks, app.getString(R.string.settings_look_and_feel__text_label__preview_screen));
		assertEquals(LockScreen_Preview.class.getName(), nextStarted(looks).getComponent().getClassName());
	}

	@Test
	public void theStatusBarChoiceStoresAFreeOneAndRefusesTheLockedOne() {
		Settings_Security security = open(Settings_Security.class);
		// The licence tier is resolved before any tap, so the locked choice below is refused
		// outright instead of offering a trial.
		ComboLockService.verifier.resolveLicenseTier(app);
		tap(security, app.getString(R.string.settings_security__text_label__status_bar_security));
		android.support.v7.app.AlertDialog choices = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		choices.getListView().performItemClick(choices.getListView().getAdapter().getView(0, null, choices.getListView()), 0, 0);
		settle(500);
		assertEquals(0, AppHelper.prefs.getInt("status_bar_action", 1));

		tap(security, app.getString(R.string.settings_security__text_label__status_bar_security));
		choices = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		choices.getListView().performItemClick(choices.getListView().getAdapter().getView(2, null, choices.getListView()), 2, 2);
		settle(500);
		// Row 2 is refused: the 0 stored from row 0 stays, and an upgrade dialog opens whose
		// positive button reads Upgrade.
		assertEquals(0, AppHelper.prefs.getInt("status_bar_action", 1));
		android.support.v7.app.AlertDialog upgrade = (android.support.v7.app.AlertDialog) latestDialogWith(android.R.id.message);
		assertEquals("Upgrade", upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void theAppBarPickerStoresTheAppsChosen() {
		// A fake mail activity with a MAIN/LAUNCHER filter, registered with the shadow package
		// manager so the app chooser can list it.
		android.content.pm.ActivityInfo mail = new android.content.pm.ActivityInfo();
		mail.packageName = "com.example.mail";
		mail.name = "com.example.mail.Inbox";
		mail.applicationInfo = new android.content.pm.ApplicationInfo();
		mail.applicationInfo.packageName = mail.packageName;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(mail);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(mail.packageName, mail.name), launcher);
		AppHelper.prefs.edit().putBoolean("is_pattern_confirmed", true).commit();
		Settings_Security security = open(Settings_Security.class);

		// before the licence has been checked, the app bar can be tried
		tap(security, app.getString(R.string.settings_security__text_label__configure_apps_bar_pattern), new Runnable() {
			public void run() {
				AppHelper.prefs.edit().remove("allow_apps_access").commit();
			}
		});
		((android.support.v7.app.AlertDialog) latestDialogWith(android.R.id.message)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(1500);
		android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView apps = find(chooser.getWindow().getDecorView(), ListView.class);
		// Keeps the last row whose texts contain mail, or the only row when the list has one.
		// Otherwise row stays -1.
		int row = -1;
		for (int i = 0; i < apps.getCount(); i++) {
			if (texts(apps.getAdapter().getView(i, null, apps)).toString().contains("mail") || apps.getCount() == 1) row = i;
		}
		apps.performItemClick(apps.getAdapter().getView(row, null, apps), row, row);
		// Confirming the chooser must store the picked package in app_bar_list and start an intent
		// with the action AppBarPattern.
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(800);
		assertTrue(AppHelper.prefs.getString("app_bar_list", ""), AppHelper.prefs.getString("app_bar_list", "").contains("com.example.mail"));
		assertEquals("AppBarPattern", nextStarted(security).getAction());
	}

	@Test
	public void theSecurityTogglesAreStored() {
		Settings_Security security = open(Settings_Security.class);
		String toggle = app.getString(R.string.settings_security__text_label__enable_unlock_attempt_limit);
		// The checkbox read after the click must match the stored flag, and a second tap must
		// invert it. Each getBoolean default is the opposite value, so a missing key fails.
		boolean shown = ((android.widget.CheckBox) tap(security, toggle).findViewById(R.id.checkBox)).isChecked();
		assertEquals(shown, AppHelper.prefs.getBoolean("limited_unlock_enabled", !shown));
		tap(security, toggle);
		assertEquals(!shown, AppHelper.prefs.getBoolean("limited_unlock_enabled", shown));
	}
}
