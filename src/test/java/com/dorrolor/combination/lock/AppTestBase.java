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
		ComboLockService.callState = 2;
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

	private final List<org.robolectric.android.controller.ActivityController<?>> launched = new ArrayList<org.robolectric.android.controller.ActivityController<?>>();

	/** Starts a screen as the system would; it is closed after the test. */
	protected <T extends android.app.Activity> T launch(Class<T> screen, android.content.Intent intent) {
		org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(screen, intent);
		launched.add(controller);
		return controller.setup().get();
	}

	@org.junit.After
	public void closeScreens() {
		for (org.robolectric.android.controller.ActivityController<?> controller : launched) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that finished itself is already gone
			}
		}
		settle(200);
	}

	/** The next activity started, from the given activity or from the application. */
	protected android.content.Intent nextStarted(android.app.Activity activity) {
		settle(300);
		android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent : shadowOf(app).getNextStartedActivity();
	}

	/** The newest dialog shown that holds the view, ads and tips that pop up meanwhile aside. */
	protected static android.app.Dialog latestDialogWith(int viewId) {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
		}
		return null;
	}

	/** The first view of the type in a view tree. */
	protected static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Another Home launcher installed on the phone. */
	protected void installLauncher() {
		android.content.pm.ActivityInfo launcher = new android.content.pm.ActivityInfo();
		launcher.packageName = "com.example.launcher";
		launcher.name = "com.example.launcher.Home";
		shadowOf(app.getPackageManager()).addOrUpdateActivity(launcher);
		android.content.IntentFilter home = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
		home.addCategory(android.content.Intent.CATEGORY_HOME);
		home.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName(launcher.packageName, launcher.name), home);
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
