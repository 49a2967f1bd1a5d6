package com.dorrolor.combination.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up: the app as it starts, with clean preferences, and helpers that let its threads run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		settle(400); // the app's own start-up thread
		AppHelper.prefs.edit().clear().commit();
		ScreenStateReceiver.screenOff = false;
		ScreenStateReceiver.screenOn = true;
		ComboLockService.screenState = 2;
		CallStateListener.phoneLocked = false;
		LockScreen.activeScreen = null;
		LockScreen.visibleScreen = null;
		// a fresh process: the lock screen's counters start at zero
		for (String counter : new String[] {"failedAttempts", "totalFailures"}) {
			try {
				java.lang.reflect.Field field = LockScreen.class.getDeclaredField(counter);
				field.setAccessible(true);
				field.setInt(null, 0);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's threads and the main looper (with its clock) run for a while. */
	protected static void settle(long millis) {
		try {
			for (long waited = 0; waited < millis; waited += 50) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text shown in a view tree. */
	protected static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		if (view instanceof TextView) found.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return found;
	}
}
