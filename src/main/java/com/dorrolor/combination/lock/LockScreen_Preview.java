/*
 * Runs a theming preview of the combination lock screen. It inflates the keypad, knob and display
 * layout, renders themed SVG and texture bitmaps on worker threads, and hands only the view
 * updates to the UI thread. Rendered bitmaps are cached in static SvgCache fields, so each
 * apply method renders only while its slot is null. refreshThemes clears those slots and runs the
 * same apply methods in the same order as the first render. Menu items and list dialogs write
 * choices into shared preferences and then redraw the affected area. The static fields (instance,
 * the display texts, enteredDigits, uiHandler) are shared with posted tasks, so onCreate must set
 * them before any of those tasks run, and clearViews nulls them when the activity ends.
 */
package com.dorrolor.combination.lock;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.mopub.mobileads.MoPubView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every gesture callback declines its event by returning false or doing nothing, and onClick only
 * routes keypad taps, so spinner input reaches this class only through the knob listener that
 * onCreate registers. Work that renders bitmaps runs on plain Thread objects, and every view
 * change is handed back through runOnUiThread or uiHandler.
 */
public class LockScreen_Preview extends android.support.v7.app.AppCompatActivity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener { 

	public static WebView previewWebView = null;
	/**
	 * Set in onCreate and again in onResume, and read by the render threads, menu handlers and
	 * dialogs as their Context. clearViews and onDestroy set it back to null, so anything still
	 * posted after teardown finds no activity here.
	 */
	public static LockScreen_Preview instance;
	/**
	 * Static so the knob listener, the colour dialogs and the helpers can reach the two main
	 * displays; clearViews releases both.
	 */
	public static TextView numbersText = null;
	public static TextView infoText = null;

	/**
	 * Spinner values captured so far, stored as concatenated decimal text. The knob listener
	 * appends to it on each capture, and onCreate, updateDisplayState and clearViews reset it to
	 * empty.
	 */
	private static String enteredDigits = "";
	/**
	 * Created in onCreate, which runs on the UI thread, so a Handler built there is bound to the
	 * main looper and anything a worker thread posts to it runs on the UI thread, after work
	 * already queued by runOnUiThread.
	 */
	private static Handler uiHandler = null;
	/**
	 * When true, each captured spinner value is passed on to onPreviewReady at once; onCreate sets
	 * it to false each time the activity is created.
	 */
	private static boolean autoSubmit = false;
	
	/**
	 * Holds the root view of the colour picker built most recently. Each build method replaces it,
	 * and callers read the ColorPicker from this field right after building, so the build call
	 * must come first or the wrong picker is read.
	 */
	View colourPickerView;
	/**
	 * The inflated main_preview layout. It is kept invisible from onCreate until the delayed task
	 * posted by applyKnobAndGlint makes it visible after the first render.
	 */
	private View rootView = null;
	/**
	 * The keypad is taken to be this button's parent RelativeLayout. Every child of that parent is
	 * cast to Button and styled in onCreate, applyButtonBackgrounds and chooseButtonTexture, so
	 * that parent may hold nothing but buttons.
	 */
	private Button firstButton = null;

	/**
	 * Created only for the Lite edition or for advert test mode with a debug account; onDestroy
	 * destroys it when it exists.
	 */
	MoPubView adView = null;
	public RelativeLayout adLayout = null;
	public RelativeLayout miscLayout = null;
	public RelativeLayout knobLayout = null;
	public TextView underlayNumbersText = null;
	public TextView closedStatusText = null;
	public TextView underlayClosedText = null;
	public TextView openStatusText = null;
	public TextView underlayOpenText = null;
	public TextView spinnerStatusText = null;
	public TextView underlaySpinnerText = null;
	public ImageView greenLightOff = null;
	public ImageView redLightOff = null;
	public ImageView redLightOn = null;
	public ImageView greenLightOn = null;
	/**
	 * Reports rotation through KnobPositionListener; the display reset writes its static
	 * angle back to 0 and then asks it to redraw.
	 */
	public SafeKnob knob = null;
	
	private Intent launchIntent  = null;

	public ImageView surfaceRipple = null;
	public ImageView lockGlass = null;
	public ImageView lockGlassBorder = null;
	public ImageView knobRipple = null;
	public HorizontalScrollView glintScroll = null;

	/**
	 * Set whenever any options item is selected and cleared again in onCreate.
	 */
	boolean optionsOpened = false;

	/**
	 * The theme menu item that currently shows the check mark, kept so the next theme choice can
	 * clear it.
	 */
	MenuItem activeThemeItem = null;

	/**
	 * Set true in onCreate and onResume.
	 */
	boolean isActive = false;

	/**
	 * Releases the view tree, empties the captured digits and nulls every static and instance view
	 * reference. Because the statics live as long as the class, leaving them set would keep the
	 * finished activity's views reachable. Called from onBackPressed right after finish and again
	 * from onDestroy; System.gc only requests a collection.
	 */
	public void clearViews() {
		AppHelper.releaseViews(rootView);
		enteredDigits = "";
		previewWebView = null;
		instance = null;
		numbersText = null;
		infoText  = null;
		adLayout = null;
		miscLayout = null;
		knobLayout = null;
		underlayNumbersText = null;
		closedStatusText = null;
		underlayClosedText = null;
		openStatusText = null;
		underlayOpenText = null;
		spinnerStatusText = null;
		underlaySpinnerText = null;
		greenLightOff = null;
		redLightOff = null;
		redLightOn = null;
		greenLightOn = null;
		knob = null;
		System.gc();
	}

	/**
	 * Submission hook for captured digits; the preview does not check them.
	 */
	public void onPreviewReady() {}

	/*
	 * Resets the display when nothing has been entered, otherwise hides the info text
	 */
	public void updateDisplayState() {
		// Runs at the start of every knob switch event. Text on either the numbers display or the
		// spinner display counts as input in progress, and then only the info text is hidden. When
		// both are empty, the status texts are hidden, both displays are emptied, the scrolling
		// info text returns, enteredDigits is cleared and the knob is put back at angle 0. Both
		// lights are switched to their off images in either case, and any exception is printed and
		// ignored.
		try {
			if(numbersText.getText().length() > 0 || spinnerStatusText.getText().length() > 0) {
				infoText.setVisibility(View.GONE);
				toggleGreenLightFront(false);
				toggleRedLightFront(false);
			} else {
				closedStatusText.setVisibility(View.GONE);
				openStatusText.setVisibility(View.GONE);
				numbersText.setText("");
				spinnerStatusText.setText("");
				infoText.setVisibility(View.VISIBLE);
				infoText.setSelected(true);
				//reset values
				enteredDigits = "";
				// angle is read through the class, so it is shared by every SafeKnob;
				// invalidate makes this knob redraw at the reset angle.
				SafeKnob.angle = 0;
				knob.invalidate();
				toggleGreenLightFront(false);
				toggleRedLightFront(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Brings the green light on or off image to the front
	 */
	public void toggleGreenLightFront(boolean _onTop) {
		// bringToFront only changes drawing order among the parent's children; neither image is
		// hidden, so which light shows depends on the on and off images sitting in the same place.
		if(_onTop) {
			greenLightOn.bringToFront();
		} else {
			greenLightOff.bringToFront();
		}
	}

	/*
	 * Brings the red light on or off image to the front
	 */
	public void toggleRedLightFront(boolean _onTop) {
		// Same drawing-order switch as toggleGreenLightFront, for the red on and off pair.
		if(_onTop) {
			redLightOn.bringToFront();
		} else {
			redLightOff.bringToFront();
		}
	}
	
	/*
	 * Applies the theme text colour and a faint tint of it to the underlay texts
	 */
	private void applyTextColors() {
		// Reads the theme text colour once and sets it on the five foreground texts, then a faint
		// version of it on the four underlay texts. An exception part way through is printed, and
		// the texts after that point keep their old colours.
		try {
			
			//text colors
			int color = SvgCache.getThemeTextColor(instance);
			numbersText.setTextColor(color);
			closedStatusText.setTextColor(color);
			openStatusText.setTextColor(color);
			infoText.setTextColor(color);
			spinnerStatusText.setTextColor(color);
			// Keeps the theme colour's red, green and blue and takes only the alpha byte of
			// #1fffffff, which is 0x1f, 31 of 255, about 12 percent. A theme colour of 0xFFFF0000
			// gives 0x1FFF0000, a faint red behind the live digits.
			int alphaColor = Color.argb(Color.alpha(Color.parseColor("#1fffffff")), Color.red(color), Color.green(color), Color.blue(color));
			underlayNumbersText.setTextColor(alphaColor);
			underlayClosedText.setTextColor(alphaColor);
			underlayOpenText.setTextColor(alphaColor);
			underlaySpinnerText.setTextColor(alphaColor);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Apply button backgrounds
	 */
	private void applyButtonBackgrounds() {
		// Runs on a worker thread during the first render and during refreshThemes. The SVG
		// rendering happens on that thread and only the drawable swap is posted to the UI thread.
		try {
			int screenWidth = instance.getResources().getDisplayMetrics().widthPixels;
			if(instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int screenHeight = instance.getResources().getDisplayMetrics().heightPixels;
			}
			// The first button's measured size is used for every keypad button, so all buttons
			// share one pair of bitmaps. A measured size is only real after layout, which is why
			// this is called from the global layout listener or later.
			final float buttonWidth = firstButton.getMeasuredWidth();
			final float buttonHeight = firstButton.getMeasuredHeight();
			final float textWidthF = instance.getResources().getDimensionPixelSize(R.dimen.media_button_height);
			// Each state bitmap is rendered only while its cache slot is null; refreshThemes nulls
			// both slots so the next call renders them again with the current gradient.
			if(SvgCache.buttonDefaultBitmap == null) SvgCache.buttonDefaultBitmap = SvgCache.renderButtonBitmap(instance.getApplicationContext(), "drawables/button_default_alt.svg", "theme_target_gradient", buttonWidth, buttonHeight, "");
			if(SvgCache.buttonPressedBitmap == null) SvgCache.buttonPressedBitmap = SvgCache.renderButtonBitmap(instance.getApplicationContext(), "drawables/button_pressed_alt.svg", "theme_target_gradient", buttonWidth, buttonHeight, "");
			final Bitmap normalButton = SvgCache.buttonDefaultBitmap;
			final Bitmap pressedButton = SvgCache.buttonPressedBitmap;
			// Captured as final locals so the posted block uses the bitmaps rendered here even if
			// the cache slots are cleared before it runs.
			this.runOnUiThread(new Runnable(){
				public void run() {
					try {
						for(int i = 0; i < ((RelativeLayout) firstButton.getParent()).getChildCount(); i++) {
							final Button button = (Button) ((RelativeLayout) firstButton.getParent()).getChildAt(i);
							StateListDrawable states = new StateListDrawable();
							// The pressed entry is added before the wildcard because a
							// StateListDrawable uses the first entry whose state set matches, and
							// StateSet.WILD_CARD matches every state; reversed, the pressed image
							// would never show.
							states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(pressedButton));
							states.addState(StateSet.WILD_CARD, new BitmapDrawable(normalButton));
							// A failure on one button is caught inside the loop, so the remaining
							// buttons still get their backgrounds.
							try {
								button.setBackgroundDrawable(states);
								button.invalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Applies the number screen background and its reflection
	 */
	private void applyScreenBackground() {
		// Renders the number-screen background at full screen width, with 0 passed as the height,
		// on every call, so a display colour just chosen shows. The slanted reflection is rebuilt
		// from it, and both are handed to the UI thread together.
		try {
			BitmapHelper.createDecodeOptions();
			int screenWidth = instance.getResources().getDisplayMetrics().widthPixels;
			SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", screenWidth, 0, false);
			// Built on the calling thread so the posted block only assigns finished bitmaps.
			final Bitmap reflection = BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap);
			this.runOnUiThread(new Runnable(){
				public void run() {
					try {
						// The reflection view is looked up in the grandparent of the numbers text,
						// so imgDigitalScreenReflection must stay inside that grandparent for the
						// lookup to succeed.
						final RelativeLayout numbersLayout = (RelativeLayout) numbersText.getParent();
						final ImageView reflectionView = (ImageView) ((RelativeLayout) numbersLayout.getParent()).findViewById(R.id.imgDigitalScreenReflection);
						numbersLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
						reflectionView.setImageBitmap(reflection);
						numbersLayout.invalidate();
						reflectionView.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Renders the center surface and the reflected panel behind the ad area
	 */
	private void applyCenterBackground() {
		// Builds three bitmaps: the panel background rendered from lock_misc_bg.svg, a second copy
		// of it, and the center surface. The center surface comes from a gradient SVG when
		// use_center_background_surface_texture is false, and from texture slot 2 when it is true.
		// Each is made only while its cache slot is null.
		try {
			BitmapFactory.Options opts = BitmapHelper.createDecodeOptions();
			int screenWidth = instance.getResources().getDisplayMetrics().widthPixels;
			if(SvgCache.miscBackgroundBitmap == null) SvgCache.miscBackgroundBitmap = SvgCache.renderMiscBackgroundBitmap(instance.getApplicationContext(), "drawables/lock_misc_bg.svg", "theme_target_gradient", screenWidth, 0, false);
			if(SvgCache.miscBackgroundCopy == null) {
				// copy with true makes a separate mutable bitmap, so the cropping below reads from
				// a bitmap that is not the one shown on miscLayout.
				SvgCache.miscBackgroundCopy = SvgCache.miscBackgroundBitmap.copy(SvgCache.miscBackgroundBitmap.getConfig(), true);
			}
			// The center surface follows the texture preference only when it is rendered; changing
			// that preference has no effect until refreshThemes clears the slot.
			if(SvgCache.centerBackgroundBitmap == null) {
				if(!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false)) {
					SvgCache.centerBackgroundBitmap = SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", screenWidth, 0, false);
				} else {
					SvgCache.centerBackgroundBitmap = BitmapHelper.loadTexture(opts, instance.getApplicationContext(), 2);
				}
			}
			// The uncropped background goes to miscLayout, while the copy is cut and scaled for
			// the ad area.
			final Bitmap miscBitmap = SvgCache.miscBackgroundBitmap;
			Bitmap dest = SvgCache.miscBackgroundCopy;
			//setup bitmap properties
			int relAdViewWidth = adLayout.getMeasuredWidth();
			// The ad area's measured width decides how far the reflection is scaled; its height is
			// logged but not used in the sizing.
			int relAdViewHeight = adLayout.getMeasuredHeight();
			int bMapHeight = dest.getHeight(); 
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Width: "+relAdViewWidth, false, true);
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Height: "+relAdViewHeight, false, true);
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Bitmap Height: "+bMapHeight, false, true);
			//get the bitmap size
			float wScaleRatio = 0;
			float hScaleRatio = 0;
			// Integer division keeps the lower half: for a copy 800 pixels high, cropH is 400 and
			// the crop covers rows 400 to 799 at full width. An odd height such as 801 still crops
			// 400 rows from row 400, leaving the last row out.
			int cropH = bMapHeight / 2;
			DebugUtils.DebugLog.logDebug("UI Images", "new targetHeight: "+cropH, false, true);
			//bottom half of bitmap
			Matrix matrix = new Matrix();
		    // With an identity matrix the crop keeps its size, so the height ratio works out to 1
		    // and the width ratio decides whenever it is smaller.
		    Bitmap cropped = Bitmap.createBitmap(dest, 0, cropH, dest.getWidth(), cropH, matrix, true);
		    // Example: a 1080-wide crop and a 540-wide ad area give a width ratio of 0.5; the
		    // minimum of 0.5 and 1 is 0.5, so both axes are scaled by 0.5 to 540 by 200 for a
		    // 400-row crop.
		    hScaleRatio = (float) cropH / cropped.getHeight();
		    wScaleRatio = (float) relAdViewWidth / cropped.getWidth();
		    //select the smallest scale ratio
		    hScaleRatio = Math.min(wScaleRatio, hScaleRatio);
            // Uses the same factor for both axes so the crop keeps its aspect ratio.
            Bitmap scaled = BitmapHelper.scaleBitmap(cropped, hScaleRatio, hScaleRatio);
            //must rotate to create reflection
    		// The 180 degree turn flips the scaled half top to bottom and left to right, which is
    		// what makes it read as a reflection under the panel.
            final Bitmap adBitmap = BitmapHelper.rotateBitmap(scaled, 180.0f);
    		//then apply
			this.runOnUiThread(new Runnable(){
				public void run() {
					try {
						surfaceRipple.setImageBitmap(SvgCache.centerBackgroundBitmap);
						surfaceRipple.invalidate();
						// Only the surface image is set before this check; the animation setup and
						// the panel and ad backgrounds that follow are applied only on Honeycomb
						// or later.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// A hardware layer lets the scale and alpha changes be drawn from a
							// cached texture of the view instead of redrawing its bitmap each
							// frame.
							surfaceRipple.setLayerType(View.LAYER_TYPE_HARDWARE, null);
							//XCALE (zoom)
							com.nineoldandroids.animation.ObjectAnimator zoomX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(surfaceRipple, "scaleX", new float[] {1.1f, 1.3f});
							zoomX.setRepeatCount(ValueAnimator.INFINITE);
							zoomX.setRepeatMode(ValueAnimator.REVERSE);
							zoomX.setDuration(10000L);
							//YCALE (zoom)
							com.nineoldandroids.animation.ObjectAnimator zoomY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(surfaceRipple, "scaleY", new float[] {1.1f, 1.3f});
							zoomY.setRepeatCount(ValueAnimator.INFINITE);
							zoomY.setRepeatMode(ValueAnimator.REVERSE);
							zoomY.setDuration(10000L);
							//ALPHA (fade)
							com.nineoldandroids.animation.ObjectAnimator fade = com.nineoldandroids.animation.ObjectAnimator.ofFloat(surfaceRipple, "alpha", new float[] {1f, 0.7f});
							fade.setRepeatCount(ValueAnimator.INFINITE);
							fade.setRepeatMode(ValueAnimator.REVERSE);
							fade.setDuration(8000L);
							//encapsulate animation
							com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
							set.setDuration(14000L);
							set.play(fade);
							set.start();
							//fore ground
							miscLayout.setBackgroundDrawable(new BitmapDrawable(miscBitmap));
							// The panel gets the full background; the ad area below gets the
							// cropped, scaled and turned copy built above.
							miscLayout.invalidate();
							adLayout.setBackgroundDrawable(new BitmapDrawable(adBitmap));
							adLayout.invalidate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Applies the lock base image behind the knob
	 */
	private void applyBaseBackground() {
		// Renders lock_base.svg scaled to the screen width and posts it as the background behind
		// the knob. The texture choosers call it after saving a new knob or surface key, so it
		// renders on every call.
		try {
			int screenWidth = instance.getResources().getDisplayMetrics().widthPixels;
			SvgCache.lockBaseBitmap = SvgCache.renderSvgBitmap(instance.getApplicationContext(), "drawables/lock_base.svg", "theme_target_gradient", screenWidth, 0);
			this.runOnUiThread(new Runnable(){
				public void run() {
					try {
						knobLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.lockBaseBitmap));
						knobLayout.invalidate();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Draws the knob and info display and starts the glint animation.
	 * When not switching preferences the root view is shown afterwards.
	 */
	private void applyKnobAndGlint(final View parentView, boolean arePrefsSwitching) {

		// Chooses between two knob styles. With toggle_time_view on, the default, the large knob,
		// the info display and its glass effect are rendered and combined by
		// BitmapHelper.drawTimeText. With it off, only the small knob is rendered. Both paths set
		// up the glint on the UI thread. Unless arePrefsSwitching is true, a task is then queued
		// that makes parentView visible one second later.
		try {
			BitmapHelper.createDecodeOptions();
			// Reads the preference at call time, so switching it only shows after the next call to
			// this method.
			if(AppHelper.prefs.getBoolean("toggle_time_view", true)) {
				if(SvgCache.knobBitmap == null) SvgCache.knobBitmap = SvgCache.renderSvgBitmap(instance.getApplicationContext(), "drawables/lock_spinner_knob_alt.svg", "theme_target_gradient", knobLayout.getWidth(), 0);
				// The display and glass are rendered at 1.05 times lockGlass's measured size: a
				// 260 by 260 glass gives 273 by 273 bitmaps, which FIT_CENTER then fits back into
				// the view.
				if(SvgCache.infoDisplayBitmap == null) SvgCache.infoDisplayBitmap = SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(), "drawables/lock_spinner_info_display.svg", "theme_target_gradient", (int)((float)lockGlass.getMeasuredWidth() * 1.05f), (int)((float)lockGlass.getMeasuredHeight() * 1.05f), false);
				if(SvgCache.glassEffectBitmap == null) SvgCache.glassEffectBitmap = SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(), "drawables/lock_display_glass_effect.svg", "", (int)((float)lockGlass.getMeasuredWidth() * 1.05f), (int)((float)lockGlass.getMeasuredHeight() * 1.05f), false);

				//add the time text
				final Bitmap lockInfoBitmap = BitmapHelper.drawTimeText(SvgCache.infoDisplayBitmap, SvgCache.glassEffectBitmap, instance);

				// Both images and both scale types are set in one posted block, so the knob and
				// its display change in the same frame.
				this.runOnUiThread(new Runnable(){
					public void run() {
						try {
							knob.setScaleType(ImageView.ScaleType.FIT_CENTER);
							lockGlass.setScaleType(ImageView.ScaleType.FIT_CENTER);
							knob.setImageBitmap(SvgCache.knobBitmap);
							//...and finally draw the resulting image
							lockGlass.setImageBitmap(lockInfoBitmap);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Width: "+lockInfoBitmap.getWidth(), false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Height: "+lockInfoBitmap.getHeight(), false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Width: "+lockGlass.getMeasuredWidth(), false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Height: "+lockGlass.getMeasuredHeight(), false, true);

							// The glint is switched off when displayMetrics exists, reports 160
							// dpi or less, and the screen size category is 2 or lower; all must
							// hold, so a null displayMetrics never hides it here.
							if((BitmapHelper.displayMetrics != null && BitmapHelper.displayMetrics.densityDpi <= 160) && AppHelper.getScreenLayoutSize(instance) <= 2) {
								//hide this animation on small low density screens
								knobRipple.setVisibility(View.INVISIBLE);
							} else {
								// toggle_glint_animation is only consulted in this time-view
								// branch; the small-knob branch below runs the glint whenever the
								// screen check passes.
								if(AppHelper.prefs.getBoolean("toggle_glint_animation", true)) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
										//scroll the glint across
										com.nineoldandroids.animation.ObjectAnimator glintAnimator = com.nineoldandroids.animation.ObjectAnimator.ofInt(glintScroll, "scrollX", new int[] {0, knobRipple.getWidth()});
										// The scrollX range runs from 0 to knobRipple's width, so
										// one pass moves the glint by exactly one image width; a
										// width of 0 means there is nothing to scroll.
										glintAnimator.setDuration(3000L);
										glintAnimator.setStartDelay(3000L);
										glintAnimator.setRepeatCount(ValueAnimator.INFINITE);
										glintAnimator.setRepeatMode(ValueAnimator.REVERSE);
										//ALPHA (fade)
										com.nineoldandroids.animation.ObjectAnimator fadeAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(knobRipple, "alpha", new float[] {1f, 0.3f});
										fadeAnimator.setDuration(100L);
										fadeAnimator.start();
										//encapsulate animation
										com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
										set.play(glintAnimator);
										// The listener handed to the set has three empty bodies,
										// so no callback from it changes anything.
										set.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

											@Override
											public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {}

											@Override
											public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {}

											@Override
											public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
										});
										set.start();
									}
								} else {
									knobRipple.setVisibility(View.INVISIBLE);
								}
							}

						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			} else {
				// The small knob is rendered at knobLayout's current width, like the large one,
				// and cached in its own slot.
				if(SvgCache.smallKnobBitmap == null) SvgCache.smallKnobBitmap = SvgCache.renderSvgBitmap(instance.getApplicationContext(), "drawables/lock_spinner_small_knob_.svg", "theme_target_gradient", knobLayout.getWidth(), 0);
				this.runOnUiThread(new Runnable(){
					public void run() {
						try {
							knob.setScaleType(ImageView.ScaleType.FIT_CENTER);
							lockGlass.setScaleType(ImageView.ScaleType.FIT_CENTER);
							knob.setImageBitmap(SvgCache.smallKnobBitmap);
							// The same low-density test as above; on other screens the glint runs
							// without checking toggle_glint_animation.
							if((BitmapHelper.displayMetrics != null && BitmapHelper.displayMetrics.densityDpi <= 160) && AppHelper.getScreenLayoutSize(instance) <= 2) {
								//hide this animation on small low density screens
								knobRipple.setVisibility(View.INVISIBLE);
							} else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
									//scroll the glint across
									com.nineoldandroids.animation.ObjectAnimator glintAnimator = com.nineoldandroids.animation.ObjectAnimator.ofInt(glintScroll, "scrollX", new int[] {0, knobRipple.getWidth()});
									glintAnimator.setDuration(3000L);
									glintAnimator.setStartDelay(3000L);
									glintAnimator.setRepeatCount(ValueAnimator.INFINITE);
									glintAnimator.setRepeatMode(ValueAnimator.REVERSE);
									//ALPHA (fade)
									com.nineoldandroids.animation.ObjectAnimator fadeAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(knobRipple, "alpha", new float[] {1f, 0.3f});
									fadeAnimator.setDuration(100L);
									fadeAnimator.start();
									//encapsulate animation
									com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
									set.play(glintAnimator);
									set.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

										@Override
										public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {}

										@Override
										public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {}

										@Override
										public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
									});
									set.start();
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			}
			// refreshThemes passes true because the root view is already visible then; the first
			// render and the colour choosers pass false.
			if(!arePrefsSwitching) {
				// Posted on uiHandler one second later, so the image updates queued above through
				// runOnUiThread run before it. It makes the root visible, calls b().b(), rebuilds
				// the options menu and offers the theming tip once. Any exception inside,
				// including one from a null parentView, is printed and the remaining steps in that
				// try are skipped.
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						try {
							//raise root layout
							parentView.setVisibility(View.VISIBLE);
							getSupportActionBar().show();
							//update menu options
							instance.invalidateOptionsMenu();
							try {
								AppHelper.showTipDialog(getString(R.string.themeing_mode_tips_intro), "hide_themeing_mode_tips", instance);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void refreshThemes() {
		// The whole refresh runs on a new thread so the renders stay off the UI thread. It posts a
		// progress dialog, waits one second, clears every cached theme bitmap, re-runs the five
		// apply methods in the first-render order, then posts text colours and light images. The
		// finally block schedules the dialog dismissal whatever happened before.
		final Thread refreshTask = new Thread(){
			public void run(){
				//show dialog
				int showDialogTime = 3000;
				// Posted rather than shown directly because dialogs must be created on the UI
				// thread.
				runOnUiThread(new Runnable(){
					public void run() {
						try {
							// A new dialog is made only when none exists or the existing one is
							// not showing, so a second refresh during the first reuses the dialog
							// already on screen.
							if((AppHelper.progressDialog != null && !AppHelper.progressDialog.isShowing()) || AppHelper.progressDialog == null) {
								AppHelper.progressDialog = AppHelper.showProgressDialog(instance,"", "Refreshing Interface\nPlease Wait....",true,false);
								DebugUtils.DebugLog.logVerbose("Adverts", "show new Progress Dialog (refreshThemes)", true, true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// The sleep happens after the dialog show has been queued, so the dialog is
				// requested before any render work begins.
				try { sleep(1000L); } catch (InterruptedException e2) { e2.printStackTrace(); }
				// Nulling every cache slot is what forces each apply method below to render again
				// with the current preferences; a slot left set would keep its old bitmap. The
				// thumbnail cache reference is dropped as well.
				try {
					//release cached images
					SvgCache.numberScreenBitmap = null;
					SvgCache.screenGlare = null;
					SvgCache.infoGlare = null;
					SvgCache.miscBackgroundBitmap = null;
					SvgCache.centerBackgroundBitmap = null;
					SvgCache.miscBackgroundCopy = null;
					SvgCache.textureBackground = null;
					SvgCache.knobBezelTexture = null;
					SvgCache.lockBaseBitmap = null;
					SvgCache.infoDisplayBitmap = null;
					SvgCache.glassEffectBitmap = null;
					SvgCache.knobBitmap = null;
					SvgCache.smallKnobBitmap = null;
					SvgCache.buttonSurface = null;
					SvgCache.buttonOutline = null;
					SvgCache.buttonDefaultBitmap = null;
					SvgCache.buttonPressedBitmap = null;
					try {
						if(SvgCache.bitmapCache != null) {
							SvgCache.bitmapCache = null;
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					//reapply background and screen
					try {
						// Called on this worker thread in the same order as the first render; each
						// one renders here and posts its own view update.
						applyCenterBackground();
						applyScreenBackground();
						applyButtonBackgrounds();
						applyBaseBackground();
						// true here skips the delayed reveal, menu rebuild and tip that the first
						// render triggers.
						applyKnobAndGlint(rootView, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Text colours and light images are view changes, so they are posted to the UI
					// thread after the renders above.
					runOnUiThread(new Runnable(){
						public void run() {
							try {
								applyTextColors();
								try {
									// Custom LEDs use the plain light dimensions, with the edge
									// margin on both sides and the full bottom margin. The default
									// lights are drawn at 1.7 times those dimensions, with no side
									// margins and 0.7 of the bottom margin. For a lights_width of
									// 20 pixels the default images become 34 pixels wide.
									if(AppHelper.prefs.getBoolean("toggle_custom_leds", false)) {
										greenLightOn.setImageResource(R.drawable.led_on_green);
										greenLightOff.setImageResource(R.drawable.led_off_black);
										redLightOn.setImageResource(R.drawable.led_on_red);
										redLightOff.setImageResource(R.drawable.led_off_black);
										int lightWidth = getResources().getDimensionPixelSize(R.dimen.lights_width);
										int lightHeight = getResources().getDimensionPixelSize(R.dimen.lights_height);
										greenLightOn.getLayoutParams().width = lightWidth;
										greenLightOn.getLayoutParams().height = lightHeight;
										greenLightOff.getLayoutParams().width = lightWidth;
										greenLightOff.getLayoutParams().height = lightHeight;
										redLightOn.getLayoutParams().width = lightWidth;
										redLightOn.getLayoutParams().height = lightHeight;
										redLightOff.getLayoutParams().width = lightWidth;
										redLightOff.getLayoutParams().height = lightHeight;
										// These margins go on the layout params of the lights'
										// parent, so they move the whole group of four lights
										// rather than a single image.
										int layoutMargin_1 = getResources().getDimensionPixelSize(R.dimen.rel_lights_edge_margin);
										int bottomMargin = getResources().getDimensionPixelSize(R.dimen.rel_lights_bottom_margin);
										((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).leftMargin = layoutMargin_1;
										((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).rightMargin = layoutMargin_1;
										((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).bottomMargin = bottomMargin;
									} else {
										greenLightOn.setImageResource(R.drawable.green_light_on);
										greenLightOff.setImageResource(R.drawable.green_light_off);
										redLightOn.setImageResource(R.drawable.red_light_on);
										redLightOff.setImageResource(R.drawable.red_light_off);
										// Example: a rel_lights_bottom_margin of 30 pixels becomes
										// 21 pixels after the 0.7 factor and the cast.
										int bottomMargin = (int) (getResources().getDimensionPixelSize(R.dimen.rel_lights_bottom_margin) * 0.7f);
										((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).leftMargin = 0;
										((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).rightMargin = 0;
										((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).bottomMargin = bottomMargin;
										int lightWidth = (int) (getResources().getDimensionPixelSize(R.dimen.lights_width) * 1.7f);
										int lightHeight = (int) (getResources().getDimensionPixelSize(R.dimen.lights_height) * 1.7f);
										greenLightOn.getLayoutParams().width = lightWidth;
										greenLightOn.getLayoutParams().height = lightHeight;
										greenLightOff.getLayoutParams().width = lightWidth;
										greenLightOff.getLayoutParams().height = lightHeight;
										redLightOn.getLayoutParams().width = lightWidth;
										redLightOn.getLayoutParams().height = lightHeight;
										redLightOff.getLayoutParams().width = lightWidth;
										redLightOff.getLayoutParams().height = lightHeight;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					//update menu options and close the dialog, later on slow cpus
					try {
						// When Build.CPU_ABI contains armeabi-v6 or equals armeabi, ignoring case,
						// the dismissal waits 8000 ms instead of 3000 ms.
						if (Build.CPU_ABI.contains("armeabi-v6") || Build.CPU_ABI.equalsIgnoreCase("armeabi")){
							showDialogTime = 8000;
						}
						// Posted on AppHelper.handler with the chosen delay, counted from the
						// end of the render work rather than from when the dialog appeared.
						AppHelper.handler.postDelayed(new Runnable() {
							public void run(){
								try {
									// The menu is rebuilt only when AppHelper.loadedPercent is at
									// least 60; the dialog is dismissed in either case, and if
									// anything before the dismissal throws, the catch tries the
									// dismissal once more.
									if(AppHelper.loadedPercent >= 60)
										instance.invalidateOptionsMenu();
									if(AppHelper.progressDialog != null && AppHelper.progressDialog.isShowing())
										AppHelper.progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
									try {
										AppHelper.progressDialog.dismiss();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
						}, showDialogTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		refreshTask.start();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the whole screen inside one guarded block. A NullPointerException, an inflate
		// failure, an out-of-memory error or any other exception prints its trace and finishes the
		// activity, so no half-built screen stays open.
		super.onCreate(savedInstanceState);
		try {
			try {
				AppHelper.releaseViews(rootView);
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e2) {
					e2.printStackTrace();
					finish();
					return;
				}
			}
			//initialise variables
			getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);
			launchIntent = getIntent();
			optionsOpened = false;
			LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				getSupportActionBar().hide();
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//show as active for message box
			instance = this;
			// instance has to be set before applyTextColors and the other helpers below, which
			// read it rather than this.
			isActive = true;
			uiHandler = new Handler();		
			//reset strings
			enteredDigits = "";
			autoSubmit = false;
			//use orientation sensor
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// On Gingerbread and later, sensor portrait allows both portrait directions; older
				// releases get fixed portrait.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); 
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			//instantiate default preferences
			if(AppHelper.prefs == null) AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(this);
			//initialise activity
			rootView = inflator.inflate(getResources().getLayout(R.layout.main_preview), null);
			//initialise views
			numbersText = (TextView) rootView.findViewById(R.id.txtNumbers);
			infoText = (TextView) rootView.findViewById(R.id.txtInfo);
			underlayNumbersText = (TextView) rootView.findViewById(R.id.txtUnderlayNumbers);
			closedStatusText = (TextView) rootView.findViewById(R.id.txtClosedStatus);
			underlayClosedText = (TextView) rootView.findViewById(R.id.txtUnderlayClosed);
			openStatusText = (TextView) rootView.findViewById(R.id.txtOpenStatus);
			underlayOpenText = (TextView) rootView.findViewById(R.id.txtUnderlayOpen);
			spinnerStatusText = (TextView) rootView.findViewById(R.id.txtSpinnerStatus);
			underlaySpinnerText = (TextView) rootView.findViewById(R.id.txtUnderlaySpinner);
			adLayout = (RelativeLayout) rootView.findViewById(R.id.relAdView);
			miscLayout = (RelativeLayout) rootView.findViewById(R.id.relLockMisc);
			knobLayout = (RelativeLayout) rootView.findViewById(R.id.relImageLockKnob);
			//initialise on screen buttons
			firstButton = (Button) rootView.findViewById(R.id.Button01);
			Button button02 = (Button) rootView.findViewById(R.id.Button02);
			Button button03 = (Button) rootView.findViewById(R.id.Button03);
			Button button04 = (Button) rootView.findViewById(R.id.Button04);
			Button button05 = (Button) rootView.findViewById(R.id.Button05);
			Button button06 = (Button) rootView.findViewById(R.id.Button06);
			Button button07 = (Button) rootView.findViewById(R.id.Button07);
			Button button08 = (Button) rootView.findViewById(R.id.Button08);
			Button button09 = (Button) rootView.findViewById(R.id.Button09);
			Button button0 = (Button) rootView.findViewById(R.id.Button0);
			// The knob is cast to SafeKnob, so the layout must declare ImageLockKnob as that view
			// class.
			knob = (SafeKnob) rootView.findViewById(R.id.ImageLockKnob);
			surfaceRipple = (ImageView) rootView.findViewById(R.id.imgSurfaceRipple);
			lockGlass = (ImageView) rootView.findViewById(R.id.ImageLockGlass);
			lockGlassBorder = (ImageView) rootView.findViewById(R.id.ImageLockGlassBorder);
			knobRipple = (ImageView) rootView.findViewById(R.id.imgKnobRipple);
			glintScroll = (HorizontalScrollView) rootView.findViewById(R.id.hScrollImageGlint);
			knob.takeTouchesOf(glintScroll);
			greenLightOff = (ImageView) rootView.findViewById(R.id.img_green_light_off);
			redLightOff = (ImageView) rootView.findViewById(R.id.img_red_light_off);
			redLightOn = (ImageView) rootView.findViewById(R.id.img_red_light_on);
			greenLightOn = (ImageView) rootView.findViewById(R.id.img_green_light_on);
			//get dimensions of instantiated views
			lockGlass.measure(0,0);
			knobLayout.measure(0,0);
			adLayout.measure(0,0);
			miscLayout.measure(0,0);
			//set essential image size for svg rendering
			SvgCache.miscRenderWidth = (int)((float)miscLayout.getMeasuredWidth() * 1.1f);
			SvgCache.miscRenderHeight = (int)((float)miscLayout.getMeasuredHeight() * 1.1f);
			SvgCache.knobRenderWidth = (int)((float)knobLayout.getMeasuredWidth() * 1.1f);
			SvgCache.knobRenderHeight = (int)((float)knobLayout.getMeasuredHeight() * 1.1f);
			//recalculate knob space
			knobLayout.getLayoutParams().width = (int) ((float)knobLayout.getMeasuredWidth() * 0.95f);
			// Every size here comes from the same measurement taken above, because
			// getMeasuredWidth does not change until the next layout pass. For a knob area
			// measured at 400 by 400, the area becomes 380 square, the knob 316, the glass 260,
			// and the glint window 208 wide by 240 high.
			knobLayout.getLayoutParams().height = (int) ((float)knobLayout.getMeasuredHeight() * 0.95f);
			knobLayout.requestLayout();
			knob.getLayoutParams().width = (int) ((float)knobLayout.getMeasuredWidth() * 0.79f);
			knob.getLayoutParams().height = (int) ((float)knobLayout.getMeasuredHeight() * 0.79f);
			knob.requestLayout();
			lockGlass.getLayoutParams().width = (int) ((float)knobLayout.getMeasuredWidth() * 0.65f);
			lockGlass.getLayoutParams().height = (int) ((float)knobLayout.getMeasuredHeight() * 0.65f);
			lockGlass.requestLayout();
			glintScroll.getLayoutParams().width = (int) ((float)knobLayout.getMeasuredWidth() * 0.52f);
			glintScroll.getLayoutParams().height = (int) ((float)knobLayout.getMeasuredHeight() * 0.6f);
			glintScroll.requestLayout();
			//set default keypad font type
			try {
				// Applies font 0 to every text in the root view; a failure leaves the default font
				// and the rest of the setup continues.
				DebugUtils.applyTypeface((ViewGroup) rootView, DebugUtils.getFont(instance, 0));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			//set text colors and visibility state
			applyTextColors();
			// Starts from the same empty state that updateDisplayState restores: status texts
			// hidden, both displays empty, info text shown and both lights off.
			closedStatusText.setVisibility(View.GONE);
			openStatusText.setVisibility(View.GONE);
			numbersText.setText("");
			spinnerStatusText.setText("");
			// setSelected(true) leaves the info text in the selected state, the state a TextView
			// needs before marquee text can scroll.
			infoText.setText("RECORD YOUR LOCK PATTERN. YOU CAN START WITH THE NUMBER PAD OR SAFE LOCK SPINNER. YOU CAN COMBINE BOTH FOR STRONGER PATTERNS");
			infoText.setSelected(true);
			toggleGreenLightFront(false);
			toggleRedLightFront(false);
			try {
				// The shadow bitmap is loaded on its own try, so a failure here still lets the
				// keypad be built.
				View viewShadow = rootView.findViewById(R.id.viewShadow);
				BitmapFactory.Options opts = BitmapHelper.createDecodeOptions();
				Bitmap buttonMask = BitmapHelper.loadShadow(opts, instance);
				viewShadow.setBackgroundDrawable(new BitmapDrawable(buttonMask));
			} catch(Exception e2) {
				e2.printStackTrace();
			}
			//----------------------------------------------------------
			//set listeners and get the text size required
			//----------------------------------------------------------
			final float textSize = instance.getResources().getDimensionPixelSize(R.dimen.button_text_size);
			//get each button next to the first one
			for(int index = 0; index < ((RelativeLayout) firstButton.getParent()).getChildCount(); index++) {
				// Every child of firstButton's parent gets this activity as click listener. Each
				// child's tag is read as text, so every keypad child needs a non-null text tag; a
				// missing one throws and onCreate finishes the activity.
				Button button = (Button) ((RelativeLayout) firstButton.getParent()).getChildAt(index);
				button.setOnClickListener(this);
				//get text from tag
				if(!((CharSequence) button.getTag()).toString().contains("menu")) {
					// Tags containing menu keep their layout text; onClick uses the same substring
					// test to tell them apart.
					button.setText((CharSequence) button.getTag());
				}
				//set visual button properties
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// #191919 is a near-black label colour, drawn with a one pixel light grey shadow
				// offset down and right.
				button.setTextColor(Color.parseColor("#191919"));
				button.setGravity(Gravity.CENTER);
				button.setShadowLayer(1f, 1f, 1f, Color.LTGRAY);
				try {
					// Starts with a plain resource background; applyButtonBackgrounds later
					// replaces it with the rendered state drawable.
					button.setBackgroundResource(BitmapHelper.getButtonTexture(instance));
					button.invalidate();
				} catch (Exception e) {
					//could be out of memory
					e.printStackTrace();
				}
			}
			//----------------------------------------------------------
			//instantiate the ad view for lite or advert test mode
			//----------------------------------------------------------
			try {
				// The banner is added for the Lite edition, or when enable_advert_test_mode is on
				// and a debug account is active; both parts of the second test must hold.
				if(ComboLockService.verifier.resolveLicenseTier(instance).equalsIgnoreCase("Lite") 
						|| (AppHelper.prefs.getBoolean("enable_advert_test_mode", false)
								&& DebugUtils.isDebugAccountActive())) {
					// adView keeps a reference so onDestroy can destroy it.
					adView = new MoPubView(instance);
					adView.setAdUnitId(getResources().getString(R.string.mopub_banner_id));									
					adView.loadAd();
					RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// Anchored to the bottom and centred horizontally, with the whole ad area
					// brought to the front of its parent's drawing order.
					adLayout.addView(adView, adParams);
					adLayout.bringToFront();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//hide this until we re-draw our theme
			rootView.setVisibility(View.INVISIBLE);
			//draw the theme once the root view is measured
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first because a global layout callback fires
					// again on every later layout pass, which would start another render thread
					// each time.
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Custom LEDs keep the plain light dimensions. The default lights use 1.5
					// times them, with side margins at 0.17 and the bottom margin at 0.75 of the
					// dimension values. For a 60 pixel edge margin that gives 10 pixels per side.
					if(AppHelper.prefs.getBoolean("toggle_custom_leds", false)) {
						greenLightOn.setImageResource(R.drawable.led_on_green);
						greenLightOff.setImageResource(R.drawable.led_off_black);
						redLightOn.setImageResource(R.drawable.led_on_red);
						redLightOff.setImageResource(R.drawable.led_off_black);
						int lightWidth = getResources().getDimensionPixelSize(R.dimen.lights_width);
						int lightHeight = getResources().getDimensionPixelSize(R.dimen.lights_height);
						greenLightOn.getLayoutParams().width = lightWidth;
						greenLightOn.getLayoutParams().height = lightHeight;
						greenLightOff.getLayoutParams().width = lightWidth;
						greenLightOff.getLayoutParams().height = lightHeight;
						redLightOn.getLayoutParams().width = lightWidth;
						redLightOn.getLayoutParams().height = lightHeight;
						redLightOff.getLayoutParams().width = lightWidth;
						redLightOff.getLayoutParams().height = lightHeight;
					} else {
						greenLightOn.setImageResource(R.drawable.green_light_on);
						greenLightOff.setImageResource(R.drawable.green_light_off);
						redLightOn.setImageResource(R.drawable.red_light_on);
						redLightOff.setImageResource(R.drawable.red_light_off);
						// These factors differ from the 0 and 0.7 used by refreshThemes, so a
						// refresh moves the default lights slightly.
						int layoutMargin_1 = (int) (getResources().getDimensionPixelSize(R.dimen.rel_lights_edge_margin) * 0.17f);
						int bottomMargin = (int) (getResources().getDimensionPixelSize(R.dimen.rel_lights_bottom_margin) * 0.75f);
						((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).leftMargin = layoutMargin_1;
						((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).rightMargin = layoutMargin_1;
						((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).bottomMargin = bottomMargin;
						// Example: a 20 by 20 pixel light becomes 30 by 30 here and 34 by 34 after
						// a refresh.
						int lightWidth = (int) (getResources().getDimensionPixelSize(R.dimen.lights_width) * 1.5f);
						int lightHeight = (int) (getResources().getDimensionPixelSize(R.dimen.lights_height) * 1.5f);
						greenLightOn.getLayoutParams().width = lightWidth;
						greenLightOn.getLayoutParams().height = lightHeight;
						greenLightOff.getLayoutParams().width = lightWidth;
						greenLightOff.getLayoutParams().height = lightHeight;
						redLightOn.getLayoutParams().width = lightWidth;
						redLightOn.getLayoutParams().height = lightHeight;
						redLightOff.getLayoutParams().width = lightWidth;
						redLightOff.getLayoutParams().height = lightHeight;
					}
					//render the images off the ui thread
					Thread renderImages = new Thread() { 
						public void run() {
							// Renders on this thread and lets each apply method post its own view
							// update, in this order: center, screen, buttons, base, then knob and
							// glint, the last of which queues the root view's reveal.
							try {
								// Counts the one second waits for the native ad below.
								int count = 0;
								//center images
								applyCenterBackground();
								//different layout image for screen areas
								applyScreenBackground();
								//applies button backgrounds and outlines
								applyButtonBackgrounds();
								//applies a textured background for the base
								applyBaseBackground();
								//set new knob and update glint
								applyKnobAndGlint(rootView, false);
								try {
									// After the renders, waits for AppHelper.dialogNativeAd before
									// showing its dialog.
									DebugUtils.DebugLog.logDebug("Adverts", "Get ready to show Native Ad Dialog", false, true);
									// Loops while the ad is missing or not yet loaded. count is 0
									// to 10 when checked, so the break comes on the twelfth pass,
									// after about twelve seconds. The dialog is posted after the
									// loop whether or not the ad finished loading.
									while(AppHelper.dialogNativeAd == null || (AppHelper.dialogNativeAd != null && !AppHelper.dialogNativeAd.isAdLoaded())) {
										//pause till ready
										DebugUtils.DebugLog.logDebug("Adverts", "Waiting for Native Ad Dialog", false, true);
										try {
											Thread.sleep(1000L);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										if(count > 10) { break; } else { count++; }
									}
									// Posted to the UI thread because the dialog is a view; the
									// return that follows ends this render thread.
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											try {
												AppHelper.showNativeAdDialog(instance, false, false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}	
									});
									return;
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					};
					renderImages.start();
				}
			});

			//add knob listener
			knob.setOnKnobPositionChangeListener(new SafeKnob.KnobPositionListener() {
				//used to set the rotation position of our knob
				@Override
				public void onKnobPositionChanged(SafeKnob knob, float pos, boolean kSwitch, boolean kCapture)  {
					// Events with kSwitch false are ignored. For each switch event the display is
					// checked first, so the previous turn's value is cleared only when both
					// displays are already empty.
					if(kSwitch) {
						updateDisplayState();
						// The top of the scale: clockwise steps count down from this value.
						final float maxValue = 100;
						// 6.5 degrees are added before the division so each 36 degree step changes
						// a little before its exact angle; negative angles get -6.5 so the offset
						// pushes away from zero in both directions.
						float rightBar = 6.5f;
						//offset the other way for anticlockwise positions
						if(pos < 0f) { 
							rightBar = -6.5f;
						}
						//calculate the position in steps of ten
						int progress = (int) (pos + rightBar) / 36 * 10;
						// The float version keeps the fraction for the haptic check: pos 100 gives
						// 106.5 / 36 * 10, about 29.58.
						float preciseProgress = (pos + rightBar) / 36f * 10f;
						//invert the positions to simulate user interaction
						int displayedProgress;
						// The integer version above casts pos plus the offset before dividing, so
						// it moves in whole steps of 10. For pos 100, 106.5 becomes 106, 106 / 36
						// is 2, and times 10 gives 20. For pos -50, -56.5 becomes -56, the
						// division truncates toward zero to -1, giving -10.
						float invertedPx;
						// Anticlockwise steps are shown as positive values and clockwise steps
						// count down from 100, so pos 100 shows 80 and pos -50 shows 10. Any pos
						// strictly between -29.5 and 29.5 lands in step 0 and shows 0.
						if(progress < 0) {
							displayedProgress = Math.abs(progress);
							invertedPx = Math.abs(preciseProgress);
						} else if(progress == 0){
							//set top one as the fake center
							displayedProgress = 0;
							invertedPx = 0;
						} else {
							// invertedPx follows the same rule with the fraction kept: 100 minus
							// 29.58 gives 70.42 for pos 100.
							displayedProgress = (int) maxValue - progress;
							invertedPx = maxValue - preciseProgress;
						}
						// The shown value is also the text appended on capture, so what the user
						// sees is exactly what is recorded.
						String digits = String.valueOf(displayedProgress);
						spinnerStatusText.setText(digits); 
						//if the user lifts their finger submit the value to the input field
						if(kCapture) {
							// Appends the value as text without a separator: capturing 80 and then
							// 10 leaves enteredDigits as 8010.
							enteredDigits += digits;
							// onPreviewReady has an empty body in this class, so even with
							// autoSubmit on a capture only records the digits.
							if(autoSubmit) {
								//submit to test for correctness
								onPreviewReady();
							}
						} else {
							// The haptic tick and the vibration hints below run only while the
							// knob is turning, never on a capture.
							try {
								// The formatted value holds exactly one decimal point, so a test
								// for 8. is true only when the last whole digit is 8. For 70.42
								// the text is 70.42 and no tick fires clockwise; 78.10 would fire
								// one.
								String clippedProgress = String.format(java.util.Locale.US, "%.2f", Math.abs(invertedPx));
								DebugUtils.DebugLog.logError("SafeLock", "Haptic Feedback: "+clippedProgress, false, true);
								// Clockwise turns tick on whole digits ending in 8 or 9, and
								// anticlockwise turns on whole digits ending in 1 or 2.
								if((rightBar > 0 && clippedProgress.contains("8.")) || 
										(rightBar > 0 && clippedProgress.contains("9.")) ||
										(rightBar < 0 && clippedProgress.contains("1.")) || 
										(rightBar < 0 && clippedProgress.contains("2."))) {
									//apply haptic feedback
									knob.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							//hint number i.e. vibrate when the value is part of the passcode
							if(AppHelper.prefs.getBoolean("enable_vibration_hints", true)) {
								// Hints are on by default, and so is the first-value-only rule.
								boolean firstValueOnly = AppHelper.prefs.getBoolean("enable_vibration_hints_first", true);
								DebugUtils.DebugLog.logError("SafeLock", "firstValueOnly: "+firstValueOnly, false, true);
								// A non-zero value fires the hint when it appears anywhere in the
								// stored lock_pattern, read as a long and written as decimal text,
								// or, with the first-value rule, when that text starts with it.
								// For pattern 7040, the value 70 matches both ways, while 40
								// matches only with the rule off. A missing pattern reads as 0,
								// whose text contains no non-zero value.
								if(Integer.parseInt(digits) != 0 && !firstValueOnly && String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0L)).contains(digits)
										|| (Integer.parseInt(digits) != 0 && firstValueOnly && String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0L)).startsWith(digits))) {
									//two haptic pulses
									knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									// The two long-press pulses are sent back to back on the knob
									// view, before the longer vibration.
									knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									try {
										// hasVibrator was added in Honeycomb, so the 1300 ms
										// vibration is skipped on older releases and when no
										// vibrator service was stored.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && AppHelper.vibrator != null && AppHelper.vibrator.hasVibrator()) {
											AppHelper.vibrator.vibrate(1300L);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			});
			//attach the fully styled activity to our view
			setContentView(rootView);
		} 	catch (NullPointerException nullEx) { nullEx.printStackTrace(); finish();
		} 	catch (InflateException inflateEx) { inflateEx.printStackTrace(); finish();
		} 	catch (OutOfMemoryError memoryEx) { memoryEx.printStackTrace(); finish();
		} 	catch (Exception capturedEx) { capturedEx.printStackTrace(); finish(); }
	}

	/**
	 * Adds the Center Surface and Background Surface submenus to the menu it is given. Gradient
	 * entries are rendered and added by one worker thread and texture entries by a second thread
	 * that waits for the first to end; every item is added through runOnUiThread, so gradients
	 * always come before textures in the menus.
	 */
	private void populateSurfaceMenu(Menu menu) {
		try {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			final int iconPixels = getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size);
			// applyDimension with sp multiplies the pixel size by the scaled density, so iconScale
			// grows with the user's font scale while iconPixels stays the raw pixel size.
			final float iconScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size),
					AppHelper.displayMetrics);
			// One folder icon bitmap is wrapped in a new BitmapDrawable for each submenu and item
			// that shows it.
			Bitmap folder = SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_picture_1), "ftel_icon_picture_1", opts, false, true, iconScale, iconPixels, true, false);
			SubMenu centerSurfaceMenu = menu.addSubMenu("Center Surface        ");
			// The first item opens the gradient editor on the center background gradient key with
			// its current stored value, which may be null.
			centerSurfaceMenu.setIcon(new BitmapDrawable(folder)).add("Customize Center Surface    ").setIcon(new BitmapDrawable(folder)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// The key and its current value travel together in styleData; a missing
						// value reaches the editor as null.
						String[] styleData = new String[] {"theme_center_background_gradient", AppHelper.prefs.getString("theme_center_background_gradient", null)};
						AppHelper.showGradientEditor(instance, item.getTitle().toString(), styleData, "rotation", true, true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			// The textures submenu is nested inside the center submenu, and texture items are
			// added to it later by the texture thread.
			final SubMenu centerTexturesMenu = centerSurfaceMenu.addSubMenu("Center Surface Textures      ").setIcon(new BitmapDrawable(folder));
			SubMenu surfaceMenu = menu.addSubMenu("Background Surface        ");
			final SubMenu gradientsMenu = surfaceMenu.addSubMenu("Surface Gradients        ");
			surfaceMenu.setIcon(new BitmapDrawable(folder));
			gradientsMenu.setIcon(new BitmapDrawable(folder));
			// The gradient list is read on the calling thread; the rendering of each thumbnail
			// happens on the thread below.
			final List gradients = SvgCache.getGradientElements(instance.getApplicationContext());
			final int gradientCount = gradients.size();
			final Thread thread = new Thread() {
				public void run() {
					try {
						// Holds the previous gradient id, so only entries that directly repeat the
						// one before them are skipped, compared without case; the same id further
						// apart gets a second item.
						String lastTitle = "";
						for(int i = 0; i < gradientCount; i++) {
							try {
								final SVG.SvgLinearGradient gradient = (SVG.SvgLinearGradient) gradients.get(i);
								// Entries without an id are skipped. An exception on any entry
								// prints it and ends this thread, so later gradients are not
								// added.
								if(gradient.id != null) {
									if(!gradient.id.equalsIgnoreCase(lastTitle)) {
										lastTitle = gradient.id;
										final String title;
										final BitmapDrawable iconDrawable;
										// An id containing current becomes a Customize item with
										// the gauge icon; any other id is shown with its
										// underscores turned into spaces and a thumbnail of that
										// gradient.
										if(gradient.id.contains("current")) {
											iconDrawable = new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_gauge), " ftel_icon_gauge", opts, false, true, iconScale, iconPixels, true, false));
											title = "Customize";
										} else {
											title = gradient.id.replaceAll("_", " ");
											iconDrawable = new BitmapDrawable(SvgCache.createBackgroundGradientBitmap(instance.getApplicationContext(), gradient.id, false));
										}
										runOnUiThread(new Runnable(){
											public void run() {
												try {
													gradientsMenu.add(title).setIcon(iconDrawable).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

														@Override
														public boolean onMenuItemClick(MenuItem item) {
															try {
																// The Customize item refuses to open while a
																// background texture is in use and shows a five
																// second toast instead.
																if(gradient.id.contains("current")) {
																	if(AppHelper.prefs.getBoolean("use_background_surface_texture", false)) {
																		Toaster.showToastForDuration(AppHelper.handler,"You must select a Background Gradient before you can use this feature.", false, 5000);
																	} else {
																		try {
																			// The start, middle and end colours come from the
																			// first stop, the stop at index size / 2 and the
																			// last stop; with five stops that is indices 0, 2
																			// and 4.
																			int colorStart = ((SVG.Colour) ((SVG.Stop) gradient.children.get(0)).style.getStopColor()).colour;
																			int colorCenter = ((SVG.Colour) ((SVG.Stop) gradient.children.get((gradient.children.size()/2))).style.getStopColor()).colour;
																			int colorEnd = ((SVG.Colour) ((SVG.Stop) gradient.children.get(gradient.children.size() - 1)).style.getStopColor()).colour;
																			//apply a reflection property if not one already exists
																			if(AppHelper.prefs.getString("theme_surface_texture", null) == null) {
																				// A default style key is written only when
																				// theme_surface_texture holds nothing yet, for
																				// example rbUseGradientEffect_ followed by the three
																				// colour integers and a trailing 0.
																				String styleKey = "rbUseGradientEffect_"+colorStart+"_"+colorCenter+"_"+colorEnd+"_"+0;
																				AppHelper.prefs.edit().putString("theme_surface_texture", styleKey).apply();
																			}
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		String[] styleData = new String[] {"theme_surface_texture", AppHelper.prefs.getString("theme_surface_texture", null)};
																		SvgCache.svgCurrentBackgroundGradient = null;
																		AppHelper.showGradientEditor(instance, item.getTitle().toString(), styleData, "rotation", true, false, false);
																	}
																} else {
																	// A Lite edition with fewer than 5500 points gets
																	// the upgrade prompt, and the background texture
																	// flag is turned off; any other edition, or enough
																	// points, applies the gradient.
																	if(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator) < 5500 && ComboLockService.verifier.resolveLicenseTier(instance).equalsIgnoreCase("Lite")) {
																		AppHelper.showUpgradePrompt(instance);
																		AppHelper.prefs.edit().putBoolean("use_background_surface_texture", false).apply();
																	} else {
																		//pass new resource id to activity as well in case user closes app after restart
																		SvgCache.gradientIDString = gradient.id;
																		// The chosen id is kept both in SvgCache and in
																		// preferences, and the custom surface key and
																		// texture flag are cleared so the named gradient is
																		// what the next render uses.
																		AppHelper.prefs.edit().putString("theme_surface_texture_id", SvgCache.gradientIDString).apply();
																		AppHelper.prefs.edit().putString("theme_surface_texture", null).apply();
																		AppHelper.prefs.edit().putBoolean("use_background_surface_texture", false).apply();
																		// This thread only clears the surface gradient cache
																		// and calls refreshThemes, which starts its own
																		// refresh thread.
																		Thread thread = new Thread(){
																			public void run(){
																				try {
																					SvgCache.svgCurrentBackgroundGradient = null;
																					refreshThemes();
																				} catch (Exception e) {
																					e.printStackTrace();
																				}
																			}
																		};
																		thread.start();
																	}
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
															return true;
														}
													});
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}
								}
							} catch (final Exception e) {
								e.printStackTrace();
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
			final SubMenu texturesMenu = surfaceMenu.addSubMenu("Surface Textures        ");
			surfaceMenu.setIcon(new BitmapDrawable(folder));
			texturesMenu.setIcon(new BitmapDrawable(folder));
			//app asset textures
			final String[] thumbArray = new String[ComboLockService.wallKeys.size()];
			int count = 0;
			// Wall keys are looked up by their index written as text, so wallKeys must be keyed by
			// the strings 0, 1, 2 and so on.
			for(int i = 0; i < ComboLockService.wallKeys.size(); i++) {
				String key = ("" + ComboLockService.wallKeys.get(""+i)).toLowerCase();
				try {
					thumbArray[count] = AppHelper.toTitleCase(key.replaceAll("(wall_)", "").replaceAll("_", " "));
					if(count >= 15) break;
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//make sure textures do not display before gradients
			new Thread(){
				// Polls the gradients thread once a second until it has ended. Its menu additions
				// were queued on the UI thread before it ended, so the texture items queued after
				// this wait always follow them.
				public void run(){
					//wait until the gradients thread is finished
					try {
						while(thread != null && thread.isAlive()){
							Thread.sleep(1000L);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Each wall key gives one item in the background textures menu and one in
						// the center textures menu, both sharing one thumbnail drawable.
						for(int i = 0; i < ComboLockService.wallKeys.size(); i++) {
							try {
								// The key is lowercased before it is stored as the texture choice
								// and before the title is made, and the title drops the wall_
								// prefix.
								final String key = ("" + ComboLockService.wallKeys.get(""+i)).toLowerCase();
								final String title = AppHelper.toTitleCase(key.replaceAll("(wall_)", "").replaceAll("_", " "));
								// The thumbnail is rendered here on the worker thread; only the
								// menu additions are posted.
								final BitmapDrawable thumb = new BitmapDrawable(SvgCache.createThemeTextureBitmap(instance.getApplicationContext(), key, true));
								//menu items need to be added on the ui thread
								runOnUiThread(new Runnable(){
									// Menu items must be added on the UI thread, so both additions
									// for this key run in one posted block.
									public void run() {
										try{
											try {
												texturesMenu.add(title).setIcon(thumb).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

													@Override
													public boolean onMenuItemClick(MenuItem item) {
														try{
															// Same point and edition gate as the gradient items:
															// a Lite edition below 5500 points gets the upgrade
															// prompt instead of the texture.
															if(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator) < 5500 && ComboLockService.verifier.resolveLicenseTier(instance).equalsIgnoreCase("Lite")) {
																AppHelper.showUpgradePrompt(instance);
																AppHelper.prefs.edit().putBoolean("use_background_surface_texture", false).apply();
															} else {
																// Turns the background texture flag on, stores the
																// chosen key, and clears the surface texture and
																// gradient caches before refreshing.
																AppHelper.prefs.edit().putBoolean("use_background_surface_texture", true).apply();
																AppHelper.prefs.edit().putString("current_surface_texture", key).apply();
																Thread thread = new Thread(){
																	public void run(){
																		try {
																			SvgCache.textureBackground = null;
																			SvgCache.svgCurrentBackgroundGradient = null;
																			refreshThemes();
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																	}
																};
																thread.start();
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
														return true;
													}
												});

											} catch (Exception e) {
												e.printStackTrace();
											}
											try {
												centerTexturesMenu.add(title).setIcon(thumb).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

													@Override
													public boolean onMenuItemClick(MenuItem item) {
														try{
															if(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator) < 5500 && ComboLockService.verifier.resolveLicenseTier(instance).equalsIgnoreCase("Lite")) {
																AppHelper.showUpgradePrompt(instance);
																AppHelper.prefs.edit().putBoolean("use_center_background_surface_texture", false).apply();
															} else {
																// The center texture only needs its flag and key;
																// refreshThemes itself clears the center surface
																// slot that applyCenterBackground reads.
																AppHelper.prefs.edit().putBoolean("use_center_background_surface_texture", true).apply();
																AppHelper.prefs.edit().putString("current_center_surface_texture", key).apply();
																Thread thread = new Thread(){
																	public void run(){
																		try {
																			refreshThemes();
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																	}
																};
																thread.start();
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
														return true;
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										} finally {
											// The thumbnail cache is released after each key's
											// items are added, whether or not the additions
											// succeeded.
											SvgCache.releaseCache(SvgCache.bitmapCache, false);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override 
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		try {
			// The menu is built only when b().d() is true; otherwise only the superclass result is
			// returned. invalidateOptionsMenu calls this again after renders, saves and deletes,
			// and each call starts from an empty menu and renders every icon again.
			if(getSupportActionBar().isShowing()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				//generic icon reference
				final int iconPixels = getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size);
				// For a 24 pixel icon size, iconScale is 31.2 while the icon is still given 24 as
				// its pixel size.
				final float iconScale = getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size) * 1.3f;
				final SubMenu themesMenu = menu.addSubMenu("Themes");
				final SubMenu elementsMenu = menu.addSubMenu("Elements");
				final SubMenu actionsMenu = menu.addSubMenu("Actions");
				Bitmap palette = SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_picture), "ftel_icon_picture", opts, false, true, iconScale, iconPixels, true, false);
				themesMenu.setIcon(new BitmapDrawable(palette));
				MenuItemCompat.setShowAsAction(themesMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
				Bitmap elements = SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_gauge), "ftel_icon_gauge", opts, false, true, iconScale, iconPixels, true, false);
				elementsMenu.setIcon(new BitmapDrawable(elements));
				MenuItemCompat.setShowAsAction(elementsMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
				Bitmap actions = SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_cog), "ftel_icon_cog", opts, false, true, iconScale, iconPixels, true, false);
				actionsMenu.setIcon(new BitmapDrawable(actions));
				MenuItemCompat.setShowAsAction(actionsMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
				//----------------------------------------------------------
				//ThemesMenu
				//----------------------------------------------------------
				String installedThemes = AppHelper.prefs.getString("combo_lock_themes", "");
				// An empty or malformed combo_lock_themes string makes the JSONArray
				// constructor throw; the catch leaves themesArray null, and the themes submenu
				// stays empty.
				JSONArray themesArray = null;
				try {
					themesArray = new JSONArray(installedThemes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//on some occasions the json is not populated
				if(themesArray != null && themesArray.length() > 0) {
					// Each stored theme adds one item titled with its themeName field.
					for (int i = 0; i < themesArray.length(); i++) {
						try {
							// Items get group 0, id 0 and their array index as order; the theme
							// click handler later uses that order to tell the first seven themes
							// from the rest.
							themesMenu.add(0, 0, i, themesArray.getJSONObject(i).getString("themeName"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				//mark as currently active theme
				for(int i = 0; i < themesMenu.size(); i++) {
					// The stored active theme name, defaulting to Default, is matched against each
					// title without case; every match is checked and becomes activeThemeItem, the
					// last match winning.
					try {
						if(AppHelper.prefs.getString("theme_currently_active", "Default").equalsIgnoreCase(themesMenu.getItem(i).getTitle().toString())) {
							themesMenu.getItem(i).setCheckable(true);
							themesMenu.getItem(i).setChecked(true);
							//save active item for later use
							activeThemeItem = themesMenu.getItem(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//----------------------------------------------------------
				//ElementsMenu
				//----------------------------------------------------------
				elementsMenu.add("Text (Screen)").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_doc_text), "ftel_icon_doc-text", opts, false, true, iconScale, iconPixels, true, false)));
				// Element titles are matched by substring in the listener below, so renaming one
				// of these items changes which preference its editor opens.
				elementsMenu.add("Text (Info Display)").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_doc_text), "ftel_icon_doc-text", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Text (Numbers Guide)").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_doc_text), "ftel_icon_doc-text", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Action Icons").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_layout), "ftel_icon_layout", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Menu Icons").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_layout), "ftel_icon_layout", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Screen Display").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_desktop), "ftel_icon_desktop", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Info Display").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_monitor), "ftel_icon_monitor", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Knob Surface").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_cd), "ftel_icon_cd", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Knob Bezel").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_cog), " ftel_icon_cog", opts, false, true, iconScale, iconPixels, true, false)));
				elementsMenu.add("Button Surface").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_stop), "ftel_icon_stop", opts, false, true, iconScale, iconPixels, true, false)));
				// Runs before the listener loop, so the two surface submenu items also receive the
				// element listener, whose title tests match neither of them.
				populateSurfaceMenu(elementsMenu);
				//----------------------------------------------------------
				//ActionsMenu
				//----------------------------------------------------------
				actionsMenu.add("Add As New Theme").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_plus), "ftel_icon_icon_plus", opts, false, true, iconScale, iconPixels, true, false)));
				actionsMenu.add("Save Current Theme").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_floppy), "ftel_icon_floppy", opts, false, true, iconScale, iconPixels, true, false)));
				actionsMenu.add("Delete Current Theme").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_cancel), "ftel_icon_cancel", opts, false, true, iconScale, iconPixels, true, false)));
				actionsMenu.add("Reset To Default").setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance, getString(R.string.ftel_icon_ccw_1), "ftel_icon_ccw_1", opts, false, true, iconScale, iconPixels, true, false)));
				//----------------------------------------------------------
				//1.Visual Elements
				//----------------------------------------------------------
				//set listeners
				for(int i = 0; i < elementsMenu.size(); i++) {
					try {
						// Each element item opens the gradient editor on one preference key,
						// chosen by substring tests on the title in a fixed order. Order matters
						// because titles share words: Text (Screen) is caught by the Text branch
						// before the Screen branch, Screen Display reaches the Screen branch, and
						// Info Display falls through Text, Icons and Screen to its own branch.
						elementsMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								try {
									// The three boolean flags passed to the editor differ by
									// element, and the gradient editor reads them.
									String title = item.getTitle().toString();
									if(title.contains("Logo")) {
										String[] styleData = new String[] {"theme_logo_gradient", AppHelper.prefs.getString("theme_logo_gradient", null)};
										AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
									} else if(item.getTitle().toString().contains("Action Bar")) {
										String[] styleData = new String[] {"theme_logo_background_gradient", AppHelper.prefs.getString("theme_logo_background_gradient", null)};
										AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, true, false);
									} else if(item.getTitle().toString().contains("Text")) {
										// Inside the Text branch the second word chooses the key:
										// Screen for colored text, Info for white text, Guide for
										// the knob number guides.
										if(item.getTitle().toString().contains("Screen")) {
											String[] styleData = new String[] {"theme_text_colored", AppHelper.prefs.getString("theme_text_colored", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
										} else if(item.getTitle().toString().contains("Info")) {
											String[] styleData = new String[] {"theme_text_whites", AppHelper.prefs.getString("theme_text_whites", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
										} else if(item.getTitle().toString().contains("Guide")) {
											String[] styleData = new String[] {"theme_knob_number_guides", AppHelper.prefs.getString("theme_knob_number_guides", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
										}
									} else if(item.getTitle().toString().contains("ActionBar Menu")) {
										String[] styleData = new String[] {"theme_menu_bg_gradient", AppHelper.prefs.getString("theme_menu_bg_gradient", null)};
										AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
									} else if(item.getTitle().toString().contains("Icons")) {
										if(item.getTitle().toString().contains("Action")) {
											String[] styleData = new String[] {"theme_colored_icons_gradient", AppHelper.prefs.getString("theme_colored_icons_gradient", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
										} else if(item.getTitle().toString().contains("Menu")) {
											String[] styleData = new String[] {"theme_white_icons_gradient", AppHelper.prefs.getString("theme_white_icons_gradient", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
										}
									} else if(item.getTitle().toString().contains("Screen")) {
										if(item.getTitle().toString().contains("Display")) {
											String[] styleData = new String[] {"theme_visual_display_gradient", AppHelper.prefs.getString("theme_visual_display_gradient", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, false, false);
										}
									} else if(item.getTitle().toString().contains("Info Display")) {									
										//fall back to the screen display gradient if there is no info gradient yet
										String[] styleData;
										// A stored info gradient shorter than 10 characters,
										// including the default empty string, counts as unset; the
										// editor then opens on the info key but starts from the
										// screen display gradient's value.
										if(AppHelper.prefs.getString("theme_info_display_gradient", "").length() < 10) {
											styleData = new String[] {"theme_info_display_gradient", AppHelper.prefs.getString("theme_visual_display_gradient", null)};
										} else {
											styleData = new String[] {"theme_info_display_gradient", AppHelper.prefs.getString("theme_info_display_gradient", null)};
										}
										AppHelper.showGradientEditor(instance, title, styleData, "rotation", false, false, false);
									} else if(item.getTitle().toString().contains("Knob")) {
										if(item.getTitle().toString().contains("Surface")) {
											String[] styleData = new String[] {"theme_seekbars_thumb_surface_gradient", AppHelper.prefs.getString("theme_seekbars_thumb_surface_gradient", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, true, false);
										} else if(item.getTitle().toString().contains("Bezel")) {
											String[] styleData = new String[] {"theme_seekbars_thumb_background_gradient", AppHelper.prefs.getString("theme_seekbars_thumb_background_gradient", null)};
											// Bezel is the only element that passes true as the
											// third flag.
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, true, true);
										} else if(item.getTitle().toString().contains("Outline")) {
											String[] styleData = new String[] {"theme_seekbars_thumb_background_gradient", AppHelper.prefs.getString("theme_seekbars_thumb_background_gradient", null)};
											AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, false, false);
										}
									} else if(item.getTitle().toString().contains("Button Surface")) {
										String[] styleData = new String[] {"theme_media_buttons_surface_gradient", AppHelper.prefs.getString("theme_media_buttons_surface_gradient", null)};						
										AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, true, false);
									} else if(item.getTitle().toString().contains("Button Outline")) {
										String[] styleData = new String[] {"theme_media_buttons_background_gradient", AppHelper.prefs.getString("theme_media_buttons_background_gradient", null)};						
										AppHelper.showGradientEditor(instance, title, styleData, "rotation", true, true, false);
									} else if(item.getTitle().toString().contains("Backgrounds")) {

									}
								} catch (Exception e) {
									e.printStackTrace();
									// Returning false reports the click as not handled when the
									// handler itself fails.
									return false;
								}
								return true;
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// A failure while attaching any listener returns false from the whole menu
						// build at once, leaving the remaining items without listeners.
						return false;
					}
				}
				//----------------------------------------------------------
				//2.Actions
				//----------------------------------------------------------

				//set listeners
				for(int i = 0; i < actionsMenu.size(); i++) {
					try {
						// Action items are told apart by the words Add, Save, Delete and Reset in
						// their titles, tested in that order.
						actionsMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								try {
									if(item.getTitle().toString().contains("Add")) {
										// The dialog's views are found by resource name through
										// getIdentifier, so the input layout must keep
										// txtEnterText, btnOK, btnCancel and dialogParent under
										// those ids.
										final Dialog dialog = AppHelper.createInputDialog("Save Theme", "", instance);
										final EditText nameInput = (EditText) dialog.findViewById(instance.getResources().getIdentifier("txtEnterText", "id", LockScreen_Preview.this.getPackageName()));
										Button btnOK = (Button) dialog.findViewById(instance.getResources().getIdentifier("btnOK", "id", LockScreen_Preview.this.getPackageName()));
										Button btnCancel = (Button) dialog.findViewById(instance.getResources().getIdentifier("btnCancel", "id", LockScreen_Preview.this.getPackageName()));
										nameInput.setHint(R.string.enter_new_theme_hint);
										btnOK.setText("Yes");
										btnCancel.setText("No");
										btnOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													Thread thread = new Thread() {
														public void run() {
															try {
																// The theme is saved under whatever name was typed,
																// on its own thread, and the menu is rebuilt
																// afterwards.
																AppHelper.saveThemeAs(instance, nameInput.getText().toString());
																instance.invalidateOptionsMenu();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													};
													thread.start();
												} catch (Exception e) {
													e.printStackTrace();
												} finally {
													// The dialog is dismissed in finally, so it closes
													// even when starting the thread fails; the save
													// continues on its own thread after the dialog has
													// gone.
													dialog.dismiss();
												}
											}
										});
										btnCancel.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													//close
													dialog.dismiss();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										// The animation is started only after show, when the
										// dialog's content view exists to be found.
										dialog.show();
										LinearLayout dialogParent = (LinearLayout) dialog.findViewById(instance.getResources().getIdentifier("dialogParent", "id", LockScreen_Preview.this.getPackageName()));
										Animation push_in_diag = AnimationUtils.loadAnimation(instance, R.anim.push_in_diag);
										dialogParent.startAnimation(push_in_diag);
									} else if(item.getTitle().toString().contains("Save")) {
										// Save overwrites the currently active theme under its
										// stored name; an unset name is passed on as an empty
										// string.
										final String currentName = AppHelper.prefs.getString("theme_currently_active", "");
										final Dialog dialog = AppHelper.createConfirmDialog("Save Current Theme", "You are about to overwrite the current theme, would you like to continue?\n\n"+currentName, instance);
										final EditText nameInput = (EditText) dialog.findViewById(instance.getResources().getIdentifier("txtEnterText", "id", LockScreen_Preview.this.getPackageName()));
										Button btnOK = (Button) dialog.findViewById(instance.getResources().getIdentifier("btnOK", "id", LockScreen_Preview.this.getPackageName()));
										Button btnCancel = (Button) dialog.findViewById(instance.getResources().getIdentifier("btnCancel", "id", LockScreen_Preview.this.getPackageName()));
										btnOK.setText("Yes");
										btnCancel.setText("No");
										btnOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													Thread thread = new Thread() {
														public void run() {
															try {
																AppHelper.saveThemeAs(instance, currentName);
																instance.invalidateOptionsMenu();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													};
													thread.start();
												} catch (Exception e) {
													e.printStackTrace();
												} finally {
													dialog.dismiss();
												}
											}
										});
										btnCancel.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													//close
													dialog.dismiss();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										dialog.show();
										LinearLayout dialogParent = (LinearLayout) dialog.findViewById(instance.getResources().getIdentifier("dialogParent", "id", LockScreen_Preview.this.getPackageName()));
										Animation contextmenu_anim = AnimationUtils.loadAnimation(instance, R.anim.contextmenu_anim);
										dialogParent.startAnimation(contextmenu_anim);
									} else if(item.getTitle().toString().contains("Delete")) {
										// Delete works on the stored active theme name in the same
										// way, on its own thread, after confirmation.
										final String currentName = AppHelper.prefs.getString("theme_currently_active", "");
										final Dialog dialog = AppHelper.createConfirmDialog("Delete Theme", "Are you sure you want to delete the current theme?\n\n"+currentName, instance);
										final EditText nameInput = (EditText) dialog.findViewById(instance.getResources().getIdentifier("txtEnterText", "id", LockScreen_Preview.this.getPackageName()));
										Button btnOK = (Button) dialog.findViewById(instance.getResources().getIdentifier("btnOK", "id", LockScreen_Preview.this.getPackageName()));
										Button btnCancel = (Button) dialog.findViewById(instance.getResources().getIdentifier("btnCancel", "id", LockScreen_Preview.this.getPackageName()));
										btnOK.setText("Yes");
										btnCancel.setText("No");
										btnOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													Thread thread = new Thread() {
														public void run() {
															try {
																AppHelper.deleteTheme(instance, currentName);
																instance.invalidateOptionsMenu();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													};
													thread.start();
												} catch (Exception e) {
													e.printStackTrace();
												} finally {
													dialog.dismiss();
												}
											}
										});
										btnCancel.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													//close
													dialog.dismiss();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										dialog.show();
										LinearLayout dialogParent = (LinearLayout) dialog.findViewById(instance.getResources().getIdentifier("dialogParent", "id", LockScreen_Preview.this.getPackageName()));
										Animation contextmenu_anim = AnimationUtils.loadAnimation(instance, R.anim.contextmenu_anim);
										dialogParent.startAnimation(contextmenu_anim);
									} else if(item.getTitle().toString().contains("Reset")) {
										// Reset clears the three colour variant flags, resets all
										// theme settings, applies the named default theme and
										// refreshes the whole screen.
										AppHelper.prefs.edit().putBoolean("enable_pink_theme", false).apply(); //reset custom themes
										AppHelper.prefs.edit().putBoolean("enable_gold_theme", false).apply();
										AppHelper.prefs.edit().putBoolean("enable_turquoise_theme", false).apply();
										AppHelper.resetThemeSettings(instance);
										AppHelper.applyTheme(instance, "Smooth Metallic (Black)", false, false); //default theme
										//update UI
										refreshThemes();
									}
								} catch (Exception e) {
									e.printStackTrace();
									return false;
								}
								return true;
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				//----------------------------------------------------------
				//3.Themes
				//----------------------------------------------------------

				//set listeners
				for(int i = 0; i < themesMenu.size(); i++) {
					try {
						// Theme items are handled by title first and by menu order second.
						themesMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								try {
									// The four built-in defaults each set exactly one of the pink,
									// gold and turquoise flags, none for Blue, reset the settings,
									// set the logo background to copy the background at 90, then
									// store the title as active, apply it and refresh. The tests
									// use contains, so any title containing these words takes the
									// same path.
									if(item.getTitle().toString().contains("Default Blue")) {
										AppHelper.prefs.edit().putBoolean("enable_pink_theme", false).apply(); //reset custom themes
										AppHelper.prefs.edit().putBoolean("enable_gold_theme", false).apply();
										AppHelper.prefs.edit().putBoolean("enable_turquoise_theme", false).apply();
										AppHelper.resetThemeSettings(instance);
										AppHelper.prefs.edit().putString("theme_logo_background_gradient", "rbCopyFromBackground_90.0").apply();
										try {
											AppHelper.prefs.edit().putString("theme_currently_active", item.getTitle().toString()).apply();
											AppHelper.applyTheme(instance, item.getTitle().toString(), false, false);
											refreshThemes();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if(item.getTitle().toString().contains("Default Pink")) {
										AppHelper.prefs.edit().putBoolean("enable_pink_theme", true).apply(); //show custom themes
										AppHelper.prefs.edit().putBoolean("enable_gold_theme", false).apply();
										AppHelper.prefs.edit().putBoolean("enable_turquoise_theme", false).apply();
										AppHelper.resetThemeSettings(instance);
										AppHelper.prefs.edit().putString("theme_logo_background_gradient", "rbCopyFromBackground_90.0").apply();
										try {
											AppHelper.prefs.edit().putString("theme_currently_active", item.getTitle().toString()).apply();
											AppHelper.applyTheme(instance, item.getTitle().toString(), false, false);
											refreshThemes();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if(item.getTitle().toString().contains("Default Gold")) {
										AppHelper.prefs.edit().putBoolean("enable_pink_theme", false).apply(); //reset custom themes
										AppHelper.prefs.edit().putBoolean("enable_gold_theme", true).apply();
										AppHelper.prefs.edit().putBoolean("enable_turquoise_theme", false).apply();
										AppHelper.resetThemeSettings(instance);
										AppHelper.prefs.edit().putString("theme_logo_background_gradient", "rbCopyFromBackground_90.0").apply();
										try {
											AppHelper.prefs.edit().putString("theme_currently_active", item.getTitle().toString()).apply();
											AppHelper.applyTheme(instance, item.getTitle().toString(), false, false);
											refreshThemes();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if(item.getTitle().toString().contains("Default Turquoise")) {
										AppHelper.prefs.edit().putBoolean("enable_pink_theme", false).apply(); //reset custom themes
										AppHelper.prefs.edit().putBoolean("enable_gold_theme", false).apply();
										AppHelper.prefs.edit().putBoolean("enable_turquoise_theme", true).apply();
										AppHelper.resetThemeSettings(instance);
										AppHelper.prefs.edit().putString("theme_logo_background_gradient", "rbCopyFromBackground_90.0").apply();
										try {
											AppHelper.prefs.edit().putString("theme_currently_active", item.getTitle().toString()).apply();
											AppHelper.applyTheme(instance, item.getTitle().toString(), false, false);
											refreshThemes();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if(item.getOrder() <= 6) { 
										// Other themes are split by position: orders 0 to 6, the
										// first seven in the stored array, are applied with false,
										// stored as active and refreshed. Order 7 and above are
										// applied with true and are neither stored as active nor
										// refreshed here.
										AppHelper.applyTheme(instance, item.getTitle().toString(), false, false);
										//update current theme name in preferences
										try {
											AppHelper.prefs.edit().putString("theme_currently_active", item.getTitle().toString()).apply();
											refreshThemes();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else { 
										AppHelper.applyTheme(instance, item.getTitle().toString(), true, false);
									}
								} catch (Exception e) {
									e.printStackTrace();
									return false;
								} finally {
									//mark the chosen theme as the checked one
									try {
										// Runs in finally, so the clicked item is checked and the
										// previous one unchecked even when applying the theme
										// threw.
										item.setCheckable(true);
										item.setChecked(true);
										// The previous item is cleared only when it is a different
										// item, so clicking the active theme again keeps its check
										// mark.
										if(activeThemeItem != null && activeThemeItem != item) {
											activeThemeItem.setChecked(false);
											activeThemeItem.setCheckable(false);
										}
										// Remembers the clicked item for the next theme choice.
										activeThemeItem = item;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								return true;
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				// The choosers that onOptionsItemSelected opens by item id
				String[] choosers = {"Screen Colour", "Info Colour", "Surface Texture", "Background Texture", "Knob Texture", "Button Texture", "Custom LEDs", "Text Colour", "Save As Theme"};
				for(int i = 0; i < choosers.length; i++) actionsMenu.add(0, i + 1, 10 + i, choosers[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatches on item ids 1 to 9; every other id returns false. Every branch passes
		// instance as the Context, not this.
		try {
			// Set before the switch, so it is true even for ids that are not handled.
			optionsOpened = true;
			switch (item.getItemId()) {
			case 1:
				chooseDisplayColor(instance);
				return true;
			case 2:
				chooseInfoColor(instance);
				return true;
			case 3:
				chooseSurfaceTexture(instance);
				return true;
			case 4:
				chooseBackgroundTexture(instance);
				return true;
			case 5:
				chooseKnobTexture(instance);
				return true;
			case 6:
				chooseButtonTexture(instance);
				return true;
			case 7:
				// Passes the opposite of the stored toggle_custom_leds, so each selection flips
				// the light style; this case breaks out of the switch and so returns false rather
				// than true.
				setCustomLeds(instance, AppHelper.prefs.getBoolean("toggle_custom_leds", false) ? false : true);
				break;
			case 8:
				chooseTextColor(instance);
				return true;
			case 9:
				// Save As opens a dialog whose input starts with theme_currently_active, or empty;
				// Save passes the typed text to saveTheme and always dismisses the dialog.
				android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder("Save As Theme", "Enter a name for this Theme", instance);
				final EditText nameInput = new EditText(instance);
				nameInput.setText(AppHelper.prefs.getString("theme_currently_active", ""));
				builder.setView(nameInput);
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							saveTheme(instance, nameInput.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
				return true;
			default:
				break;
			}
			return false;
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	//save current theme to array
	public void saveTheme(Context context, String title) {
		// Stores the current look as one JSON object in the combo_lock_themes array. An existing
		// entry whose themeName equals the title without regard to case is removed first; the new
		// entry is then appended and the whole array is written back with commit. A JSON failure
		// shows an error toast instead of the success toast.
		try {
			//get array
			String installedThemes = AppHelper.prefs.getString("combo_lock_themes", "");
			JSONArray themesArray = null;
			JSONObject newTheme = null;
			// An empty or malformed stored string makes the constructor throw; the catch leaves
			// themesArray null and the new-array branch below runs.
			try {
				themesArray = new JSONArray(installedThemes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(themesArray != null && themesArray.length() > 0) {
				//first remove themes with a matching name (prevent duplicates) 
				for (int i = 0; i < themesArray.length(); i++) {
					// Entries are compared by their themeName field, so each stored entry must
					// carry one.
					if(themesArray.getJSONObject(i).getString("themeName").equalsIgnoreCase(title)) {
						try {
							// JSONArray.remove exists only from KitKat, so older releases get a
							// rebuilt array from AppHelper.removeJsonItem instead.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								themesArray.remove(i);
							} else {
								themesArray = AppHelper.removeJsonItem(i, themesArray);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Snapshots thirteen preferences with their defaults: three colours, four glare
				// values, four texture or shadow keys and the LED flag.
				newTheme = new JSONObject();
				newTheme.put("themeName", title);
				newTheme.put("lock_display_color", AppHelper.prefs.getInt("lock_display_color", Color.BLACK));
				newTheme.put("lock_info_display_color", AppHelper.prefs.getInt("lock_info_display_color", Color.BLACK));
				newTheme.put("lock_text_display_color", AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
				newTheme.put("glare_radius_screen", AppHelper.prefs.getInt("glare_radius_screen", 200));
				newTheme.put("glare_position_screen", AppHelper.prefs.getInt("glare_position_screen", 20));
				newTheme.put("glare_radius", AppHelper.prefs.getInt("glare_radius", 200));
				newTheme.put("glare_position", AppHelper.prefs.getInt("glare_position", 20));
				newTheme.put("current_button_texture", AppHelper.prefs.getString("current_button_texture", "button_stateful"));
				newTheme.put("current_shadow", AppHelper.prefs.getString("current_shadow", "shadow"));
				newTheme.put("current_knob_texture", AppHelper.prefs.getString("current_knob_texture", "knob_dark_wood"));
				newTheme.put("current_surface_texture", AppHelper.prefs.getString("current_surface_texture", "wall_silver"));
				newTheme.put("current_background_texture", AppHelper.prefs.getString("current_background_texture", "wall_silver"));
				newTheme.put("toggle_custom_leds", AppHelper.prefs.getBoolean("toggle_custom_leds", false));
				// put appends, so the saved theme ends up last in the array whether or not an
				// older copy was removed.
				themesArray.put(newTheme);
				//return to our saved preferences variable
				AppHelper.prefs.edit().putString("combo_lock_themes", themesArray.toString()).commit();
			} else {
				//start a new themes array
				themesArray = new JSONArray();
				// Starts a fresh array holding only this theme, replacing whatever empty or
				// unparseable value was stored before.
				newTheme = new JSONObject();
				newTheme.put("themeName", title);
				newTheme.put("lock_display_color", AppHelper.prefs.getInt("lock_display_color", Color.BLACK));
				newTheme.put("lock_info_display_color", AppHelper.prefs.getInt("lock_info_display_color", Color.BLACK));
				newTheme.put("lock_text_display_color", AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
				newTheme.put("glare_radius_screen", AppHelper.prefs.getInt("glare_radius_screen", 200));
				newTheme.put("glare_position_screen", AppHelper.prefs.getInt("glare_position_screen", 20));
				newTheme.put("glare_radius", AppHelper.prefs.getInt("glare_radius", 200));
				newTheme.put("glare_position", AppHelper.prefs.getInt("glare_position", 20));
				newTheme.put("current_button_texture", AppHelper.prefs.getString("current_button_texture", "button_stateful"));
				newTheme.put("current_shadow", AppHelper.prefs.getString("current_shadow", "shadow"));
				newTheme.put("current_knob_texture", AppHelper.prefs.getString("current_knob_texture", "knob_dark_wood"));
				newTheme.put("current_surface_texture", AppHelper.prefs.getString("current_surface_texture", "wall_silver"));
				newTheme.put("current_background_texture", AppHelper.prefs.getString("current_background_texture", "wall_silver"));
				newTheme.put("toggle_custom_leds", AppHelper.prefs.getBoolean("toggle_custom_leds", false));
				themesArray.put(newTheme);
				//return to our saved preferences variable
				AppHelper.prefs.edit().putString("combo_lock_themes", themesArray.toString()).commit();
			}
			// Toasts go through uiHandler because saveTheme can be called from a dialog callback
			// or another thread.
			Toaster.showToast(uiHandler, "Theme saved successfully.", false);
		} catch (JSONException e) {
			e.printStackTrace();
			Toaster.showToast(uiHandler, "Opps, theme was not saved correctly. Please try again.", false);
		} 
	}

	private android.support.v7.app.AlertDialog.Builder buildScreenGlareDialog(Context context) {
		// Inflates a fresh colour picker into colourPickerView, links the saturation-value and
		// opacity bars to the wheel, and wires the glare controls to the screen glare preferences.
		// It returns a builder with a title and view but no buttons; callers add those and show
		// it.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		colourPickerView = LayoutInflater.from(context).inflate(R.layout.colour_picker_old, null);
		final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
		SVBar svBar = (SVBar) colourPickerView.findViewById(R.id.svbar);
		OpacityBar opacityBar = (OpacityBar) colourPickerView.findViewById(R.id.opacitybar);
		// Linking the bars makes the wheel's selected colour include their saturation, value and
		// opacity.
		picker.addSVBar(svBar);
		picker.addOpacityBar(opacityBar);
		//glare sliders
		try {
			final SeekBar seekGlareVPosition = (SeekBar) colourPickerView.findViewById(R.id.seekGlareVPos);
			final SeekBar seekGlareRadius = (SeekBar) colourPickerView.findViewById(R.id.seekGlareRadius);
			final CheckBox chkUseGradientEffect = (CheckBox) colourPickerView.findViewById(R.id.chkUseGradientEffect);
			final CheckBox inverseBox = (CheckBox) colourPickerView.findViewById(R.id.chkInverseGradient);
			//defaults
			seekGlareVPosition.setProgress(AppHelper.prefs.getInt("glare_position_screen", 10));
			// The sliders start from the stored screen glare values, 10 and 200 when nothing is
			// stored.
			seekGlareRadius.setProgress(AppHelper.prefs.getInt("glare_radius_screen", 200));
			chkUseGradientEffect.setChecked(AppHelper.prefs.getBoolean("use_screen_gradient", true));
			inverseBox.setChecked(AppHelper.prefs.getBoolean("inverse_screen_gradient", false));
			// When the gradient effect is off, both slider rows start hidden; the checkbox
			// listener shows and hides them later.
			if(!AppHelper.prefs.getBoolean("use_screen_gradient", true)) {
				((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.GONE);
				((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.GONE);
			}
			//listener 1
			chkUseGradientEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						// Each change is committed at once, so closing with Cancel still keeps the
						// new checkbox state, and the inverse box and both slider rows follow the
						// checkbox.
						if (isChecked){
							AppHelper.prefs.edit().putBoolean("use_screen_gradient", true).commit();
							inverseBox.setVisibility(View.VISIBLE);
							((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.VISIBLE);
							((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.VISIBLE);
						} else {
							AppHelper.prefs.edit().putBoolean("use_screen_gradient", false).commit();
							inverseBox.setVisibility(View.GONE);
							((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.GONE);
							((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			//listener 2
			inverseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						if (isChecked){
							AppHelper.prefs.edit().putBoolean("inverse_screen_gradient", true).commit();
						} else {
							AppHelper.prefs.edit().putBoolean("inverse_screen_gradient", false).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			//listener 3
			seekGlareVPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
					// Only user changes are saved, so the setProgress calls that load the stored
					// defaults do not write them back.
					if(fromUser) {
						try {
							AppHelper.prefs.edit().putInt("glare_position_screen", progress).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			//listener 4
			seekGlareRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
					if(fromUser) {
						try {
							AppHelper.prefs.edit().putInt("glare_radius_screen", progress).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setTitle(R.string.display_screen_colors);
		builder.setView(colourPickerView);
		return builder;
	}

	private android.support.v7.app.AlertDialog.Builder buildTextColorDialog(Context context) {
		// Uses the same picker layout with the glare controls hidden: the gradient checkbox and
		// both slider rows are set to GONE, leaving the wheel and its bars.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		colourPickerView = LayoutInflater.from(context).inflate(R.layout.colour_picker_old, null);
		final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
		SVBar svBar = (SVBar) colourPickerView.findViewById(R.id.svbar);
		OpacityBar opacityBar = (OpacityBar) colourPickerView.findViewById(R.id.opacitybar);
		picker.addSVBar(svBar);
		picker.addOpacityBar(opacityBar);
		//remove seekBars
		try {
			final SeekBar seekGlareVPosition = (SeekBar) colourPickerView.findViewById(R.id.seekGlareVPos);
			final SeekBar seekGlareRadius = (SeekBar) colourPickerView.findViewById(R.id.seekGlareRadius);
			final CheckBox chkUseGradientEffect = (CheckBox) colourPickerView.findViewById(R.id.chkUseGradientEffect);
			chkUseGradientEffect.setVisibility(View.GONE);
			((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.GONE);
			((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setTitle("Text Color");
		builder.setView(colourPickerView);
		return builder;
	}

	private android.support.v7.app.AlertDialog.Builder buildInfoGlareDialog(Context context) {
		// The info display version of the glare dialog. Its sliders use glare_position and
		// glare_radius, but its two checkboxes read and write use_screen_gradient and
		// inverse_screen_gradient, the same keys as the screen dialog, so a change here shows in
		// both.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		colourPickerView = LayoutInflater.from(context).inflate(R.layout.colour_picker_old, null);
		final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
		SVBar svBar = (SVBar) colourPickerView.findViewById(R.id.svbar);
		OpacityBar opacityBar = (OpacityBar) colourPickerView.findViewById(R.id.opacitybar);
		picker.addSVBar(svBar);
		picker.addOpacityBar(opacityBar);
		//glare sliders
		try {
			final SeekBar seekGlareVPosition = (SeekBar) colourPickerView.findViewById(R.id.seekGlareVPos);
			final SeekBar seekGlareRadius = (SeekBar) colourPickerView.findViewById(R.id.seekGlareRadius);
			final CheckBox chkUseGradientEffect = (CheckBox) colourPickerView.findViewById(R.id.chkUseGradientEffect);
			final CheckBox inverseBox = (CheckBox) colourPickerView.findViewById(R.id.chkInverseGradient);
			//defaults
			seekGlareVPosition.setProgress(AppHelper.prefs.getInt("glare_position", 10));
			seekGlareRadius.setProgress(AppHelper.prefs.getInt("glare_radius", 200));
			chkUseGradientEffect.setChecked(AppHelper.prefs.getBoolean("use_screen_gradient", true));
			inverseBox.setChecked(AppHelper.prefs.getBoolean("inverse_screen_gradient", false));
			if(!AppHelper.prefs.getBoolean("use_screen_gradient", true)) {
				((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.GONE);
				((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.GONE);
			}
			//listener 1
			chkUseGradientEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						if (isChecked){
							AppHelper.prefs.edit().putBoolean("use_screen_gradient", true).commit();
							inverseBox.setVisibility(View.VISIBLE);
							((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.VISIBLE);
							((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.VISIBLE);
						} else {
							AppHelper.prefs.edit().putBoolean("use_screen_gradient", false).commit();
							inverseBox.setVisibility(View.GONE);
							((LinearLayout) seekGlareVPosition.getParent()).setVisibility(View.GONE);
							((LinearLayout) seekGlareRadius.getParent()).setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			//listener 2
			inverseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						if (isChecked){
							AppHelper.prefs.edit().putBoolean("inverse_screen_gradient", true).commit();
						} else {
							AppHelper.prefs.edit().putBoolean("inverse_screen_gradient", false).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			//listener 3
			seekGlareVPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
					if(fromUser) {
						try {
							AppHelper.prefs.edit().putInt("glare_position", progress).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			//listener 4
			seekGlareRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//nothing
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
					if(fromUser) {
						try {
							AppHelper.prefs.edit().putInt("glare_radius", progress).commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setTitle("Info Orb Color");
		builder.setView(colourPickerView);
		return builder;
	}

	public void setCustomLeds(Context context, boolean toggleState) {
		// Swaps the four light images and commits the choice at once; light sizes and margins stay
		// as they are until the next refreshThemes.
		if(toggleState) {
			greenLightOn.setImageResource(R.drawable.led_on_green);
			greenLightOff.setImageResource(R.drawable.led_off_black);
			redLightOn.setImageResource(R.drawable.led_on_red);
			redLightOff.setImageResource(R.drawable.led_off_black);
			AppHelper.prefs.edit().putBoolean("toggle_custom_leds", true).commit();
		} else {
			greenLightOn.setImageResource(R.drawable.green_light_on);
			greenLightOff.setImageResource(R.drawable.green_light_off);
			redLightOn.setImageResource(R.drawable.red_light_on);
			redLightOff.setImageResource(R.drawable.red_light_off);
			AppHelper.prefs.edit().putBoolean("toggle_custom_leds", false).commit();
		}
	}

	public void chooseDisplayColor(final Context context) {
		// Shows four choices. Entries 0 to 2 store a fixed colour and redraw the screen
		// background. Entry 3 depends on the allow_customize_and_themes key: present and true
		// opens the custom picker, present and false shows an upgrade prompt, and absent shows the
		// prompt with a Try button that opens the picker and schedules the trial alarm when OK is
		// pressed.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			builder.setIcon(R.drawable.icon_adjust);
			builder.setTitle("Choose a display colour");
			builder.setItems(new String[] { "Black (Default)", "Red", "White", "Custom Colour" },
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// The choice is handled on a new thread, so every dialog it needs is posted to
					// uiHandler rather than shown directly.
					dialog.dismiss();
					Thread thread = new Thread() {
						public void run() {
							try {
								Thread.currentThread().setName("ComboLock: DisplayColorPrefs");
								//if the colour chooser is selected
								if(which != 3) { //not a custom colour
									// The fixed colours are Color.BLACK, Color.RED and Color.WHITE
									// for entries 0, 1 and 2.
									if(which == 0 ) AppHelper.prefs.edit().putInt("lock_display_color", Color.BLACK).commit();
									else if(which == 1) AppHelper.prefs.edit().putInt("lock_display_color", Color.RED).commit();
									else if(which == 2) AppHelper.prefs.edit().putInt("lock_display_color", Color.WHITE).commit();	
									//set background
									applyScreenBackground();
								} else {
									//check if this option has unlocked
									if(ComboLockService.verifier.preferenceObfuscator.contains("allow_customize_and_themes")) {
										//this option is unlocked
										if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
											// Posted because dialogs must be built on the UI
											// thread and this code runs on the worker thread.
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													// Building the dialog replaces colourPickerView,
													// which the next line reads to find the picker, so
													// the order of these two steps matters.
													final android.support.v7.app.AlertDialog.Builder colourDialog = buildScreenGlareDialog(context);
													//initialise colour picker
													final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
													// The picker opens on the stored display colour,
													// black when none is stored.
													picker.setColor(AppHelper.prefs.getInt("lock_display_color", Color.BLACK));
													//handle custom color option
													colourDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int whichOption) {
															try {
																// OK stores the picker's colour, including its
																// opacity, and redraws the screen background.
																AppHelper.prefs.edit().putInt("lock_display_color", picker.getColor()).commit();
																//set background
																applyScreenBackground();
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialog.dismiss();
														}
													});
													//add a cancel
													colourDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
													//show dialog
													colourDialog.create().show();
												}
											});
										} else {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
															context);
													builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															try {
																// The upgrade button opens Settings_Upgrade with the
																// dialog's Context.
																Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
																startActivity(settingsActivity);
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialog.dismiss();
														}
													});
													builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
													builder.show();
												}
											});
										}
									} else {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												final android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
														context);
												builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
															startActivity(settingsActivity);
														} catch (Exception e) {
															e.printStackTrace();
														}
														dialog.dismiss();
													}
												});
												// The Try path is the only one that schedules the
												// trial alarm, and only after OK is pressed in the
												// picker.
												builder.setNeutralButton("Try", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichOption) {
														final android.support.v7.app.AlertDialog.Builder colourDialog = buildScreenGlareDialog(context);
														//initialise colour picker
														final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
														picker.setColor(AppHelper.prefs.getInt("lock_display_color", Color.BLACK));
														//handle custom color option
														colourDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int whichOption) {
																try {
																	ComboLockService.scheduleTrialAlarm();
																} catch (Exception e) {
																	e.printStackTrace();
																}
																try {
																	// Setting the old center colour to the new one makes
																	// the picker show the chosen colour as its previous
																	// colour the next time it opens.
																	picker.setOldCenterColor(picker.getColor());
																	AppHelper.prefs.edit().putInt("lock_display_color", picker.getColor()).commit();
																	//set background
																	applyScreenBackground();
																} catch (Exception e) {
																	e.printStackTrace();
																}
																dialog.dismiss();
															}
														});
														//add a cancel
														colourDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
															}
														});
														//show dialog
														colourDialog.create().show();
														//dismiss parent
														dialog.dismiss();
													}
												});
												builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
									}
								}									
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void chooseInfoColor(final Context context) {
		// Mirrors chooseDisplayColor for the info display colour. Entries 0 to 2 store black, red
		// or white, and every path redraws through applyKnobAndGlint with a null parent view
		// instead of redrawing the screen background.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			builder.setIcon(R.drawable.icon_adjust);
			builder.setTitle("Choose a display colour");
			builder.setItems(new String[] { "Black (Default)", "Red", "White", "Custom Colour" },
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					dialog.dismiss();
					Thread thread = new Thread() {
						public void run() {
							try {
								Thread.currentThread().setName("ComboLock: InfoColorPrefs");
								// Tested as below 3 rather than not equal to 3; for this
								// four-entry list both select the same entries.
								if(which < 3) {
									if(which == 0 ) AppHelper.prefs.edit().putInt("lock_info_display_color", Color.BLACK).commit();
									else if(which == 1) AppHelper.prefs.edit().putInt("lock_info_display_color", Color.RED).commit();
									else if(which == 2) AppHelper.prefs.edit().putInt("lock_info_display_color", Color.WHITE).commit();	
									//apply all
									applyKnobAndGlint(null, false);
								} else {
									//check if this option has unlocked
									if(ComboLockService.verifier.preferenceObfuscator.contains("allow_customize_and_themes")) {
										//this option is unlocked
										if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													final android.support.v7.app.AlertDialog.Builder colourDialog = buildInfoGlareDialog(context);
													//initialise colour picker
													final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
													picker.setColor(AppHelper.prefs.getInt("lock_info_display_color", Color.BLACK));
													//handle custom color option
													colourDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int whichOption) {
															try {
																// OK stores the picker's colour in
																// lock_info_display_color before the knob and
																// display are redrawn.
																AppHelper.prefs.edit().putInt("lock_info_display_color", picker.getColor()).commit();
																//set background
																applyKnobAndGlint(null, false);
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialog.dismiss();
														}
													});
													//add a cancel
													colourDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
													//show dialog
													colourDialog.create().show();
												}
											});
										} else {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
															context);
													builder.setPositiveButton(R.string.upgrade,new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															try {
																Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
																startActivity(settingsActivity);
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialog.dismiss();
														}
													});
													builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
													builder.show();
												}
											});
										}
									} else {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
														context);
												builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
															startActivity(settingsActivity);
														} catch (Exception e) {
															e.printStackTrace();
														}
														dialog.dismiss();
													}
												});
												builder.setNeutralButton("Try", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichOption) {
														final android.support.v7.app.AlertDialog.Builder colourDialog = buildInfoGlareDialog(context);
														//initialise colour picker
														final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
														picker.setColor(AppHelper.prefs.getInt("lock_info_display_color", Color.BLACK));
														//handle custom color option
														colourDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int whichOption) {
																try {
																	ComboLockService.scheduleTrialAlarm();
																} catch (Exception e) {
																	e.printStackTrace();
																}
																try {
																	picker.setOldCenterColor(picker.getColor());
																	AppHelper.prefs.edit().putInt("lock_info_display_color", picker.getColor()).commit();
																	//set background
																	applyKnobAndGlint(null, false);
																} catch (Exception e) {
																	e.printStackTrace();
																}
																dialog.dismiss();
															}
														});
														//add a cancel
														colourDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
															}
														});
														//show dialog
														colourDialog.create().show();
														//close parent
														dialog.dismiss();
													}
												});
												builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
									}
								}									
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void chooseTextColor(final Context context) {
		// Opens the text colour picker directly, with no fixed choices and no unlock check.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = buildTextColorDialog(context);
			//initialise colour picker
			final ColorPicker picker = (ColorPicker) colourPickerView.findViewById(R.id.picker);
			// The picker starts from the stored text colour, white when none is stored.
			picker.setColor(AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
			//handle custom color option
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichOption) {
					try {
						// OK schedules the trial alarm every time, before the colour is stored.
						ComboLockService.scheduleTrialAlarm();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						// Stores the colour, then reads it back for each text, so all five
						// foreground texts get exactly the committed value.
						picker.setOldCenterColor(picker.getColor());
						AppHelper.prefs.edit().putInt("lock_text_display_color", picker.getColor()).commit();
						numbersText.setTextColor(AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
						closedStatusText.setTextColor(AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
						openStatusText.setTextColor(AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
						infoText.setTextColor(AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
						spinnerStatusText.setTextColor(AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE));
						int color = AppHelper.prefs.getInt("lock_text_display_color", Color.WHITE);
						// Same faint underlay rule as applyTextColors: the new colour's red, green
						// and blue with an alpha of 31 of 255.
						int alphaColor = Color.argb(Color.alpha(Color.parseColor("#1fffffff")), Color.red(color), Color.green(color), Color.blue(color));
						underlayNumbersText.setTextColor(alphaColor);
						underlayClosedText.setTextColor(alphaColor);
						underlayOpenText.setTextColor(alphaColor);
						underlaySpinnerText.setTextColor(alphaColor);
						//apply all
						applyKnobAndGlint(null, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			//add a cancel
			builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			//show dialog
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	//choose button texture
	public void chooseButtonTexture(final Context context) {
		// Builds the list of names from buttonKeys, looked up by their index written as text.
		// count fills slots 0 to 15 and breaks right after storing slot 15, so with 20 keys slots
		// 16 to 19 stay null.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			final String[] thumbArray = new String[ComboLockService.buttonKeys.size()];
			int count = 0;
			for(int i = 0; i < ComboLockService.buttonKeys.size(); i++) {
				String key = ("" + ComboLockService.buttonKeys.get(""+i)).toLowerCase();
				try {
					// The regex group removes the word stateful, then underscores become spaces
					// before title casing: metal_stateful becomes metal followed by a space.
					thumbArray[count] = AppHelper.toTitleCase(key.replaceAll("(stateful)", "").replaceAll("_", " "));
					if(count >= 15) 
						break;
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			builder.setIcon(R.drawable.icon_adjust);
			builder.setTitle(R.string.button_texture);
			// Each list entry's position is the which passed to the handler, and the same index is
			// used to read buttonKeys.
			builder.setItems(thumbArray,new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, final int which) {
					// The list dialog is dismissed before the choice is handled.
					dialog.dismiss();
					try {
						Thread.currentThread().setName("Combo Lock: SurfaceTexturePrefs");
						// The first three entries are free; the rest follow the same three-way
						// unlock check as the colour dialogs. This handler runs on the thread
						// delivering the click, not on a new thread, so the buttons are restyled
						// directly.
						if(which < 3) {
							// Committed before the loop, so the button texture looked up for each
							// button follows the new key.
							AppHelper.prefs.edit().putString("current_button_texture", ComboLockService.buttonKeys.get(""+which)).commit();
							//set background
							for(int index = 0; index < ((RelativeLayout) firstButton.getParent()).getChildCount(); index++) {
								// Restyles every child of the keypad parent, with a failure on one
								// button caught so the others still change.
								Button button = (Button) ((RelativeLayout) firstButton.getParent()).getChildAt(index);
								try {
									button.setBackgroundResource(BitmapHelper.getButtonTexture(instance));
									button.invalidate();
								} catch (Exception e) {
									//could be out of memory
									e.printStackTrace();
								}
							}
						} else {
							// Present and true applies the texture, present and false shows the
							// upgrade-only prompt, and absent shows the prompt with Try.
							if(ComboLockService.verifier.preferenceObfuscator.contains("allow_customize_and_themes")) {
								if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
									try {
										AppHelper.prefs.edit().putString("current_button_texture", ComboLockService.buttonKeys.get(""+which)).commit();
										//set background
										for(int index = 0; index < ((RelativeLayout) firstButton.getParent()).getChildCount(); index++) {
											Button button = (Button) ((RelativeLayout) firstButton.getParent()).getChildAt(index);
											try {
												button.setBackgroundResource(BitmapHelper.getButtonTexture(instance));
												button.invalidate();
											} catch (Exception e) {
												//could be out of memory
												e.printStackTrace();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
													context);
											builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
														startActivity(settingsActivity);
													} catch (Exception e) {
														e.printStackTrace();
													}
													dialog.dismiss();
												}
											});
											builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
											builder.show();
										}
									});
								}
							} else {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
												context);
										builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
													startActivity(settingsActivity);
												} catch (Exception e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										});
										builder.setNeutralButton("Try", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichOption) {
												try {
													ComboLockService.scheduleTrialAlarm();
												} catch (Exception e) {
													e.printStackTrace();
												}
												try {
													// The Try path schedules the trial alarm first and
													// then applies the texture exactly as the free
													// entries do.
													AppHelper.prefs.edit().putString("current_button_texture", ComboLockService.buttonKeys.get(""+which)).commit();
													//set background
													for(int index = 0; index < ((RelativeLayout) firstButton.getParent()).getChildCount(); index++) {
														Button button = (Button) ((RelativeLayout) firstButton.getParent()).getChildAt(index);
														try {
															button.setBackgroundResource(BitmapHelper.getButtonTexture(instance));
															button.invalidate();
														} catch (Exception e) {
															//could be out of memory
															e.printStackTrace();
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										});
										builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
										builder.show();
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}});
			builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//choose knob texture
	public void chooseKnobTexture(final Context context) {
		// Same list building and unlock rules over knobKeys. The choice is saved as
		// current_knob_texture and applyBaseBackground runs on a worker thread, because it renders
		// an SVG.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			final String[] thumbArray = new String[ComboLockService.knobKeys.size()];
			int count = 0;
			for(int i = 0; i < ComboLockService.knobKeys.size(); i++) {
				String key = ("" + ComboLockService.knobKeys.get(""+i)).toLowerCase();
				try {
					// The knob_ prefix is removed before the name is shown, so knob_dark_wood
					// appears as dark wood before title casing.
					thumbArray[count] = AppHelper.toTitleCase(key.replaceAll("(knob_)", "").replaceAll("_", " "));
					if(count >= 15) 
						break;
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			builder.setIcon(R.drawable.icon_adjust);
			builder.setTitle(R.string.knob_texture);
			builder.setItems(thumbArray,new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, final int which) {
					dialog.dismiss();
					// The whole choice runs on a new thread, so the unlock dialogs are posted to
					// uiHandler.
					Thread thread = new Thread() {
						public void run() {
							try {
								Thread.currentThread().setName("Combo Lock: SurfaceTexturePrefs");
								if(which < 3) {
									// Free entries apply at once on this worker thread.
									AppHelper.prefs.edit().putString("current_knob_texture", ComboLockService.knobKeys.get(""+which)).commit();
									//initialise knob background
									applyBaseBackground();
								} else {
									if(ComboLockService.verifier.preferenceObfuscator.contains("allow_customize_and_themes")) {
										if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
											// The unlocked path starts a further thread for the
											// same save and redraw.
											Thread t = new Thread(){
												public void run(){
													try {
														AppHelper.prefs.edit().putString("current_knob_texture", ComboLockService.knobKeys.get(""+which)).commit();
														//initialise knob background
														applyBaseBackground();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											};
											t.start();
										} else {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
															context);
													builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															try {
																Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
																startActivity(settingsActivity);
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialog.dismiss();
														}
													});
													builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
													builder.show();
												}
											});
										}
									} else {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
														context);
												builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
															startActivity(settingsActivity);
														} catch (Exception e) {
															e.printStackTrace();
														}
														dialog.dismiss();
													}
												});
												builder.setNeutralButton("Try", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichOption) {
														// The Try path also renders on a new thread, then
														// dismisses the prompt right away without waiting
														// for the render.
														Thread t = new Thread(){
															public void run(){
																try {
																	ComboLockService.scheduleTrialAlarm();
																} catch (Exception e) {
																	e.printStackTrace();
																}
																try {
																	AppHelper.prefs.edit().putString("current_knob_texture", ComboLockService.knobKeys.get(""+which)).commit();
																	//initialise knob background
																	applyBaseBackground();
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														};
														t.start();
														dialog.dismiss();
													}
												});
												builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} 	
						}
					};
					thread.start();
				}});
			builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//SURFACE
	public void chooseSurfaceTexture(final Context context) {
		// Same list and unlock rules over wallKeys. The choice is saved as
		// current_surface_texture, then the center and base backgrounds are redrawn. Here the
		// click handler runs the renders itself, except in the Try path, which starts a thread.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			final String[] thumbArray = new String[ComboLockService.wallKeys.size()];
			int count = 0;
			for(int i = 0; i < ComboLockService.wallKeys.size(); i++) {
				String key = ("" + ComboLockService.wallKeys.get(""+i)).toLowerCase();
				try {
					// Uses the same wall_ prefix removal as the texture menus, so names match
					// between this list and those menus.
					thumbArray[count] = AppHelper.toTitleCase(key.replaceAll("(wall_)", "").replaceAll("_", " "));
					if(count >= 15) 
						break;
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			builder.setIcon(R.drawable.icon_adjust);
			builder.setTitle(R.string.surface_texture);
			builder.setItems(thumbArray,new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, final int which) {
					dialog.dismiss();
					try {
						Thread.currentThread().setName("Combo Lock: SurfaceTexturePrefs");
						// Free entries render right on the click thread; each apply method then
						// reaches the view through runOnUiThread, which runs at once when already
						// on the UI thread.
						if(which < 3) {
							AppHelper.prefs.edit().putString("current_surface_texture", ComboLockService.wallKeys.get(""+which)).commit();
							//initialise center background...
							applyCenterBackground();
							//also initialise knob surface
							applyBaseBackground();
						} else {
							if(ComboLockService.verifier.preferenceObfuscator.contains("allow_customize_and_themes")) {
								if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
									try {
										AppHelper.prefs.edit().putString("current_surface_texture", ComboLockService.wallKeys.get(""+which)).commit();
										//initialise center background...
										applyCenterBackground();
										//also initialise knob surface
										applyBaseBackground();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
													context);
											builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
														startActivity(settingsActivity);
													} catch (Exception e) {
														e.printStackTrace();
													}
													dialog.dismiss();
												}
											});
											builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
											builder.show();
										}
									});
								}
							} else {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
												context);
										builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
													startActivity(settingsActivity);
												} catch (Exception e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										});
										builder.setNeutralButton("Try", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichOption) {
												// Only the Try path moves the renders to a new
												// thread, after scheduling the trial alarm.
												Thread t = new Thread(){
													public void run(){
														try {
															ComboLockService.scheduleTrialAlarm();
														} catch (Exception e) {
															e.printStackTrace();
														}
														try {
															AppHelper.prefs.edit().putString("current_surface_texture", ComboLockService.wallKeys.get(""+which)).commit();
															//initialise center background...
															applyCenterBackground();
															//also initialise knob surface
															applyBaseBackground();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												};
												t.start();
												dialog.dismiss();
											}
										});
										builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
										builder.show();
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}});
			builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//BACKGROUND
	public void chooseBackgroundTexture(final Context context) {
		// Same list and unlock rules over wallKeys, saving current_background_texture. The applied
		// change loads texture slot 1, clears the background of miscLayout's parent and shows the
		// texture in surfaceRipple.
		try {
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			final String[] thumbArray = new String[ComboLockService.wallKeys.size()];
			int count = 0;
			for(int i = 0; i < ComboLockService.wallKeys.size(); i++) {
				String key = ("" + ComboLockService.wallKeys.get(""+i)).toLowerCase();
				try {
					thumbArray[count] = AppHelper.toTitleCase(key.replaceAll("(wall_)", "").replaceAll("_", " "));
					if(count >= 15) 
						break;
					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			builder.setIcon(R.drawable.icon_adjust);
			builder.setTitle(R.string.background_texture);
			builder.setItems(thumbArray,new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, final int which) {
					dialog.dismiss();
					// The choice is handled on a new thread; the texture itself is loaded inside
					// the block posted to the UI thread.
					Thread thread = new Thread(){
						public void run(){
							try {
								Thread.currentThread().setName("Combo Lock: BackgroundTexturePrefs");
								if(which < 3) {
									AppHelper.prefs.edit().putString("current_background_texture", ComboLockService.wallKeys.get(""+which)).commit();
									//not a custom option
									final BitmapFactory.Options opts = BitmapHelper.createDecodeOptions();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											//center images
											Bitmap bg = BitmapHelper.loadTexture(opts, instance.getApplicationContext(), 1);
											((RelativeLayout) miscLayout.getParent()).setBackgroundDrawable(null);
											((RelativeLayout) miscLayout.getParent()).invalidate();
											// The texture replaces the image that
											// applyCenterBackground set on surfaceRipple, while
											// the parent's background is cleared.
											surfaceRipple.setImageBitmap(bg);
										}});
								} else {
									if(ComboLockService.verifier.preferenceObfuscator.contains("allow_customize_and_themes")) {
										if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_customize_and_themes", false)) {
											// The unlocked path starts another thread that repeats
											// the same save and posted load.
											Thread t = new Thread(){
												public void run(){
													try {
														AppHelper.prefs.edit().putString("current_background_texture", ComboLockService.wallKeys.get(""+which)).commit();
														final BitmapFactory.Options opts = BitmapHelper.createDecodeOptions();
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																//center images
																Bitmap bg = BitmapHelper.loadTexture(opts, instance.getApplicationContext(), 1);
																((RelativeLayout) miscLayout.getParent()).setBackgroundDrawable(null);
																((RelativeLayout) miscLayout.getParent()).invalidate();
																surfaceRipple.setImageBitmap(bg);
															}
														});
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											};
											t.start();
										} else {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
															context);
													builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															try {
																Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
																startActivity(settingsActivity);
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialog.dismiss();
														}
													});
													builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
													builder.show();
												}
											});
										}
									} else {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
														context);
												builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															Intent settingsActivity = new Intent(context, Settings_Upgrade.class);
															startActivity(settingsActivity);
														} catch (Exception e) {
															e.printStackTrace();
														}
														dialog.dismiss();
													}
												});
												builder.setNeutralButton("Try", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int whichOption) {
														Thread t = new Thread(){
															public void run(){
																try {
																	AppHelper.prefs.edit().putString("current_background_texture", ComboLockService.wallKeys.get(""+which)).commit();
																	final BitmapFactory.Options opts = BitmapHelper.createDecodeOptions();
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			//center images
																			Bitmap bg = BitmapHelper.loadTexture(opts, instance.getApplicationContext(), 1);
																			((RelativeLayout) miscLayout.getParent()).setBackgroundDrawable(null);
																			((RelativeLayout) miscLayout.getParent()).invalidate();
																			surfaceRipple.setImageBitmap(bg);
																		}
																	});
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														};
														t.start();
														dialog.dismiss();
													}
												});
												builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
									}
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				}});
			builder.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(isActive) {
			isActive = false;
		} else {
			isActive = true;
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called first and clearViews right after, so the views are released while the
		// activity is already closing; the superclass back handling is not called.
		try {
			finish();
			clearViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Publishes this activity in the static instance again and marks it active; the helper
		// call is guarded so a failure there does not stop the resume.
		super.onResume();
		isActive = true;
		instance = this;
		try {
			AppHelper.onActivityResumed(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		// Each startup helper runs in its own try, so one failing does not skip the others;
		// appContext is set last, after all three.
		super.onStart();
		//start google analytics tracking
		try {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		try {
			AppHelper.loadAdverts(this, true, true, false);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		try {
			AppHelper.trackActivity(this);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		AppHelper.appContext = getApplicationContext();
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the superclass teardown; the views and the static
		// instance are released after it.
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		clearViews();
		instance = null;
	}

	/**
	 * All gesture callbacks decline: returning false means the event is not consumed and nothing
	 * here reacts to it.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onClick(View arg0) {
		// Keypad buttons in this preview never enter digits. A button whose tag contains menu
		// opens the options menu, and any other shows a toast pointing to the menu button. The tag
		// must be text, the same rule onCreate relies on when labelling the buttons.
		try {
			//a button tagged with menu opens the options menu
			if(((CharSequence) arg0.getTag()).toString().contains("menu")) {
				openOptionsMenu();
			} else {
				Toaster.showToast(AppHelper.handler, "Please use the Menu Button", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
