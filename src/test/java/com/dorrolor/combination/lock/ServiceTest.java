/*
 * Drives ComboLockService and its receivers with screen-off, shutdown, boot and alarm broadcasts,
 * and checks when LockScreen gets started. nextLockStarted() drains Robolectric's queue of started
 * activities until it meets LockScreen, so any other starts are consumed along the way.
 * screenOffWithKeyguard() marks the keyguard as up before each SCREEN_OFF.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class ServiceTest extends AppTestBase {

	private Intent nextLockStarted() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LockScreen.class.getName())) return intent;
		}
		return null;
	}

	private void screenOffWithKeyguard() {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle(800);
	}

	@Test
	public void screenOffLocksWhenIdleButNotDuringACall() {
		AppHelper.prefs.edit().putBoolean("pass_lock_enabled", true).commit();
		Robolectric.buildService(ComboLockService.class).create();
		// Drops whatever the service's creation started, so a LockScreen found later comes from
		// the broadcasts below.
		while (shadowOf(app).getNextStartedActivity() != null) { }

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// While the phone rings, screen-off must not start the lock; CallStateListener.phoneLocked
		// is set instead.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		screenOffWithKeyguard();
		assertNull(nextLockStarted());
		assertTrue(CallStateListener.phoneLocked);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Once the call is idle, the same broadcast must start LockScreen with an empty Key extra.
		screenOffWithKeyguard();
		assertTrue(ScreenStateReceiver.screenOff);
		assertEquals("", nextLockStarted().getStringExtra("Key"));
	}

	@Test
	public void aScreenOffWithTheLockOpenStartsItInAClearedTask() {
		AppHelper.prefs.edit().putBoolean("pass_lock_enabled", true).commit();
		Robolectric.buildService(ComboLockService.class).create();
		LockScreen.activeScreen = Robolectric.buildActivity(LockScreen.class).get();
		screenOffWithKeyguard();
		// Masking with both flags allows other flags too, but both must be set. The start is read
		// from the open screen's own shadow, not from the application's.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, shadowOf(LockScreen.activeScreen).getNextStartedActivity().getFlags() & flags);
	}

	@Test
	public void aShutdownShowsTheLockAtTheNextBoot() {
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		settle(500);
		// The shutdown only stores a flag, and the boot broadcast that follows must act on it.
		assertTrue(AppHelper.prefs.getBoolean("device_recently_shutdown", false));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle(500);
		assertTrue(ScreenStateReceiver.screenOff);
		assertEquals("", nextLockStarted().getStringExtra("Key"));
	}

	@Test
	public void theRelaunchAlarmStartsTheLockAgain() throws Exception {
		LockScreen.activeScreen = Robolectric.buildActivity(LockScreen.class).get();
		LockScreen.activeScreen.scheduleRelaunch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Sending the PendingIntent at once stands for the alarm going off. The count of 1 and a
		// new LockScreen start show it ran once.
		alarms.getNextScheduledAlarm().operation.send();
		settle(300);
		assertEquals(1, AppHelper.prefs.getInt("relaunchCount", 0));
		assertTrue(nextLockStarted() != null);
	}
}
