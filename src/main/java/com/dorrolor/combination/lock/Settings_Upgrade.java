/*
 * Runs the in-app upgrade store: a list with a paid one-time product, a subscription, an optional
 * native ad row, and actions that earn points toward unlocks. onCreate starts the billing
 * processor and two background threads. The first waits for billing and copies the owned product
 * and subscription lists into the shared verifier. The second renders the action bar, builds the
 * row strings, then posts the adapter and the click listener to the main thread. Actions that
 * leave the app return through onActivityResult, which credits points by request code. The
 * pointsAwarded field carries the outcome: above zero credits that many points, zero means already
 * done, and -1 means pending or failed.
 */
package com.dorrolor.combination.lock;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdChoicesView;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity hosting the upgrade store. Several fields are written from background threads, click
 * handlers and activity results, so the order in which these callbacks run decides what each one
 * sees.
 */
public class Settings_Upgrade extends AppCompatActivity{

	/**
	 * Assigned partway through onCreate, after the billing setup, so any calls made before that
	 * point receive null. Cleared again in onDestroy.
	 */
	Context context = null;
	private BillingProcessor billingProcessor;
	private ListView listView;
	/**
	 * Set only by onBillingInitialized. Both background threads in onCreate poll it, sleeping
	 * about one second between checks.
	 */
	private boolean billingReady = false;
	private Intent intent;
	private Handler handler = new Handler();
	/**
	 * These request codes route results in onActivityResult: share, stop (interrupts the worker
	 * thread) and market install. Any other code goes to the billing processor, the super call and
	 * the Facebook callback manager.
	 */
	private final int shareRequestCode = 1111;
	private final int stopRequestCode = 2222;
	private final int marketRequestCode = 4444;
	/**
	 * Action key chosen by the app-install row that was clicked, such as Action_App_SDStats. It is
	 * broadcast when the market activity returns.
	 */
	private String referrer = "";
	private DisplayMetrics displayMetrics;
	/**
	 * Outcome of the latest point action, shared by the click handler, the dialogs, the rating
	 * listener and the threads. Whichever writes last wins.
	 */
	private int pointsAwarded = 0;
	/**
	 * Points rating bar, assigned by the adapter when the points row is rendered and null before
	 * that. Every later update of the visible point total goes through it.
	 */
	private RatingBar ratingBar = null;
	private LikeView likeView = null;
	/**
	 * Set true only after the user confirms a purchase or subscribe dialog. onBillingError reads
	 * them to retry that flow once, and both are cleared afterwards.
	 */
	boolean proPurchasePending = false;
	boolean subPurchasePending = false;


	/**
	 * Handles every returning activity in this order: billing result, then the interstitial
	 * counter, then the action for the request code. Each step has its own try block, so a failure
	 * in one does not stop the next.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// handleActivityResult returns true when the result belonged to a billing flow. Only
			// results it did not consume reach the superclass.
			if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		try {
			// Counts returning results and shows an interstitial on every fifth one. For example,
			// AdShowCounter goes 0 to 4 over four results; on the fifth the ad is attempted, and
			// the counter resets only if the ad was actually shown, so a failed attempt is retried
			// on the next result. In test mode with the debug account active, counting is skipped
			// and every result attempts the ad.
			if ((AppHelper.prefs.getInt("AdShowCounter", 0) < 4)
					&& !(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive()))
				AppHelper.prefs.edit().putInt("AdShowCounter", AppHelper.prefs.getInt("AdShowCounter", 0) + 1).commit();
			else {
				try {
					if (AppHelper.showFbInterstitial(false,false,false,false,true,true,context))
						AppHelper.prefs.edit().putInt("AdShowCounter", 0).commit();

				}catch (Exception e){e.printStackTrace();}
			}
		}catch (Exception e){e.printStackTrace();}
		try {
			if ((requestCode == shareRequestCode)) {
				// (int)(5 * random) + 1 gives 1 to 5 evenly, so one share in five shows the
				// try-again dialog and earns nothing. The very first share always takes that path,
				// because ShownBluff is still false. The remaining shares show the success dialog.
				if (((int) (5 * Math.random()) + 1) == 1 || !AppHelper.prefs.getBoolean("ShownBluff", false)){
					AppHelper.prefs.edit().putBoolean("ShownBluff", true).commit();
					
					AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.opps_something_went_wrong), getString(R.string.please_try_again_by_inviting_a_different_friend_), context);
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// -1 keeps the shared point logic silent. This dialog's OK button does
					// nothing, so no points are credited.
					pointsAwarded = -1;
					builder.show();
				}
				else {
					// The OK handler reads pointsAwarded when it is tapped, not when the dialog is
					// built. If another action changes the field while the dialog is open, that
					// new value decides what is credited.
					pointsAwarded = 60;
					AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.invitation_successful), getString(R.string.please_note_that_you_can_earn_an_extra_500_points_for_each_friend_that_installs_our_app_), context);
					
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
								if (pointsAwarded > 0){
									// The new total is read, added to and written back through the
									// verifier's preference store. The toast and the rating bar
									// then show the updated total.
									ComboLockService.verifier.putPoint(ComboLockService.verifier.preferenceObfuscator, pointsAwarded + ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
									Toaster.showToast(handler, getString(R.string.you_have_gained_) + pointsAwarded + " points", false);
									if (ratingBar != null)
										ratingBar.setProgress(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
								} else if (pointsAwarded == 0){
									Toaster.showToast(handler, getString(R.string.you_have_already_completed_this_action_no_points_earned_), false);
								}
							} catch (Exception e){e.printStackTrace();}
						}
					});
					builder.show();
				}
				// Counted for every share result, whether or not it earned points. At 50 the click
				// handler stops launching the share and the adapter marks the row with a check.
				AppHelper.prefs.edit().putInt("pts_WhatsAppShareLimit", AppHelper.prefs.getInt("pts_WhatsAppShareLimit", 0) + 1).commit();
			} else if (requestCode == stopRequestCode){
				try {
					// Wakes the like-view thread that registered itself as AppHelper.workerThread
					// and sleeps until interrupted, so it goes on to check page status.
					AppHelper.workerThread.interrupt();
				} catch (Exception e){e.printStackTrace();}
			}
			else if (requestCode == marketRequestCode) {
				// The broadcast is limited to this app's own package and carries the referrer
				// chosen by the clicked row. The rating bar is re-read 2.5 seconds later, once the
				// broadcast has had time to be handled, so the bar shows any points added by it.
				Intent intent = new Intent("dorroLor.INSTALL_REFERRER");
				intent.setPackage(getPackageName());
				intent.putExtra("referrer", referrer);
				context.sendBroadcast(intent);
				AppHelper.handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						try {
							if (ratingBar != null)
								ratingBar.setProgress(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
						} catch (Exception e){e.printStackTrace();}
					}
				}, 2500);
			}
			else if (requestCode == 64207) {
				// Page-like result. If the like was already recorded, the outcome is set to 0 and
				// no toast is shown here. Otherwise a background thread asks
				// AppHelper.isFanOfPage, which keeps that check off the main thread.
				if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_FaceBookPageLike", false))
					pointsAwarded = 0;
				else {
					pointsAwarded = -1;
					// On success this thread credits 300 points once and sets
					// Action_FaceBookPageLike, which makes later attempts count as already done.
					// It posts the rating bar update after 200 ms through the handler, which was
					// created on the main thread.
					new Thread(){
	
						@Override
						public void run() {
							try {
								Intent intent = AppHelper.getFacebookPageIntent(context);
								if (AppHelper.isFanOfPage(context, intent.getStringExtra("page_id"))) {
									pointsAwarded = 300;
									ComboLockService.verifier.preferenceObfuscator.putBoolean("Action_FaceBookPageLike", true);
								} else 
									pointsAwarded = -1;
								
								if (pointsAwarded > 0){
									ComboLockService.verifier.putPoint(ComboLockService.verifier.preferenceObfuscator, pointsAwarded + ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
									Toaster.showToast(handler, getString(R.string.you_have_gained_) + pointsAwarded + " points", false);
									handler.postDelayed(new Runnable(){
	
										@Override
										public void run() {
											try {
												ratingBar.setProgress(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
											} catch (Exception e){e.printStackTrace();}
										}
									}, 200);
								} else if (pointsAwarded == 0){
									Toaster.showToast(handler, getString(R.string.you_have_already_completed_this_action_no_points_earned_), false);
								} else if (pointsAwarded == -1){
									Toaster.showToast(handler, "Page like action not successful, please try again.", false);
								}
							} catch (Exception e){e.printStackTrace();}
						}
	
					}.start();
				}
			} else {
				// Any other request code goes to the Facebook callback manager. Clearing the
				// intent action stops the same launch intent from being acted on again.
				try {
					AppHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
					getIntent().setAction(null);
				} catch (Exception e){e.printStackTrace();}
			}
		} catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Builds the store. Billing starts first, then a thread waits for it. The list view is created
	 * empty, and a second thread fills it in and installs it. The tip dialogs in the finally block
	 * are requested even if setup throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
				
			try {
				// The shared callbackManager must exist before any Facebook dialog opens.
				// onActivityResult forwards unmatched request codes to it.
				FacebookSdk.sdkInitialize(Settings_Upgrade.this);
				AppHelper.callbackManager = CallbackManager.Factory.create();
			}
			catch (Exception e){e.printStackTrace();}
	
			try {
				displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			} catch (Exception e){e.printStackTrace();}
	
			try {
				AppHelper.loadListNativeAd(this);
			} catch (Exception e){e.printStackTrace();}
			
			try {
				AppHelper.showMoPubInterstitial(context, true, true, false);
			} catch (Exception e){e.printStackTrace();}
	
			try {
				// The processor is built with the key string from verifier.getStrings(). Its
				// callbacks keep the verifier's ownedProducts and subscribedProducts lists current
				// and redraw the list so the tick or price rows change.
				billingProcessor =  new BillingProcessor(this, ComboLockService.verifier.getStrings(), new BillingProcessor.IBillingHandler() {
					
					@Override
					public void onProductPurchased(String productId, TransactionDetails details) {
						try {
							proPurchasePending = false;
							subPurchasePending = false;
							Toaster.showToast(handler, getString(R.string.settings_upgrade__text_label__purchase_was_successful_please_close_and_restart_this_app_if_any_issues_are_encountered_), false);
							// The lists are copied into the shared verifier so code outside this
							// activity can read ownership. The adapter then redraws the rows,
							// which rechecks them.
							ComboLockService.verifier.ownedProducts = billingProcessor.listOwnedProducts();
							ComboLockService.verifier.subscribedProducts = billingProcessor.listOwnedSubscriptions();
							((StoreListAdapter) listView.getAdapter()).notifyDataSetChanged();
						} catch (Exception e){e.printStackTrace();}
	
					}
					
					@Override
					public void onBillingInitialized() {
						billingReady = true;
					}
					
					@Override
					public void onBillingError(int errorCode, Throwable error) {
						try {
							if (DebugUtils.isDebugAccountActive())
								Toaster.showToast(handler, "onBillingError: " + Integer.toString(errorCode), true);
							// Retries once after an error. If a pro purchase was pending and the
							// product is still not owned, purchase starts again, and the same
							// happens for a pending subscription. The finally blocks clear both
							// flags, so a second error does not start a third attempt.
							if (proPurchasePending) {
								if (!billingProcessor.isPurchased(ComboLockService.verifier.getAppVersionString(1))) { 
									try {
										billingProcessor.purchase(Settings_Upgrade.this, ComboLockService.verifier.getAppVersionString(1));
									} catch (Exception e){e.printStackTrace();}
									finally {
										proPurchasePending = false;
										subPurchasePending = false;
									}
								}
							} else if (subPurchasePending) {
								if (!billingProcessor.isSubscribed(ComboLockService.verifier.getAppVersionString(2))) { 
									try {
										billingProcessor.subscribe(Settings_Upgrade.this, ComboLockService.verifier.getAppVersionString(2));
									} catch (Exception e){e.printStackTrace();}
									finally {
										proPurchasePending = false;
										subPurchasePending = false;
									}
								}
							}
							((StoreListAdapter) listView.getAdapter()).notifyDataSetChanged();
						} catch (Exception e){e.printStackTrace();}
					}
					
					@Override
					public void onPurchaseHistoryRestored() {
						try {
							for (String sku : billingProcessor.listOwnedProducts())
								DebugUtils.DebugLog.logDebug("Billing", "Owned Managed Product: " + sku, true, true);
							ComboLockService.verifier.ownedProducts = billingProcessor.listOwnedProducts();
							ComboLockService.verifier.subscribedProducts = billingProcessor.listOwnedSubscriptions();
							((StoreListAdapter) listView.getAdapter()).notifyDataSetChanged();
						} catch (Exception e){e.printStackTrace();}
					}
					
					
				});
			}
			catch (Exception e){e.printStackTrace();}
			finally {
				// Runs even if building the processor threw. In that case billingReady stays
				// false, the wait uses its full time, and only the license tier is resolved.
				new Thread(){
					
					@Override
					public void run() {
						try {
							int timer = 0;
							// Waits at most about 12 seconds. After each one-second sleep the
							// timer goes 0 up to 11, and the sleep that finds it above 10 ends the
							// loop.
							while (!billingReady){
								try {
									DebugUtils.DebugLog.logDebug("Billing", "Waiting for billing response, please wait.", false, true);
									Thread.sleep(1000);
									if (timer > 10)
										break;
									else
										timer++;
								}
								catch (Exception e){e.printStackTrace();}
							}
							if (billingReady) {
								try {
									DebugUtils.DebugLog.logDebug("Billing", "Billing Api is now ready", false, true);
									for (String sku : billingProcessor.listOwnedProducts())
										DebugUtils.DebugLog.logDebug("Billing", "Owned Managed Product: " + sku, false, true);
									ComboLockService.verifier.ownedProducts = billingProcessor.listOwnedProducts();
									ComboLockService.verifier.subscribedProducts = billingProcessor.listOwnedSubscriptions();
								} catch (Exception e){e.printStackTrace();}
							}
							try {
								// The license tier is resolved whether or not billing came up. It
								// is resolved again from the list-building thread when the ad row
								// is decided.
								ComboLockService.verifier.resolveLicenseTier(context);
							} catch (Exception e){e.printStackTrace();}
						} catch (Exception e){e.printStackTrace();}
						
					}
					
				}.start();
			}

	
			// context, intent and listView are set here, before the UI thread starts, because that
			// thread and its posted runnables all use them.
			intent = getIntent();
			
			context = this;
			
			listView = new ListView(context);
			
			listView.setBackgroundColor(Color.WHITE);
			
			
			// Does the slow work off the main thread: bitmap rendering, the billing wait and SKU
			// lookups. Only view changes are posted back to the main thread.
			new Thread(){
				
				@Override
				public void run() {
					
					try { 
						final BitmapFactory.Options options = BitmapHelper.createDecodeOptions();
						
						try {
							
							// SvgCache bitmaps are static and shared, so they are rendered only
							// while still null. Later store openings reuse them.
							if (AppHelper.displayMetrics == null)
								AppHelper.displayMetrics = getResources().getDisplayMetrics();
							
							if (SvgCache.actionBarBackground == null) {
								if (!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false))
									SvgCache.actionBarBackground = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", getResources().getDisplayMetrics().widthPixels, 0, false);
								else
									SvgCache.actionBarBackground = BitmapHelper.loadTexture(options, context.getApplicationContext(), 2);
								
								
								// Scales the bitmap evenly so it fits both the action bar height
								// and the screen width. For example, a 1080x300 bitmap with a 168
								// px bar on a 1080 px screen gives factors 0.56 and 1.0. The
								// smaller factor, 0.56, is used, giving about 605x168.
								float scaleToFitHeight = context.getResources().getDimension(R.dimen.actionbar_height) / SvgCache.actionBarBackground.getHeight();

					            float width = (float) AppHelper.displayMetrics.widthPixels / (float) SvgCache.actionBarBackground.getWidth();
	

					            scaleToFitHeight = (float) Math.min(width, scaleToFitHeight);
					            
					            SvgCache.actionBarBackground =  BitmapHelper.scaleBitmap(SvgCache.actionBarBackground, scaleToFitHeight, scaleToFitHeight);
							}
							if (SvgCache.numberScreenBitmap == null) {
								SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", getResources().getDisplayMetrics().widthPixels, 0, false);
							}
							
						} catch (Resources.NotFoundException e)
						{
							e.printStackTrace();
						}
	
						((Settings_Upgrade)context).runOnUiThread(new Runnable(){
	
							// Runs on the main thread because it changes the action bar. The
							// finally block always installs listView as the content view, even if
							// the action bar setup fails.
							@Override
							public void run() {
								try {
									try {
										LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										View webViewLayout = inflater.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", context.getPackageName())), null);
										webViewLayout.setBackgroundColor(Color.WHITE);
										
										ActionBar actionBar = getSupportActionBar();
										
										// Shows only the custom view, so the inflated action_bar
										// layout replaces the default title and icons.
										actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
										
										actionBar.setDisplayShowCustomEnabled(true);
										
										View logoView = (View) inflater.inflate(getResources().getLayout(R.layout.action_bar), null);
	
										RelativeLayout digitalLedLayout = (RelativeLayout) logoView.findViewById(R.id.relDigitalLed);
	
										TextView text = (TextView) logoView.findViewById(R.id.txtInfo);
	
										ImageButton logo = (ImageButton) logoView.findViewById(R.id.logo);
	
										ImageView imgBackIndicator = (ImageView) logoView.findViewById(R.id.imgBackIndicator);
										
										ImageView imgDigitalScreenReflection = (ImageView) logoView.findViewById(R.id.imgDigitalScreenReflection);
										
										ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
										
										getSupportActionBar().setCustomView(logoView, params);
										
										text.setText(getTitle());
										text.setSelected(true);
										text.setTypeface(DebugUtils.getFont(context, 0));
										text.setTextColor(BitmapHelper.stripAlpha(SvgCache.getThemeTextColor(getApplicationContext())));
	
										// The underlay text repeats the title with the same font,
										// so the layers of the action bar view line up.
										TextView underlayNumbersTextView = (TextView) logoView.findViewById(R.id.txtUnderlayNumbers);
										underlayNumbersTextView.setText(getTitle());
										underlayNumbersTextView.setTypeface(DebugUtils.getFont(context, 0));
										
										try {
							        		// The back indicator icon is decoded to the material
							        		// action button's minimum width and height.
							        		int height = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
							        		float width = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
											
											imgBackIndicator.setImageBitmap(SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_left_open_big), "ftel_icon_left_open_big", options, false, true, width, height, false, false));
	
											imgDigitalScreenReflection.setImageBitmap(BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap));
											
											digitalLedLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
											actionBar.setBackgroundDrawable(new BitmapDrawable(SvgCache.actionBarBackground));
										} catch (Exception e){e.printStackTrace();}
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								} finally {
									try {
										((Settings_Upgrade)context).setContentView(listView);
									} catch (Exception e) {e.printStackTrace();}
								}
							}
	
						});
	
						// This thread has its own wait, with the same timing as the billing
						// thread, so the SKU lookups below start only after billing is ready or
						// about 12 seconds have passed.
						try {
							int timer = 0;
							while (!billingReady){
								Thread.sleep(1000);
								if (timer > 10)
									break;
								else
									timer++;
							}
						}
						catch (Exception e){e.printStackTrace();}
						
	
						PackageManager pManager = getPackageManager();
	
						pManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
	
						final ArrayList<String> list = new ArrayList<String>();
	
						// Row order is fixed because later code reads rows by position. Index 0 is
						// the header, 1 the pro product, and 2 the subscription when billing rows
						// are built. The last three rows are the app-install offers.
						list.add(getString(R.string.available_addons));
	
						try
						{
							// When verifier.AppManager(2, "", ...) returns true, only the
							// not-available pro row is added, and no subscription row follows at
							// index 2.
							if (!ComboLockService.verifier.AppManager(2, "", context.getPackageManager())) {
								SkuDetails proSku = billingProcessor.getPurchaseListingDetails(ComboLockService.verifier.getAppVersionString(1));
								// Only a listing whose productId matches the expected id, ignoring
								// case, gets a tick or a price. The state defaults to Canceled
								// when there are no transaction details, so such a product shows
								// its price.
								if ((proSku !=null) && (proSku.productId.equalsIgnoreCase(ComboLockService.verifier.getAppVersionString(1)))) {
									
									TransactionDetails details = billingProcessor.getPurchaseTransactionDetails(proSku.productId);
									
									PurchaseInfo.PurchaseState purchaseState =  PurchaseInfo.PurchaseState.Canceled;
									
						
									if (details != null)
									{
										purchaseState = details.purchaseInfo.parseResponseData().purchaseState;
									}
									
									// The tick needs both isPurchased and a parsed state of
									// PurchasedSuccessfully. Anything else shows the price text.
									if (billingProcessor.isPurchased(ComboLockService.verifier.getAppVersionString(1))
											&& purchaseState == PurchaseInfo.PurchaseState.PurchasedSuccessfully) {
										list.add(getString(R.string.combination_lock_pro_tick));
									} else  list.add(getString(R.string.combination_lock_pro) + " (" + proSku.priceText + ")");
								} else {
									list.add(getString(R.string.combination_lock_pro_not_yet_available_));
								}
								
								SkuDetails subSku = billingProcessor.getSubscriptionListingDetails(ComboLockService.verifier.getAppVersionString(2));
								if ((subSku != null) && (subSku.productId.equalsIgnoreCase(ComboLockService.verifier.getAppVersionString(2)))) {
									
									
									TransactionDetails details = billingProcessor.getPurchaseTransactionDetails(subSku.productId);
									
									PurchaseInfo.PurchaseState purchaseState = PurchaseInfo.PurchaseState.Canceled;
									
						
									if (details != null)
									{
										purchaseState = details.purchaseInfo.parseResponseData().purchaseState;
									}
									
									// The subscription shows a tick only if it is subscribed and
									// its state is neither SubscriptionExpired nor Canceled. Both
									// other branches show the same price text.
									if (billingProcessor.isSubscribed(ComboLockService.verifier.getAppVersionString(2)) && purchaseState != PurchaseInfo.PurchaseState.SubscriptionExpired
											&& purchaseState != PurchaseInfo.PurchaseState.Canceled) {
										list.add(getString(R.string.combination_lock_sub_tick));
									} else if (purchaseState == PurchaseInfo.PurchaseState.SubscriptionExpired) {
										list.add(getString(R.string.combination_lock_sub) + " (" + subSku.priceText + ")");
									} else list.add(getString(R.string.combination_lock_sub) + " (" + subSku.priceText + ")");
								} else {
									list.add(getString(R.string.combination_lock_sub_not_yet_available_));
								}
							} else {
								list.add(getString(R.string.combination_lock_pro_not_yet_available_));
							}
						} catch (Exception e){e.printStackTrace();}
	
						// The literal "native_ad" is a marker row that the adapter replaces with
						// the ad. It is added only for the Lite tier, or in test mode with the
						// debug account active.
						if ((ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite"))
								|| (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) {
							list.add("native_ad");
						}
						
						// A single space keeps the row non-empty, since the adapter's constructor
						// takes each row's first character.
						list.add(" ");
						
						list.add(getString(R.string.earn_points_to_upgrade));
						list.add(getString(R.string.points));
						list.add(getString(R.string.invite_whatsapp_friends_60_pts_each_));
						list.add(getString(R.string.invite_facebook_friends_50_pts_each_));
						list.add(getString(R.string.share_our_facebook_page_300_pts_));
						list.add(getString(R.string.like_our_facebook_page_300_pts_));
						// The three install offers are added only under the same AppManager test
						// as the billing rows. The click handler and the adapter find them by
						// counting back from the end of the list.
						if (!ComboLockService.verifier.AppManager(2, "", context.getPackageManager())) {
							list.add(getString(R.string.get_app_boomcap_player_1000_pts_));
							list.add(getString(R.string.get_app_sd_card_stats_300_pts_));
							list.add(getString(R.string.get_app_speaker_box_1000_pts_));
						}
	
						// Posted to the handler, which belongs to the main thread, because
						// adapters and listeners must be set there.
						handler.post(new Runnable(){
	
							@Override
							public void run() {
								try {
									if (list != null) {
										// The click listener captures this adapter, so purchase
										// and consume actions can redraw the same rows.
										final StoreListAdapter adapter = new StoreListAdapter(Settings_Upgrade.this, list);
										listView.setAdapter(adapter);
										listView.setSelection(0);
		
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
		
										    @Override
											public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {  
												
												try {
													DebugUtils.DebugLog.logDebug("Upgrade Store", "Item Clicked: " + list.get(position), true, true);

													// Pro row. With the product owned, the debug account
													// is offered a consume to test repurchase, and other
													// users get a toast. With it not owned, the purchase
													// dialog opens with the listing's price and
													// description.
													if (position == 1){
														if (!ComboLockService.verifier.AppManager(2, "", context.getPackageManager())) {
														
															if (billingProcessor.isPurchased(ComboLockService.verifier.getAppVersionString(1))) {
												
																if (DebugUtils.isDebugAccountActive()) { 
																	AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.item_already_owned),getString(R.string.you_have_already_purchased_this_item_would_you_like_to_consume_and_make_it_available_for_purchase_again_), context);
													
																	
																	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				try {
																					billingProcessor.consumePurchase(ComboLockService.verifier.getAppVersionString(1));
																					Toaster.showToast(handler, getString(R.string.item_consumed_you_can_now_re_purchase_), false);
																					adapter.notifyDataSetChanged();
																				} catch (Exception e){e.printStackTrace();}
																			} finally {
																				try {
																					dialog.dismiss();
																				} catch (Exception e){e.printStackTrace();}
																			}
																		}
																	});
																	
																	
																	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				dialog.dismiss();
																			} catch (Exception e){e.printStackTrace();}
																		}
																	});
																
																	builder.show();
																}
																else 
																	Toaster.showToast(handler, getString(R.string.you_have_already_purchased_this_item_), false);
															}
															else {
			
																// The flags are cleared before the dialog opens, so
																// a cancelled dialog leaves no retry pending for
																// onBillingError.
																proPurchasePending = false;
																subPurchasePending = false;
																
																SkuDetails sku = billingProcessor.getPurchaseListingDetails(ComboLockService.verifier.getAppVersionString(1));
	
	
																AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.combination_lock_pro) + " (" + sku.priceText + ")", sku.description, context);
													
																builder.setPositiveButton(getString(R.string.activity__dialog__purchase_), new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				try {
																					// Set before purchase starts, so an error callback
																					// during the flow knows to retry the pro product.
																					proPurchasePending = true;
																					billingProcessor.purchase(Settings_Upgrade.this, ComboLockService.verifier.getAppVersionString(1));
																					adapter.notifyDataSetChanged();
																				} catch (Exception e){e.printStackTrace();}
																			} finally {
																				try {
																					dialog.dismiss();
																				} catch (Exception e){e.printStackTrace();}
																			}
																		}
																	});
																builder.setNegativeButton(getString(R.string.activity__dialog__no_), new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				dialog.dismiss();
																			} catch (Exception e){e.printStackTrace();}
																		}
																	});
	
																builder.show();
																
															}
														}else 
															Toaster.showToast(handler, getString(R.string.this_item_is_not_currently_available_for_purchase_), false);
													}
													
													else if (position == 2){
														
														
														if (!ComboLockService.verifier.AppManager(2, "", context.getPackageManager())) {
															// Subscription row. It reads the state the same way
															// the list builder does, so the tick test here
															// matches the row's text.
															TransactionDetails details = billingProcessor.getPurchaseTransactionDetails(ComboLockService.verifier.getAppVersionString(2));
															
															PurchaseInfo.PurchaseState purchaseState =  PurchaseInfo.PurchaseState.Canceled;
																				
															if (details != null)
															{
																purchaseState = details.purchaseInfo.parseResponseData().purchaseState;
															}
															
															if (billingProcessor.isSubscribed(ComboLockService.verifier.getAppVersionString(2))
																	&& purchaseState != PurchaseInfo.PurchaseState.SubscriptionExpired
																	&& purchaseState != PurchaseInfo.PurchaseState.Canceled) {
																if (DebugUtils.isDebugAccountActive()) {
																	AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.item_already_owned),getString(R.string.you_have_already_purchased_this_item_would_you_like_to_consume_and_make_it_available_for_purchase_again_), context);
													
																	
																	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				try {
																					billingProcessor.consumePurchase(ComboLockService.verifier.getAppVersionString(2));
																					Toaster.showToast(handler, getString(R.string.item_consumed_you_can_now_re_purchase_), false);
																					adapter.notifyDataSetChanged();
																				} catch (Exception e){e.printStackTrace();}
																			} finally {
																				try {
																					dialog.dismiss();
																				} catch (Exception e){e.printStackTrace();}
																			}
																		}
																	});
																
																	
																	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				dialog.dismiss();
																			} catch (Exception e){e.printStackTrace();}
																		}
																	});
																	
																	builder.show();
																}
																else 
																	Toaster.showToast(handler, getString(R.string.you_have_already_purchased_this_item_), false);
															}
															else {
				
																proPurchasePending = false;
																subPurchasePending = false;
																
																SkuDetails sku = billingProcessor.getSubscriptionListingDetails(ComboLockService.verifier.getAppVersionString(2));
	
	
																AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.combination_lock_sub) + " (" + sku.priceText + ")", sku.description, context);
													
																builder.setPositiveButton(getString(R.string.activity__dialog__purchase_), new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				try {
																					// Marks a pending subscription before subscribe
																					// starts, so onBillingError can retry it once.
																					subPurchasePending = true;
																					billingProcessor.subscribe(Settings_Upgrade.this, ComboLockService.verifier.getAppVersionString(2));
																					adapter.notifyDataSetChanged();
																				} catch (Exception e){e.printStackTrace();}
																			}
																			finally {
																				try {
																					dialog.dismiss();
																				} catch (Exception e){e.printStackTrace();}
																			}
																		}
																	});
																builder.setNegativeButton(getString(R.string.activity__dialog__no_), new DialogInterface.OnClickListener() {
													
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				dialog.dismiss();
																			} catch (Exception e){e.printStackTrace();}
																		}
																	});
	
																builder.show();
																
															}
														} else Toaster.showToast(handler, getString(R.string.this_item_is_not_currently_available_for_purchase_), false);
													}
													else if (position >3){
														// Rows above index 3 are point actions. The rating
														// listener is replaced on every such click, and it
														// reacts only to changes made in code (fromUser
														// false), such as the setProgress calls after points
														// are credited.
														if (ratingBar != null)
															ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
																@Override
																public void onRatingChanged(
																		RatingBar ratingBar,
																		float rating, boolean fromUser) {
																	if (!fromUser){
																		try {
																			adapter.notifyDataSetChanged();
																			// Verifier flags 1, 2 and 3 are checked in that
																			// order, so only the first one that is set shows its
																			// tip.
																			if (ComboLockService.verifier.getAppVersionBool(ComboLockService.verifier.preferenceObfuscator, 1)) {
																				AppHelper.showTipDialog(getString(R.string.congrats_you_have_just_gained_5_stars), "hide_last_reward_tips", context);
																			} else if (ComboLockService.verifier.getAppVersionBool(ComboLockService.verifier.preferenceObfuscator, 2)) {
																				AppHelper.showTipDialog(getString(R.string.congrats_you_have_just_gained_3_stars), "hide_second_reward_tips", context);
																			} else if (ComboLockService.verifier.getAppVersionBool(ComboLockService.verifier.preferenceObfuscator, 3)) {
																				AppHelper.showTipDialog(getString(R.string.congrats_you_have_just_gained_2_stars), "hide_first_reward_tips", context);
																			}
																		} catch (Exception e) {e.printStackTrace();}
																	}
																}
			
															});

														// Reset to 0 first. Branches that start an outside
														// flow set -1 so the shared tail below stays silent,
														// and a row that matches no branch ends with the
														// already-completed toast.
														pointsAwarded = 0;
														
														if (list.get(position).equals(getString(R.string.invite_whatsapp_friends_60_pts_each_))){
															// Share is offered until 50 shares are counted. Past
															// that, the outcome stays 0.
															if (AppHelper.prefs.getInt("pts_WhatsAppShareLimit", 0) < 50) {
																Intent i = new Intent(android.content.Intent.ACTION_SEND);
																// Sends plain text straight to a fixed
																// contact-picker component, through a chooser. The
																// result returns with shareRequestCode.
																i.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"));
																
																i.setType("text/plain"); //Plain text
																
																// The store link carries the device's ANDROID_ID as
																// the referrer parameter.
																i.putExtra(android.content.Intent.EXTRA_TEXT,  getString(R.string.whatsapp_social_message) + "\n\n https://play.google.com/store/apps/details?id=com.dorrolor.combination.lock&referrer=" + Secure.getString(context.getContentResolver(),
																        Secure.ANDROID_ID));
																
																startActivityForResult(Intent.createChooser(i, getString(R.string.share_combination_lock)), shareRequestCode);
																pointsAwarded = -1;
							
															}
															else pointsAwarded = 0;
														}
														else if (list.get(position).equals(getString(R.string.invite_facebook_friends_50_pts_each_))){
															// Facebook invites are allowed while fewer than 200
															// are counted. A background thread fetches the
															// access token if none is being tracked, then posts
															// the note dialog to the main thread.
															if (AppHelper.prefs.getInt("pts_FacebookInviteLimit", 0) < 200) {
																pointsAwarded = -1;
																new Thread(){
													
																	@Override
																	public void run() {
																		try {
																			if (AppHelper.accessTokenTracker == null)
																				AppHelper.fetchAccessToken(context);
																			
																				handler.post(new Runnable(){
																				
																				    @Override
																				    public void run() {
																				    	try {
																				    		final Dialog inviteDialog = AppHelper.createTipDialog("Invitation Notes", "You will gain 300 points each time a friend accepts your App Invite.", context);

																							Button okButton = (Button) inviteDialog.findViewById(context.getResources().getIdentifier("btnOK", "id", getPackageName()));
																							okButton.setText(getString(R.string.activity__dialog__ok_));
																							okButton.setOnClickListener(new View.OnClickListener(){
												
																						        @Override
																						        public void onClick(View v) {
																						        	try {
																						        		try {
																						        			if (AppHelper.prefs.getString("referralIDLevel2", null) != null && !AppHelper.prefs.getString("referralIDLevel2", "null").equalsIgnoreCase("null"))
																						        			{
																						        				AppHelper.prefs.getString("referralIDLevel2", "");
																						        			}
																						        		} catch (Exception e){e.printStackTrace();}
																						        			
																						        		int idx = (int) (6*Math.random()) + 1;
																						        			
																										String fbImageURI = "http://media.example/images/app_invite_image_" + 1 + ".png";
																										// The invite dialog opens only if
																										// AppInviteDialog.canShow reports it can. The note
																										// dialog is dismissed either way.
																										if ((AppInviteDialog.canShow())) {
																											AppInviteContent content = new AppInviteContent.Builder()
																												    .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
																												    .setPreviewImageUrl(fbImageURI)
																												    .build();
																											new AppInviteDialog((Activity)context).show(content);
																										}
																						        	} catch (Exception e){e.printStackTrace();}
																						        	finally {
																						        		inviteDialog.dismiss();
																						            }
																						        }
																						    });
																							inviteDialog.show();
																																							

																							// The panel is looked up and animated after show(),
																							// when the dialog's views exist.
																							LinearLayout greetingsPanel = (LinearLayout) inviteDialog.findViewById(context.getResources().getIdentifier("dialogParent", "id", getPackageName()));
																							Animation sgAni = AnimationUtils.loadAnimation(context, R.anim.contextmenu_anim);
																							greetingsPanel.startAnimation(sgAni);
																						} catch (Exception e) {e.printStackTrace();}
																		
																				    }
																				});
																		} catch (Exception e){e.printStackTrace();}
													
																	}
													
																}.start();
															}
														}
														else if (list.get(position).equals(getString(R.string.share_our_facebook_page_300_pts_))){
															// 2400000 ms is 40 minutes. On first use the stamp
															// is set to now and the wait to 0.
															long differenceInMilliseconds = 2400000;
				
															if (!AppHelper.prefs.contains("pts_lastFBShareAt")) {
																AppHelper.prefs.edit().putLong("pts_lastFBShareAt", System.currentTimeMillis()).commit();
																differenceInMilliseconds = 0;
															}
				
															// The && binds tighter than ||. The test passes if
															// fewer than 5 shares are counted, or if more than
															// 40 minutes have passed since the stamp and fewer
															// than 10 are counted. So the first five clicks
															// always pass, and later clicks need the wait.
															if (((System.currentTimeMillis() - AppHelper.prefs.getLong("pts_lastFBShareAt", 0)) > (differenceInMilliseconds)) && AppHelper.prefs.getInt("pts_FBShareCountLimit", 0) < 10 || AppHelper.prefs.getInt("pts_FBShareCountLimit", 0) < 5) {
				
																Bundle params = new Bundle();
				
																params.putString("name", "Combination Lock - Secure your device with confidence.");
				
																params.putString("caption", "People guessing your smart phone password, pin or lock pattern is now a thing of the past.");
				
																params.putString("message", "Currently using this lock screen app to protect my smart phone. It allows you to create complex password combinations thats easy for you to remember but almost impossible for anyone else to crack. So if you're ever worried about people guessing your password then this app certainly takes care of that.");
				
																params.putString("description", "Combination Lock allows you to create complex password combinations to secure your Android device.");
				
																params.putString("link", "https://play.google.com/store/apps/details?id=com.dorrolor.combination.lock");
				
																params.putString("picture", "https://cdn.example/share_picture.png");
																AppHelper.postToTimeline(context, handler, params);
																
																// A batch of five passes without waiting. The click
																// that finds pts_FBShareCount at 5 restarts the
																// 40-minute stamp, resets the batch count and earns
																// nothing, though both counters still increase
																// below.
																if (AppHelper.prefs.getInt("pts_FBShareCount", 0) >=  5)
																{
																	AppHelper.prefs.edit().putLong("pts_lastFBShareAt", System.currentTimeMillis()).commit();
																	AppHelper.prefs.edit().putInt("pts_FBShareCount", 0).commit();
																	
																	Toaster.showToast(handler, getString(R.string.you_have_completed_this_action_5_times_so_far_you_must_wait_atleast_40_mins_before_you_can_use_this_action_to_get_points_again_), false);
																	pointsAwarded = -1;

																}
																else pointsAwarded = 300;
																
																AppHelper.prefs.edit().putInt("pts_FBShareCount", AppHelper.prefs.getInt("pts_FBShareCount", 0) + 1).commit();
																AppHelper.prefs.edit().putInt("pts_FBShareCountLimit", AppHelper.prefs.getInt("pts_FBShareCountLimit", 0) + 1).commit();
															}
															else if (AppHelper.prefs.getInt("pts_FBShareCountLimit", 0) >=  10) {
																// Ten counted shares close the action, which gives
																// the already-completed toast. Below ten, a click
																// inside the wait gets the wait toast instead.
																pointsAwarded = 0;
															} else { 
																Toaster.showToast(handler, getString(R.string.you_have_completed_this_action_5_times_so_far_you_must_wait_atleast_40_mins_before_you_can_use_this_action_to_get_points_again_), false);
																pointsAwarded = -1;
															}
														}
														else if (list.get(position).equals(getString(R.string.like_our_facebook_page_300_pts_))){
															// nothing to do for this row
														}
														else if (position == adapter.items.size() - 3) {
															// Install offers are matched by position from the
															// end: size-3, size-2 and size-1. An offer whose
															// action flag is already set leaves the outcome 0
															// and so gets the already-completed toast.
															referrer = "";
															if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_BoomPlayer", false)) {
																referrer = "Action_App_BoomPlayer";
																((Activity) context).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dorroLor.beatbox.media.flash&referrer=Action_App_BoomPlayer")), marketRequestCode);
																pointsAwarded = -1;
															}
														}
														else if (position == adapter.items.size() - 2) {
															if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_SDStats", false)) {
																referrer = "Action_App_SDStats";
																((Activity) context).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorroLor.sd.stat&referrer=Action_App_SDStats")), marketRequestCode);
																pointsAwarded = -1;
															}
														}
														else if (position == adapter.items.size() - 1) {
															if (!ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_SpeakerBox", false)) {
																referrer = "Action_App_SpeakerBox";
																((Activity) context).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorroLor.wallpaper.speaker.box&referrer=Action_App_SpeakerBox")), marketRequestCode);
																pointsAwarded = -1;
															}
														}
														
														// Shared tail for actions that finish at once, which
														// here means only the page share. Outcomes of -1 are
														// settled later in onActivityResult or a worker
														// thread.
														if (pointsAwarded > 0){
															ComboLockService.verifier.putPoint(ComboLockService.verifier.preferenceObfuscator, pointsAwarded + ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
																Toaster.showToast(handler, getString(R.string.you_have_gained_) + pointsAwarded + " points", false);
																ratingBar.setProgress(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
														} else if (pointsAwarded == 0)
															Toaster.showToast(handler, getString(R.string.you_have_already_completed_this_action_no_points_earned_), false);
													}
												} catch (Exception e){e.printStackTrace();}
											}		 
										});
												
									}
							
								} catch (Exception e){e.printStackTrace();}
	
	
							}
						});
	
					} catch (Exception e){e.printStackTrace();}
	
	
				}
			}.start();
	
	
	    } catch (Exception e){ e.printStackTrace(); }
		finally {
			
			// Each tip has its own hide key, so the user can dismiss them separately.
			try {
				AppHelper.showTipDialog(getString(R.string.welcome_to_the_upgrade_store) + getString(R.string.upgrade_store_message), "hide_in_app_tips", context);
			} catch (Exception e){e.printStackTrace();}
			
			try {
				AppHelper.showTipDialog(getString(R.string.upgrade_store_tips), "hide_points_scheme_tips", context);
			} catch (Exception e){e.printStackTrace();}
			
		}

    }

	/**
	 * Runs after every return, including from billing and share flows. It rechecks ownership and
	 * wakes any waiting like-view thread. If the refresh throws, it returns before the interrupt.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		
		try {
			// Only the owned product list is refreshed here. Redrawing the adapter updates the pro
			// row's tick.
			ComboLockService.verifier.ownedProducts = billingProcessor.listOwnedProducts();
			((StoreListAdapter) listView.getAdapter()).notifyDataSetChanged();
		} catch (Exception e){e.printStackTrace();return;}
		
		try
		{
			// Wakes the like-view thread registered in AppHelper.workerThread, so it checks the
			// page-like status after the user returns.
			AppHelper.workerThread.interrupt();
		} catch (Exception e){}
	}


	
	@Override
	protected void onPause() {
		super.onPause();


	}

	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		} catch (Exception e) {e.printStackTrace();}
		// Keeps AppHelper's shared context pointed at the application context, which outlives this
		// activity.
		AppHelper.appContext = getApplicationContext();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		try {
			finish();
		} catch (Exception e){e.printStackTrace();}
	}


	@Override
	protected void onDestroy() {
		
		try {
			// The billing processor is released before super.onDestroy. The fields are cleared
			// afterwards.
			if (billingProcessor != null)
				billingProcessor.release();
		}
		catch (Exception e) {e.printStackTrace();}

		
		super.onDestroy();
		context = null;
		intent = null;
		
	}

	
    /**
     * Adapter for the store list. It builds every row in code, choosing the row type by position
     * and text. It also reads activity state such as billingProcessor, displayMetrics and the
     * point totals.
     */
    public class StoreListAdapter extends ArrayAdapter<String> {

        /**
         * The same list the click listener indexes, so positions line up between rendering and
         * clicking.
         */
        private ArrayList<String> items;

        /**
         * Maps each distinct first character to the lowest index of a row starting with it.
         */
        HashMap<String, Integer> firstCharIndex;

        String[] sectionLetters;
        
        /**
         * Text size in pixels taken from the first TextView built. Rows divide it by density
         * before calling setTextSize.
         */
        float baseTextSize = 0;
        
        /**
         * The most recent AdChoicesView made for the native ad row.
         */
        AdChoicesView adChoicesView = null;

        /**
         * Constructor
         * @param context The current context.
         * @param items The rows of the store list.
         */
        public StoreListAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
            this.items = items;

            try {
                firstCharIndex = new HashMap<String, Integer>();

                // Looping from the end means earlier rows overwrite later ones. For example, rows
                // "A","B","A" leave A mapped to 0 and B to 1.
                for (int x = items.size() - 1; x >= 0; x--) {
                    String s = items.get(x);
                    // get the first char
                    firstCharIndex.put(s.substring(0, 1), x);

                }

                Iterator<String> iterator = firstCharIndex.keySet().iterator();
                ArrayList<String> list = new ArrayList<String>();
                while (iterator.hasNext())
                    list.add(iterator.next());

                // The keys are sorted, so sectionLetters is in ascending order.
                Collections.sort(list);

                // store all section letters in an array
                sectionLetters = new String[list.size()];
                list.toArray(sectionLetters);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a new row for each call. The row type is decided in order: header at 0, the
         * native_ad marker, positions 1 and 2, the earn-points header, the points row, then action
         * rows. If anything fails, the row is hidden with GONE.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LinearLayout rowLayout = null;


            try {
                if ((Build.CPU_ABI.contains("armeabi-v6")) || (Build.CPU_ABI.equalsIgnoreCase("armeabi")))
                	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY); 
                else
                	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY); 

			
				DebugUtils.DebugLog.logWarning("Engine", "Getting list view content.", false, true);
                final String s = items.get(position);

                rowLayout = new LinearLayout(context);
				try { 
					// Row height is 45 dp rounded to the nearest pixel. At density 2.0 that is
					// 90.5, giving 90 px. The 4 dp side padding is truncated instead.
					int pixels = (int) (45 * displayMetrics.density + 0.5f);
					rowLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels ));
					pixels = (int) (4 * displayMetrics.density);
					rowLayout.setPadding(pixels, 0, pixels, 0);
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);

					
				} catch (Exception e) {e.printStackTrace();}
                
	                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                
	                params.gravity = Gravity.CENTER_VERTICAL;
	                
	                TextView txt = new TextView(context);
	                
	                
	               
	                final TextView description = new TextView(context);
	                
	                
	                
	                rowLayout.addView(txt, params);
					
					// Set only once, from the first row's default size, so later size changes do
					// not compound.
					if (baseTextSize == 0) 
						baseTextSize = txt.getTextSize();
					    
					 txt.setTypeface(DebugUtils.getFont(context, 1));


						if (s.length() > 0) {
    			                try {
    		                    	
    			                    if (s.length() > 0) {
    		                            txt.setText(s);
    		                        }
		                            
    			                    // Header row. Dividing the pixel size by density and
    			                    // multiplying by 1.5 gives, for example, 42 px at density 3
    			                    // becoming 21.
    			                    if (position == 0) {
    			                		rowLayout.setBackgroundResource(context.getResources().getIdentifier("blue_gradients", "drawable", context.getPackageName()));
    			                		try {
        			                        txt.setTextSize(baseTextSize / displayMetrics.density * 1.5f);
             			                    txt.setTextColor(Color.WHITE);
    			                		} catch (Exception e){e.printStackTrace();}
           			                    txt.setGravity(Gravity.CENTER);
           			                    txt.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
    			                	}
    			                    else if (s.contains("native_ad")) {
    			                    	
    			                    	try {
    			                    		// The ad row is filled only for the Lite tier or debug
    			                    		// test mode, and only once the native ad has loaded.
    			                    		// Otherwise the row is hidden.
    			                    		if ((ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite"))
    											|| (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) {
	    			                    		if (AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()) {
		
		    				                    	// The ad row is 55 dp tall and vertical. The title
		    				                    	// is on top, and a relative layout below it holds
		    				                    	// the call-to-action text and the AdChoices view.
		    				                    	int pixels2 = (int) (55 * displayMetrics.density + 0.5f);
		    									rowLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels2 ));
		    									pixels2 = (int) (4 * displayMetrics.density);
		    									rowLayout.setPadding(pixels2, 0, pixels2, 0);
		    									rowLayout.setOrientation(LinearLayout.VERTICAL);
	
		    									final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
		    									final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
		    									
		    									final RelativeLayout nativeAdLayout = new RelativeLayout(context);
		    									LinearLayout.LayoutParams nativeAdLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
	
		    									int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, AppHelper.displayMetrics);
		    									nativeAdLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		    									nativeAdLayoutParams.setMargins(px, 0, px, 0);
		    									nativeAdLayout.setLayoutParams(nativeAdLayoutParams);
	
	
		    									RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		    									px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, AppHelper.displayMetrics);
		    									adViewLayoutParams.setMargins(px, 0, 0, 0);
		    									nativeAdLayout.addView(description, adViewLayoutParams);
		    									
		    									rowLayout.addView(nativeAdLayout);
		    									
		    									rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		    									txt.setGravity(Gravity.LEFT);
		    									
		    									txt.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		    									
	
		    									float customFontSize = ((baseTextSize / displayMetrics.density) * 1.05f);
		    									
		    									txt.setTextSize(customFontSize);
		    									description.setTextSize(customFontSize);
	
		    									
		    								    String adTitle = AppHelper.nativeAd.getAdTitle();
	
		    								    AppHelper.nativeAd.getAdIcon();
	
		    								    AppHelper.nativeAd.getAdSocialContext();
	
		    								    String adCallToAction = AppHelper.nativeAd.getAdCallToAction();
	
		    								    AppHelper.nativeAd.getAdBody();
								    
		    								    txt.setText(adTitle);
		    								    
		    								    try {
											    	txt.setSingleLine(true);
	
		    								    } catch (Exception e){e.printStackTrace();}
		    								    
		    								    description.setText(adCallToAction);
		    								    txt.setTextColor(Color.BLACK);
		    								    description.setTextColor(Color.parseColor("#00BCC5"));
		    								    
		    								    adChoicesView = new AdChoicesView(context, AppHelper.nativeAd, true);
		    								    
		    								    if (description != null)
		    								    	description.setVisibility(View.VISIBLE);
		    								    
		    								    if (adChoicesView != null)
			    								    adChoicesView.setVisibility(View.VISIBLE);
	
		    								    // The AdChoices view goes into the same relative
		    								    // layout as the call-to-action text.
		    								    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		    								                LinearLayout.LayoutParams.WRAP_CONTENT,
		    								                LinearLayout.LayoutParams.WRAP_CONTENT);
	
		    								    ((RelativeLayout)description.getParent()).addView(adChoicesView, layoutParams);
		    									
	
		    									List<View> clickableViews = new ArrayList<View>();
			    								clickableViews.add(txt);
			    								clickableViews.add(description);
	
			    								// The whole row is registered, with only the title
			    								// and call-to-action text clickable, so taps on them
			    								// reach the ad.
			    								AppHelper.nativeAd.registerViewForInteraction(rowLayout, clickableViews);
	
			    								DebugUtils.DebugLog.logInfo("Preferences Receiver", "Advert added to Upgrade Store ListView", false, true);
	    			                    	}
	    			                    	else if (rowLayout != null)
			    								rowLayout.setVisibility(View.GONE);
	
	    			                    	if (adChoicesView != null)
		    								    adChoicesView.setVisibility(View.VISIBLE);
    			                    		}
    			                    } catch (Exception e){
    			                    	
    			                    	// Any failure while building the ad hides its row, so no
    			                    	// broken ad is shown.
    			                    	if (rowLayout != null)
		    								rowLayout.setVisibility(View.GONE);
    			                    	

    			                    	e.printStackTrace();
    			                	}
    			                }
    			                else if (position == 1) {
	    			                try {
	    			                	txt.setTextSize(((baseTextSize / displayMetrics.density) * 1.05f));
	    			                	
	    			                	// Swaps the price text for the tick when the product is
	    			                	// owned at the time the row is drawn.
	    			                	if (billingProcessor.isPurchased(ComboLockService.verifier.getVersionString(1)))
	    			                		txt.setText(getString(R.string.combination_lock_pro_tick));
	    			                } catch (Exception e){e.printStackTrace();}
    			                }
    			                else if (position == 2) {
	    			                try {
	    			                	txt.setTextSize(((baseTextSize / displayMetrics.density) * 1.05f));
	    			                	if (billingProcessor.isSubscribed(ComboLockService.verifier.getVersionString(2)))
	    			                		txt.setText(getString(R.string.combination_lock_sub_tick));
								    	
	    			                	try {
								    		// A marquee runs only on a single-line, selected
								    		// TextView. A repeat limit of -1 makes it scroll
								    		// endlessly.
								    		txt.setSingleLine(true);
	        			                	txt.setLines(1);

	    								    } catch (Exception e){e.printStackTrace();}
								    	txt.setMarqueeRepeatLimit(-1);
								    	txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
								    	txt.setSelected(true);
	    			                  
	    			                } catch (Exception e){e.printStackTrace();}
    			                }
    			                else if (s.contains(getContext().getString(R.string.earn_points_to_upgrade))) {
	    			                	// Shares the header styling: a gradient background,
	    			                	// centered white text and 1.5 times the base size.
	    			                	rowLayout.setBackgroundResource(context.getResources().getIdentifier("blue_gradients", "drawable", context.getPackageName()));
	    			                	
	    			                	try {
	    			                		txt.setTextSize(((baseTextSize / displayMetrics.density) * 1.5f));
	         			                    txt.setTextColor(Color.WHITE);
	    			                	} catch (Exception e){e.printStackTrace();}
    			                    txt.setGravity(Gravity.CENTER);
    			                    txt.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	    			                
    			                }
    			                else if (s.contains(getContext().getString(R.string.points))) {
	    			                	
    			                	try {
	    			                	// The points row is 59 dp tall. It shows three star
	    			                	// legends on the left, and the point tally above a rating
	    			                	// bar on the right.
	    			                	int pixels2 = (int) (59 * displayMetrics.density + 0.5f);
										rowLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels2 ));
    			                	} catch (Exception e){e.printStackTrace();}

	    			                rowLayout.setBackgroundResource(context.getResources().getIdentifier("blue_gradients", "drawable", context.getPackageName()));

	    			                LinearLayout ivHLayout = new LinearLayout(context);
		    						LinearLayout ivVLayout2 = new LinearLayout(context);
		    						LinearLayout ivVLayout = new LinearLayout(context);
	    			                
	    			                final TextView point = new TextView(context);
	    			                final TextView description3 = new TextView(context);
	    			                final TextView description2 = new TextView(context);
	    			                final TextView description4 = new TextView(context);
	    			                
	    			                RatingBar ratingStar;
	    			                // Language id 0 uses the indicator style, others the small
	    			                // style. Normal or small screens at high density or lower
	    			                // always get the small style.
	    			                if (AppHelper.prefs.getInt("language_id", 0) == 0)
	    			                	ratingStar = new RatingBar(context, null, android.R.attr.ratingBarStyleIndicator);
	    			                else ratingStar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
	    			                
	    			                if (((((AppHelper.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) ||
		    								(((AppHelper.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL))))
		    										&& (displayMetrics != null) && (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)))
		    						{
		    							
		    							ratingStar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
		    						}
	    			                
	    			                ratingStar.setTag("pointStars");

	    			                point.setText(getString(R.string.points_tally_) + ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
	    			                description2.setText("\u2606\u2606 = " + getString(R.string.stars_2_full_themes));
	    			                description3.setText("\u2606\u2606\u2606 = " + getString(R.string.stars_3_app_access));
	    			                description4.setText("\u2606\u2606\u2606\u2606 = " + getString(R.string.stars_5_ad_free_70));

	    			                point.setTextColor(Color.WHITE);
	    			                description2.setTextColor(Color.WHITE);
	    			                description3.setTextColor(Color.WHITE);
	    			                description4.setTextColor(Color.WHITE);
	    			                // With a maximum of 10000 over 5 stars, each star stands for
	    			                // 2000 points. For example, 6000 points shows 3 stars.
	    			                ratingStar.setMax(10000); 
	    			                ratingStar.setProgress(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));



	    			                ratingStar.setNumStars(5);

	    							point.setTypeface(DebugUtils.getFont(context, 1));
	    							description2.setTypeface(DebugUtils.getFont(context, 1));
	    							description3.setTypeface(DebugUtils.getFont(context, 1));
	    							description4.setTypeface(DebugUtils.getFont(context, 1));

	    							float customFontSize = ((baseTextSize / displayMetrics.density) * 1.05f);
	    							point.setTextSize(customFontSize);
	    							description2.setTextSize(customFontSize);
	    							description3.setTextSize(customFontSize);
	    							description4.setTextSize(customFontSize);


	    							LinearLayout.LayoutParams pointLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    							ivVLayout2.addView(description2, pointLayoutParams);
	    							ivVLayout2.addView(description3, pointLayoutParams);
	    							ivVLayout2.addView(description4, pointLayoutParams);

	    							ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    							LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    							// Right margin of the tally column. At density 1.0 or lower it
	    							// is 100 dp on larger screens and 60 dp on normal or small
	    							// ones. Above that density it is 30 dp.
	    							LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    							layoutParams3.gravity = Gravity.CENTER;
	    							layoutParams2.gravity = Gravity.CENTER;
	    							int defaultMargin = (int) (100 * displayMetrics.density);
	    							// the right margin depends on screen density and layout size
	    							if (displayMetrics.density <= 1.0f) {
	    								if ((AppHelper.getScreenLayoutSize(context) != Configuration.SCREENLAYOUT_SIZE_NORMAL)
	    										&& (AppHelper.getScreenLayoutSize(context) != Configuration.SCREENLAYOUT_SIZE_SMALL))
	    									layoutParams2.rightMargin = (int) (100 * displayMetrics.density);
	    								else
	    									layoutParams2.rightMargin = (int) (60 * displayMetrics.density);
	    							}
	    							else
	    								layoutParams2.rightMargin = (int) (30 * displayMetrics.density);

	    							ivHLayout.setLayoutParams(layoutParams);
	    							ivHLayout.setOrientation(LinearLayout.HORIZONTAL);
	    							ivVLayout2.setOrientation(LinearLayout.VERTICAL);
	    							ivVLayout.setOrientation(LinearLayout.VERTICAL);
	    							ivHLayout.addView(ivVLayout2, layoutParams3);

	    							// On normal or small screens at high density or lower, the
	    							// tally takes full width and the rating bar wraps, both
	    							// centered at the top.
	    							if ((((AppHelper.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) ||
	    									(((AppHelper.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL))))
	    											&& (displayMetrics != null) && (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)) {
	    								layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    								layoutParams3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
	    							}
	    							
	    							point.setGravity(Gravity.CENTER_HORIZONTAL); 

	    							ivVLayout.addView(point, layoutParams3);

	    							ivHLayout.addView(ivVLayout, layoutParams2);
	    								if ((((AppHelper.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) ||
	    									(((AppHelper.getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL))))
	    											&& (displayMetrics != null) && (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)) {
	    								layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    								layoutParams3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
	    							}

		    						ivVLayout.addView(ratingStar, layoutParams3);

									// Publishing the bar lets click handlers, results and threads
									// update the shown total. Each redraw replaces it with the
									// newest points row.
									ratingBar = ratingStar;
									
									((ViewGroup) txt.getParent()).addView(ivHLayout);
									// The plain text view is hidden, so only the custom tally
									// layout shows.
									txt.setVisibility(View.GONE);
	    			        } else {	    
    			        		// Action rows get a check once their limit is reached: 50 shares,
    			        		// 200 invites, 10 page shares, or the action flag being set. These
    			        		// match the click handler's limits.
    			        		txt.setTextSize(((baseTextSize / displayMetrics.density) * 1.05f));

                           if (s.contains(getContext().getString(R.string.invite_whatsapp_friends_60_pts_each_))) {
                        	   
                        	   if (AppHelper.prefs.getInt("pts_WhatsAppShareLimit", 0) >= 50)
                        		   txt.setText(txt.getText() + " ✓");
                           } else if (s.contains(getContext().getString(R.string.invite_facebook_friends_50_pts_each_))) {
                        	   if (AppHelper.prefs.getInt("pts_FacebookInviteLimit", 0) >= 200)
                        		   txt.setText(txt.getText() + " ✓");
                           } else if (s.contains(getContext().getString(R.string.share_our_facebook_page_300_pts_))) {
                        	   if (AppHelper.prefs.getInt("pts_FBShareCountLimit", 0) >= 10)
                        		   txt.setText(txt.getText() + " ✓");
                        	   
                           } else if (s.contains(getString(R.string.like_our_facebook_page_300_pts_))) {
                        	   if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_FaceBookPageLike", false))
                        		   txt.setText(txt.getText() + " ✓");
                        	   
                        	   // Once liked, the row runs the list's click listener for itself.
                        	   // For this row that ends with the already-completed toast, and the
                        	   // like button is disabled.
                        	   if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_FaceBookPageLike", false)) {
                        		   listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
                        		   pointsAwarded = 0;
                        		   if (likeView != null) likeView.setEnabled(false);
                        	   }
                        	   else {
                        		   // A new LikeView is built on each redraw while the like is
                        		   // unrecorded. Its touch listener handles every touch and
                        		   // returns true.
                        		   likeView = new LikeView(context);
	                          	     likeView.setLikeViewStyle(LikeView.Style.BUTTON);
	                          	     likeView.setObjectIdAndType("https://www.facebook.com/YOUR_PAGE", LikeView.ObjectType.PAGE);
	                          			LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                          			viewLayoutParams.gravity = Gravity.CENTER | Gravity.RIGHT;
	                          			viewLayoutParams.setMargins((int)(12 * displayMetrics.density), (int)(6 * displayMetrics.density),  (int)(12 * displayMetrics.density),  (int)(6 * displayMetrics.density));
	                          			likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.RIGHT);
	                          			((ViewGroup) txt.getParent()).addView(likeView, viewLayoutParams);
	                          			likeView.setOnTouchListener(new View.OnTouchListener() {
	                          				   @Override
	                          				   public boolean onTouch(View v, MotionEvent event) {
	                          					 // Only ACTION_UP, while no like is recorded, starts
	                          					 // the check thread.
	                          					 if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_FaceBookPageLike", false))
	                             				{ 
	                             					pointsAwarded = 0;
	                             				}
	                             				else if (event.getAction() == MotionEvent.ACTION_UP) {
	                             					pointsAwarded = -1;
	                             					new Thread(){

	                             						@Override
	                             						public void run() {
	                             							try {
	                             								Intent intent = AppHelper.getFacebookPageIntent(context);
	                             								
	                             								// Registering the thread lets onResume and the
	                             								// stopRequestCode result interrupt it.
	                             								AppHelper.workerThread = this;
	                             								
	                             								// wait until another callback interrupts this thread
	                             								try
	                             								{
	                             									// 100000000 ms is about 27.8 hours, so the check
	                             									// normally runs only after an interrupt.
	                             									Thread.sleep(100000000); 
	                             								} catch (InterruptedException e)
	                             								{
	                             									e.printStackTrace();
	                             								}
	                             								
	                             								// Credits 300 points once and records the like.
	                             								// Failure leaves -1 and shows the try-again toast.
	                             								if (AppHelper.isFanOfPage(context, intent.getStringExtra("page_id"))) {
	                             									pointsAwarded = 300;
	                             									ComboLockService.verifier.preferenceObfuscator.putBoolean("Action_FaceBookPageLike", true);
	                             								} else 
	                             									pointsAwarded = -1;
	                             								
	                             								if (pointsAwarded > 0){
	                             									ComboLockService.verifier.putPoint(ComboLockService.verifier.preferenceObfuscator, pointsAwarded + ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
	                             									Toaster.showToast(handler, getString(R.string.you_have_gained_) + pointsAwarded + " points", false);
	                             									handler.postDelayed(new Runnable(){
	                                 
	                             										@Override
	                             										public void run() {
	                             											try {
	                             												ratingBar.setProgress(ComboLockService.verifier.getPoint(ComboLockService.verifier.preferenceObfuscator));
	                             											} catch (Exception e){e.printStackTrace();}
	                             										}
	                             									}, 200);
	                             								} else if (pointsAwarded == 0){
	                             									Toaster.showToast(handler, getString(R.string.you_have_already_completed_this_action_no_points_earned_), false);
	                             								} else if (pointsAwarded == -1){
	                             									Toaster.showToast(handler, "Page like action not successful, please try again.", false);
	                             								}
	                             							} catch (Exception e){e.printStackTrace();}
	                             							finally {

	                             								// Always re-clicks the row on the main thread, so
	                             								// the click listener's result toast follows the
	                             								// check.
	                             								runOnUiThread(new Runnable(){
	                                     
	                             									@Override
	                             									public void run() {
	                             										listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
	                             									}
	                             								});
	                             							}
	                             						}

	                             					}.start();
	                             				}
	                          				    return true;
	                          				   }
	                          				  });
                        		   }
                           }
                           else if (!(s.contains("View"))) {
	                        	   // Install rows are matched by position from the end, as in the
	                        	   // click handler, and get a check once their action flag is set.
	                        	   if (position == this.items.size() - 3) {
	                        		   if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_BoomPlayer", false))
	                            		   txt.setText(txt.getText() + " ✓");
	                        	   }
	                        	   else if (position == this.items.size() - 2) {
	                        		   if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_SDStats", false))
	                            		   txt.setText(txt.getText() + " ✓");
	                        	   }
	                        	   else if (position == this.items.size() - 1) {
	                        		   if (ComboLockService.verifier.preferenceObfuscator.getBoolean("Action_App_SpeakerBox", false))
	                            		   txt.setText(txt.getText() + " ✓");
	                        	   }
                           }
	                    }
	                } catch (Exception e){e.printStackTrace();}
		        }
            } catch (RuntimeException e) {
          	  // A runtime failure hides the row instead of letting it reach the list.
          	  e.printStackTrace();
          	  if (rowLayout != null)
  			  		rowLayout.setVisibility(View.GONE);
            } catch (Exception e){
            	if (rowLayout != null)
    			  		rowLayout.setVisibility(View.GONE);
            	
            	e.printStackTrace();
            }

            return rowLayout;
        }
   }
}
