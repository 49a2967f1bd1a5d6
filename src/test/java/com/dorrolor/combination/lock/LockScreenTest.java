/*
 * Drives the lock screen as a user would. showLock stores 1234 as the pattern and launches the
 * screen. press clicks keypad buttons found by resource name, and tapRow clicks a row of the
 * quick-access list and returns its new summary. The tests cover unlocking with keys and with the
 * dial, leaving the screen, the lockout after failed attempts, the app-bar code, the ringer, phone
 * and music rows, the favourite-app bar, and the clock timer. The weather and version checks are
 * answered by LocalServices on a local port, which is stopped after each test.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.LocalServices;

public class LockScreenTest extends AppTestBase {
	private LocalServices services;

	@After
	public void stopServices() {
		if (services != null) services.stop();
	}

	private void serve(String... lines) throws Exception {
		services = new LocalServices(Arrays.asList(lines));
		int port = services.start(0);
		AppHelper.prefs.edit().putString("weather_url", "http://127.0.0.1:" + port + "/weather")
				.putString("version_url", "http://127.0.0.1:" + port + "/version").commit();
	}

	private LockScreen showLock() {
		// Every lock test starts from these preferences. Tests that need another pattern overwrite
		// lock_pattern after showLock returns.
		AppHelper.prefs.edit().putBoolean("pass_lock_enabled", true).putBoolean("is_pattern_confirmed", true)
				.putBoolean("app_first_start", true).putLong("lock_pattern", 1234L).putBoolean("enable_theme_refresh", false).commit();
		ScreenStateReceiver.screenOff = true;
		LockScreen lock = launch(LockScreen.class, new Intent(app, LockScreen.class).putExtra("Key", ""));
		// This long settle lets start-up work on the app's threads and the main looper's delayed
		// posts finish before the test acts.
		settle(2500);
		return lock;
	}

	private void press(LockScreen lock, String digits) {
		for (char digit : digits.toCharArray()) {
			// Digit 0 maps to the id Button0, and any other digit d maps to Button0d, so '7' gives
			// Button07.
			int id = app.getResources().getIdentifier(digit == '0' ? "Button0" : "Button0" + digit, "id", app.getPackageName());
			lock.onClick((Button) lock.findViewById(id));
		}
		settle(300);
	}

	/** Taps the quick-access row whose title holds the word, as the user would. */
	private String tapRow(LockScreen lock, String word) {
		// This takes the first AppListView in the whole window, so the test assumes one
		// quick-access list.
		ExpandableListView list = find(lock.getWindow().getDecorView(), AppListView.class);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The group is expanded first, because children of a collapsed group have no flat position
		// for performItemClick.
		list.expandGroup(0);
		for (int child = 0; child < adapter.getChildrenCount(0); child++) {
			// Each row is built fresh from the adapter with no view to reuse. The one read after
			// the click therefore shows the row as it would now be drawn.
			View row = adapter.getChildView(0, child, false, null, list);
			String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
			// The title is lowercased before matching, so the word "ringer" finds a title such as
			// "Ringer".
			if (title.toLowerCase().contains(word)) {
				list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), child);
				settle(300);
				return ((TextView) adapter.getChildView(0, child, false, null, list).findViewById(R.id.summary)).getText().toString();
			}
		}
		throw new AssertionError("no row " + word);
	}

	@Test
	public void theStoredPatternUnlocks() {
		LockScreen lock = showLock();
		assertFalse(lock.isFinishing());
		// a pattern recorded with a leading zero, which the stored number drops
		AppHelper.prefs.edit().putLong("lock_pattern", 123L).commit();
		press(lock, "0123");
		settle(2000);
		assertTrue(lock.isFinishing());
		// Unlocking also clears the screenOff flag that showLock set.
		assertFalse(ScreenStateReceiver.screenOff);
	}

	@Test
	public void turningTheKnobThroughTheWindowToAValueAndFlingingEntersIt() {
		// the quick-access panel has shown its ad lately, so it stays down over the keypad
		AppHelper.prefs.edit().putLong("sliderExpandInterval", System.currentTimeMillis()).commit();
		LockScreen lock = showLock();
		AppHelper.prefs.edit().putLong("lock_pattern", 20L).commit();
		SafeKnob knob = (SafeKnob) lock.findViewById(R.id.ImageLockKnob);
		int[] at = new int[2];
		knob.getLocationInWindow(at);
		// r is 45% of the width, so a 200-pixel dial puts the finger 90 pixels from its centre.
		// The coordinates are window ones because the events go to the activity.
		float cx = at[0] + knob.getWidth() / 2f, cy = at[1] + knob.getHeight() / 2f, r = knob.getWidth() * 0.45f;
		long t = android.os.SystemClock.uptimeMillis(), down = t;
		float x = 0, y = 0;
		// the finger goes down at each diagonal of the ring, over the glint, and turns the dial 20 degrees
		for (int start : new int[] {45, 135, -135, -45}) {
			down = t + 1;
			for (int degrees = 0; degrees <= 20; degrees += 2) {
				// Screen y points down, so subtracting the step turns the finger anticlockwise by
				// 2 degrees per move. Four 20-degree strokes give about -80, and the rotation
				// check allows 3 degrees of slack.
				double a = Math.toRadians(start - degrees);
				x = cx + r * (float) Math.cos(a);
				y = cy + r * (float) Math.sin(a);
				lock.dispatchTouchEvent(android.view.MotionEvent.obtain(down, t += 2, degrees == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, x, y, 0));
			}
			// a finger that stops before it lifts does not fling
			if (start == -45) break;
			lock.dispatchTouchEvent(android.view.MotionEvent.obtain(down, t += 200, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
			lock.dispatchTouchEvent(android.view.MotionEvent.obtain(down, t += 200, android.view.MotionEvent.ACTION_UP, x, y, 0));
		}
		assertEquals("the dial follows the finger", -80, knob.getRotation(), 3);
		// The pattern was set to 20 just after showLock, so the status text shows the same value
		// that will unlock.
		assertEquals("20", ((TextView) lock.findViewById(R.id.txtSpinnerStatus)).getText().toString());
		// This lift comes 1 ms after the last move, while the finger is still moving, so it counts
		// as a fling and enters the value.
		lock.dispatchTouchEvent(android.view.MotionEvent.obtain(down, ++t, android.view.MotionEvent.ACTION_UP, x, y, 0));
		settle(2000);
		assertTrue("the value entered unlocks", lock.isFinishing());
	}

	@Test
	public void leavingTheLockWithoutTheCodeBringsItBack() {
		LockScreen lock = showLock();
		// Every queued start is drained first, so the later check sees only the restart caused by
		// leaving.
		while (shadowOf(app).getNextStartedActivity() != null) { }
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(lock);
		// The wait leaves room for the screen's delayed reaction to being left.
		settle(7000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lock screen was evaded"));
		assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongPatternIsRefusedAndCountedUpToTheLockout() {
		// With limited unlock on, four wrong entries bring the lockout toast. After that, even the
		// right code 1234 does not finish the screen.
		AppHelper.prefs.edit().putBoolean("limited_unlock_enabled", true).commit();
		LockScreen lock = showLock();
		press(lock, "4321");
		assertFalse(lock.isFinishing());
		// texts gathers the text of every TextView, so the denial message is found wherever it is
		// shown.
		assertTrue(texts(lock.getWindow().getDecorView()).toString().contains("ACCESS DENIED"));
		press(lock, "4321");
		press(lock, "4321");
		press(lock, "4321");
		settle(500);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("exceeded the number of unlock attempts"));
		press(lock, "1234");
		assertFalse("locked out", lock.isFinishing());
	}

	@Test
	public void theAppBarCodeIsRefusedWithItsUpgradeMessage() {
		// This app-bar code differs from the lock pattern 1234. Entering it shows the upgrade
		// toast and leaves the left app bar hidden.
		AppHelper.prefs.edit().putLong("app_bar_pattern", 5678L).commit();
		LockScreen lock = showLock();
		press(lock, "5678");
		assertEquals("App Bar access not available. Please upgrade.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, lock.findViewById(R.id.lvAppBarLeft).getVisibility());
	}

	@Test
	public void theRingerRowCyclesTheMode() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from normal makes the three taps go normal, vibrate, silent and back to normal.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		LockScreen lock = showLock();
		assertEquals("Mode: Vibrate", tapRow(lock, "ringer"));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		tapRow(lock, "ringer");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		tapRow(lock, "ringer");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void thePhoneRowWaitsForTheCode() {
		LockScreen lock = showLock();
		// Starts made during showLock are drained, so the null check after the tap sees only what
		// the tap itself started.
		while (shadowOf(lock).getNextStartedActivity() != null) { }
		tapRow(lock, "phone");
		assertNull(shadowOf(lock).getNextStartedActivity());
		press(lock, "1234");
		// The tap only queues the dial action, which runs once the right code is entered.
		assertEquals(Intent.ACTION_DIAL, shadowOf(lock).getNextStartedActivity().getAction());
	}

	@Test
	public void theMusicRowOpensTheMusicAppAfterTheCode() {
		LockScreen lock = showLock();
		while (shadowOf(lock).getNextStartedActivity() != null) { }
		tapRow(lock, "music");
		press(lock, "1234");
		// The music app is asked for through a selector intent carrying CATEGORY_APP_MUSIC, as
		// Intent.makeMainSelectorActivity builds.
		assertTrue(shadowOf(lock).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
	}

	@Test
	public void aSingleFavouriteAppIsOnTheAppBar() {
		// The one entry names this app's own package, so the two bars together show one app. A bar
		// without an adapter counts as zero.
		AppHelper.prefs.edit().putString("app_bar_list", "[{\"fav_app_name\":\"" + app.getPackageName() + "\"}]").commit();
		LockScreen lock = showLock();
		int shown = 0;
		for (int id : new int[] {R.id.lvAppBarLeft, R.id.lvAppBarRight}) {
			android.widget.ListAdapter apps = ((android.widget.ListView) lock.findViewById(id)).getAdapter();
			shown += apps == null ? 0 : apps.getCount();
		}
		assertEquals(1, shown);
	}

	private static int clockTimers() {
		int timers = 0;
		// java.util.Timer names its threads "Timer-" plus a number, so this counts every live
		// Timer in the JVM, not only the screen's.
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Timer-") && thread.isAlive()) timers++;
		return timers;
	}

	@Test
	public void aSecondResumeKeepsOneClockTimer() {
		LockScreen lock = showLock();
		int timers = clockTimers();
		// Pausing and resuming must leave the count unchanged, so a second resume adds no extra
		// Timer.
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(lock);
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(lock);
		settle(300);
		assertEquals(timers, clockTimers());
	}

	@Test
	public void theWeatherRowIsFilledFromTheServiceForTheLocation() throws Exception {
		// The location set below is nearer the second line's latitude and longitude. The
		// assertions expect that line's condition, description and temperature.
		serve("weather 51.5 -0.1 Rain 12 Light rain", "weather 40.7 -74.0 Sunny 25 Clear sky");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLocationEnabled(true);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.6);
		here.setLongitude(-73.9);
		// Permissions and enabled providers come first, so the app may read this simulated GPS
		// fix.
		shadowOf(locations).simulateLocation(here);
		LockScreen lock = showLock();
		settle(1000);
		assertEquals("Sunny", AppHelper.WeatherInfo.condition);
		assertEquals("Clear sky 25°C", tapRow(lock, "weather"));
		// An occurrence count of 1 shows one weather fetch was counted for this screen.
		assertEquals(1, AppHelper.prefs.getInt("getWeatherOccurrence", 0));
	}

	private static String updatePrompt() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView tips = (TextView) dialog.findViewById(R.id.txtTips);
			// getShownDialogs also lists dismissed dialogs, so a prompt shown at any point is
			// found.
			if (tips != null && tips.getText().toString().contains("new version")) return tips.getText().toString();
		}
		return null;
	}

	@Test
	public void aNewerPublishedVersionPromptsAndAnOlderOneDoesNot() throws Exception {
		// This entry carries version code 0, so no update prompt may appear.
		serve("version {\"VersionName\":\"0.1\",\"VersionCode\":0,\"WhatsNew\":\"\"}");
		// Resetting the time of the last check to 0 makes it look long past, so the screen checks
		// again. The final assertion expects the check time to be set to now.
		AppHelper.prefs.edit().putLong("VersionCheckLastDoneAt", 0).commit();
		showLock();
		settle(1500);
		assertNull(updatePrompt());
		// The first server is stopped, so the second serve starts a new one and rewrites both
		// URLs.
		services.stop();

		serve("version {\"VersionName\":\"2.0\",\"VersionCode\":20,\"AdvertIntervals\":45,\"WhatsNew\":\"A smoother dial\"}");
		AppHelper.prefs.edit().putLong("VersionCheckLastDoneAt", 0).commit();
		showLock();
		settle(1500);
		assertTrue(updatePrompt().contains("A smoother dial"));
		// The response's AdvertIntervals value is copied into AppHelper.advertIntervalMinutes.
		assertEquals(45, AppHelper.advertIntervalMinutes);
		assertTrue(System.currentTimeMillis() - AppHelper.prefs.getLong("VersionCheckLastDoneAt", 0) < 60000);
	}
}
