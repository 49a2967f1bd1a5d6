/*
 * Records a numeric lock pattern from a digit pad and a rotary knob, saves it to shared
 * preferences, then has the user enter it again to confirm. Button taps and knob stops both append
 * to the static enteredSequence. The Save menu item parses that sequence as a long and stores it
 * under a key chosen by the intent action, then startConfirmation sets confirming so each later
 * entry runs checkPattern against the stored value. onCreate inflates and sizes the views, and on
 * the first layout pass a background thread renders themed bitmaps and posts them to the UI
 * thread, starting looping animations that onDestroy cancels. Views and the handler sit in fields,
 * many of them static, which clearState releases.
 */
package com.dorrolor.combination.lock;

import android.animation.ValueAnimator;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mopub.mobileads.MoPubView;

/**
 * Receives clicks for every child of the number pad's parent layout; the gesture callbacks at the
 * end of the class all return false or do nothing.
 */
public class LockScreen_Configurator extends AppCompatActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener
{

	/**
	 * Digits entered so far: onClick appends a button's tag and the knob listener appends its
	 * stepped value. It is parsed with Long.parseLong both when saving and when checking, so an
	 * empty sequence or one too long for a long throws there.
	 */
	private static String enteredSequence = "";

	/**
	 * Created in onCreate on the UI thread; the confirmation thread and drawOrbHandle post through
	 * it, and delayed toasts and prompts are scheduled on it.
	 */
	private static Handler handler = null;

	/**
	 * True between saving a pattern and a restart; while true, every new digit or knob value
	 * triggers checkPattern.
	 */
	private static boolean confirming = false;

	/**
	 * Inflated layout; kept INVISIBLE from the end of onCreate until drawOrbHandle's delayed
	 * runnable shows it.
	 */
	private View rootView = null;

	/**
	 * Its parent RelativeLayout is walked child by child with each child cast to Button, so that
	 * parent must hold only Buttons; its measured size also sets the size of the rendered button
	 * bitmaps.
	 */
	private Button firstButton = null;
	// the endless animations, cancelled with the activity
	private final java.util.List<AnimatorSet> loopingAnimations = new java.util.ArrayList<AnimatorSet>();

	/**
	 * Created only for the Lite tier or debug advert test mode; destroyed in onDestroy when set.
	 */
	MoPubView adView = null;

	/**
	 * Within this class it is only cleared, in clearState.
	 */
	public static WebView webView;
	// For referencing this activity anywhere
	public static LockScreen_Configurator instance;

	/**
	 * Its action picks the preference key: no action means lock_pattern, "AppPattern" means
	 * app_pattern and "AppBarPattern" means app_bar_pattern, each compared ignoring case.
	 */
	private Intent intent = null;

	boolean ready;

	/**
	 * Shows the digits tapped on the pad; resetInput checks whether it is empty to decide between
	 * a light and a full reset.
	 */
	public static TextView numbersText = null;
	/**
	 * Message line for prompts and results; resetInput hides it when input is present and shows it
	 * again on a full reset.
	 */
	public static TextView infoText = null;

	// Layouts used to apply special background rules
	public RelativeLayout adContainer = null;

	/**
	 * Takes the misc background bitmap in applyMiscBackground.
	 */
	public RelativeLayout miscLayout = null;

	/**
	 * Its first measured size drives the sizes of the knob, glass and glint views in onCreate and
	 * the render width of the knob bitmaps.
	 */
	public RelativeLayout knobLayout = null;

	// Faded underlay texts
	public TextView underlayNumbersText = null;
	/**
	 * Shows "LOCKED" or "SAVED"; hidden by resetInput's full reset and by resetToLocked.
	 */
	public TextView closedStatusText = null;
	/**
	 * The underlay texts get the theme color at a low alpha in applyTextColors.
	 */
	public TextView underlayClosedText = null;
	/**
	 * Only hidden in this class, never shown.
	 */
	public TextView openStatusText = null;
	public TextView underlayOpenText = null;
	/**
	 * Shows the last stepped knob value; like numbersText it decides which branch resetInput
	 * takes.
	 */
	public TextView spinnerStatusText = null;
	public TextView underlaySpinnerText = null;

	// Green, Red LED lights
	public ImageView greenLightOff = null;
	/**
	 * Each LED has an on and an off image stacked in the same place; showGreenLight and
	 * showRedLight choose which is drawn on top.
	 */
	public ImageView redLightOff = null;
	public ImageView redLightOn = null;
	public ImageView greenLightOn = null;

	// Safe Lock Spinner Knob
	public static SafeKnob knob = null;

	// Animated surface texture
	public ImageView surfaceRipple = null;
	// Info display in the center of the safe lock knob
	public ImageView glassImage = null;
	/**
	 * Looked up in onCreate and not changed afterwards.
	 */
	public ImageView glassBorderImage = null;
	/**
	 * Fades to 0.3 alpha when the glint runs, or is hidden on low-density small screens and when
	 * the glint is turned off.
	 */
	public ImageView knobRipple = null;
	/**
	 * Scrolled back and forth by the glint animator; sized to 52% by 60% of the knob area in
	 * onCreate.
	 */
	public HorizontalScrollView glintScroll = null;

	// Application's menu for options
	Menu optionsMenu = null;
	/**
	 * Set true in onCreate and onResume; onPause flips it, so after a resume it becomes false.
	 */
	boolean active;

	/**
	 * Releases the views and the static references held by this activity.
	 */
	public void clearState()
	{
		// Views are released while rootView is still referenced; after this, every field below is
		// null, so resetInput, checkPattern and the posted runnables that use them can no longer
		// run.
		AppHelper.releaseViews(this.rootView);
		enteredSequence = "";
		webView = null;
		instance = null;
		numbersText = null;
		infoText = null;
		adContainer = null;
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
		// Only a request to the VM; collection is not guaranteed to happen.
		System.gc();
	}

	/**
	 * Runs after every appended digit or knob value while confirming, and picks a branch by the
	 * intent action. Each branch reports success when the whole entry equals the stored long, and
	 * failure once the entry reaches the stored length without matching; shorter entries just wait
	 * for more input. Example: stored 4521, entry "45" neither matches nor is long enough, so
	 * nothing happens; entry "4521" matches and shows the green light.
	 */
	public void checkPattern()
	{
		try
		{
			// No action means the main lock pattern is being recorded.
			if (this.intent.getAction() == null)
			{
				// Patterns are stored as a long, so leading zeros in the entered digits are lost
				// on save and don't count here either: "0123" compares equal to a stored 123.
				// Long.parseLong throws on an empty or overlong sequence, and the outer catch
				// swallows that.
				if (AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(enteredSequence))
				{
					// Both displays are emptied first so resetInput takes its full-reset branch,
					// which clears enteredSequence and returns the knob to zero; the same pattern
					// recurs in every result branch below.
					numbersText.setText("");
					spinnerStatusText.setText("");
					this.resetInput();
					try
					{
						// apply writes asynchronously; the two flags below use commit, which
						// writes synchronously before continuing.
						AppHelper.prefs.edit().putBoolean("app_first_start", true).apply();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						AppHelper.prefs.edit().putBoolean("is_pattern_confirmed", true).commit();
						AppHelper.prefs.edit().putBoolean("pass_lock_enabled", true).commit();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					infoText.setText("LOCK PATTERN CONFIRMED! YOU MAY EXIT.");
					if (ComboLockService.soundPlayer != null)
					{
						// instance is this activity here, set in onCreate.
						ComboLockService.soundPlayer.playSound(6, instance.getApplicationContext());
					}
					this.showGreenLight(true);
					Toaster.showToastForDuration(
						handler,
						"Lock pattern confirmed. You may now exit.",
						false,
						6000);
					// Runs on the UI handler 2000 ms later, passing the stored pattern as a
					// decimal string to the recovery prompt.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								AppHelper.showRecoveryEmailPrompt(instance,
									String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}, 2000);
				}
				// A match has cleared the sequence, so this only fails a sequence as long as the
				// stored pattern.
				if (("" + AppHelper.prefs.getLong("lock_pattern", 0)).length() <= AppHelper.storedLength(enteredSequence))
				{
					// Same full reset as on a match, so the user starts a fresh attempt.
					numbersText.setText("");
					spinnerStatusText.setText("");
					this.resetInput();
					infoText.setText("PATTERN INCORRECT! PLEASE TRY AGAIN.");
					if (ComboLockService.soundPlayer != null)
					{
						ComboLockService.soundPlayer.playSound(2, instance.getApplicationContext());
					}
					this.showRedLight(true);
					Toaster.showToastForDuration(
						handler,
						"That pattern was incorrect. Please try again.",
						false,
						6000);
				}
			}
			else if (this.intent.getAction() != null &&
				this.intent.getAction().equalsIgnoreCase("AppPattern"))
			{
				// In AppPattern mode an entry equal to the main lock pattern is rejected before
				// any other check.
				if (AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(enteredSequence))
				{
					numbersText.setText("");
					spinnerStatusText.setText("");
					this.resetInput();
					infoText.setText("APP PATTERNS CANNOT HAVE THE SAME SEQUENCE AS YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
					if (ComboLockService.soundPlayer != null)
					{
						ComboLockService.soundPlayer.playSound(2, instance.getApplicationContext());
					}
					this.showRedLight(true);
					Toaster.showToastForDuration(
						handler,
						"App patterns cannot have the same sequence as your main lock pattern. Please " +
							"try again.",
						false,
						6000);
					DebugUtils.DebugLog.logDebug("ComboLock",
						"Validation Error: App patterns cannot have the same sequence as your main " +
							"lock pattern. Please try again.",
						false, true);
				}
				else
				{
					// Strictly less, so an app pattern may be as long as the main pattern: with a
					// main pattern of 4521 (four digits), entries whose storedLength is 5 or more
					// are rejected here.
					if (("" + AppHelper.prefs.getLong("lock_pattern", 0))
						.length() < AppHelper.storedLength(enteredSequence))
					{
						numbersText.setText("");
						spinnerStatusText.setText("");
						this.resetInput();
						infoText.setText("APP PATTERNS CANNOT LONGER THAN YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
						if (ComboLockService.soundPlayer != null)
						{
							ComboLockService.soundPlayer.playSound(2,
								instance.getApplicationContext());
						}
						this.showRedLight(true);
						Toaster.showToastForDuration(
							handler,
							"App patterns cannot be longer then your main lock pattern. Please try again " +
								"with a shorter pattern.",
							false,
							6000);
						DebugUtils.DebugLog.logDebug("ComboLock",
							"Validation Error: App patterns cannot be longer then your main lock pattern. " +
								"Please try again with a shorter pattern.",
							false, true);
					}
					else
					{
						// A match against app_pattern grants the package named by the app_package
						// extra; if that extra is absent, Java string concatenation makes the key
						// "appaccess_null".
						if (AppHelper.prefs.getLong("app_pattern", 0) == Long.parseLong(enteredSequence))
						{
							// Parsed again from the same string, so leading zeros are dropped in
							// the stored value.
							Long pattern = Long.parseLong(enteredSequence);
							AppHelper.prefs.edit().putLong("appaccess_" + this.intent.getStringExtra("app_package"), pattern).commit();
							numbersText.setText("");
							spinnerStatusText.setText("");
							this.resetInput();
							infoText.setText("APP PATTERN CONFIRMED! YOU MAY EXIT.");
							if (ComboLockService.soundPlayer != null)
							{
								ComboLockService.soundPlayer.playSound(6,
									instance.getApplicationContext());
							}
							this.showGreenLight(true);
							Toaster.showToastForDuration(
								handler,
								"App pattern confirmed. You may now exit.",
								false,
								6000);
						}
						// As with the main pattern, a match has cleared the entry before this test.
						if (("" + AppHelper.prefs.getLong("app_pattern", 0)).length() <= AppHelper.storedLength(enteredSequence))
						{
							// Same failure handling as the main pattern, using app_pattern's digit
							// count.
							numbersText.setText("");
							spinnerStatusText.setText("");
							this.resetInput();
							infoText.setText("PATTERN INCORRECT! PLEASE TRY AGAIN.");
							if (ComboLockService.soundPlayer != null)
							{
								ComboLockService.soundPlayer.playSound(2,
									instance.getApplicationContext());
							}
							this.showRedLight(true);
							Toaster.showToastForDuration(
								handler,
								"That pattern was incorrect. Please try again.",
								false,
								6000);
						}
					}
				}
			}
			else if (this.intent.getAction() != null &&
				this.intent.getAction().equalsIgnoreCase("AppBarPattern"))
			{
				// AppBarPattern mode runs the same three checks as AppPattern, but a match only
				// confirms and writes no per-app key.
				if (AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(enteredSequence))
				{
					numbersText.setText("");
					spinnerStatusText.setText("");
					this.resetInput();
					infoText.setText("APP BAR PATTERNS CANNOT HAVE THE SAME SEQUENCE AS YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
					if (ComboLockService.soundPlayer != null)
					{
						ComboLockService.soundPlayer.playSound(2, instance.getApplicationContext());
					}
					this.showRedLight(true);
					Toaster.showToastForDuration(
						handler,
						"App Bar patterns cannot have the same sequence as your main lock pattern. " +
							"Please try again.",
						false,
						6000);
					DebugUtils.DebugLog.logDebug("ComboLock",
						"Validation Error: App Bar patterns cannot have the same sequence as your " +
							"main lock pattern. Please try again.",
						false, true);
				}
				else
				{
					// Same length rule as for app patterns: equal length to the main pattern is
					// allowed.
					if (("" + AppHelper.prefs.getLong("lock_pattern", 0))
						.length() < AppHelper.storedLength(enteredSequence))
					{
						numbersText.setText("");
						spinnerStatusText.setText("");
						this.resetInput();
						infoText.setText("APP BAR PATTERNS CANNOT LONGER THAN YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
						if (ComboLockService.soundPlayer != null)
						{
							ComboLockService.soundPlayer.playSound(2,
								instance.getApplicationContext());
						}
						this.showRedLight(true);
						Toaster.showToastForDuration(
							handler,
							"App Bar patterns cannot be longer then your main lock pattern. Please try " +
								"again with a" +
								" shorter pattern.",
							false,
							6000);
						DebugUtils.DebugLog.logDebug("ComboLock",
							"Validation Error: App Bar patterns cannot be longer then your main lock " +
								"pattern. Please try again " +
								"with a shorter pattern.",
							false, true);
					}
					else
					{
						// Compared against app_bar_pattern, which the Save menu item wrote in this
						// mode.
						if (AppHelper.prefs.getLong("app_bar_pattern", 0) == Long.parseLong(enteredSequence))
						{
							numbersText.setText("");
							spinnerStatusText.setText("");
							this.resetInput();
							infoText.setText("APP BAR PATTERN CONFIRMED! YOU MAY EXIT.");
							if (ComboLockService.soundPlayer != null)
							{
								ComboLockService.soundPlayer.playSound(6,
									instance.getApplicationContext());
							}
							this.showGreenLight(true);
							Toaster.showToastForDuration(
								handler,
								"App Bar pattern confirmed. You may now exit.",
								false,
								6000);
							DebugUtils.DebugLog.logDebug("ComboLock",
								"App Bar pattern confirmed. You may now exit.", false, true);
						}
						// Reached after a match too, where the cleared sequence keeps this from
						// firing as explained for the main pattern.
						if (("" + AppHelper.prefs.getLong("app_bar_pattern", 0)).length() <= AppHelper.storedLength(enteredSequence))
						{
							numbersText.setText("");
							spinnerStatusText.setText("");
							this.resetInput();
							infoText.setText("PATTERN INCORRECT! PLEASE TRY AGAIN.");
							if (ComboLockService.soundPlayer != null)
							{
								ComboLockService.soundPlayer.playSound(2,
									instance.getApplicationContext());
							}
							this.showRedLight(true);
							Toaster.showToastForDuration(
								handler,
								"That pattern was incorrect. Please try again.",
								false,
								6000);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including NumberFormatException from an empty sequence, is only
			// printed; the entry and displays stay as they were.
			e.printStackTrace();
		}
	}

	/**
	 * Both input sources call this right after writing their display, so the first branch is the
	 * usual one: it hides the message and turns both LEDs off but keeps enteredSequence. Only when
	 * both displays are empty, as callers arrange by clearing them first, does it clear the
	 * sequence, show the message and reset the knob.
	 */
	public void resetInput()
	{
		if (numbersText.getText().length() > 0 || spinnerStatusText.getText().length() > 0)
		{
			infoText.setVisibility(View.GONE);
			this.showGreenLight(false);
			this.showRedLight(false);
		}
		else
		{
			this.closedStatusText.setVisibility(View.GONE);
			this.openStatusText.setVisibility(View.GONE);
			numbersText.setText("");
			spinnerStatusText.setText("");
			infoText.setVisibility(View.VISIBLE);
			infoText.setSelected(true);
			enteredSequence = "";
			// SafeKnob.angle is static; invalidate makes the knob redraw at zero.
			SafeKnob.angle = 0.0F;
			knob.invalidate();
			this.showGreenLight(false);
			this.showRedLight(false);
		}
	}

	/**
	 * The closed and open status texts are never both visible; this shows the closed one.
	 */
	public void showLockedStatus()
	{
		this.closedStatusText.setVisibility(View.VISIBLE);
		this.openStatusText.setVisibility(View.GONE);
	}

	/**
	 * Restart action: returns to recording a new pattern, so confirming is cleared and later
	 * entries are no longer checked.
	 */
	public void resetToLocked()
	{
		this.closedStatusText.setVisibility(View.GONE);
		this.openStatusText.setVisibility(View.GONE);
		numbersText.setText("");
		spinnerStatusText.setText("");
		infoText.setText("RECORD YOUR LOCK PATTERN. YOU CAN START WITH THE NUMBER PAD OR SAFE LOCK SPINNER. YOU CAN COMBINE BOTH FOR STRONGER PATTERNS");
		infoText.setVisibility(View.VISIBLE);
		infoText.setSelected(true);
		this.closedStatusText.setText("LOCKED");
		enteredSequence = "";
		confirming = false;
		SafeKnob.angle = 0.0F;
		knob.invalidate();
		this.showGreenLight(false);
		this.showRedLight(false);
	}

	/**
	 * Called after a save. The sequence is cleared and confirming set at once, then a background
	 * thread shows a toast, waits 800 ms and posts the UI reset back through handler, because the
	 * text changes must run on the UI thread.
	 */
	public void startConfirmation()
	{
		this.showLockedStatus();
		this.closedStatusText.setText("SAVED");
		enteredSequence = "";
		confirming = true;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Toaster.showToastForDuration(handler,
						"Now please confirm your pattern.", false, 3000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					// Sleeping happens on this worker thread, so the UI stays responsive during
					// the pause.
					Thread.sleep(800);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Clearing both displays makes resetInput do a full reset, which also
						// discards anything entered during the 800 ms pause.
						numbersText.setText("");
						spinnerStatusText.setText("");
						resetInput();
						infoText.setText("NOW PLEASE CONFIRM YOUR PATTERN.");
					}
				});
			}
		}.start();
	}

	/**
	 * bringToFront only changes drawing order within the parent, so the chosen image covers the
	 * other; visibility is not changed.
	 */
	public void showGreenLight(boolean state)
	{
		if (state)
		{
			this.greenLightOn.bringToFront();
		}
		else
		{
			this.greenLightOff.bringToFront();
		}
	}

	public void showRedLight(boolean state)
	{
		if (state)
		{
			this.redLightOn.bringToFront();
		}
		else
		{
			this.redLightOff.bringToFront();
		}
	}

	/**
	 * Gives the main texts the theme color and the underlay texts the same color at the alpha of
	 * the "#1fffffff" literal, which is 0x1f (31 of 255). Example: theme color 0xFF336699 gives
	 * 0x1F336699 for the underlays.
	 */
	private void applyTextColors()
	{
		try
		{
			// Apply the theme text color
			int textColor = SvgCache.getThemeTextColor(instance);
			numbersText.setTextColor(textColor);
			this.closedStatusText.setTextColor(textColor);
			this.openStatusText.setTextColor(textColor);
			infoText.setTextColor(textColor);
			this.spinnerStatusText.setTextColor(textColor);
			int fontAlpha = Color.argb(Color.alpha(Color.parseColor("#1fffffff")),
				Color.red(textColor), Color.green(textColor),
				Color.blue(textColor));
			// Faded copy of the text color for the underlay texts
			this.underlayNumbersText.setTextColor(fontAlpha);
			this.underlayClosedText.setTextColor(fontAlpha);
			this.underlayOpenText.setTextColor(fontAlpha);
			this.underlaySpinnerText.setTextColor(fontAlpha);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the drawGraphics thread. Two bitmaps sized to firstButton are rendered once and kept
	 * in SvgCache statics, so sizes from the first run persist for later instances; the UI-thread
	 * part then gives every pad button a pressed/normal state list.
	 */
	private void applyButtonBackgrounds()
	{
		try
		{
			int width = instance.getResources().getDisplayMetrics().widthPixels;
			int height = 0;
			if (instance.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE)
			{
				height = instance.getResources().getDisplayMetrics().heightPixels;
			}
			float buttonWidth = this.firstButton.getMeasuredWidth();
			float buttonHeight = this.firstButton.getMeasuredHeight();
			float mediaButtonHeight =
				instance.getResources().getDimensionPixelSize(R.dimen.media_button_height);
			// Only rendered when not cached; a later instance reuses the bitmaps even if button
			// size has changed.
			if (SvgCache.buttonDefaultBitmap == null)
			{
				SvgCache.buttonDefaultBitmap = SvgCache.renderButtonBitmap(instance.getApplicationContext(),
					"drawables/button_default_alt.svg",
					"theme_target_gradient", buttonWidth, buttonHeight, "");
			}
			if (SvgCache.buttonPressedBitmap == null)
			{
				SvgCache.buttonPressedBitmap = SvgCache.renderButtonBitmap(instance.getApplicationContext(),
					"drawables/button_pressed_alt.svg",
					"theme_target_gradient", buttonWidth, buttonHeight, "");
			}
			final Bitmap normalBitmap = SvgCache.buttonDefaultBitmap;
			final Bitmap pressedBitmap = SvgCache.buttonPressedBitmap;
			// Set background for the buttons using the state list drawable
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Same walk over the pad as in onCreate: every child is assumed to be a
						// Button.
						for (int i = 0; i < ((RelativeLayout) firstButton.getParent()).getChildCount(); i++)
						{
							Button mybutton =
								(Button) ((RelativeLayout) firstButton.getParent()).getChildAt(i);
							// Create a new StateListDrawable
							StateListDrawable myStateList = new StateListDrawable();
							// Add the states and add the corresponding drawable
							// resources
							myStateList.addState(new int[]{android.R.attr.state_pressed},
								new BitmapDrawable(pressedBitmap));
							// StateListDrawable uses the first matching state, so the wildcard
							// must come after the pressed entry or it would always win.
							myStateList.addState(StateSet.WILD_CARD,
								new BitmapDrawable(normalBitmap));
							try
							{
								// This replaces the texture resource onCreate set on each button.
								mybutton.setBackgroundDrawable(myStateList);
								mybutton.invalidate();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Renders the number screen background at display width (height passed as 0) and a slanted
	 * shadow from it, then sets them on numbersText's parent and on the reflection view found in
	 * that parent's parent.
	 */
	private void applyScreenBackground()
	{
		try
		{
			BitmapFactory.Options options = BitmapHelper.createDecodeOptions();
			if (SvgCache.numberScreenBitmap == null)
			{
				// Cached in SvgCache, so it is rendered once per process while the static stays
				// set.
				SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(),
					"drawables/lock_number_screen_bg.svg",
					"theme_target_gradient", instance.getResources().getDisplayMetrics().widthPixels,
					0, false);
			}
			final Bitmap shadow = BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						RelativeLayout componentsLayout =
							(RelativeLayout) numbersText.getParent();
						RelativeLayout relImages =
							(RelativeLayout) componentsLayout.getParent();
						ImageView viewReflection = (ImageView) relImages.findViewById(R.id.imgDigitalScreenReflection);
						// Apply background Bitmap
						componentsLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
						viewReflection.setImageBitmap(shadow);
						// Force redraw to occur
						componentsLayout.invalidate();
						viewReflection.invalidate();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Loads the misc and ad area backgrounds and the animated surface texture
	private void applyMiscBackground()
	{
		try
		{
			// Runs on the drawGraphics thread; only bitmap work happens here and every view change
			// is posted to the UI thread below.
			BitmapFactory.Options options = BitmapHelper.createDecodeOptions();
			int width = instance.getResources().getDisplayMetrics().widthPixels;
			int height = 0;
			if (SvgCache.miscBackgroundBitmap == null)
			{
				SvgCache.miscBackgroundBitmap = SvgCache.renderMiscBackgroundBitmap(instance.getApplicationContext(),
					"drawables/lock_misc_bg.svg", "theme_target_gradient",
					width, height, false);
			}
			if (SvgCache.miscBackgroundCopy == null)
			{
				// A mutable copy of the misc background, cached separately; the ad area bitmap is
				// cut from this copy.
				SvgCache.miscBackgroundCopy = SvgCache.miscBackgroundBitmap.copy(SvgCache.miscBackgroundBitmap.getConfig(), true);
			}
			if (SvgCache.centerBackgroundBitmap == null)
			{
				// The preference picks between the SVG gradient and a bitmap texture from
				// BitmapHelper.loadTexture.
				if (!AppHelper.prefs.getBoolean(
					"use_center_background_surface_texture", false))
				{
					width = instance.getResources().getDisplayMetrics().widthPixels;
					height = 0;
					SvgCache.centerBackgroundBitmap = SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(),
						"drawables/background_gradients_lite.svg",
						"current_gradient", width, height, false);
				}
				else
				{
					SvgCache.centerBackgroundBitmap = BitmapHelper.loadTexture(options, instance.getApplicationContext(), 2);
				}
			}
			final Bitmap miscBitmap = SvgCache.miscBackgroundBitmap;
			final Bitmap miscCopy = SvgCache.miscBackgroundCopy;
			// Read after the first layout pass, so these are the real laid-out sizes.
			final int adviewWidth = this.adContainer.getMeasuredWidth();
			int relAdViewHeight = this.adContainer.getMeasuredHeight();
			int miscCopyHeight = miscCopy.getHeight();
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Width: " + adviewWidth, false, true);
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Height: " + relAdViewHeight, false, true);
			DebugUtils.DebugLog.logDebug("UI Images", "relAdView Bitmap Height: " + miscCopyHeight, false, true);
			// Use the lower half of the misc background for the ad area
			int targetHeight = (int) (miscCopyHeight / 2);
			DebugUtils.DebugLog.logDebug("UI Images", "new targetHeight: " + targetHeight, false, true);
			Matrix matrix = new Matrix();
			// Rows starting halfway down, with height targetHeight; with an identity matrix
			// nothing is transformed. For an odd height of 301, targetHeight is 150 and rows 150
			// to 299 are taken.
			Bitmap miscCropped =
				Bitmap.createBitmap(miscCopy, 0, targetHeight, miscCopy.getWidth(), targetHeight, matrix,
					true);
			// With an identity matrix the cropped height equals targetHeight, so ratio is 1.0 and
			// the min caps the scale at 1: crop width 1080 and ad width 720 give 0.667, while ad
			// width 1440 keeps 1.0 and never enlarges.
			float ratio = (float) targetHeight / miscCropped.getHeight();
			float scaleAmountX = (float) adviewWidth / miscCropped.getWidth();
			miscCropped =
				BitmapHelper.scaleBitmap(miscCropped, Math.min(scaleAmountX, ratio), Math.min(scaleAmountX, ratio));
			// Turning 180 degrees flips the strip both vertically and horizontally.
			miscCropped = BitmapHelper.rotateBitmap(miscCropped, 180.0F);
			final Bitmap adViewBitmap = miscCropped;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The texture is set on every version; everything after the version check,
						// including the misc and ad backgrounds, is applied only on API 11 and
						// above.
						surfaceRipple.setImageBitmap(SvgCache.centerBackgroundBitmap);
						surfaceRipple.invalidate();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							// A hardware layer lets the scale and alpha changes redraw from a
							// cached texture.
							surfaceRipple.setLayerType(View.LAYER_TYPE_HARDWARE, null);
							ObjectAnimator rippleXAnim =
								ObjectAnimator.ofFloat(surfaceRipple, "scaleX", new float[]{1.1F, 1.3F});
							rippleXAnim.setRepeatCount(ValueAnimator.INFINITE);
							rippleXAnim.setRepeatMode(ValueAnimator.REVERSE);
							rippleXAnim.setDuration(10000L);
							ObjectAnimator rippleYAnim =
								ObjectAnimator.ofFloat(surfaceRipple, "scaleY", new float[]{1.1F, 1.3F});
							rippleYAnim.setRepeatCount(ValueAnimator.INFINITE);
							rippleYAnim.setRepeatMode(ValueAnimator.REVERSE);
							rippleYAnim.setDuration(10000L);
							ObjectAnimator rippleAAnim =
								ObjectAnimator.ofFloat(surfaceRipple, "alpha", new float[]{1.0F, 0.7F});
							rippleAAnim.setRepeatCount(ValueAnimator.INFINITE);
							rippleAAnim.setRepeatMode(ValueAnimator.REVERSE);
							rippleAAnim.setDuration(8000L);
							AnimatorSet rippleAnimSet = new AnimatorSet();
							// AnimatorSet.setDuration applies to its child animations, so the
							// alpha fade runs 14 s each way instead of 8 s, repeating in reverse
							// between 1.0 and 0.7.
							rippleAnimSet.setDuration(14000L);
							rippleAnimSet.play(rippleAAnim);
							rippleAnimSet.start();
							// Kept so onDestroy can cancel this endless set.
							loopingAnimations.add(rippleAnimSet);
							miscLayout.setBackgroundDrawable(new BitmapDrawable(miscBitmap));
							miscLayout.invalidate();
							adContainer.setBackgroundDrawable(new BitmapDrawable(adViewBitmap));
							adContainer.invalidate();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Background of the knob area
	private void applyBaseBackground()
	{
		try
		{
			// Rendered at display width with height 0 and cached in SvgCache; the UI-thread part
			// then sets it on the knob area.
			int width = instance.getResources().getDisplayMetrics().widthPixels;
			int height = 0;
			if (SvgCache.lockBaseBitmap == null)
			{
				SvgCache.lockBaseBitmap = SvgCache.renderSvgBitmap(instance.getApplicationContext(),
					"drawables/lock_base.svg", "theme_target_gradient",
					width, height);
			}
			// Update drawable
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Reads the cached static at run time, like applyScreenBackground.
						knobLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.lockBaseBitmap));
						knobLayout.invalidate();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs last on the drawGraphics thread. With toggle_time_view on it sets the large knob and an
	 * info display with time text on the glass; otherwise the small knob. On low-density small
	 * screens the glint is hidden, else a looping glint animation starts. Finally it schedules the
	 * reveal of the view and action bar on the UI handler.
	 */
	private void drawOrbHandle(final View view)
	{
		try
		{
			BitmapFactory.Options options = BitmapHelper.createDecodeOptions();
			if (AppHelper.prefs.getBoolean("toggle_time_view", true))
			{
				if (SvgCache.knobBitmap == null)
				{
					// knobLayout.getWidth is read after the first layout, so the knob bitmap
					// matches the laid-out area.
					SvgCache.knobBitmap = SvgCache.renderSvgBitmap(instance.getApplicationContext(),
						"drawables/lock_spinner_knob_alt.svg",
						"theme_target_gradient", knobLayout.getWidth(), 0);
				}
				if (SvgCache.infoDisplayBitmap == null)
				{
					// Rendered 5% larger than the glass view: a 200 by 200 view gives a 210 by 210
					// bitmap.
					SvgCache.infoDisplayBitmap =
						SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(),
							"drawables/lock_spinner_info_display.svg",
							"theme_target_gradient",
							(int) (glassImage.getMeasuredWidth() * 1.05F),
							(int) (glassImage.getMeasuredHeight() * 1.05F),
							false);
				}
				if (SvgCache.glassEffectBitmap == null)
				{
					SvgCache.glassEffectBitmap =
						SvgCache.renderThemedSvgBitmap(instance.getApplicationContext(),
							"drawables/lock_display_glass_effect.svg",
							"",
							(int) (glassImage.getMeasuredWidth() * 1.05F),
							(int) (glassImage.getMeasuredHeight() * 1.05F),
							false);
				}
				// Built on this worker thread from the two cached bitmaps and drawn into
				// glassImage on the UI thread.
				final Bitmap timeBitmap = BitmapHelper.drawTimeText(SvgCache.infoDisplayBitmap,
					SvgCache.glassEffectBitmap, instance);
				// Update drawable
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							knob.setScaleType(ScaleType.FIT_CENTER);
							glassImage.setScaleType(ScaleType.FIT_CENTER);
							knob.setImageBitmap(SvgCache.knobBitmap);
							glassImage.setImageBitmap(timeBitmap);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Width: " + timeBitmap.getWidth(),
								false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Height: "
								+ timeBitmap.getHeight(), false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Width: " + glassImage.getMeasuredWidth(),
								false, true);
							DebugUtils.DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Height: " + glassImage.getMeasuredHeight(),
								false, true);
							// Hidden for screens at or below 160 dpi whose
							// AppHelper.getScreenLayoutSize is at most 2; a null displayMetrics
							// skips this and goes to the glint.
							if (BitmapHelper.displayMetrics != null &&
								(BitmapHelper.displayMetrics.densityDpi <= 160 &&
									AppHelper.getScreenLayoutSize(instance) <= 2))
							{
								knobRipple.setVisibility(View.INVISIBLE);
							}
							else
							{
								if (AppHelper.prefs.getBoolean("toggle_glint_animation", true))
								{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									{
										glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
										// The glint scrolls from 0 to the ripple's width over 3 s
										// after a 3 s delay and reverses forever; the ripple first
										// fades to 0.3 alpha over 100 ms.
										ObjectAnimator glintAnimator =
											ObjectAnimator.ofInt(glintScroll, "scrollX", new int[]{0,
												knobRipple.getWidth()});
										glintAnimator.setDuration(3000L);
										glintAnimator.setStartDelay(3000L);
										glintAnimator.setRepeatCount(ValueAnimator.INFINITE);
										glintAnimator.setRepeatMode(ValueAnimator.REVERSE);
										ObjectAnimator fadeAnimator =
											ObjectAnimator.ofFloat(knobRipple, "alpha", new float[]{1.0F, 0.3F});
										fadeAnimator.setDuration(100L);
										fadeAnimator.start();
										AnimatorSet glintAnimSet = new AnimatorSet();
										glintAnimSet.play(glintAnimator);
										// The listener callbacks have empty bodies.
										glintAnimSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter()
										{
											@Override
											public void onAnimationEnd(Animator arg0)
											{
											}

											@Override
											public void onAnimationCancel(Animator arg0)
											{
											}

											@Override
											public void onAnimationStart(Animator arg0)
											{
											}
										});
										glintAnimSet.start();
										// Registered so onDestroy can cancel the infinite glint.
										loopingAnimations.add(glintAnimSet);
									}
								}
								else
								{
									knobRipple.setVisibility(View.INVISIBLE);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				// The small-knob branch starts the glint without checking toggle_glint_animation.
				if (SvgCache.smallKnobBitmap == null)
				{
					SvgCache.smallKnobBitmap = SvgCache.renderSvgBitmap(instance.getApplicationContext(),
						"drawables/lock_spinner_small_knob_.svg",
						"theme_target_gradient", knobLayout.getWidth(), 0);
				}
				// Update drawable
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							knob.setScaleType(ScaleType.FIT_CENTER);
							glassImage.setScaleType(ScaleType.FIT_CENTER);
							knob.setImageBitmap(SvgCache.smallKnobBitmap);
							if (BitmapHelper.displayMetrics != null &&
								(BitmapHelper.displayMetrics.densityDpi <= 160 &&
									AppHelper.getScreenLayoutSize(instance) <= 2))
							{
								knobRipple.setVisibility(View.INVISIBLE);
							}
							else
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
									ObjectAnimator glintAnimator =
										ObjectAnimator.ofInt(glintScroll, "scrollX", new int[]{0,
											knobRipple.getWidth()});
									glintAnimator.setDuration(3000L);
									glintAnimator.setStartDelay(3000L);
									glintAnimator.setRepeatCount(ValueAnimator.INFINITE);
									glintAnimator.setRepeatMode(ValueAnimator.REVERSE);
									ObjectAnimator fadeAnimator =
										ObjectAnimator.ofFloat(knobRipple, "alpha", new float[]{1.0F, 0.3F});
									fadeAnimator.setDuration(100L);
									fadeAnimator.start();
									AnimatorSet glintAnimSet = new AnimatorSet();
									glintAnimSet.play(glintAnimator);
									glintAnimSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter()
									{
										@Override
										public void onAnimationEnd(Animator arg0)
										{
										}

										@Override
										public void onAnimationCancel(Animator arg0)
										{
										}

										@Override
										public void onAnimationStart(Animator arg0)
										{
										}
									});
									glintAnimSet.start();
									// Registered like the large-knob glint so it is cancelled in
									// onDestroy.
									loopingAnimations.add(glintAnimSet);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			// Posted from the worker thread to the UI handler; the runOnUiThread tasks queued
			// above go to the same main thread earlier, so they run first. It shows rootView,
			// hidden in onCreate, and the action bar, and invalidateOptionsMenu rebuilds the menu
			// through onCreateOptionsMenu.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						view.setVisibility(View.VISIBLE);
						LockScreen_Configurator.this.getSupportActionBar().show();
						instance.invalidateOptionsMenu();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}, 1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// An OutOfMemoryError here ends the activity before anything else is set up.
			AppHelper.releaseViews(this.rootView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			finish();
			return;
		}
		try
		{
			// getMetrics fills the given object in place; if BitmapHelper.displayMetrics is null
			// this throws and the outer catch finishes the activity.
			getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);
			this.intent = this.getIntent();
			this.ready = false;
			LayoutInflater inflater =
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			try
			{
				// The action bar stays hidden until drawOrbHandle's delayed runnable shows it.
				getSupportActionBar().hide();
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// For referencing this activity anywhere
			instance = this;
			this.active = true;
			// Handler for delayed tasks on UI thread
			handler = new Handler();
			// Static state is reset here because it can outlive a previous instance.
			enteredSequence = "";
			confirming = false;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			{
				// Sensor portrait needs API 9; older versions get a fixed portrait orientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// Preferences are created only when no earlier code has set AppHelper.prefs.
			if (AppHelper.prefs == null)
			{
				AppHelper.prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			}
			// Load main layout for screen from XML
			rootView =
				inflater.inflate(this.getResources().getLayout(
					R.layout.main_preview), (ViewGroup) null);
			// Initialize UI elements for use
			numbersText = (TextView) rootView.findViewById(R.id.txtNumbers);
			infoText = (TextView) rootView.findViewById(R.id.txtInfo);
			this.underlayNumbersText =
				(TextView) rootView.findViewById(R.id.txtUnderlayNumbers);
			this.closedStatusText =
				(TextView) rootView.findViewById(R.id.txtClosedStatus);
			this.underlayClosedText =
				(TextView) rootView.findViewById(R.id.txtUnderlayClosed);
			this.openStatusText =
				(TextView) rootView.findViewById(R.id.txtOpenStatus);
			this.underlayOpenText =
				(TextView) rootView.findViewById(R.id.txtUnderlayOpen);
			this.spinnerStatusText =
				(TextView) rootView.findViewById(R.id.txtSpinnerStatus);
			this.underlaySpinnerText =
				(TextView) rootView.findViewById(R.id.txtUnderlaySpinner);
			this.adContainer = (RelativeLayout) rootView.findViewById(R.id.relAdView);
			this.miscLayout =
				(RelativeLayout) rootView.findViewById(R.id.relLockMisc);
			this.knobLayout =
				(RelativeLayout) rootView.findViewById(R.id.relImageLockKnob);
			this.firstButton = (Button) rootView.findViewById(R.id.Button01);
			Button secondButton = (Button) rootView.findViewById(R.id.Button02);
			Button thirdButton = (Button) rootView.findViewById(R.id.Button03);
			Button fourthButton = (Button) rootView.findViewById(R.id.Button04);
			Button fifthButton = (Button) rootView.findViewById(R.id.Button05);
			Button sixthButton = (Button) rootView.findViewById(R.id.Button06);
			Button seventhButton = (Button) rootView.findViewById(R.id.Button07);
			Button eighthButton = (Button) rootView.findViewById(R.id.Button08);
			Button ninthButton = (Button) rootView.findViewById(R.id.Button09);
			Button zeroButton = (Button) rootView.findViewById(R.id.Button0);
			knob = (SafeKnob) rootView.findViewById(R.id.ImageLockKnob);
			// Animated surface texture
			this.surfaceRipple =
				(ImageView) rootView.findViewById(R.id.imgSurfaceRipple);
			// Info display in the center of the knob
			this.glassImage =
				(ImageView) rootView.findViewById(R.id.ImageLockGlass);
			glassBorderImage =
				(ImageView) rootView.findViewById(R.id.ImageLockGlassBorder);
			// Glint over the center of the knob
			this.knobRipple =
				(ImageView) rootView.findViewById(R.id.imgKnobRipple);
			this.glintScroll =
				(HorizontalScrollView) rootView.findViewById(R.id.hScrollImageGlint);
			knob.takeTouchesOf(glintScroll);
			// The LEDs
			this.greenLightOff =
				(ImageView) rootView.findViewById(R.id.img_green_light_off);
			this.redLightOff =
				(ImageView) rootView.findViewById(R.id.img_red_light_off);
			this.redLightOn =
				(ImageView) rootView.findViewById(R.id.img_red_light_on);
			this.greenLightOn =
				(ImageView) rootView.findViewById(R.id.img_green_light_on);
			// Measure the size of various useable parts
			glassImage.measure(0, 0);
			knobLayout.measure(0, 0);
			this.adContainer.measure(0, 0);
			this.miscLayout.measure(0, 0);
			// Render sizes are 110% of the measured layouts: a measured width of 500 gives 550.
			SvgCache.miscRenderWidth =
				(int) (this.miscLayout.getMeasuredWidth() * 1.1F);
			SvgCache.miscRenderHeight =
				(int) (this.miscLayout.getMeasuredHeight() * 1.1F);
			SvgCache.knobRenderWidth =
				(int) (this.knobLayout.getMeasuredWidth() *
					1.1F);
			SvgCache.knobRenderHeight =
				(int) (this.knobLayout.getMeasuredHeight() *
					1.1F);
			// Use the measured width and height as the starting point
			this.knobLayout.getLayoutParams().width =
				(int) (this.knobLayout.getMeasuredWidth() * 0.95F);
			this.knobLayout.getLayoutParams().height =
				(int) (this.knobLayout.getMeasuredHeight() * 0.95F);
			this.knobLayout.requestLayout();
			// These use knobLayout's first measured size, which requestLayout does not change
			// until the next layout pass. Example: measured 600 gives the area 570, the knob 474,
			// the glass 390 and the glint 312 wide by 360 high.
			knob.getLayoutParams().width =
				(int) (this.knobLayout.getMeasuredWidth() * 0.79F);
			knob.getLayoutParams().height =
				(int) (this.knobLayout.getMeasuredHeight() * 0.79F);
			knob.requestLayout();
			glassImage.getLayoutParams().width =
				(int) (this.knobLayout.getMeasuredWidth() * 0.65F);
			glassImage.getLayoutParams().height =
				(int) (this.knobLayout.getMeasuredHeight() * 0.65F);
			glassImage.requestLayout();
			glintScroll.getLayoutParams().width =
				(int) (this.knobLayout.getMeasuredWidth() * 0.52F);
			glintScroll.getLayoutParams().height =
				(int) (this.knobLayout.getMeasuredHeight() * 0.60F);
			glintScroll.requestLayout();
			// Apply font
			try
			{
				DebugUtils.applyTypeface(
					(ViewGroup) rootView,
					DebugUtils.getFont(instance, 0));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Initial state matches resetToLocked except for the prompt text and the closed status
			// text, which is left unchanged.
			this.applyTextColors();
			this.closedStatusText.setVisibility(View.GONE);
			this.openStatusText.setVisibility(View.GONE);
			numbersText.setText("");
			spinnerStatusText.setText("");
			infoText.setText("RECORD YOUR LOCK PATTERN HERE. YOU CAN START WITH THE NUMBER PAD OR SAFE LOCK SPINNER. YOU CAN COMBINE BOTH FOR STRONGER PATTERNS");
			infoText.setSelected(true);
			this.showGreenLight(false);
			this.showRedLight(false);
			// Apply the shadow texture
			try
			{
				View viewShadow = rootView.findViewById(R.id.viewShadow);
				Bitmap shadowBitmap = BitmapHelper.loadShadow(BitmapHelper.createDecodeOptions(), LockScreen_Configurator.this);
				viewShadow.setBackgroundDrawable(new BitmapDrawable(shadowBitmap));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// getDimensionPixelSize already returns pixels, so setTextSize below uses
			// COMPLEX_UNIT_PX to avoid scaling twice.
			float buttonTextSize = instance.getResources().getDimensionPixelSize(R.dimen.button_text_size);
			// Go to each child of the parent button, and set their text to the button's tag
			for (int j = 0; j < ((RelativeLayout) firstButton.getParent()).getChildCount(); j++)
			{
				Button button = (Button) ((RelativeLayout) firstButton.getParent()).getChildAt(j);
				button.setOnClickListener(this);
				// Every tag must be a CharSequence: digit buttons get their tag as label and
				// onClick appends that tag to the sequence; tags containing "menu" keep their
				// layout text and are only made visible.
				if (!((CharSequence) button.getTag()).toString().contains("menu"))
				{
					button.setText((CharSequence) button.getTag());
				}
				else
				{
					button.setVisibility(View.VISIBLE);
				}
				button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
				button.setTextColor(Color.parseColor("#191919"));
				button.setGravity(Gravity.CENTER);
				button.setShadowLayer(1.0F, 1.0F, 1.0F, Color.LTGRAY);
				try
				{
					// Apply the button texture resource
					button.setBackgroundResource(BitmapHelper.getButtonTexture(instance));
					button.invalidate();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				// The ad banner is added only for the Lite tier, or in advert test mode with a
				// debug account; a failure here leaves the screen without an ad.
				if (ComboLockService.verifier.resolveLicenseTier(instance)
					.equalsIgnoreCase("Lite") ||
					(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) &&
						DebugUtils.isDebugAccountActive()))
				{
					adView = new MoPubView(instance);
					adView.setAdUnitId(this.getResources().getString(R.string.mopub_banner_id));
					adView.loadAd();
					RelativeLayout.LayoutParams layoutParams =
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					this.adContainer.addView(adView, layoutParams);
					this.adContainer.bringToFront();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Hidden until drawOrbHandle's delayed runnable, so the user does not see views before
			// their bitmaps are set.
			rootView.setVisibility(View.INVISIBLE);
			// Finish the setup once the layout has been measured
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// Removing itself first makes this setup run once, on the first layout
						// pass; later layouts do not render again.
						rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						// Custom LEDs use their dimensions as given; the default LEDs are drawn at
						// 1.7 times size, so a lights_width of 20 px becomes 34 px, and the lights
						// container margins are scaled to 17% at the sides and 75% at the bottom.
						if (AppHelper.prefs.getBoolean(
							"toggle_custom_leds", false))
						{
							greenLightOn.setImageResource(R.drawable.led_on_green);
							greenLightOff.setImageResource(R.drawable.led_off_black);
							redLightOn.setImageResource(R.drawable.led_on_red);
							redLightOff.setImageResource(R.drawable.led_off_black);
							int newSize =
								getResources().getDimensionPixelSize(R.dimen.lights_width);
							int newHeight =
								getResources().getDimensionPixelSize(R.dimen.lights_height);
							greenLightOn.getLayoutParams().width = newSize;
							greenLightOn.getLayoutParams().height = newHeight;
							greenLightOff.getLayoutParams().width = newSize;
							greenLightOff.getLayoutParams().height = newHeight;
							redLightOn.getLayoutParams().width = newSize;
							redLightOn.getLayoutParams().height = newHeight;
							redLightOff.getLayoutParams().width = newSize;
							redLightOff.getLayoutParams().height = newHeight;
						}
						else
						{
							greenLightOn.setImageResource(R.drawable.green_light_on);
							greenLightOff.setImageResource(R.drawable.green_light_off);
							redLightOn.setImageResource(R.drawable.red_light_on);
							redLightOff.setImageResource(R.drawable.red_light_off);
							// Adjust the margins of the lights container and scale the lights
							int newMargin =
								(int) (getResources().getDimensionPixelSize(R.dimen.rel_lights_edge_margin) * 0.17F);
							int bottomMargin =
								(int) (getResources().getDimensionPixelSize(R.dimen.rel_lights_bottom_margin) * 0.75F);
							((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).leftMargin =
								newMargin;
							((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).rightMargin =
								newMargin;
							((RelativeLayout.LayoutParams) ((RelativeLayout) greenLightOn.getParent()).getLayoutParams()).bottomMargin =
								bottomMargin;
							// Apply any LED scaling
							int newSize =
								(int) (getResources().getDimensionPixelSize(R.dimen.lights_width) * 1.7F);
							int newHeight =
								(int) (getResources().getDimensionPixelSize(R.dimen.lights_height) * 1.7F);
							greenLightOn.getLayoutParams().width = newSize;
							greenLightOn.getLayoutParams().height = newHeight;
							greenLightOff.getLayoutParams().width = newSize;
							greenLightOff.getLayoutParams().height = newHeight;
							redLightOn.getLayoutParams().width = newSize;
							redLightOn.getLayoutParams().height = newHeight;
							redLightOff.getLayoutParams().width = newSize;
							redLightOff.getLayoutParams().height = newHeight;
						}
						// All rendering runs on this one thread in this order; each method posts
						// its own view updates to the UI thread.
						Thread drawGraphics = new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									applyMiscBackground();
									applyScreenBackground();
									applyButtonBackgrounds();
									applyBaseBackground();
									drawOrbHandle(rootView);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						};
						drawGraphics.start();
					}
				});
			// Acts only when movedToMax is set. The signed angle is turned into a value in steps
			// of ten: the positive side reports 100 minus the steps, the negative side the steps
			// themselves, and anything within about 29.5 degrees of zero reports 0. A changed
			// value is appended to the sequence; otherwise the knob may tick and vibrate as a
			// hint.
			knob.setOnKnobPositionChangeListener(new SafeKnob.KnobPositionListener()
			{
				@Override
				public void onKnobPositionChanged(SafeKnob knob,
												 final float signedPosition, boolean movedToMax,
												 boolean valueChanged)
				{
					if (movedToMax)
					{
						// On the first stop after a full reset both displays are empty, so this
						// takes the full-reset branch once; setting spinnerStatusText below makes
						// later calls only hide the message.
						resetInput();
						String value;
						float signedValue;
						// The offset pushes the angle 6.5 degrees away from zero before
						// truncation: 30 becomes 36.5, one step, so the value is 90 instead of 0.
						float offset = +6.5F;
						if (signedPosition < 0)
						{
							offset = -6.5F;
						}
						// Snap the angle to steps of ten, 36 degrees apart
						int taken = (int) (signedPosition + offset) / 36 * 10;
						// The float keeps the fraction: 106.5 / 36 * 10 = 29.58, so this side
						// gives 70.42 while the integer value is 80; only the haptic check below
						// uses it.
						signedValue = (signedPosition + offset) / 36.0F * 10.0F;
						if (taken < 0)
						{
							taken = Math.abs(taken);
							signedValue = Math.abs(signedValue);
						}
						else if (taken == 0)
						{
							taken = 0;
							signedValue = 0.0F;
						}
						else
						{
							taken = 100 - taken;
							signedValue = 100.0F - signedValue;
						}
						value = String.valueOf(taken);
						spinnerStatusText.setText(value);
						// Knob values append two characters for 10 to 90 and one for 0, mixing
						// freely with pad digits in the same sequence.
						if (valueChanged)
						{
							enteredSequence += value;
							if (confirming)
							{
								checkPattern();
							}
						}
						else
						{
							try
							{
								// A light tick fires when the formatted value contains "8." or
								// "9." on the positive side, or "1." or "2." on the negative side;
								// contains also matches values like "18.00" or "29.40". Example:
								// 79.10 contains "9.", so it ticks.
								String formatter = String.format(java.util.Locale.US, "%.2f", Math.abs(signedValue));
								DebugUtils.DebugLog.logError("SafeLock", "Haptic Feedback: " + formatter, false, true);
								if ((offset > 0 && (formatter.contains("8.")) ||
									(offset > 0 && formatter.contains("9.")) ||
									(offset < 0 && formatter.contains("1.")) ||
									(offset < 0 && formatter.contains("2."))))
								{
									knob.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							// Vibrate as a hint when the value is part of the saved lock pattern
							if (AppHelper.prefs.getBoolean(
								"enable_vibration_hints", true))
							{
								boolean firstValueOnly = AppHelper.prefs.getBoolean(
									"enable_vibration_hints_first", true);
								DebugUtils.DebugLog.logError("SafeLock", "firstValueOnly: " +
									firstValueOnly, false, true);
								if ((Integer.parseInt(value) != 0 &&
									!firstValueOnly &&
									String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)).contains(value)) ||
									(Integer.parseInt(value) != 0 && firstValueOnly &&
										String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)).startsWith(
											value)))
								{
									knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									try
									{
										// hasVibrator needs API 11, hence the version check before
										// the 1300 ms vibration.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && AppHelper.vibrator != null && AppHelper.vibrator.hasVibrator())
										{
											AppHelper.vibrator.vibrate(1300);
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			});
			// The whole tree is set up while detached; it becomes the content view only after
			// every lookup and listener has succeeded.
			this.setContentView(rootView);
		}
		catch (NullPointerException e)
		{
			// Any failure during setup finishes the activity instead of showing a partial screen.
			e.printStackTrace();
			finish();
			return;
		}
		catch (InflateException e)
		{
			e.printStackTrace();
			finish();
			return;
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			finish();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// One options object is shared by all three icon decodes.
		BitmapFactory.Options options = new BitmapFactory.Options();
		int height = this.getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size);
		// The menu icons are drawn larger than the action bar icon size
		float multiplier = 1.3F;
		// Only the width is enlarged: an icon size of 48 px gives a width of 62.4 and a height of
		// 48.
		float width =
			this.getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size) * multiplier;
		// Item ids 1, 2 and 3 are the cases matched in onOptionsItemSelected; onClick opens id 3
		// for menu buttons.
		SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, 3, Menu.NONE, "Actions");
		// Stored for onClick; until this method runs it is null, and a menu button click fails
		// inside onClick's catch.
		this.optionsMenu = menu;
		try
		{
			// A decode failure only leaves the item without an icon.
			subMenu1.setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance,
				getString(R.string.ftel_icon_key), "ftel_icon_key",
				options, false, true, width, height, true, false)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Always show the actions menu in the action bar
		MenuItemCompat.setShowAsAction(subMenu1.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem menuItem1 =
			subMenu1.add(Menu.NONE, 1, Menu.NONE, "Save Pattern");
		try
		{
			menuItem1.setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance,
				getString(R.string.ftel_icon_floppy), "ftel_icon_floppy",
				options, false, true, width, height, true, false)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		MenuItem menuItem3 = subMenu1.add(Menu.NONE, 2, Menu.NONE, "Restart");
		try
		{
			menuItem3.setIcon(new BitmapDrawable(SvgCache.decodeIcon(instance,
				getString(R.string.fa_refresh), "fa_refresh", options,
				false, true, width, height, true, false)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				case 1:
					// An empty sequence, or one too large for a long, throws here; the
					// RuntimeException catch prints it and returns false, so nothing is saved and
					// confirmation does not start.
					Long pattern = Long.parseLong(enteredSequence);
					// With an action other than the three known ones nothing is saved, but
					// startConfirmation still runs.
					if (this.intent.getAction() == null)
					{
						AppHelper.prefs.edit().putLong("lock_pattern",
							pattern).commit();
					}
					else if (this.intent.getAction() != null && this.intent.getAction().equalsIgnoreCase("AppPattern"))
					{
						AppHelper.prefs.edit().putLong("app_pattern", pattern).commit();
					}
					else if (this.intent.getAction() != null && this.intent.getAction().equalsIgnoreCase("AppBarPattern"))
					{
						AppHelper.prefs.edit().putLong("app_bar_pattern", pattern).commit();
					}
					this.startConfirmation();
					return true;
				case 2:
					this.resetToLocked();
					return true;
				// Returning true here lets the submenu open as usual.
				case 3: // used in menu
					return true;
				case 4:
					return true;
				default:
					return false;
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Toggles the flag; since onResume always sets it true, a normal pause sets it false.
		if (this.active)
		{
			this.active = false;
		}
		else
		{
			this.active = true;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Finishes through the static instance and releases state at once, without calling the
		// superclass.
		instance.finish();
		this.clearState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.active = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Report the activity start to Analytics
		try
		{
			// Analytics and advert failures are only printed so start-up continues.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		try
		{
			AppHelper.loadAdverts(this, true, true, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AppHelper.appContext = getApplicationContext();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Destroy the ad view
			if (adView != null)
			{
				adView.destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Cancelling stops the infinite animators that still hold references to this activity's
		// views.
		for (AnimatorSet set : loopingAnimations) set.cancel();
		super.onDestroy();
		// clearState runs after the superclass call and also sets instance to null; onBackPressed
		// will already have run it once on that path.
		this.clearState();
		instance = null;
	}

	/**
	 * None of the gesture callbacks handles anything; each boolean one returns false, reporting
	 * the event as not consumed.
	 */
	@Override
	public boolean onDown(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
						   float arg3)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
							float arg3)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0)
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0)
	{
		return false;
	}

	/**
	 * On screens wider than LARGE the configuration temporarily reports LARGE so the superclass
	 * opens the menu, then the original value is restored.
	 */
	@Override
	public void openOptionsMenu()
	{
		Configuration config =
			getResources().getConfiguration();
		// SIZE_MASK isolates the size bits, so only XLARGE passes this test.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int originalScreenLayout = config.screenLayout;
			// The whole field is replaced, dropping the other screenLayout bits until the restore
			// below.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		}
		else
		{
			super.openOptionsMenu();
		}
	}

	/**
	 * Buttons whose tag contains "menu" open the Actions submenu; others play a sound, give haptic
	 * feedback, append their tag to the display and the sequence, and run checkPattern while
	 * confirming. A tag that is not a String throws inside the try and the tap is ignored.
	 */
	@Override
	public void onClick(View arg0)
	{
		try
		{
			if (((CharSequence) arg0.getTag()).toString().contains("menu"))
			{
				this.optionsMenu.performIdentifierAction(3, 0);
			}
			else
			{
				if (ComboLockService.soundPlayer != null)
				{
					ComboLockService.soundPlayer.playSound(3, instance.getApplicationContext());
				}
				arg0.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// The display is updated before resetInput, so resetInput sees text and keeps the
				// sequence instead of clearing it.
				String newNumber = numbersText.getText() + (String) ((Button) arg0).getTag();
				numbersText.setText(newNumber);
				resetInput();
				enteredSequence += (String) ((Button) arg0).getTag();
				if (confirming)
				{
					checkPattern();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
