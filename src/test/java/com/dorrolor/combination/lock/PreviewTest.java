/*
 * Drives the lock screen preview activity through its options menu and dialogs, and checks that
 * theme, colour and surface choices reach both the shared prefs and the static bitmaps and shaders
 * in SvgCache. preview() stores two saved themes and hides the tips before launching. menu() has
 * the activity fill a detached MenuBuilder, submenu() and item() find entries by trimmed title,
 * and click() runs an entry and lets the looper settle. Because SvgCache keeps its images in
 * statics, several tests keep a reference before acting and check afterwards that a new object
 * replaced it.
 */
package com.dorrolor.combination.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Button;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PreviewTest extends AppTestBase {
	/**
	 * Two saved themes in the JSON form stored under combo_lock_themes. The second theme's display
	 * colour and surface texture are what choosing it must copy into the prefs. The first theme's
	 * lock_text_display_color is what an ended text-colour trial falls back to.
	 */
	private static final String THEMES = "[{\"themeName\":\"Default\",\"lock_display_color\":-16777216,\"lock_text_display_color\":-1996488705,\"current_surface_texture\":\"wall_silver\"},"
			+ "{\"themeName\":\"Black Stone (Red)\",\"lock_display_color\":-2031616,\"current_surface_texture\":\"wall_black_stone\",\"glare_radius\":151}]";

	/**
	 * The tips flag is set so no tips dialog opens on launch. The three-second settle lets startup
	 * drawing finish before tests capture SvgCache bitmaps.
	 */
	private LockScreen_Preview preview() {
		AppHelper.prefs.edit().putString("combo_lock_themes", THEMES).putBoolean("hide_themeing_mode_tips", true).commit();
		LockScreen_Preview preview = launch(LockScreen_Preview.class, null);
		settle(3000);
		return preview;
	}

	/**
	 * Compares trimmed titles and hands back the entry's submenu. A missing entry fails with the
	 * title asked for, not with a null pointer later.
	 */
	private static SubMenu submenu(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().trim().equals(title)) return menu.getItem(i).getSubMenu();
		}
		throw new AssertionError("no menu " + title);
	}

	private static MenuItem item(SubMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().trim().equals(title)) return menu.getItem(i);
		}
		throw new AssertionError("no item " + title);
	}

	/**
	 * No action bar is inflated here, so the activity fills a detached MenuBuilder. The menu is
	 * rebuilt on every call, so entries added since, such as a newly saved theme, are listed.
	 */
	private Menu menu(LockScreen_Preview preview) {
		MenuBuilder menu = new MenuBuilder(preview);
		preview.onCreateOptionsMenu(menu);
		settle(500);
		return menu;
	}

	/**
	 * invoke() runs a handler bound to the item itself. When it reports the item unhandled, the
	 * activity's onOptionsItemSelected receives it, as a tap in the action bar would.
	 */
	private static void click(MenuItem item, LockScreen_Preview preview) {
		if (!((android.support.v7.view.menu.MenuItemImpl) item).invoke()) preview.onOptionsItemSelected(item);
		settle(600);
	}

	@Test
	public void aSavedThemeIsListedAndApplied() {
		LockScreen_Preview preview = preview();
		// Identity is compared, not content: applying the theme must put a new object into
		// lockBaseBitmap.
		Bitmap before = SvgCache.lockBaseBitmap;
		SubMenu themes = submenu(menu(preview), "Themes");
		assertEquals(2, themes.size());
		click(item(themes, "Black Stone (Red)"), preview);
		settle(2000);
		assertNotNull("the preview renders the theme again", SvgCache.lockBaseBitmap);
		assertNotSame("into the images the lock screen draws", before, SvgCache.lockBaseBitmap);
		// -2031616 and wall_black_stone are the chosen theme's own values in THEMES, now copied
		// into the live prefs.
		assertEquals(-2031616, AppHelper.prefs.getInt("lock_display_color", 0));
		assertEquals("wall_black_stone", AppHelper.prefs.getString("current_surface_texture", null));
		assertEquals("Black Stone (Red)", AppHelper.prefs.getString("theme_currently_active", null));
	}

	@Test
	public void aCustomisedSurfaceGradientRendersAgain() {
		LockScreen_Preview preview = preview();
		// The centre background must already exist after startup, so the later assertNotSame
		// proves a redraw and not a first draw.
		Bitmap before = SvgCache.centerBackgroundBitmap;
		assertNotNull(before);
		SubMenu surface = item(submenu(menu(preview), "Elements"), "Background Surface").getSubMenu();
		settle(1500);
		click(item(item(surface, "Surface Gradients").getSubMenu(), "Customize"), preview);
		android.support.v7.app.AlertDialog editor = (android.support.v7.app.AlertDialog) latestDialogWith(R.id.picker);
		((ColorPicker) editor.findViewById(R.id.picker)).setColor(Color.rgb(200, 30, 30));
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(2500);
		// Color.rgb(200, 30, 30) is 0xFFC81E1E (200 = C8, 30 = 1E, full alpha), so the stored
		// gradient string must begin with simple_ and that colour.
		assertTrue(AppHelper.prefs.getString("theme_surface_texture", "").startsWith("simple_#FFC81E1E"));
		assertNotNull(SvgCache.centerBackgroundBitmap);
		assertNotSame(before, SvgCache.centerBackgroundBitmap);
	}

	@Test
	public void theCenterSurfaceEditorKeepsTheSurfaceVisible() {
		LockScreen_Preview preview = preview();
		click(item(item(submenu(menu(preview), "Elements"), "Center Surface").getSubMenu(), "Customize Center Surface"), preview);
		((android.support.v7.app.AlertDialog) latestDialogWith(R.id.picker)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1500);
		String stored = AppHelper.prefs.getString("theme_center_background_gradient", "");
		// For a value such as simple_#FFC81E1E_…, split("_")[1] is #FFC81E1E. Accepting the picker
		// unchanged must still store a fully opaque first colour, and the stored string serves as
		// the failure message.
		assertEquals(stored, 0xFF, Color.alpha(SvgCache.parseColorString(stored.split("_")[1])));
	}

	@Test
	public void aTextColourPickedIsStoredAndRedrawn() throws Exception {
		LockScreen_Preview preview = preview();
		// Id 8 goes straight to onOptionsItemSelected without a menu, and the test relies on it
		// opening the text-colour picker.
		preview.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(8));
		settle(300);
		Dialog dialog = latestDialogWith(R.id.picker);
		((ColorPicker) dialog.findViewById(R.id.picker)).setColor(Color.GREEN);
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1000);
		assertEquals(Color.GREEN, AppHelper.prefs.getInt("lock_text_display_color", 0));
		// a trial: its end takes the colour back
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		settle(500);
		// -1996488705 is the Default theme's text colour in THEMES. GREEN as the default makes a
		// removed key fail as well.
		assertEquals(-1996488705, AppHelper.prefs.getInt("lock_text_display_color", Color.GREEN));
	}

	@Test
	public void aThemeTheUserSavedBecomesCurrentAndIsTheOneDeleted() {
		// Seven built-in entries come first, so the user's theme is the last of eight and the
		// delete must remove only that one.
		StringBuilder themes = new StringBuilder("[");
		for (int i = 0; i < 7; i++) themes.append("{\"themeName\":\"Built-in ").append(i).append("\",\"lock_display_color\":-16777216},");
		AppHelper.prefs.edit().putString("combo_lock_themes", themes + "{\"themeName\":\"My Red\",\"lock_display_color\":-65536}]")
				.putBoolean("hide_themeing_mode_tips", true).commit();
		LockScreen_Preview preview = launch(LockScreen_Preview.class, null);
		settle(3000);
		click(item(submenu(menu(preview), "Themes"), "My Red"), preview);
		settle(2000);
		assertEquals("My Red", AppHelper.prefs.getString("theme_currently_active", null));
		assertEquals(-65536, AppHelper.prefs.getInt("lock_display_color", 0));
		// Delete Current Theme acts on the theme made current by the click above. Its confirm
		// dialog is answered through the OK button's view id.
		click(item(submenu(menu(preview), "Actions"), "Delete Current Theme"), preview);
		((Button) latestDialogWith(R.id.btnOK).findViewById(R.id.btnOK)).performClick();
		settle(800);
		assertFalse(AppHelper.prefs.getString("combo_lock_themes", "").contains("My Red"));
		assertTrue(AppHelper.prefs.getString("combo_lock_themes", "").contains("Built-in 0"));
	}

	@Test
	public void theBuiltInThemesAreListedAfterTheWizard() {
		// Unlike preview(), no themes are stored before launch here. Settings_LookAndFeel runs
		// first with app_first_start set, and the preview must then list fourteen themes.
		AppHelper.prefs.edit().putBoolean("app_first_start", true).putBoolean("hide_themeing_mode_tips", true).commit();
		launch(Settings_LookAndFeel.class, null);
		LockScreen_Preview preview = launch(LockScreen_Preview.class, null);
		settle(3000);
		assertEquals(14, submenu(menu(preview), "Themes").size());
	}

	@Test
	public void aThemeWithoutANameIsRefused() {
		LockScreen_Preview preview = preview();
		click(item(submenu(menu(preview), "Actions"), "Add As New Theme"), preview);
		Dialog dialog = latestDialogWith(R.id.txtEnterText);
		((Button) dialog.findViewById(R.id.btnOK)).performClick();
		settle(800);
		// An empty name must leave the stored themes string exactly as seeded and show the refusal
		// toast.
		assertEquals(THEMES, AppHelper.prefs.getString("combo_lock_themes", ""));
		assertTrue(ShadowToast.showedToast("Please enter a name for the theme."));
	}

	@Test
	public void theTipShowsUntilTheUserHidesIt() {
		// The hide flag is left unset, so the tips dialog appears on this launch.
		AppHelper.prefs.edit().putString("combo_lock_themes", THEMES).commit();
		launch(LockScreen_Preview.class, null);
		settle(3000);
		Dialog tip = latestDialogWith(R.id.txtTips);
		assertEquals(app.getString(R.string.themeing_mode_tips_intro), ((android.widget.TextView) tip.findViewById(R.id.txtTips)).getText().toString());
		((Button) tip.findViewById(R.id.btnCancel)).performClick();
		// Cancel on the tip is what stores the hide flag.
		assertTrue(AppHelper.prefs.getBoolean("hide_themeing_mode_tips", false));

		// Dialogs from the first launch are skipped by index. Any later dialog holding the tips
		// view must not be showing.
		int shown = ShadowDialog.getShownDialogs().size();
		launch(LockScreen_Preview.class, null);
		settle(3000);
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			assertTrue(dialog.findViewById(R.id.txtTips) == null || !dialog.isShowing());
		}
	}

	@Test
	public void aThemeSavedUnderANewNameIsListed() {
		LockScreen_Preview preview = preview();
		click(item(submenu(menu(preview), "Actions"), "Add As New Theme"), preview);
		Dialog dialog = latestDialogWith(R.id.txtEnterText);
		((EditText) dialog.findViewById(R.id.txtEnterText)).setText("My Night Theme");
		((Button) dialog.findViewById(R.id.btnOK)).performClick();
		settle(800);
		assertTrue(AppHelper.prefs.getString("combo_lock_themes", "").contains("My Night Theme"));
		assertNotNull(item(submenu(menu(preview), "Themes"), "My Night Theme"));
	}

	/**
	 * Opens a single-choice dialog by menu id and clicks row `which`. The row view is built by the
	 * adapter because no layout pass runs, and the click goes through the ListView so its item
	 * listener fires.
	 */
	private void choose(LockScreen_Preview preview, int menuId, int which) {
		preview.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(menuId));
		settle(300);
		android.widget.ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
		settle(600);
	}

	private android.support.v7.app.AlertDialog chooseCustomDisplayColour(LockScreen_Preview preview) {
		// Menu 1, row 3 is the display-colour option that must be locked; it answers with a
		// message dialog rather than a picker.
		choose(preview, 1, 3);
		return (android.support.v7.app.AlertDialog) latestDialogWith(android.R.id.message);
	}

	@Test
	public void aDisplayColourOrKnobTextureChosenIsDrawnAnew() {
		LockScreen_Preview preview = preview();
		Bitmap screen = SvgCache.numberScreenBitmap, base = SvgCache.lockBaseBitmap;
		// Menu 1, row 1 stores Color.RED and must redraw the number screen. Menu 5, row 1 must
		// redraw the lock base.
		choose(preview, 1, 1);
		settle(1000);
		assertEquals(Color.RED, AppHelper.prefs.getInt("lock_display_color", 0));
		assertNotSame(screen, SvgCache.numberScreenBitmap);
		choose(preview, 5, 1);
		settle(1000);
		assertNotSame(base, SvgCache.lockBaseBitmap);
	}

	@Test
	public void thePanelBackgroundIsDrawnOnSmallButtonsWithASurfaceTexture() {
		// This static is shared by every test in the JVM. The finally block sets it to 56 so that
		// a failure here cannot leave later tests with small buttons.
		AppHelper.defaultButtonSize = 48;
		try {
			AppHelper.prefs.edit().putBoolean("use_background_surface_texture", true).commit();
			// Cleared first, so a non-null bitmap afterwards can only come from this launch.
			SvgCache.miscBackgroundBitmap = null;
			preview();
			assertNotNull(SvgCache.miscBackgroundBitmap);
		} finally {
			AppHelper.defaultButtonSize = 56;
		}
	}

	@Test
	public void customIconGradientsKeepTheirLastColour() throws Exception {
		// Both gradients run red, then green, then blue, so blue is the last colour.
		AppHelper.prefs.edit().putString("theme_colored_icons_gradient", "simple_#FFFF0000_#FF00FF00_#FF0000FF")
				.putString("theme_white_icons_gradient", "simple_#FFFF0000_#FF00FF00_#FF0000FF").commit();
		for (String name : new String[] {"blueIconShader", "whiteIconShader"}) {
			// The shader caches are private statics. They are reached by reflection and nulled so
			// applyIconShaders builds a new one from the prefs above.
			java.lang.reflect.Field field = SvgCache.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
			android.graphics.Paint paint = new android.graphics.Paint();
			// With an empty Rect as bounds, the test expects the corner at (199, 199) to lie past
			// the gradient's end and show its last colour, blue.
			SvgCache.applyIconShaders(app, "*", paint, new android.graphics.Rect(), name.startsWith("blue"));
			paint.setShader((android.graphics.Shader) field.get(null));
			Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			new android.graphics.Canvas(drawn).drawPaint(paint);
			// Nulled again so later tests do not draw with this test's shader.
			field.set(null, null);
			assertEquals(name, Color.BLUE, drawn.getPixel(199, 199));
		}
	}

	@Test
	public void aLockedOptionOffersTheUpgradeAndItsTryStartsTheTrial() {
		LockScreen_Preview preview = preview();
		android.support.v7.app.AlertDialog upgrade = chooseCustomDisplayColour(preview);
		assertEquals(app.getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
				((android.widget.TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
		// Before the flag is removed below, the neutral try button is gone and only Upgrade leads
		// anywhere.
		assertEquals(android.view.View.GONE, upgrade.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Settings_Upgrade.class.getName(), nextStarted(preview).getComponent().getClassName());

		// before the licence has been checked, the option can be tried
		AppHelper.prefs.edit().remove("allow_customize_and_themes").commit();
		// With the flag removed, the same choice now offers a trial. The neutral button opens the
		// picker, and accepting a colour schedules the alarm that ends the trial.
		upgrade = chooseCustomDisplayColour(preview);
		upgrade.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(1500);

		((android.support.v7.app.AlertDialog) latestDialogWith(R.id.picker)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(600);
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
