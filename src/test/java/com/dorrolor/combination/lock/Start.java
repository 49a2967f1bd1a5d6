/*
 * Performs one manual start of the app under Robolectric, driven by system properties. Properties
 * become prefs, an optional broadcast is sent, and then an activity is built and the activities it
 * starts are followed for up to five hops. The last suitable activity is dumped as printed texts
 * and as a PNG of its window. settle() advances the main looper's clock and real time together, so
 * both posted work and background threads move on.
 */
package com.dorrolor.combination.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as the phone would: preferences of a set-up app may be given first as -Dpref.KEY=VALUE (true,
 * false, a number or text), -Dbroadcast=ACTION is sent to the app's receivers, then the
 * launcher activity (or -Dactivity=NAME, with -Dextra.KEY=VALUE extras) starts, the activities it starts are
 * followed, and the texts on screen are printed and a screenshot saved under target/, at a phone's size.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor prefs = AppHelper.prefs.edit();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (!key.startsWith("pref.")) continue;
			String value = System.getProperty(key);
			// After the five-character pref. prefix is cut, pref.sound_enabled=false becomes
			// putBoolean("sound_enabled", false). Any whole number, with or without a minus sign,
			// is stored as a long, and everything else as a string.
			if (value.equals("true") || value.equals("false")) prefs.putBoolean(key.substring(5), Boolean.parseBoolean(value));
			else if (value.matches("-?\\d+")) prefs.putLong(key.substring(5), Long.parseLong(value));
			else prefs.putString(key.substring(5), value);
		}
		prefs.commit();
		String broadcast = System.getProperty("broadcast");
		if (broadcast != null && broadcast.length() > 0) {
			app.sendBroadcast(new Intent(broadcast).setPackage(app.getPackageName()));
			settle(1500);
		}
		Intent intent;
		String name = System.getProperty("activity");
		if (name != null && name.length() > 0) {
			// A bare name such as Settings gets the package prefix, while a name containing a dot
			// is taken as a full class name. Extras are all strings, with the six-character extra.
			// prefix cut off.
			intent = new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
			for (String key : System.getProperties().stringPropertyNames()) {
				if (key.startsWith("extra.")) intent.putExtra(key.substring(6), System.getProperty(key));
			}
		} else {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
			// Starts the first activity in the package that matches MAIN/LAUNCHER.
			intent.setClassName(app, found.get(0).activityInfo.name);
		}
		Activity shown = null;
		for (int hop = 0; hop < 5 && intent != null; hop++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("Starting " + type.getSimpleName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			settle(4000);
			// A finishing activity is kept only when nothing was shown yet, so a screen that
			// starts another and finishes gives way to the one it started.
			if (!activity.isFinishing() || shown == null) shown = activity;
			// Intents without a component cannot be mapped to an activity class, so they are
			// skipped until one has a component or the queue is empty.
			intent = shadowOf(app).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("On screen (" + shown.getClass().getSimpleName() + "):");
		printTexts(root);
		// Both sides are at least 1 because createBitmap rejects a zero size, which a window that
		// never had a layout would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot-" + shown.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** Lets the app's threads and the main looper (with its clock) run for a while. */
	private static void settle(long millis) throws InterruptedException {
		// Each round moves the looper's clock 100 ms and sleeps 100 ms of real time, so
		// settle(4000) runs 40 rounds. A final idle then runs whatever is due at the new time.
		for (long waited = 0; waited < millis; waited += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		// A hidden view and its whole subtree are skipped, and empty texts are not printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
