/*
 * Tests pattern recording in its two hosts: LockScreen_Configurator launched on its own, and the
 * LockPatternFragment page of the Walkthrough. Both take keypad digits through their own
 * OnClickListener from buttons tagged with the digit. Options item 1 moves each from recording to
 * confirming. The checks cover the stored values, a refused confirmation, animations stopped on
 * close, per-app patterns, a full wizard run, and the texts of pages made together.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Recording patterns: the configurator and the start-up wizard. */
public class PatternTest extends AppTestBase {

	/**
	 * Buttons are found by a tag equal to the digit's text, such as "4". Their clicks go straight
	 * to the listener passed in, which is the configurator or the fragment.
	 */
	private void press(View root, View.OnClickListener keypad, String digits) {
		for (char digit : digits.toCharArray()) {
			keypad.onClick((Button) root.findViewWithTag(String.valueOf(digit)));
		}
		settle(200);
	}

	private LockScreen_Configurator configurator(Intent intent) {
		LockScreen_Configurator configurator = launch(LockScreen_Configurator.class, intent);
		// The settle lets the recorder's start-up posts and animations run before any keys are
		// pressed.
		settle(1500);
		return configurator;
	}

	private void recordAndConfirm(LockScreen_Configurator configurator, String pattern, String confirmation) {
		View root = configurator.getWindow().getDecorView();
		press(root, configurator, pattern);
		// Menu item 1 switches from recording to confirming. The 1.2 s settle lets the switch
		// finish before the confirmation digits arrive.
		configurator.onOptionsItemSelected(new RoboMenuItem(1));
		settle(1200);
		press(root, configurator, confirmation);
	}

	@Test
	public void aPatternIsRecordedConfirmedAndStored() {
		// a leading zero, which the stored number drops, does not make the confirmation fail
		recordAndConfirm(configurator(new Intent(app, LockScreen_Configurator.class)), "0471", "0471");
		assertEquals(471L, AppHelper.prefs.getLong("lock_pattern", 0));
		assertTrue(AppHelper.prefs.getBoolean("is_pattern_confirmed", false));
		assertTrue(AppHelper.prefs.getBoolean("pass_lock_enabled", false));
	}

	@Test
	public void aMismatchedConfirmationIsRefused() {
		LockScreen_Configurator configurator = configurator(new Intent(app, LockScreen_Configurator.class));
		recordAndConfirm(configurator, "4711", "4712");
		assertFalse(AppHelper.prefs.getBoolean("is_pattern_confirmed", false));
		// The mismatch must leave the pattern unconfirmed and show the refusal text somewhere in
		// the window.
		assertTrue(texts(configurator.getWindow().getDecorView()).toString().contains("PATTERN INCORRECT"));
	}

	@Test
	public void closingTheRecorderStopsItsEndlessAnimations() {
		// The count is compared with its value before launch, so animations left by earlier tests
		// do not matter.
		int before = com.nineoldandroids.animation.ValueAnimator.getCurrentAnimationsCount();
		org.robolectric.android.controller.ActivityController<LockScreen_Configurator> controller =
				org.robolectric.Robolectric.buildActivity(LockScreen_Configurator.class, new Intent(app, LockScreen_Configurator.class)).setup();
		settle(7000);
		// After 7 s more animations are running, so the recorder has started repeating ones.
		// Destroying it must bring the count back to at most the starting value.
		assertTrue(com.nineoldandroids.animation.ValueAnimator.getCurrentAnimationsCount() > before);
		controller.pause().stop().destroy();
		settle(300);
		assertTrue(com.nineoldandroids.animation.ValueAnimator.getCurrentAnimationsCount() <= before);
	}

	@Test
	public void anAppPatternIsStoredUnderItsPackageButNotTheLockPattern() {
		// With 4711 as the lock pattern, an app pattern is stored under "appaccess_" plus the
		// package, so appaccess_com.example.mail holds 52.
		AppHelper.prefs.edit().putLong("lock_pattern", 4711L).putBoolean("is_pattern_confirmed", true).commit();
		Intent intent = new Intent(app, LockScreen_Configurator.class).setAction("AppPattern").putExtra("app_package", "com.example.mail");
		recordAndConfirm(configurator(intent), "52", "52");
		assertEquals(52L, AppHelper.prefs.getLong("appaccess_com.example.mail", 0));

		intent.putExtra("app_package", "com.example.chat");
		// This app pattern equals the lock pattern, and the test expects nothing to be stored for
		// the chat package.
		recordAndConfirm(configurator(intent), "4711", "4711");
		assertFalse(AppHelper.prefs.contains("appaccess_com.example.chat"));
	}

	@Test
	public void theWizardRecordsThePatternPicksTheLauncherAndFinishes() {
		// installLauncher adds a second Home activity, so the launcher page's dialog has an entry
		// to pick.
		installLauncher();

		Walkthrough wizard = launch(Walkthrough.class, null);
		settle(500);
		// No pattern is confirmed yet, so only the info page and the recorder exist.
		assertEquals(2, wizard.pagerAdapter.getCount());
		assertTrue(texts(wizard.getWindow().getDecorView()).contains("Getting Started"));

		wizard.viewPager.setCurrentItem(1, false);
		settle(1500);
		LockPatternFragment recorder = (LockPatternFragment) wizard.pagerAdapter.getFragment(1);
		press(recorder.getView(), recorder, "0468");
		recorder.onOptionsItemSelected(new RoboMenuItem(1));
		settle(1200);
		press(recorder.getView(), recorder, "0468");
		assertTrue(AppHelper.prefs.getBoolean("is_pattern_confirmed", false));
		// The first confirmation makes the recorder append four pages, giving six in all.
		assertEquals("the remaining pages are added", 6, wizard.pagerAdapter.getCount());

		wizard.viewPager.setCurrentItem(2, false);
		settle(300);
		// Page 3 is a launcher page but not the last, so pendingAction becomes 1. The long settle
		// lets the launcher dialog appear.
		wizard.viewPager.setCurrentItem(3, false);
		settle(5500);
		ListView launchers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Row 0 of the dialog's list is the installed launcher. Clicking it stores that launcher's
		// package and moves the wizard on to page 4.
		launchers.performItemClick(launchers.getAdapter().getView(0, null, launchers), 0, 0);
		settle(500);
		assertEquals("com.example.launcher", AppHelper.prefs.getString("home_package_name", null));
		assertEquals(4, wizard.currentPosition);

		// Page 5 is the last launcher page, so pendingAction becomes 2, and after the wait the
		// wizard has set its flags and finished.
		wizard.viewPager.setCurrentItem(5, false);
		settle(9000);
		assertTrue(AppHelper.prefs.getBoolean("app_first_start", false));
		assertTrue(AppHelper.prefs.getBoolean("pass_lock_enabled", false));
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void theWizardPagesMadeTogetherShowTheirOwnSteps() {
		// With a pattern already confirmed, all six pages exist from the start.
		AppHelper.prefs.edit().putBoolean("is_pattern_confirmed", true).commit();
		Walkthrough wizard = launch(Walkthrough.class, null);
		settle(500);
		// pages 3, 4 and 5 are made in one update, 3 and 5 of the same kind
		wizard.viewPager.setCurrentItem(4, false);
		settle(500);
		// Each page must show its own position's title. Page 3 shows walkthrough_step_3_title and
		// not page 5's, although both pages are HomeLauncherStepFragments.
		for (int page : new int[] {3, 4, 5}) {
			View view = ((android.support.v4.app.Fragment) wizard.pagerAdapter.getFragment(page)).getView();
			assertEquals(app.getString(app.getResources().getIdentifier("walkthrough_step_" + page + "_title", "string", app.getPackageName())),
					((android.widget.TextView) view.findViewById(R.id.txtStepsTitle)).getText().toString());
		}
	}
}
