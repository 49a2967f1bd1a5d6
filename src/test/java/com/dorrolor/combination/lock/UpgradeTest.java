/*
 * Robolectric tests that open the upgrade screen and click through its list rows: the purchase
 * rows, the share and Like rows, and the last three partner rows. open() sets preferences,
 * launches the activity and finds its ListView. text() and tap() build a row by position to read
 * it or click it. The tests assume fixed row positions: 1, 2, 7, 9, 10 and the last three.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.share.widget.LikeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The upgrade store: each row through the list the user taps. */
public class UpgradeTest extends AppTestBase {
	private Settings_Upgrade store;
	private ListView rows;

	private void open() {
		// The flags are written with commit, which writes synchronously, before launch, so the
		// activity already sees them when it starts.
		AppHelper.prefs.edit().putBoolean("app_first_start", true).putBoolean("hide_in_app_tips", true)
				.putBoolean("hide_points_scheme_tips", true).commit();
		store = launch(Settings_Upgrade.class, null);
		settle(2500);
		rows = find(store.getWindow().getDecorView(), ListView.class);
	}

	private String text(int position) {
		// A null convertView makes the adapter build a fresh row, so the text shows the current
		// state, such as a tick after a purchase.
		return texts(rows.getAdapter().getView(position, null, rows)).toString();
	}

	private void tap(int position) {
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		settle(600);
	}

	@Test
	public void thePurchaseRowsReachBillingAndEndUnpaid() {
		open();
		assertTrue(text(1).contains(app.getString(R.string.combination_lock_pro)));
		for (int row = 1; row <= 2; row++) {
			tap(row);
			android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) latestDialogWith(android.R.id.message);
			Button purchase = offer.getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals(app.getString(R.string.activity__dialog__purchase_), purchase.getText().toString());
			purchase.performClick();
			// The billing stub posts onBillingError to the main looper after purchase returns, so
			// this wait lets that error reach the screen before the next row is tapped.
			settle(600);
		}
		assertFalse(text(1).contains(app.getString(R.string.combination_lock_pro_tick)));
		assertFalse(text(2).contains(app.getString(R.string.combination_lock_sub_tick)));
	}

	@Test
	public void theSocialRowsReachTheirServices() {
		open();
		tap(7);
		Intent chooser = nextStarted(store);
		Intent whatsapp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", whatsapp.getComponent().getPackageName());

		tap(9);
		assertTrue(ShadowToast.showedToast("Please sign in to Facebook to share."));

		View like = rows.getAdapter().getView(10, null, rows);
		LikeView button = find(like, LikeView.class);
		// one touch, however many events it has, waits once for the page's answer
		long down = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP}) {
			button.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, action, 5, 5, 0));
		}
		settle(300);
		int waiting = 0;
		// Counts live threads of the same class as AppHelper.workerThread. Exactly one means the
		// whole touch sequence started one waiter, not one per event.
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getClass() == AppHelper.workerThread.getClass() && thread.isAlive()) waiting++;
		assertEquals(1, waiting);
		button.performClick();
		AppHelper.workerThread.interrupt();
		assertTrue(AppHelper.isFanOfPage(app, (String) button.getTag()));
	}

	@Test
	public void thePartnerLinksOpenTheirStorePages() {
		open();
		String[] apps = {"dorroLor.beatbox.media.flash", "com.dorroLor.sd.stat", "com.dorroLor.wallpaper.speaker.box"};
		Intent page = null;
		for (int i = 0; i < 3; i++) {
			// The partner rows are the last three, in the order of apps. With 20 rows, i = 0..2
			// taps positions 17, 18 and 19.
			tap(rows.getCount() - 3 + i);
			page = nextStarted(store);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString(), page.getDataString().startsWith("market://details?id=" + apps[i]));
		}
		// back from the store without the app: not credited; with it installed: credited
		shadowOf(store).receiveResult(page, Activity.RESULT_OK, null);
		settle(300);
		// The credit is read through the verifier's preference store, so it is checked in the form
		// the app stores it. The default false covers a missing key.
		assertFalse(ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_SpeakerBox", false));
		android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
		installed.packageName = apps[2];
		shadowOf(app.getPackageManager()).installPackage(installed);
		shadowOf(store).receiveResult(page, Activity.RESULT_OK, null);
		settle(300);
		assertTrue(ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_SpeakerBox", false));
	}
}
