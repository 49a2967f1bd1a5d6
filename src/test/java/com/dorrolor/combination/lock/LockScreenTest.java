package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LockScreenTest extends AppTestBase {

	private LockScreen showLock() {
		AppHelper.prefs.edit().putBoolean("pass_lock_enabled", true).putBoolean("is_pattern_confirmed", true)
				.putBoolean("app_first_start", true).putLong("lock_pattern", 1234L).commit();
		ScreenStateReceiver.screenOff = true;
		ActivityController<LockScreen> controller = Robolectric.buildActivity(LockScreen.class, new Intent(app, LockScreen.class).putExtra("Key", ""));
		LockScreen lock = controller.setup().get();
		settle(2500);
		return lock;
	}

	private void press(LockScreen lock, String digits) {
		for (char digit : digits.toCharArray()) {
			int id = digit == '0' ? R.id.Button0 : app.getResources().getIdentifier("Button0" + digit, "id", app.getPackageName());
			lock.onClick((Button) lock.findViewById(id));
		}
	}

	@Test
	public void theStoredPatternUnlocks() {
		LockScreen lock = showLock();
		assertFalse(lock.isFinishing());
		press(lock, "1234");
		settle(2500);
		assertTrue(lock.isFinishing());
		assertFalse(ScreenStateReceiver.screenOff);
	}
}
