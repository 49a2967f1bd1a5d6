/*
 * Records and confirms a numeric lock pattern from a ten-key pad and a rotating safe knob, then
 * stores it in shared preferences as a long. Digits from either input are appended to the static
 * pattern string. Saving from the options menu writes it under a key chosen by the launching
 * intent's action and switches to confirm mode. In confirm mode each new digit runs checkPattern,
 * which shows the result with sounds, toasts and LED lights. A one-shot global-layout listener
 * starts a worker thread that renders the themed SVG bitmaps and starts the endless animations;
 * onDestroyView cancels those animations and drops the view references.
 */
package com.dorrolor.combination.lock;

import android.animation.ValueAnimator;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrolor.combination.lock.DebugUtils.DebugLog;

/**
 * Doubles as the gesture and click listener; only onClick does any work, through the keypad
 * buttons wired up in onCreateView.
 */
public class LockPatternFragment extends Fragment implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener 
{
		/**
		 * Static and replaced on every onCreateView, so posts from any instance go to the handler
		 * of the newest view. setMenuVisibility can run before it exists.
		 */
		private static Handler handler = null;
		public static WebView webView = null;
		/**
		 * Static so the anonymous runnables and the confirmation code can reach the host activity;
		 * set in onCreateView and nulled in releaseViews.
		 */
		public static FragmentActivity activity = null;

		/**
		 * Keypad digits typed so far. Whether this and spinnerStatus are empty decides which
		 * branch clearIfEmpty takes.
		 */
		public static TextView numbersText = null;
		public static TextView infoText = null;
		public static SafeKnob knob = null;
		
		/**
		 * The digits entered so far, from both keypad and knob, in entry order. It is parsed with
		 * Long.parseLong whenever it is saved or checked.
		 */
		private static String pattern = "";
		/**
		 * False while recording a new pattern; true after a save, when every new digit triggers
		 * checkPattern.
		 */
		private static boolean confirmMode = false;
		private View rootView = null;
		private Button firstButton = null;
		// the endless animations, cancelled with the view
		private final java.util.List<AnimatorSet> loopingAnimations = new java.util.ArrayList<AnimatorSet>();
		
		public RelativeLayout adLayout = null;
		public RelativeLayout miscLayout = null;
		public RelativeLayout knobLayout = null;
		
		public TextView underlayNumbers = null;
		public TextView closedStatus = null;
		public TextView underlayClosed = null;
		
		public TextView openStatus = null;
		public TextView underlayOpen = null;
		
		public TextView spinnerStatus = null;
		public TextView underlaySpinner = null;
		
		public ImageView greenLightOff = null;
		public ImageView redLightOff = null;
		public ImageView redLightOn = null;
		public ImageView greenLightOn  = null;
		
		/**
		 * The activity's launch intent. A null action means the main lock pattern, "AppPattern" an
		 * app access pattern and "AppBarPattern" an app bar pattern, each compared
		 * case-insensitively.
		 */
		private Intent intent = null;
		
		public ImageView surfaceRipple = null;
		public ImageView lockGlass = null;
		public ImageView glassBorder = null;
		public ImageView knobRipple = null;
		public HorizontalScrollView glintScroll = null;
		
		boolean isAwaitingInput = false;
		/**
		 * Kept from onCreateOptionsMenu so onClick can open the actions submenu; it is null until
		 * the menu has been built.
		 */
		Menu optionsMenu = null;
		
		boolean isReady = false;

		/**
		 * 
		 * Helper function for reuse of basic operations when releasing views.
		 * 
		 */
		public void releaseViews()
		{
			try {			
				// Called from both onDestroyView and onDestroy. Because most of these fields are
				// static, this clears them for every instance, not only this one.
				AppHelper.releaseViews(rootView);
				pattern = "";
				webView = null;
				activity = null;
				numbersText = null;
				infoText = null;
				adLayout = null;
				miscLayout = null;
				knobLayout = null;
				underlayNumbers = null;
				closedStatus = null;
				underlayClosed = null;
				openStatus = null;
				underlayOpen = null;
				spinnerStatus = null;
				underlaySpinner = null;
				greenLightOff = null;
				redLightOff = null;
				redLightOn = null;
				greenLightOn =  null;
				knob = null;					
				System.gc();
				
			} catch (Exception ex) {ex.printStackTrace();}				
		}
		
	/*
	 * Pattern generation and confirmation related methods.
	 */
		
		/**
		 * 
		 * This method verifies and confirms the lock pattern, which may be the main lock pattern
		 * or an App Bar or App access pattern.
		 * 
		 */
		public void checkPattern()
		{
			// Every branch ends inside this catch. A pattern that Long.parseLong rejects, for
			// example one with more than 19 digits, throws here and nothing is shown.
			try {		
				
				// A null action means the main lock pattern is being confirmed against
				// "lock_pattern".
				if (intent.getAction() == null)
				{
					// The stored value is a long, so digit strings with a leading zero compare
					// equal to their value without it: "0123" parses to 123.
					if (AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(pattern))
					{
						//The pattern is correct.

						numbersText.setText("");
						spinnerStatus.setText("");
						
						clearIfEmpty();
						
						try {
							
							// Adds the four remaining wizard pages only the first time the pattern
							// is confirmed. The flag is set just below, so a second confirmation
							// does not add them again. If the host is not a Walkthrough the cast
							// throws, the catch swallows it, and the flag is still not written.
							if (!AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
							{	        
								
								((Walkthrough)activity).pagerAdapter.fragments.add(Fragment.instantiate(
														  	    	  LockPatternFragment.activity, 
														  	    	  WalkthroughStepFragment.class.getName()));
		        		        ((Walkthrough)activity).pagerAdapter.fragments.add(Fragment.instantiate(
		        		        				    		 LockPatternFragment.activity, 
		        		        				    		 HomeLauncherStepFragment.class.getName()));
		        		        ((Walkthrough)activity).pagerAdapter.fragments.add(Fragment.instantiate(
		        		        				 			LockPatternFragment.activity, 
		        		        				 			WalkthroughSimpleStepFragment.class.getName()));
		        		        ((Walkthrough)activity).pagerAdapter.fragments.add(Fragment.instantiate(
		        		        						  LockPatternFragment.activity, 
		        		        						  HomeLauncherStepFragment.class.getName()));				        		     
		        		        		        
		        		        ((Walkthrough)activity).pagerAdapter.notifyDataSetChanged();
								
							}
							
							// Sits after the page-adding block inside the same try, so it only
							// runs if the casts and adds above succeeded.
							AppHelper.prefs.edit().putBoolean("is_pattern_confirmed", true).commit();
							
						} catch (Exception ex) {ex.printStackTrace();}
						
						infoText.setText("LOCK PATTERN CONFIRMED! YOU MAY EXIT.");
						
						if (ComboLockService.soundPlayer != null)
						{
							ComboLockService.soundPlayer.playSound(6, LockPatternFragment.activity.getApplicationContext());
						}

						// Must come after clearIfEmpty, which always turns both lights off.
						highlightGreenLight(true);
						Toaster.showToastForDuration(handler, "Lock pattern confirmed. You may now swipe and move to the next step in this wizard.", false, 2000);		
						
        			    // Delayed 2000 ms to match the confirmation toast before the recovery
        			    // email prompt opens with the stored pattern.
        			    handler.postDelayed(new Runnable()
        				{
							public void run() 
							{
								try 
								{										
									AppHelper.showRecoveryEmailPrompt(LockPatternFragment.activity, String.valueOf(
														AppHelper.prefs.getLong("lock_pattern", 0)));	
							
								} catch (Exception ex) {ex.printStackTrace();}				
							}
        				}, 2000);        			    
						
					}

					// A match has cleared the pattern, so this only fails input as long as the
					// stored pattern, whose long has no leading zeros. Shorter partial input falls
					// through both tests and waits for more digits.
					if (("" + AppHelper.prefs.getLong("lock_pattern", 0)).length() <= AppHelper.storedLength(pattern))
					{							
						//The pattern is incorrect.

						numbersText.setText("");
						spinnerStatus.setText("");
						
						clearIfEmpty();

						infoText.setText("PATTERN INCORRECT! PLEASE TRY AGAIN.");

						if (ComboLockService.soundPlayer != null)
						{
							ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
						}
											
						highlightRedLight(true);
						Toaster.showToastForDuration(handler, "That pattern was incorrect. Please try again.", false, 4000);
						
					}					

				}
					else if (intent.getAction() != null)
					{		
							// App access patterns are checked in three steps: they may not equal
							// the main pattern, may not be longer than it, and must then match the
							// saved "app_pattern".
							if (intent.getAction().equalsIgnoreCase("AppPattern"))
							{
								if (AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(pattern))
								{		
									//Invalid pattern. App access patterns cannot have the same sequence as 
									//the user's lock pattern.
								
									numbersText.setText("");
									spinnerStatus.setText("");
									
									clearIfEmpty();
									
									infoText.setText("APP PATTERNS CANNOT HAVE THE SAME SEQUENCE AS YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
									
									if (ComboLockService.soundPlayer != null)
									{
										ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
									}

									highlightRedLight(true);
									Toaster.showToastForDuration(handler, "App patterns cannot have the same sequence as your main lock pattern. Please try again.", false, 6000);									
									
									DebugLog.logDebug("ComboLock", "Validation Error: App patterns cannot have the same sequence as your main lock pattern. " +
											"Please try again.", false, true);
									
								}		
								else if (("" + AppHelper.prefs.getLong("lock_pattern", 0)).length() < AppHelper.storedLength(pattern))
								{	
									//The user attempted to add an app pattern longer then their main lock pattern.
									
									numbersText.setText("");
									spinnerStatus.setText("");
									
									clearIfEmpty();
									
									infoText.setText("APP PATTERNS CANNOT LONGER THAN YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
									
									if (ComboLockService.soundPlayer != null)
									{
										ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
									}

									highlightRedLight(true);
									Toaster.showToastForDuration(handler, "App patterns cannot be longer then your main lock pattern. Please try again with a shorter pattern.", false, 6000);									
									
									DebugLog.logDebug("ComboLock", "Validation Error: App patterns cannot be longer then your main lock pattern. " +
											"Please try again with a shorter pattern.", false, true);
									
								}
								else
								{
									// On a match the pattern is also stored under a per-app key
									// built from the "app_package" extra of the launching intent.
									if (AppHelper.prefs.getLong("app_pattern", 0) == Long.parseLong(pattern))
									{
										Long compoundedAppPattern = Long.parseLong(pattern);
										
										// For example, the package extra "com.example.app" gives
										// the key "appaccess_com.example.app".
										AppHelper.prefs.edit().putLong("appaccess_" + intent.getStringExtra("app_package"), compoundedAppPattern).commit();
										
										numbersText.setText("");
										spinnerStatus.setText("");
										
										clearIfEmpty();
										
										infoText.setText("APP PATTERN CONFIRMED! YOU MAY EXIT.");
										
										if (ComboLockService.soundPlayer != null)
										{
											ComboLockService.soundPlayer.playSound(6, LockPatternFragment.activity.getApplicationContext());
										}
										
										highlightGreenLight(true);
										Toaster.showToastForDuration(handler, "App pattern confirmed. You may now exit.", false, 6000);											
									}
									
									// As in the main branch, a match has cleared the pattern before this test.
									if (("" + AppHelper.prefs.getLong("app_pattern", 0)).length() <= AppHelper.storedLength(pattern))
									{
										//The pattern is incorrect.
										
										numbersText.setText("");
										spinnerStatus.setText("");
										
										clearIfEmpty();
										
										infoText.setText("PATTERN INCORRECT! PLEASE TRY AGAIN.");
										
										if (ComboLockService.soundPlayer != null)
										{
											ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
										}					
										
										highlightRedLight(true);
										Toaster.showToastForDuration(handler, "That pattern was incorrect. Please try again.", false, 6000);											
									}
								}
							}							
							else if (intent.getAction().equalsIgnoreCase("AppBarPattern"))
							{
								// Same three checks as the app access branch, against
								// "app_bar_pattern". A match here writes no per-app key.
								if (AppHelper.prefs.getLong("lock_pattern", 0) == Long.parseLong(pattern))
								{		
									//Invalid pattern. App bar patterns cannot have the same sequence as 
									//the user's main lock pattern.
								
									numbersText.setText("");
									spinnerStatus.setText("");
									
									clearIfEmpty();
									
									infoText.setText("APP BAR PATTERNS CANNOT HAVE THE SAME SEQUENCE AS YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
									
									if (ComboLockService.soundPlayer != null)
									{
										ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
									}

									highlightRedLight(true);
									Toaster.showToastForDuration(handler, "App Bar patterns cannot have the same sequence as your main lock pattern. Please try again.", false, 6000);									
									
									DebugLog.logDebug("ComboLock", "Validation Error: App Bar patterns cannot have the same sequence as your main lock pattern. " +
											"Please try again.", false, true);
									
								}		
								else if (("" + AppHelper.prefs.getLong("lock_pattern", 0)).length() < AppHelper.storedLength(pattern))
								{	
									//The user attempted to add an app bar pattern longer then their main lock pattern.
									
									numbersText.setText("");
									spinnerStatus.setText("");
									
									clearIfEmpty();
									
									infoText.setText("APP BAR PATTERNS CANNOT LONGER THAN YOUR MAIN LOCK PATTERN. PLEASE TRY AGAIN.");
									
									if (ComboLockService.soundPlayer != null)
									{
										ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
									}

									highlightRedLight(true);
									Toaster.showToastForDuration(handler, "App Bar patterns cannot be longer then your main lock pattern. Please try again with a shorter pattern.", false, 6000);									
									
									DebugLog.logDebug("ComboLock", "Validation Error: App Bar patterns cannot be longer then your main lock pattern. " +
											"Please try again with a shorter pattern.", false, true);
									
								}
								else
								{
									if (AppHelper.prefs.getLong("app_bar_pattern", 0) == Long.parseLong(pattern))
									{
										numbersText.setText("");
										spinnerStatus.setText("");
										
										clearIfEmpty();
										
										infoText.setText("APP BAR PATTERN CONFIRMED! YOU MAY EXIT.");
										
										if (ComboLockService.soundPlayer != null)
										{
											ComboLockService.soundPlayer.playSound(6, LockPatternFragment.activity.getApplicationContext());
										}
										
										highlightGreenLight(true);
										Toaster.showToastForDuration(handler, "App Bar pattern confirmed. You may now exit.", false, 6000);		
										DebugLog.logDebug("ComboLock", "App Bar pattern confirmed. You may now exit.", false, true);
									}
									
									// Fires only once the input is at least as long as the stored
									// app bar pattern, so shorter input keeps waiting for digits.
									if (("" + AppHelper.prefs.getLong("app_bar_pattern", 0)).length() <= AppHelper.storedLength(pattern))
									{
										//The pattern is incorrect.
										
										numbersText.setText("");
										spinnerStatus.setText("");
										
										clearIfEmpty();
										
										infoText.setText("PATTERN INCORRECT! PLEASE TRY AGAIN.");
										
										if (ComboLockService.soundPlayer != null)
										{
											ComboLockService.soundPlayer.playSound(2, LockPatternFragment.activity.getApplicationContext());
										}					
										
										highlightRedLight(true);
										Toaster.showToastForDuration(handler, "That pattern was incorrect. Please try again.", false, 6000);											
									}
								}
							}								

					}

			} catch (Exception ex) {ex.printStackTrace();}				
		}
		
		/**
		 * 
		 * This method clears input from the screen and controls and resets the input pattern if it is empty.
		 * 
		 */
		public void clearIfEmpty()
		{
			// Both displays empty means a fresh start, or that a check has just cleared them. In
			// that case the info marquee comes back and the pattern and knob angle are reset.
			if (numbersText.getText().length() <= 0 && spinnerStatus.getText().length() <= 0)
			{
				closedStatus.setVisibility(View.GONE);
				openStatus.setVisibility(View.GONE);
				numbersText.setText("");
				spinnerStatus.setText("");
				infoText.setVisibility(View.VISIBLE);
				infoText.setSelected(true);
				// This is what ends an attempt. Every checkPattern outcome empties both displays
				// first and then calls here, so the next digit starts a new pattern.
				pattern = "";
				
				SafeKnob.angle = 0;
				knob.invalidate();
				
				highlightGreenLight(false);
				highlightRedLight(false);			
			}
				else
				{					
					// Some digits are showing, so the info text is hidden to make room. The
					// pattern is kept.
					infoText.setVisibility(View.GONE);
					
					highlightGreenLight(false);
					highlightRedLight(false);					
				}
		}
				
		/**
		 * 
		 * This method displays a closed status label.
		 * 
		 */
		public void showClosedStatus()
		{
			// Closed and open labels share the status area; showing one hides the other.
			closedStatus.setVisibility(View.VISIBLE);
			openStatus.setVisibility(View.GONE);		
		}
		
		/**
		 * 
		 * This method resets the UI to the locked state.
		 * 
		 */
		public void resetToLocked()
		{
			// Used by the restart menu item. Unlike clearIfEmpty, this also leaves confirm mode,
			// so the next save starts recording again.
			closedStatus.setVisibility(View.GONE);
			openStatus.setVisibility(View.GONE);

			numbersText.setText("");
			spinnerStatus.setText("");
			
			infoText.setText("RECORD YOUR LOCK PATTERN. YOU CAN START WITH THE NUMBER PAD OR SAFE LOCK SPINNER. YOU CAN COMBINE BOTH FOR STRONGER PATTERNS");
			infoText.setVisibility(View.VISIBLE);
			infoText.setSelected(true);
			
			closedStatus.setText("LOCKED");
			
			pattern = "";
			confirmMode = false;
			
			SafeKnob.angle = 0;
			knob.invalidate();
			
			highlightGreenLight(false);
			highlightRedLight(false);
		}
		
		/**
		 * 
		 * This method displays a Saved status label.
		 * 
		 */
		public void showSaved()
		{
			// Runs right after the pattern is saved. Clearing the pattern and entering confirm
			// mode happen at once, before the delayed UI update below.
			showClosedStatus();
			closedStatus.setText("SAVED");
			
			pattern = "";
			confirmMode = true;

			// The sleep is on a worker thread so the UI thread is not blocked. All view changes go
			// back through handler.post.
			new Thread()
			{
				@Override
				public void run()
				{								
					try
					{
						Toaster.showToastForDuration(handler, "Now please confirm your pattern.", false, 3000);
						
					} catch (Exception ex) {ex.printStackTrace();}	
					
					try
					{
						// Gives the "SAVED" label about 800 ms on screen before the displays are
						// cleared.
						Thread.sleep(800);
						
					} catch (InterruptedException e) {e.printStackTrace();}
					
					// clearIfEmpty runs after both texts are emptied, so it takes the reset branch
					// and restores the info text, which is then replaced by the confirm prompt.
					handler.post(new Runnable()
					{
						public void run() 
						{
							numbersText.setText("");
							spinnerStatus.setText("");

							clearIfEmpty();							
							
							infoText.setText("NOW PLEASE CONFIRM YOUR PATTERN.");							
						}
					});					
				}
			}.start();
			
		}
		
		/**
		 * 
		 * This method toggles the state of the LED status lights on the lock screen.
		 * 
		 * @param isEnabled A value indicating the state of the lights.
		 */
		public void highlightGreenLight(boolean isEnabled)
		{
			// The on and off images overlap, and whichever was brought to front last is the one
			// seen. Calling with false always brings the off image forward.
			if (isEnabled)
			{
				greenLightOn.bringToFront();
			}
				else
				{
					greenLightOff.bringToFront();
				}
		}
		
		/**
		 * 
		 * This method toggles the state of the LED status lights on the lock screen.
		 * 
		 * @param isEnabled A value indicating the state of the lights.
		 */
		public void highlightRedLight(boolean isEnabled)
		{
			if (isEnabled)
			{
				redLightOn.bringToFront();
			}
				else
				{
					redLightOff.bringToFront();
				}
		}
		
		/**
		 * 
		 * This method applies the foreground theme text color to the relevant labels and controls.
		 * 
		 */
		private void applyTextColors()
		{
			try
			{
				// Called once from onCreateView, before the theme bitmaps are rendered.
				int dynamicTextColor = SvgCache.getThemeTextColor(activity);
				
				numbersText.setTextColor(dynamicTextColor);
				closedStatus.setTextColor(dynamicTextColor);
				openStatus.setTextColor(dynamicTextColor);
				infoText.setTextColor(dynamicTextColor);
				spinnerStatus.setTextColor(dynamicTextColor);
				
				// Keeps the theme color's RGB but takes the alpha 0x1f from the literal. For
				// example, theme 0xFF33AA00 becomes 0x1F33AA00 for the faint underlay digits.
				int dynamicTransparentColor = Color.argb
						(Color.alpha(Color.parseColor("#1fffffff")), 
						Color.red(dynamicTextColor), 
						Color.green(dynamicTextColor), 
						Color.blue(dynamicTextColor));	
				
				underlayNumbers.setTextColor(dynamicTransparentColor);
				underlayClosed.setTextColor(dynamicTransparentColor);
				underlayOpen.setTextColor(dynamicTransparentColor);
				underlaySpinner.setTextColor(dynamicTransparentColor);
				
			} catch (Exception ex) {ex.printStackTrace();}
		}
		
		/**
		 * 
		 * This method applies a custom background to the input buttons by dynamically rendering 
		 * the SVG image to a Bitmap and assigning it as a state based button drawable. 
		 * 
		 */
		private void applyButtonBackgrounds()
		{
			try
			{				
				int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
				int displayHeight = 0;
				
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
				{ 
					displayHeight = activity.getResources().getDisplayMetrics().heightPixels; 
					
				}
				
				// Read on the worker thread started from the global layout listener, after layout,
				// so the button already has a measured size.
				float buttonWidth = firstButton.getMeasuredWidth();
				float buttonHeight = firstButton.getMeasuredHeight();
				
				float newButtonHeight = activity.getResources().getDimensionPixelSize(R.dimen.media_button_height);
				
				// Rendered bitmaps are cached statically in SvgCache and reused across fragment
				// instances. Their size is fixed by the first measurement even if a later layout
				// differs.
				if (SvgCache.buttonDefaultBitmap == null)
				{				
					SvgCache.buttonDefaultBitmap = SvgCache.renderButtonBitmap
													(activity.getApplicationContext(), 
													"drawables/button_default_alt.svg", 
													"theme_target_gradient", 
													buttonWidth, 
													buttonHeight, 
													"");	
				} 
				
				if (SvgCache.buttonPressedBitmap == null)
				{
					SvgCache.buttonPressedBitmap = SvgCache.renderButtonBitmap
													(activity.getApplicationContext(), 
													"drawables/button_pressed_alt.svg", 
													"theme_target_gradient", 
													buttonWidth, 
													buttonHeight, 
													"");	
				}
				
				final Bitmap defaultButtonImage = SvgCache.buttonDefaultBitmap;
				final Bitmap pressedButtonImage = SvgCache.buttonPressedBitmap;		
		
				// The bitmaps are rendered off the UI thread; only the drawable assignment is
				// posted back to it.
				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						try
						{
							// Iterates every child of the first button's parent. Each child is
							// treated as a Button, menu buttons included.
							for (int i=0; i<((RelativeLayout)firstButton.getParent()).getChildCount(); i++) 
							{			
								Button currentButton = ((Button)((RelativeLayout)firstButton.getParent()).getChildAt(i));
		
								// Each button gets its own StateListDrawable wrapping the shared
								// bitmaps. The pressed state is added before the wildcard so it is
								// matched first.
								StateListDrawable states = new StateListDrawable();

								states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(pressedButtonImage));
								states.addState(StateSet.WILD_CARD, new BitmapDrawable(defaultButtonImage));
								
								try
								{		
									currentButton.setBackgroundDrawable(states);
									currentButton.invalidate();
									
								} catch (Exception ex) {ex.printStackTrace();}									
							}
							
						} catch (Exception ex) {ex.printStackTrace();}						
					}
				});
				
			} catch (Exception ex) {ex.printStackTrace();}
		}	
		
		/**
		 * 
		 * This method loads the themed background and reflection image into the number display.
		 * 
		 */
		private void applyDisplayBackground()
		{
			try
			{				
				BitmapHelper.createDecodeOptions();

				// Rendered once at full display width and then reused from the static cache.
				if (SvgCache.numberScreenBitmap == null)
				{
					SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap
											(activity.getApplicationContext(), "drawables/lock_number_screen_bg.svg", 
											"theme_target_gradient", 
											activity.getResources().getDisplayMetrics().widthPixels, 
											0, false);					
				} 
				
				// Derived from the cached screen bitmap on every call, unlike the cached bitmaps
				// themselves.
				final Bitmap screenReflection = BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap);
								
				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						try
						{
							// Depends on the layout nesting: numbersText sits in the screen
							// layout, whose parent holds the reflection view.
							RelativeLayout relLockScreen = (RelativeLayout)numbersText.getParent();
							RelativeLayout rootContainer = ((RelativeLayout)relLockScreen.getParent());		
							ImageView fadeEffect = (ImageView)rootContainer.findViewById(R.id.imgDigitalScreenReflection);
							
							relLockScreen.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
							fadeEffect.setImageBitmap(screenReflection);
							
							relLockScreen.invalidate();
							fadeEffect.invalidate();
							
						} catch (Exception ex) {ex.printStackTrace();}						
					}				
				});
				
			} catch (Exception ex) {ex.printStackTrace();}		
		}
		
		/**
		 * 
		 * This method loads a custom background into the main ad and touch control areas.
		 * 
		 */
		private void applyMiscBackground()
		{
			try
			{			
				// The options are used only if the center texture preference is on.
				BitmapFactory.Options options = BitmapHelper.createDecodeOptions();
				
				if (SvgCache.miscBackgroundBitmap == null)
				{				
					SvgCache.miscBackgroundBitmap = SvgCache.renderMiscBackgroundBitmap
											(activity.getApplicationContext(), "drawables/lock_misc_bg.svg", 
											"theme_target_gradient", 
											activity.getResources().getDisplayMetrics().widthPixels, 0, false);					
				}
				
				// A mutable copy, so the cropping below works on a separate bitmap from the one
				// drawn on miscLayout.
				if (SvgCache.miscBackgroundCopy == null)
				{
					SvgCache.miscBackgroundCopy = SvgCache.miscBackgroundBitmap.copy(SvgCache.miscBackgroundBitmap.getConfig(), true);
				}
				
				if (SvgCache.centerBackgroundBitmap == null)
				{
					// With the preference off, a themed SVG gradient is rendered; with it on,
					// texture 2 is loaded through BitmapHelper.
					if (!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false))
					{
						SvgCache.centerBackgroundBitmap = SvgCache.renderThemedSvgBitmap
												(activity.getApplicationContext(), "drawables/background_gradients_lite.svg", 
												"current_gradient", 
												activity.getResources().getDisplayMetrics().widthPixels, 
												0, false);												
					}
						else
						{
							SvgCache.centerBackgroundBitmap = BitmapHelper.loadTexture(options, activity.getApplicationContext(), 2);
						}					
				}
				
				final Bitmap manualBackgroundImage = SvgCache.miscBackgroundBitmap;
				Bitmap displacedBackgroundImage = SvgCache.miscBackgroundCopy;
				
				int relAdViewW = this.adLayout.getMeasuredWidth();
				int relAdViewH = this.adLayout.getMeasuredHeight();
				
				int imageHeight = displacedBackgroundImage.getHeight();
					
				DebugLog.logDebug("UI Images", "relAdView Width: " + relAdViewW, false, true);
				DebugLog.logDebug("UI Images", "relAdView Height: " + relAdViewH, false, true);
				DebugLog.logDebug("UI Images", "relAdView Bitmap Height: " + imageHeight, false, true);
				
				// Integer division, so an odd height loses its last row. For example, 801 rows
				// give targetHeight 400 and the crop covers rows 400 to 799.
				int targetHeight = (int) (imageHeight / 2);
				
				DebugLog.logDebug("UI Images", "new targetHeight: " + targetHeight, false, true);
				
				Matrix matrix = new Matrix();				
				
				// Crops the lower half of the copy. The identity matrix leaves the crop at exactly
				// targetHeight rows.
				displacedBackgroundImage = Bitmap.createBitmap(displacedBackgroundImage,
						0, targetHeight, displacedBackgroundImage.getWidth(), targetHeight, matrix, true);
				
				// Because the crop is targetHeight tall, this factor is 1, so the result is the
				// width factor capped at 1. For a 1080-wide crop and a 720-wide ad area, that
				// gives about 0.667.
				float resizeFactorHeight = ((float)targetHeight / (float)displacedBackgroundImage.getHeight());
				float resizeFactorWidth = ((float)relAdViewW / (float)displacedBackgroundImage.getWidth());
				float resizeFactor = Math.min(resizeFactorWidth, resizeFactorHeight);
				
				final Bitmap scaledBackgroundImage = BitmapHelper.scaleBitmap(displacedBackgroundImage, resizeFactor, resizeFactor);

				// Turned 180 degrees so the ad strip shows the lower half upside down.
				final Bitmap flippedBackgroundImage = BitmapHelper.rotateBitmap(scaledBackgroundImage, 180F);				

				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						try
						{						
							// The center background is set on all API levels; the misc and ad
							// backgrounds below are set only inside the HONEYCOMB block.
							surfaceRipple.setImageBitmap(SvgCache.centerBackgroundBitmap);
							surfaceRipple.invalidate();
							
							// Hardware layers and property animation on views need API 11, so
							// older devices get a static ripple.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{											
								surfaceRipple.setLayerType(View.LAYER_TYPE_HARDWARE, null);		
								ObjectAnimator rippleXAnim = ObjectAnimator.ofFloat(surfaceRipple, "scaleX", new float[]{1.1F, 1.3F});
								// Repeats forever and reverses on each repeat, so the value swings
								// back and forth.
								rippleXAnim.setRepeatCount(ValueAnimator.INFINITE);
								rippleXAnim.setRepeatMode(ValueAnimator.REVERSE);
								rippleXAnim.setDuration(10000L);						
								
								ObjectAnimator rippleYAnim = ObjectAnimator.ofFloat(surfaceRipple, "scaleY", new float[]{1.1F, 1.3F});
								rippleYAnim.setRepeatCount(ValueAnimator.INFINITE);
								rippleYAnim.setRepeatMode(ValueAnimator.REVERSE);
								rippleYAnim.setDuration(10000L);	
								
								ObjectAnimator rippleAAnim = ObjectAnimator.ofFloat(surfaceRipple, "alpha", new float[]{1.0F, 0.7F});
								rippleAAnim.setRepeatCount(ValueAnimator.INFINITE);
								rippleAAnim.setRepeatMode(ValueAnimator.REVERSE);
				                rippleAAnim.setDuration(8000L);	
				                
				                // Only the alpha animation is played by the set.
				                AnimatorSet rippleAnimSet = new AnimatorSet();
				                rippleAnimSet.setDuration(14000L);
				                rippleAnimSet.play(rippleAAnim);
				                rippleAnimSet.start();
				                loopingAnimations.add(rippleAnimSet);					                
					            
					            // Both backgrounds come from the same SVG: miscLayout shows it
					            // whole, and adLayout shows its flipped, scaled lower half.
					            miscLayout.setBackgroundDrawable(new BitmapDrawable(manualBackgroundImage));
					            miscLayout.invalidate();
					            
					            adLayout.setBackgroundDrawable(new BitmapDrawable(flippedBackgroundImage));
					            adLayout.invalidate();
					                            
							}
							
						} catch (Exception ex) {ex.printStackTrace();}
					}
				});				
			}
				catch (Exception ex) {ex.printStackTrace();}
		}

		/**
		 * 
		 * This method loads a custom combination lock base image into the knob header area.
		 * 
		 */
		private void applyBaseBackground()
		{
			try
			{					
				// Rendered at display width on first use and then shared through the static cache.
				if (SvgCache.lockBaseBitmap == null)
				{				
					SvgCache.lockBaseBitmap = SvgCache.renderSvgBitmap
											(activity.getApplicationContext(), "drawables/lock_base.svg", 
											"theme_target_gradient", 
											activity.getResources().getDisplayMetrics().widthPixels, 0);						
				}
				final Bitmap lockBaseImage = SvgCache.lockBaseBitmap;
				
				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						try
						{
							knobLayout.setBackgroundDrawable(new BitmapDrawable(lockBaseImage));
							knobLayout.invalidate();
						}
							catch (Exception ex) {ex.printStackTrace();}
					}
				});
				
			} catch (Exception ex) {ex.printStackTrace();}		
		}

		/**
		 * 
		 * This method displays any knob related text, applies dynamic knob, info display screen and 
		 * knob glass highlight animations to the combination lock.
		 * 
		 * @param rootView The main view for the user interface.
		 */
		private void startKnobAnimations(final View rootView)
		{	
			try
			{
				BitmapHelper.createDecodeOptions();
				
				// Defaults to true. True shows the full knob plus a time display on the glass;
				// false shows only the small knob and leaves the glass image unchanged.
				if (AppHelper.prefs.getBoolean("toggle_time_view", true))
				{		
					if (SvgCache.knobBitmap == null)
					{				
						SvgCache.knobBitmap = SvgCache.renderSvgBitmap
												(activity.getApplicationContext(), "drawables/lock_spinner_knob_alt.svg", 
												"theme_target_gradient", 
												knobLayout.getWidth(), 0);			
					}
					final Bitmap actionKnobImage = SvgCache.knobBitmap;					
					
					int updatedInfoDisplayWidth = 0;
					int updatedInfoDisplayHeight = 0;
					
					if (SvgCache.infoDisplayBitmap == null)
					{	
						// The info display is rendered 5% larger than the measured glass. For
						// example, a 200 px glass gives a 210 px bitmap.
						updatedInfoDisplayWidth = (int) (lockGlass.getMeasuredWidth() * 1.05F);
						updatedInfoDisplayHeight = (int) (lockGlass.getMeasuredHeight() * 1.05F);
						
						SvgCache.infoDisplayBitmap = SvgCache.renderThemedSvgBitmap
												(activity.getApplicationContext(), "drawables/lock_spinner_info_display.svg", 
												"theme_target_gradient", 
												updatedInfoDisplayWidth, 
												updatedInfoDisplayHeight, false);					
					}
					
					if (SvgCache.glassEffectBitmap == null)
					{	
						updatedInfoDisplayWidth = (int) (lockGlass.getMeasuredWidth() * 1.05F);
						updatedInfoDisplayHeight = (int) (lockGlass.getMeasuredHeight() * 1.05F);
						
						SvgCache.glassEffectBitmap = SvgCache.renderThemedSvgBitmap
												(activity.getApplicationContext(), "drawables/lock_display_glass_effect.svg", 
												"", 
												updatedInfoDisplayWidth, 
												updatedInfoDisplayHeight, false);					
					}
					
					// Composes the time text, display and glass effect into a new bitmap on this
					// worker thread before the UI post.
					final Bitmap updatedLockInfoDisplay = BitmapHelper.drawTimeText(SvgCache.infoDisplayBitmap, SvgCache.glassEffectBitmap, activity);	
		
					activity.runOnUiThread(new Runnable()
					{
						public void run() 
						{
							try
							{	
								knob.setScaleType(ImageView.ScaleType.FIT_CENTER);
								lockGlass.setScaleType(ImageView.ScaleType.FIT_CENTER);
								knob.setImageBitmap(actionKnobImage);						
								lockGlass.setImageBitmap(updatedLockInfoDisplay);
								
								DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Width: " + updatedLockInfoDisplay.getWidth(), false, true);
								DebugLog.logDebug("UI Images", "drawComboOrbHandle: updatedLockInfoDisplay Height: " + updatedLockInfoDisplay.getHeight(), false, true);
								
								DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Width: " + lockGlass.getMeasuredWidth(), false, true);
								DebugLog.logDebug("UI Images", "drawComboOrbHandle: ImageLockGlass Height: " + lockGlass.getMeasuredHeight(), false, true);
								
								//Skip the glint animation on low-density small screens.
								if ((BitmapHelper.displayMetrics != null && BitmapHelper.displayMetrics.densityDpi <= 160 && 
										AppHelper.getScreenLayoutSize(activity) <= 2))
								{
									// The glint is hidden on screens of 160 dpi or less whose
									// layout size is at most 2; otherwise the preference decides.
									knobRipple.setVisibility(View.INVISIBLE);
								}
									else if (AppHelper.prefs.getBoolean("toggle_glint_animation", true))
									{
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										{
											glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
											
											// Scrolls the glint strip from 0 to the width of the
											// ripple image and back, 3 s each way, after a 3 s
											// start delay.
											ObjectAnimator rippleAnim = ObjectAnimator.ofInt(glintScroll, "scrollX", 
								            					new int[]{0, knobRipple.getWidth()});
											rippleAnim.setDuration(3000L);
											rippleAnim.setStartDelay(3000L);
											rippleAnim.setRepeatCount(ValueAnimator.INFINITE);
											rippleAnim.setRepeatMode(ValueAnimator.REVERSE);				            

											// Dims the glint once, over 100 ms, to 30% opacity;
											// this animator is not repeated or tracked.
											ObjectAnimator ripple2Anim = ObjectAnimator.ofFloat(knobRipple, "alpha", new float[]{1.0F, 0.3F});
											ripple2Anim.setDuration(100L);
											ripple2Anim.start();
											
											// Only the scroll animator goes in the set, and the
											// set is tracked so onDestroyView can cancel its
											// infinite repeat.
											AnimatorSet rpSet = new AnimatorSet();
											rpSet.play(rippleAnim);
											
											rpSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter()
											{
												@Override
												public void onAnimationStart(Animator animator) {}

												@Override
												public void onAnimationEnd(Animator animator) {}

												@Override
												public void onAnimationCancel(Animator animator) {}					
											});

											rpSet.start();
											loopingAnimations.add(rpSet);
										}									
									}
										else
										{
											knobRipple.setVisibility(View.INVISIBLE);
										}
							}
								catch (Exception ex) {ex.printStackTrace();}					
						}
					});	
				}
					else
					{
						// In this branch the glint preference is not read; only the low-density
						// check can hide the glint.
						if (SvgCache.smallKnobBitmap == null)
						{				
							SvgCache.smallKnobBitmap = SvgCache.renderSvgBitmap
													(activity.getApplicationContext(), "drawables/lock_spinner_small_knob_.svg", 
													"theme_target_gradient", 
													knobLayout.getWidth(), 0);						
						}
				
						final Bitmap rawlockKnobImage = SvgCache.smallKnobBitmap;
						
						activity.runOnUiThread(new Runnable()
						{
							public void run() 
							{
								try
								{		
									knob.setScaleType(ImageView.ScaleType.FIT_CENTER);
									lockGlass.setScaleType(ImageView.ScaleType.FIT_CENTER);
									knob.setImageBitmap(rawlockKnobImage);	
									
									//Skip the glint animation on low-density small screens.
									if ((BitmapHelper.displayMetrics != null && BitmapHelper.displayMetrics.densityDpi <= 160 && 
											AppHelper.getScreenLayoutSize(activity) <= 2))
									{
										knobRipple.setVisibility(View.INVISIBLE);
									}
										else
										{
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
											{					
												glintScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
												
												ObjectAnimator rippleAnim2 = ObjectAnimator.ofInt(glintScroll, "scrollX", 
																				new int[]{0, knobRipple.getWidth()});
												rippleAnim2.setDuration(3000L);
												rippleAnim2.setStartDelay(3000L);
												rippleAnim2.setRepeatCount(ValueAnimator.INFINITE);
												rippleAnim2.setRepeatMode(ValueAnimator.REVERSE);					            

												ObjectAnimator ripple3Anim = ObjectAnimator.ofFloat(knobRipple, "alpha", new float[]{1.0F, 0.3F});
												ripple3Anim.setDuration(100L);
												ripple3Anim.start();					            
												
												AnimatorSet rpSet2 = new AnimatorSet();
												rpSet2.play(rippleAnim2);
												
												rpSet2.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter()
												{
													@Override
													public void onAnimationStart(Animator animator) {}

													@Override
													public void onAnimationEnd(Animator animator) {}

													@Override
													public void onAnimationCancel(Animator animator) {}					
												});

												rpSet2.start();
												loopingAnimations.add(rpSet2);
											}
											
										}									
								}
									catch (Exception ex) {ex.printStackTrace();}					
							}
						});					
					}
				
					// The root view was hidden in onCreateView. It is shown 1 s after the knob
					// setup has been queued, then the menu is rebuilt.
					handler.postDelayed(new Runnable() 
					{
					    public void run() 
					    {
					    	try
					    	{
					    		rootView.setVisibility(View.VISIBLE);						
								activity.supportInvalidateOptionsMenu();	
								
					    	} catch (Exception ex) {ex.printStackTrace();}
					    }
					}, 1000);
	
			} catch (Exception ex) {ex.printStackTrace();}
		}
		
		@Override
		public void setMenuVisibility(final boolean visible) 
		{
			super.setMenuVisibility(visible);		
			
			// Called from onCreate and onCreateView as well as when a pager shows or hides this
			// page.
			if (visible)
			{								
				try {
					
					// The tip is delayed 3 s, and shown only if the page is still the one in view.
					handler.postDelayed(new Runnable() 
					{
					    public void run() 
					    {
					    	try
					    	{
					    		// By the time the 3 s delay has passed, the user may have swiped
					    		// away, so the hint is checked again before showing the tip.
					    		if (getUserVisibleHint())
					    		{
					    			// A confirmed pattern gets the first tip text; an unconfirmed
					    			// one gets the second. Both are hidden by the same preference.
					    			if (AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
					    			{
					    				AppHelper.showTipDialog(LockPatternFragment.this.getString(R.string.lockscreen_fragment_wizard_tip_1),
					    						"hide_pattern_recorder_tips", LockPatternFragment.activity);
					    			}
					    			else
					    			{
					    				AppHelper.showTipDialog(LockPatternFragment.this.getString(R.string.lockscreen_fragment_wizard_tip_2),
					    													"hide_pattern_recorder_tips", LockPatternFragment.activity);						    			
					    			}
					    		}
					    		
					    	} catch (Exception ex) {ex.printStackTrace();}
					    }
					}, 3000);
					
				} catch (Exception ex) {ex.printStackTrace();}					
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);	
			
			// Lets this fragment add its actions submenu to the host's options menu.
			setHasOptionsMenu(true);
			setMenuVisibility(true);		
		}
		
	@Override
	public void onDestroy() 
	{		
		super.onDestroy();
		
		// Runs after onDestroyView has already released the views; it nulls the shared static
		// fields again.
		releaseViews();
	}
	
	@Override
	public void onDestroyView()
	{		
		super.onDestroyView();		
		
		// Cancelling stops the infinite repeats before releaseViews drops the views the animators
		// still point at.
		for (AnimatorSet set : loopingAnimations) set.cancel();
		loopingAnimations.clear();
		releaseViews();
	}
		
	/*
	 * Initialization.
	 */
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{			
		try
		{
			setHasOptionsMenu(true);
			setMenuVisibility(true);				
			
			// Releases views left over from an earlier inflation of this instance before a new
			// root is made.
			AppHelper.releaseViews(rootView);

		} catch (Exception ex) {ex.printStackTrace();}
		
		// Published to the static field, so the runnables and the static-field users below see
		// this activity.
		activity = super.getActivity();

	    // Fills BitmapHelper's shared metrics, which the low-density glint check reads later.
	    activity.getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);

		intent = activity.getIntent();
		
		isAwaitingInput = false;
		isReady = true;
		
		// Created on the UI thread, so every post and toast through it runs on that thread.
		handler = new Handler();
		
		pattern = "";
		confirmMode = false;
		
		// Sensor portrait, available from API 9, also allows upside-down portrait; older devices
		// get fixed portrait.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        	else
        	{
        		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
        	}			
		
		// Other code reads AppHelper.prefs directly, so it is filled in here if nothing has set it
		// yet.
		if (AppHelper.prefs == null)
		{
			AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		}

		// Inflated without attaching to the container; the fragment framework adds the returned
		// view.
		rootView = inflater.inflate(getResources().getLayout(R.layout.main_preview), null);
						
		numbersText = (TextView)rootView.findViewById(R.id.txtNumbers);
		infoText = (TextView)rootView.findViewById(R.id.txtInfo);
		
		underlayNumbers = (TextView)rootView.findViewById(R.id.txtUnderlayNumbers);
		closedStatus = (TextView)rootView.findViewById(R.id.txtClosedStatus);
		underlayClosed = (TextView)rootView.findViewById(R.id.txtUnderlayClosed);
		openStatus = (TextView)rootView.findViewById(R.id.txtOpenStatus);
		underlayOpen = (TextView)rootView.findViewById(R.id.txtUnderlayOpen);
		spinnerStatus = (TextView)rootView.findViewById(R.id.txtSpinnerStatus);
		underlaySpinner = (TextView)rootView.findViewById(R.id.txtUnderlaySpinner);

		adLayout = (RelativeLayout)rootView.findViewById(R.id.relAdView);				
		miscLayout = (RelativeLayout)rootView.findViewById(R.id.relLockMisc);	
		knobLayout = (RelativeLayout)rootView.findViewById(R.id.relImageLockKnob);
		
		// Only the first button is kept. Its parent is used to reach every keypad button, and its
		// measured size sets the size of the button bitmaps.
		firstButton = (Button)rootView.findViewById(R.id.Button01);
		Button secondButton = (Button)rootView.findViewById(R.id.Button02);
		Button thirdButton = (Button)rootView.findViewById(R.id.Button03);
		Button button4 = (Button)rootView.findViewById(R.id.Button04);
		Button button5 = (Button)rootView.findViewById(R.id.Button05);
		Button button6 = (Button)rootView.findViewById(R.id.Button06);
		Button button7 = (Button)rootView.findViewById(R.id.Button07);
		Button button8 = (Button)rootView.findViewById(R.id.Button08);
		Button button9 = (Button)rootView.findViewById(R.id.Button09);
		Button button0 = (Button)rootView.findViewById(R.id.Button0);

		knob = (SafeKnob)rootView.findViewById(R.id.ImageLockKnob);				
		surfaceRipple = (ImageView)rootView.findViewById(R.id.imgSurfaceRipple);
		lockGlass = (ImageView)rootView.findViewById(R.id.ImageLockGlass);
		glassBorder = (ImageView)rootView.findViewById(R.id.ImageLockGlassBorder);
		knobRipple = (ImageView)rootView.findViewById(R.id.imgKnobRipple);				
		glintScroll = (HorizontalScrollView)rootView.findViewById(R.id.hScrollImageGlint);
		knob.takeTouchesOf(glintScroll);
				
		greenLightOff = (ImageView)rootView.findViewById(R.id.img_green_light_off);
		redLightOff = (ImageView)rootView.findViewById(R.id.img_red_light_off);
		redLightOn = (ImageView)rootView.findViewById(R.id.img_red_light_on);
		greenLightOn = (ImageView)rootView.findViewById(R.id.img_green_light_on);				

		//Measure all dependent views.
		lockGlass.measure(0, 0);
		// A spec of 0 is UNSPECIFIED, so each view reports its natural size before any real layout
		// pass.
		knobLayout.measure(0, 0);
		this.adLayout.measure(0, 0);
		this.miscLayout.measure(0, 0);	
		
		// For example, a 500 by 300 misc area gives a 550 by 330 texture size in SvgCache.
		int exactMainTextureWidth = this.miscLayout.getMeasuredWidth();
		int exactMainTextureHeight = this.miscLayout.getMeasuredHeight();
		
		//Produce a 10% scale boost for texture backgrounds for better layout fidelity.
		SvgCache.mainTextureWidth = (int) (exactMainTextureWidth * 1.10F); 
		SvgCache.mainTextureHeight = (int) (exactMainTextureHeight * 1.10F);
		
		int exactCenterTextureWidth = knobLayout.getMeasuredWidth();
		int exactCenterTextureHeight = knobLayout.getMeasuredHeight();
		
		//Produce a 10% scale boost for texture backgrounds for better layout fidelity.
		SvgCache.centerTextureWidth = (int) (exactCenterTextureWidth * 1.10F);
		SvgCache.centerTextureHeight = (int) (exactCenterTextureHeight * 1.10F);		
		
		//Apply percentage based sizing.
		knobLayout.getLayoutParams().width = (int) (knobLayout.getMeasuredWidth() * 0.95F);
		knobLayout.getLayoutParams().height = (int) (knobLayout.getMeasuredHeight()  * 0.95F);
		knobLayout.requestLayout();
		
		// These use the measured size taken before the 95% resize, which only takes effect at the
		// next layout. For a 400 px knob area: 380 for the area, 316 for the knob, 260 for the
		// glass, and 208 by 240 for the glint strip.
		knob.getLayoutParams().width = (int) (knobLayout.getMeasuredWidth() * 0.79F);
		knob.getLayoutParams().height = (int) (knobLayout.getMeasuredHeight()  * 0.79F);
		knob.requestLayout();
		
		lockGlass.getLayoutParams().width = (int) (knobLayout.getMeasuredWidth() * 0.65F);
		lockGlass.getLayoutParams().height = (int) (knobLayout.getMeasuredHeight()  * 0.65F);
		lockGlass.requestLayout();
		
		glintScroll.getLayoutParams().width = (int) (knobLayout.getMeasuredWidth() * 0.52F);
		glintScroll.getLayoutParams().height = (int) (knobLayout.getMeasuredHeight() * 0.6F);
		glintScroll.requestLayout();		
				
		// Apply the themed typeface to all views.
		try
		{
			// Ordinal 0 is always used here.
			int chosenFontOrdinal = 0;
			
			Typeface typeface = DebugUtils.getFont(activity, chosenFontOrdinal);
			
			DebugUtils.applyTypeface((ViewGroup)rootView, typeface);
			
		} catch (Exception ex) {ex.printStackTrace();}
				
		//Apply the theme colors.
		applyTextColors();
		
		closedStatus.setVisibility(View.GONE);
		openStatus.setVisibility(View.GONE);
		
		numbersText.setText("");
		spinnerStatus.setText("");
		infoText.setText("RECORD YOUR LOCK PATTERN HERE. YOU CAN START WITH THE NUMBER PAD OR SAFE LOCK SPINNER. YOU CAN COMBINE BOTH FOR STRONGER PATTERNS");
		infoText.setSelected(true);
		
		highlightGreenLight(false);
		highlightRedLight(false);
		
		try
		{
			View view = rootView.findViewById(R.id.viewShadow);
			
			Bitmap decodedShadow = BitmapHelper.loadShadow(BitmapHelper.createDecodeOptions(), activity);
			view.setBackgroundDrawable(new BitmapDrawable(decodedShadow));
															
		} catch (Exception ex) {ex.printStackTrace();}
		
		float buttonTextSize = activity.getResources().getDimensionPixelSize(R.dimen.button_text_size);		
		
		//Background drawable will be set in a background thread. See below.
		for (int i=0; i<((RelativeLayout)firstButton.getParent()).getChildCount(); i++) 
		{
			// Every child of the keypad layout must be a Button with a CharSequence tag; this loop
			// is not inside a try, so any other child stops view creation.
			Button currentButton = ((Button)((RelativeLayout)firstButton.getParent()).getChildAt(i));
			
			// The same click handler serves digit buttons and menu buttons; onClick tells them
			// apart by the tag.
			currentButton.setOnClickListener(this);
			
			// A tag without "menu" is the digit this button adds, so it is also used as the label.
			if (!((CharSequence)currentButton.getTag()).toString().contains("menu"))
			{
				currentButton.setText((CharSequence) currentButton.getTag());
			}
				else
				{
					currentButton.setVisibility(View.VISIBLE);
				}				
			
			currentButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			currentButton.setTextColor(Color.parseColor("#191919"));
	         
			currentButton.setGravity(Gravity.CENTER);
			currentButton.setShadowLayer(1.0F, 1.0F, 1.0F, Color.LTGRAY);
			
			try
			{		
				// A resource texture placeholder, replaced by the rendered state-list background
				// once the worker thread runs.
				currentButton.setBackgroundResource(BitmapHelper.getButtonTexture(activity));				
				currentButton.invalidate();
				
			} catch (Exception ex) {ex.printStackTrace();}
		}
		
		//Hide the root view for now.
		rootView.setVisibility(View.INVISIBLE);
		
		//Listen for an event that indicates when all views are measured out.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
		    @SuppressWarnings("deprecation")
			@Override
		    public void onGlobalLayout() 
		    {
		        // Ensure we call this only once
		        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        
		        try
		        {
		        	//If the user has selected custom images for the LED lights, fill them in here.
		        	if (AppHelper.prefs.getBoolean("toggle_custom_leds", false))
		        	{
						// Custom LEDs use the plain light dimensions. The default set below scales
						// them by 1.7 and adjusts the margins of their container.
						greenLightOn.setImageResource(R.drawable.led_on_green);
						greenLightOff.setImageResource(R.drawable.led_off_black);
						
						redLightOn.setImageResource(R.drawable.led_on_red);
		        		redLightOff.setImageResource(R.drawable.led_off_black);		        		
		        		
		        		int lightWidth = LockPatternFragment.this.getResources().getDimensionPixelSize(R.dimen.lights_width);
		    			int lightHeight = LockPatternFragment.this.getResources().getDimensionPixelSize(R.dimen.lights_height);
		           		        		    			
		    			greenLightOn.getLayoutParams().width = lightWidth;
		    			greenLightOn.getLayoutParams().height = lightHeight;
		    			
		    			greenLightOff.getLayoutParams().width = lightWidth;
		    			greenLightOff.getLayoutParams().height = lightHeight;
		    			
		    			redLightOn.getLayoutParams().width = lightWidth;
		    			redLightOn.getLayoutParams().height = lightHeight;
		    			
		    			redLightOff.getLayoutParams().width = lightWidth;
		    			redLightOff.getLayoutParams().height = lightHeight;		    			
		        	}
		        		else
		        		{
		        			greenLightOn.setImageResource(R.drawable.green_light_on);
		    				greenLightOff.setImageResource(R.drawable.green_light_off);
		    				
		    				redLightOn.setImageResource(R.drawable.red_light_on);
		            		redLightOff.setImageResource(R.drawable.red_light_off);
		        			
		            		//Set the margins.
		        			float leftMarginDefault = 0.17F;
		        			// For example, a 40 px edge margin gives int(6.8) = 6 px, and a 20 px
		        			// light width gives 34 px.
		        			int leftMargin = (int)(LockPatternFragment.this.getResources().getDimensionPixelSize(R.dimen.rel_lights_edge_margin) * leftMarginDefault);
		
		        			float bottomMarginDefault = 0.75F;
		        			int bottomMargin = (int)(LockPatternFragment.this.getResources().getDimensionPixelSize(R.dimen.rel_lights_bottom_margin) * bottomMarginDefault);
		
		        			((RelativeLayout.LayoutParams)((RelativeLayout)greenLightOn.getParent()).getLayoutParams()).leftMargin = leftMargin;
		        			((RelativeLayout.LayoutParams)((RelativeLayout)greenLightOn.getParent()).getLayoutParams()).rightMargin = leftMargin;
		        			((RelativeLayout.LayoutParams)((RelativeLayout)greenLightOn.getParent()).getLayoutParams()).bottomMargin = bottomMargin;	
		
		        			float lightDefaultWidth = 1.7F;
		        			int lightWidth = (int)(LockPatternFragment.this.getResources().getDimensionPixelSize(R.dimen.lights_width) * lightDefaultWidth);
		            		
		        			float lightDefaultHeight = 1.7F;
		        			int lightHeight = (int)(LockPatternFragment.this.getResources().getDimensionPixelSize(R.dimen.lights_height) * lightDefaultHeight);
		           		        			
		        			greenLightOn.getLayoutParams().width = lightWidth;
		        			greenLightOn.getLayoutParams().height = lightHeight;
		        			
		        			greenLightOff.getLayoutParams().width = lightWidth;
		        			greenLightOff.getLayoutParams().height = lightHeight;
		        			
		        			redLightOn.getLayoutParams().width = lightWidth;
		        			redLightOn.getLayoutParams().height = lightHeight;
		        			
		        			redLightOff.getLayoutParams().width = lightWidth;
		        			redLightOff.getLayoutParams().height = lightHeight;	        		
		        		}		        	
		        	
		        } catch (Exception ex) {ex.printStackTrace();}
		        
				// Runs after the first layout pass, so the measured sizes these methods read are
				// set. The order ends with startKnobAnimations, which makes the root visible.
				new Thread() 
				{
			        @Override
			        public void run() 
			        {			        	
			        	try
			        	{
							applyMiscBackground();
							applyDisplayBackground();
							applyButtonBackgrounds();
							applyBaseBackground();	
							startKnobAnimations(rootView);	

			        	} catch (Exception ex) {ex.printStackTrace();}
			        }
			    }.start();		    			    
		    }
		});
		
		knob.setOnKnobPositionChangeListener
		( new SafeKnob.KnobPositionListener()
		{
			@Override
			public void onKnobPositionChanged
			(SafeKnob knob, float currentPosition, boolean wasChanged, boolean clicked) 
			{
				// Only moves that change the position are handled; clicked is read inside to
				// decide between adding a digit and giving feedback.
				if (wasChanged)
				{
					// Runs before the new value is shown. If both displays are still empty, as at
					// a fresh start or after a check, the pattern, knob angle and lights are reset
					// first.
					clearIfEmpty();
										
					//We'll increment by 10% on each 10th of a rotation, or 36 degrees.
					float rotationCompensation = 6.5F;
					
					// The offset is added toward the direction of turn, so values move to the next
					// multiple of 10 about 6.5 degrees before each 36-degree mark.
					if (currentPosition < 0) {rotationCompensation = -rotationCompensation;}
					
					// Integer division truncates toward zero. Position 30 gives (int)36.5 / 36 =
					// 1, so the value is 10; position -30 gives -36 / 36 = -1, so -10.
					int spinnerValue = (int) (0 + ((int)(currentPosition + rotationCompensation) / 36) * 10);
					float exactSpinnerValue = 0 + (((currentPosition + rotationCompensation) / 36F) * 10);
				
					// Negative turns read upward from 0: -30 degrees shows 10. Positive turns read
					// down from 100: 30 degrees shows 90, and 354 degrees gives 100, which shows
					// 0.
					if (spinnerValue < 0) 
					{
						spinnerValue = Math.abs(spinnerValue);
						exactSpinnerValue = Math.abs(exactSpinnerValue);
					}
					
					else if (spinnerValue == 0)
					{
						spinnerValue = 0;
						exactSpinnerValue = 0;
					}
					
					else	
					{
						spinnerValue = (100 - spinnerValue);
						exactSpinnerValue = (100 - exactSpinnerValue);
					}
					
					String realNumberValue = String.valueOf(spinnerValue);									
					
					spinnerStatus.setText(realNumberValue);
					
					if (clicked)
					{
						// Knob digits are appended as the displayed number, so one knob stop can
						// add one to three digits. For example, 90 adds "90".
						pattern = pattern + realNumberValue;
						
						// In confirm mode each knob click is checked immediately, just as each
						// keypad press is.
						if (confirmMode) {checkPattern();}
					}
						else
						{
							try
							{			
								// The exact value drives the tick. Position 30 gives 100 - 10.139,
								// which is "89.86".
								String spinnerValueString = String.format(java.util.Locale.US, "%.2f", Math.abs(exactSpinnerValue));
								
								DebugLog.logError("SafeLock", "Haptic Feedback: " + spinnerValueString, false, true);
								
								// In a positive turn, a value whose units digit is 8 or 9 (such as
								// "89.86") ticks; in a negative turn, a value whose units digit is
								// 1 or 2 ticks.
								if (rotationCompensation > 0 && spinnerValueString.contains("8.") ||
									rotationCompensation > 0 && spinnerValueString.contains("9.") ||
									rotationCompensation < 0 && spinnerValueString.contains("1.") ||
									rotationCompensation < 0 && spinnerValueString.contains("2."))
								{
									knob.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
								}
												
							} catch (Exception ex) {ex.printStackTrace();}		
							
							if (AppHelper.prefs.getBoolean("enable_vibration_hints", true))
							{
								// Defaults to true. In that mode only the stored pattern's opening
								// value gives a vibration hint.
								boolean firstValueOnly = AppHelper.prefs.getBoolean("enable_vibration_hints_first", true);
								
								DebugLog.logError("SafeLock", "firstValueOnly: " + firstValueOnly, false, true);
								
								// Always tests against "lock_pattern", whatever the intent action.
								// With a stored 903020 and the value 90: in first-value mode,
								// "903020" starts with "90" and vibrates; otherwise any value
								// found in the digits, such as 30, vibrates. 0 never does.
								if (Integer.parseInt(realNumberValue) != 0 && (!firstValueOnly && String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)).contains(realNumberValue))||
									(Integer.parseInt(realNumberValue) != 0 && (firstValueOnly && String.valueOf(AppHelper.prefs.getLong("lock_pattern", 0)).startsWith(realNumberValue))))
								{
									knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									knob.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									
									try
									{									
										// Vibrator.hasVibrator needs API 11, hence the version
										// check before it.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && AppHelper.vibrator != null)
										{
											if (AppHelper.vibrator.hasVibrator())
											{
												AppHelper.vibrator.vibrate(1300);	
											}											
										}
										
									} catch (Exception ex) {ex.printStackTrace();}
								}
							}								
						}
				}				
			}	
		});
		
		return rootView;	
	}

	/**
	 * 
	 * This method instantiates the menu buttons for the current display.
	 * 
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// One default options object is shared by all three icon decodes.
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		int actionIconSize = getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size);
		// Icons are decoded at 1.3 times the action bar icon size, passed alongside the plain
		// size.
		float scalar = (1.3F * getResources().getDimensionPixelSize(R.dimen.media_actionbar_icon_size));
		
		// Id 3 is the submenu. onClick opens it by this id when a menu-tagged keypad button is
		// pressed.
		SubMenu actionsMenu = menu.addSubMenu(0, 3, Menu.NONE, "Actions");
		this.optionsMenu = menu;
		
		try 
		{
			actionsMenu.setIcon(new BitmapDrawable(SvgCache.decodeIcon
					(activity, getString(R.string.ftel_icon_key), "ftel_icon_key", options, false, true, scalar, 
					actionIconSize, true, false)));
			
		} catch (Exception ex) {ex.printStackTrace();}			
		
		MenuItemCompat.setShowAsAction(actionsMenu.getItem(), 
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		// Id 1 saves; id 2 restarts. onOptionsItemSelected switches on these ids.
		MenuItem save = actionsMenu.add(0, 1, Menu.NONE, getString(R.string.lock_screen_configurator_fragment__actionbar__menu___save_pattern));
		
		try 
		{
			save.setIcon(new BitmapDrawable(SvgCache.decodeIcon
					(activity, getString(R.string.ftel_icon_floppy), "ftel_icon_floppy", options, false, true, scalar, 
					actionIconSize, true, false)));
			
		} catch (Exception ex) {ex.printStackTrace();}				
		
		MenuItem reset = actionsMenu.add(0, 2, Menu.NONE, getString(R.string.lock_screen_configurator_fragment__actionbar__menu___restart));
		
		try 
		{
			reset.setIcon(new BitmapDrawable(SvgCache.decodeIcon
					(activity, getString(R.string.fa_refresh), "fa_refresh", options, false, true, scalar, 
					actionIconSize, true, false)));
			
		} catch (Exception ex) {ex.printStackTrace();}
		
		super.onCreateOptionsMenu(menu, inflater);	
		
	    try	        	
	    {
	    	//Store the application context if it has not been set yet.
			if (AppHelper.appContext == null) {AppHelper.appContext = activity.getApplicationContext();}		    	
	        
	    } catch (Exception ex) {ex.printStackTrace();}		
	}

	/**
	 * 
	 * This method handles selection of the menu items.
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try {
			
			// Ids 1 to 3 are consumed and return true. Any other id returns false so the activity
			// can handle it.
			switch (item.getItemId()) 
			{
				//Restart the pattern recording
				case 2:
				{
					resetToLocked();

					break;
				}

				//Save the user's combination
				case 1:
				{
					// An empty pattern, or one longer than a long holds, makes parseLong throw;
					// the catch below then returns false and nothing is saved or shown.
					Long saveEntry = Long.parseLong(pattern);

					if (intent.getAction() == null)
					{
						AppHelper.prefs.edit().putLong("lock_pattern", saveEntry).commit();
					}
					else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("AppPattern"))
					{
						AppHelper.prefs.edit().putLong("app_pattern", saveEntry).commit();
					}
					else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("AppBarPattern"))
					{
						AppHelper.prefs.edit().putLong("app_bar_pattern", saveEntry).commit();
					}					
					
					// Runs even when the action is none of the three, in which case nothing was
					// written but confirm mode starts anyway.
					showSaved();
					
					break;
				}
				
				//Actions submenu
				case 3:
				{				
					
					// Selecting the submenu itself needs no work; returning true lets it open.
					break;
				}
				
				case 4:
				{					
					
					break;
				}
				
				default:
				{
					return false;
				}
			}

			return true;

		} 
			catch (RuntimeException ex) {ex.printStackTrace();}		
			catch (Exception ex) {ex.printStackTrace();}

		return false;
	}	
			
	/*
	 * Gesture detector callbacks.
	 */
			
	@Override
	public boolean onDoubleTap(MotionEvent arg0) 
	{
		// None of the gesture callbacks act on events; each returns false or does nothing. No
		// GestureDetector in this class is built with this listener.
		return false;
	}

	
	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) 
	{
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) 
	{
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
			float arg2, float arg3) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) 
	{
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) 
	{
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) 
	{
		return false;
	}

	@Override
	public void onClick(View view) 
	{	
		try 
		{		
			String currentValue = "";

			// Menu-tagged keypad buttons open the actions submenu instead of adding a digit. This
			// needs optionsMenu to be built already, or the catch swallows the failure.
			if(((CharSequence)view.getTag()).toString().contains("menu"))				
			{
				optionsMenu.performIdentifierAction(3, 0);
			}
				else
				{
		    		// Each digit button's tag is the digit it adds, matching the label set in
		    		// onCreateView.
		    		currentValue = numbersText.getText() + (String)((Button)view).getTag();

		    		if (ComboLockService.soundPlayer != null)
		        	{
		        		ComboLockService.soundPlayer.playSound(3, activity.getApplicationContext());
		        	}

		        	view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

					// The text is set before clearIfEmpty so the display is not empty and the
					// current pattern survives that call.
					numbersText.setText(currentValue);			
		    		
		    		clearIfEmpty();

		    		// The tag is appended to both the display and the pattern, so the pattern also
		    		// holds any earlier knob values.
		    		pattern = pattern + (String)((Button)view).getTag();
		    		
					// A check may clear the displays and the pattern. The next press then starts a
					// new attempt in confirm mode.
					if (confirmMode) {checkPattern();}					
				}			
			
		} catch (Exception ex) {ex.printStackTrace();}		
	}	
}
