/*
 * Runs a settings screen that lists general lock-screen preferences in one collapsible group of an
 * expandable list, with an optional native ad row and two home-screen actions. onCreate does some
 * setup on the UI thread, then starts a background thread. That thread starts the service, waits
 * for the native library, renders shared bitmaps into SvgCache, and posts back to the UI thread to
 * build the custom action bar and the list. buildPreferences fills the shared groups list, which
 * PreferencesAdapter draws and the click listeners read by position; toggles are written to
 * AppHelper.prefs. The launcher picker queries PackageManager in an AsyncTask and stores the
 * chosen package and activity as preferences.
 */
package com.dorrolor.combination.lock;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import com.anjlab.android.iab.v3.BillingProcessor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Rows read their checkbox state from AppHelper.prefs and clicks write to it, so prefs must exist
 * before the list is built. The background thread in onCreate assigns AppHelper.prefs when it is
 * null before it posts the runnable that creates the list.
 */
public class Settings_General extends AppCompatActivity {
    public static boolean initialized = false;
    /**
     * Static, so one instance is shared by every Settings_General. onActivityResult offers each
     * result to it first, and onDestroy releases it when it is non-null.
     */
    public static BillingProcessor purchaseHelper;
    private Handler handler;
    /**
     * Created on the UI thread inside the runnable posted from onCreate and null until then.
     * buildPreferences and both click listeners depend on it, so they must not run before that
     * runnable.
     */
    public AppListView preferencesList;
    public String logTag = "Settings_General Screen";
    public int launchCount = 0;
    /**
     * Set to this at the start of onCreate. The background thread, the adapters and the AsyncTasks
     * use it to inflate views, start activities and show dialogs, so none of them may run before
     * onCreate.
     */
    public Context context = null;
    /**
     * Destroyed in onDestroy when it is non-null; otherwise it is left alone.
     */
    public MoPubView adView = null;
    /**
     * Must have the same length as groups. getGroupCount uses this length, while getGroupView and
     * the click listeners index groups by the same position.
     */
    public String[] groupTitles = new String[]{
            "Preferences"
    };

    /**
     * Model for the list, rebuilt by buildPreferences. The adapter holds this same list object,
     * and the listeners look rows up with groups.get(groupPosition).items.get(childPosition). Item
     * order here is therefore the on-screen order, and adapter and listeners always agree on it.
     */
    public ArrayList<PreferenceGroup> groups = new ArrayList<>();


    /**
     * Initialize a preferences listview.
     */
    public void buildPreferences() {
        // Clears and refills groups, then attaches a new adapter to preferencesList, so it must
        // run after preferencesList exists. If it is still null, setAdapter throws, the exception
        // is caught and printed, and the list has no adapter. A repeated call replaces the rows
        // and starts a fresh icon cache, because the new adapter gets a new cachedBitmaps array.
        try {
            // Clearing first keeps a repeated call from appending a second copy of the group,
            // which would also double the header count the listeners see.
            groups.clear();
            PreferenceGroup preferenceGroup1 = new PreferenceGroup();
            preferenceGroup1.title = getString(R.string.settings_general__text_label__preferences);
            // onGroupClick commits true or false under this key each time the header is tapped,
            // recording whether the group was left expanded.
            preferenceGroup1.groupKey = "settings_general_preferences_expanded";
            preferenceGroup1.expandedByDefault = true;
            preferenceGroup1.collapsible = true;

            PreferenceItem generalPref1 = new PreferenceItem();
            generalPref1.title = getString(R.string.settings_general__text_label__enable_sound_effects);
            generalPref1.summary = getString(R.string.settings_general__text_label__check_to_enable_lock_screen_sound_effects_);
            // A row with a non-null prefKey shows a checkbox. Its state is read from
            // AppHelper.prefs under this key, falling back to defaultValue when the key has never
            // been written, and a tap writes the toggled value back under the same key.
            generalPref1.prefKey = "sound_enabled";
            generalPref1.checkable = true;
            generalPref1.defaultValue = true;
            generalPref1.visible = true;
            generalPref1.iconText = getString(R.string.ftel_icon_megaphone);
            generalPref1.iconKey = "R.string.ftel_icon_megaphone";
            preferenceGroup1.items.add(generalPref1);

            PreferenceItem generalPref2 = new PreferenceItem();
            generalPref2.title = getString(R.string.settings_general__text_label__allow_keyguard_dismissal);
            generalPref2.summary = getString(R.string.settings_general__text_label__allow_combination_lock_to_automatically_dismiss_your_keyguard_for_extra_security_however_please_note_that_this_option_is_not_compatible_with_the_default_music_player_lock_screen_controls_so_feel_free_to_disable_this_option_if_needed_);
            // Defaults to checked, so until the user taps this row the stored value is absent and
            // the checkbox shows true.
            generalPref2.prefKey = "disable_keyguard";
            generalPref2.checkable = true;
            generalPref2.defaultValue = true;
            generalPref2.visible = true;
            generalPref2.iconText = getString(R.string.ftel_icon_block);
            generalPref2.iconKey = "R.string.ftel_icon_block";
            preferenceGroup1.items.add(generalPref2);

            // The ad row is a placeholder. createChildView recognises it by the text native_ad in
            // its title and returns the shared native ad view in its place, so this title must
            // keep that text and must not be localized.
            PreferenceItem ad = new PreferenceItem();
            ad.title = "native_ad";
            ad.summary = "";
            ad.prefKey = null;
            ad.visible = true;
            ad.iconText = getString(R.string.ftel_icon_picture_1);
            ad.iconKey = "R.string.ftel_icon_picture_1";
            // The row is added for the Lite tier, or when the test-mode flag is set and a debug
            // account is active, and then only if a native ad has already loaded. Otherwise the
            // list has one fewer row, and the following rows move up one child position.
            if ((ComboLockService.verifier.resolveLicenseTier(this.context).equalsIgnoreCase("Lite") ||
                    (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive()))) {
                if (AppHelper.nativeAd != null) {
                    if (AppHelper.nativeAd.isAdLoaded()) {
                        preferenceGroup1.items.add(ad);
                        DebugUtils.DebugLog.logInfo("Settings_General Screen", "Adverts: Adview added to ListView.", false, true);
                    }
                }
            }

            // Leaves checkable at the constructor's true and prefKey null, so a tap reaches the
            // title comparison in onChildClick, which calls setAsDefaultHome. Setting checkable to
            // false or giving it a prefKey would send the tap down a different branch.
            PreferenceItem generalPref3 = new PreferenceItem();
            generalPref3.title = getString(R.string.settings_general__text_label__set_as_default_home);
            generalPref3.summary = getString(R.string.settings_general__text_label__touch_to_set_combination_lock_as_your_default_home_application_please_also_select_always_to_ensure_you_are_never_prompted_again_);
            generalPref3.prefKey = null;
            generalPref3.visible = true;
            generalPref3.iconText = getString(R.string.fa_home);
            generalPref3.iconKey = "R.string.fa_home";
            preferenceGroup1.items.add(generalPref3);

            // Same shape as the previous row. A tap matches this title in onChildClick and starts
            // LoadLaunchersTask through startLoadTask(1).
            PreferenceItem generalPref5 = new PreferenceItem();
            generalPref5.title = getString(R.string.settings_general__text_label__set_default_launcher);
            generalPref5.summary = getString(R.string.settings_general__text_label__touch_to_set_your_default_home_launcher_to_be_used_in_conjunction_with_combination_lock_);
            generalPref5.prefKey = null;
            generalPref5.visible = true;
            generalPref5.iconText = getString(R.string.ftel_icon_cog);
            generalPref5.iconKey = "R.string.ftel_icon_cog";
            preferenceGroup1.items.add(generalPref5);

            PreferenceItem spacer = new PreferenceItem();
            spacer.title = "";
            spacer.summary = "";
            spacer.prefKey = null;
            spacer.checkable = false;
            spacer.visible = true;

            // When the adapter is built below, this group holds four rows, or five with the ad
            // row. The adapter sizes cachedBitmaps from that count, so items added after
            // construction would have no icon slot.
            groups.add(preferenceGroup1);

            // All three branches build and attach the same adapter; the only difference is the log
            // message, which records whether a loaded native ad was available at build time.
            if (AppHelper.nativeAd != null) {
                if (AppHelper.nativeAd.isAdLoaded()) {
                    PreferencesAdapter preferencesAdapter = new PreferencesAdapter(groupTitles, groups);
                    LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    preferencesAdapter.attach(li, Settings_General.this);
                    preferencesList.setAdapter(preferencesAdapter);
                    DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (native ads included)", false, true);
                } else {
                    PreferencesAdapter preferencesAdapter = new PreferencesAdapter(groupTitles, groups);
                    LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    preferencesAdapter.attach(li, Settings_General.this);
                    preferencesList.setAdapter(preferencesAdapter);
                    DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (no native ads loaded)", false, true);
                }
            } else {
                PreferencesAdapter preferencesAdapter = new PreferencesAdapter(groupTitles, groups);
                LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                preferencesAdapter.attach(li, Settings_General.this);
                preferencesList.setAdapter(preferencesAdapter);
                DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (no native ads loaded)", false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with CalligraphyContextWrapper lets that library apply its
        // fonts to views this activity inflates. It has to happen here, before any view is
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup has three stages: synchronous setup on the UI thread, a background thread for
        // service start, native library loading and bitmap rendering, and a runnable posted back
        // to the UI thread. That runnable builds the action bar and the list and calls
        // setContentView, so until it runs the activity has no content view of its own.
        super.onCreate(savedInstanceState);
        // context must be set before the background thread below starts, because that thread and
        // everything it posts use it.
        context = this;
        handler = new Handler();

        try {
            // BitmapHelper.displayMetrics is replaced with a fresh object filled from this
            // window's default display on every create, so other code reading it sees the current
            // screen size.
            BitmapHelper.displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);

            // The default theme list is stored whenever no theme list is present; on a first start
            // the walkthrough is opened. This block does not write "app_first_start" itself,
            // so the walkthrough opens on every create until that key exists.
                if (!AppHelper.prefs.contains("combo_lock_themes")) {
                    // The seeded value is a JSON array of theme objects. Each object names a theme
                    // and gives its knob, surface, button, background and shadow textures, its
                    // colours and its glare settings. commit writes it synchronously before
                    // returning.
                    AppHelper.prefs.edit().putString("combo_lock_themes",
                            "[{\"glare_radius_screen\":200,\"lock_display_color\":-16777216,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"current_surface_texture\":\"wall_silver\",\"lock_text_display_color\":-1996488705,\"themeName\":\"Default\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":20},{\"glare_radius_screen\":258,\"lock_display_color\":-2031616,\"toggle_custom_leds\":false,\"glare_radius\":151,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-1179648,\"current_surface_texture\":\"wall_black_stone\",\"lock_text_display_color\":-1509971543,\"themeName\":\"Black Stone (Red)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":16},{\"lock_display_color\":-65536,\"glare_radius_screen\":200,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-1610612737,\"current_surface_texture\":\"wall_black_stone\",\"themeName\":\"Black Stone\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":200},{\"glare_radius_screen\":200,\"lock_display_color\":-16777216,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_diamond_pattern\",\"lock_info_display_color\":-16777216,\"current_surface_texture\":\"wall_metallic\",\"lock_text_display_color\":-1979711489,\"themeName\":\"Metallic\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":200},{\"lock_display_color\":-16777216,\"glare_radius_screen\":200,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_grainy_texture\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-1174405121,\"current_surface_texture\":\"wall_grainy_texture\",\"themeName\":\"Grainy Black\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":200},{\"glare_radius_screen\":200,\"lock_display_color\":-1795162113,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1,\"current_surface_texture\":\"wall_plastic_white\",\"lock_text_display_color\":-218103809,\"themeName\":\"White Silver\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":11},{\"lock_display_color\":-16777216,\"glare_radius_screen\":200,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-721420289,\"current_surface_texture\":\"wall_metallic\",\"themeName\":\"Metallic Stone\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_black_stone\",\"glare_position_screen\":200},{\"glare_radius_screen\":215,\"lock_display_color\":-52585,\"toggle_custom_leds\":true,\"glare_radius\":142,\"current_knob_texture\":\"knob_metallic_dark_wood\",\"lock_info_display_color\":-58994,\"current_surface_texture\":\"wall_metallic_dark_wood\",\"lock_text_display_color\":-1056983077,\"themeName\":\"Metallic Wood (Pink)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":12},{\"lock_display_color\":-13437953,\"glare_radius_screen\":267,\"toggle_custom_leds\":true,\"glare_radius\":181,\"current_knob_texture\":\"knob_metallic_dark_wood\",\"lock_info_display_color\":-16585473,\"lock_text_display_color\":-945227521,\"current_surface_texture\":\"wall_metallic_dark_wood\",\"themeName\":\"Metallic Wood (Turquoise)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow_extra\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":13},{\"glare_radius_screen\":250,\"lock_display_color\":-65536,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1507328,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1224751161,\"themeName\":\"White Red\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":14},{\"lock_display_color\":1996488703,\"glare_radius_screen\":250,\"toggle_custom_leds\":true,\"glare_radius\":273,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1778384897,\"lock_text_display_color\":-1778384897,\"current_surface_texture\":\"wall_white\",\"themeName\":\"Pure White (Shadow)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow_extra\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":12},{\"glare_radius_screen\":250,\"lock_display_color\":-1250492535,\"toggle_custom_leds\":true,\"glare_radius\":191,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-12714155,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1363738689,\"themeName\":\"Pure White (Green Text)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":8,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":12},{\"lock_display_color\":-1,\"glare_radius_screen\":305,\"toggle_custom_leds\":true,\"glare_radius\":304,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-754974721,\"lock_text_display_color\":-754974721,\"current_surface_texture\":\"wall_white\",\"themeName\":\"Pure White\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":11},{\"glare_radius_screen\":305,\"lock_display_color\":-1,\"toggle_custom_leds\":true,\"glare_radius\":304,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-754974721,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1275068416,\"themeName\":\"Pure White (Black Text)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":11}]")
                            .commit();
                }
            if (!AppHelper.prefs.contains("app_first_start")) {
                Intent intent2 = new Intent(context, Walkthrough.class);
                context.startActivity(intent2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //initialize facebook sdk
            FacebookSdk.sdkInitialize(this);
            // The callback manager is stored on AppHelper so onActivityResult can forward results
            // to it. If SDK initialisation throws, it is not replaced, and the forwarding call
            // later throws and is caught there.
            AppHelper.callbackManager = CallbackManager.Factory.create();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Ad loading starts before the list is built. buildPreferences checks isAdLoaded once
            // when it runs, so an ad that finishes loading afterwards gets no row until
            // buildPreferences runs again.
            AppHelper.loadListNativeAd(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Startup work runs on this thread so the UI thread stays free. The steps run in order,
        // and the final UI runnable is posted only after every step has finished or given up, so a
        // slow step delays the whole screen.
        new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        //start background service
                        if (ComboLockService.appContext == null) {
                            // The service is started only while ComboLockService.appContext is
                            // null; when it is already set, this step is skipped.
                            Intent intent = new Intent(context, ComboLockService.class);
                            context.startService(intent);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This finally block runs even when starting the service throws, so
                        // AppHelper.prefs is assigned before the rest of this thread and the UI
                        // runnable read it.
                        try {
                            //Initialize the shared preferences if needed and hand them to the verifier.
                            if (AppHelper.prefs == null) {
                                AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            }

                            // The verifier receives a helper built from the preferences and
                            // context, replacing whatever it held before, on every create.
                            ComboLockService.verifier.preferenceObfuscator = ComboLockService.verifier.createPreferenceObfuscator(AppHelper.prefs, context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    //load natives lib
                    int counter = 0;
                    try {
                        // loadNativeLibrary is called only while Verifier.libraryLoaded is false.
                        // The loop below then polls that flag, in case loading finishes later.
                        if (!Verifier.libraryLoaded) {
                            ComboLockService.verifier.loadNativeLibrary();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Polls once a second while the library is not loaded. counter goes from 0 to
                    // 11 over the first eleven waits, and the twelfth wait breaks out. Startup
                    // therefore sleeps at most about twelve seconds before continuing without the
                    // library.
                    while (!Verifier.libraryLoaded) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                        if (counter <= 10) {
                            counter += 1;
                            DebugUtils.DebugLog.logDebug("FFMPEG", "Waiting for natives to load.", false, true);
                        } else {
                            break;
                        }
                    }

                    //extract help topics
                    try {
                        // Extraction runs before bitmap rendering and UI setup, so a slow
                        // extraction delays the list appearing on screen.
                        DebugUtils.HelpContentExtractor.extractHelpContent(getApplicationContext(), "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                //load commonly used assets into memory.
                BitmapFactory.Options options = BitmapHelper.createDecodeOptions();

                // The same decode options object is shared by the texture load below and the
                // back-indicator icon decoded later in the UI runnable.
                try {
                    // Every cached static here is filled only when null, so a later create reuses
                    // the metrics and bitmaps produced by the first one.
                    if (AppHelper.displayMetrics == null) {
                        AppHelper.displayMetrics = getResources().getDisplayMetrics();
                    }
                    if (SvgCache.actionBarBackground == null) {
                        // The flag chooses between rendering the gradient SVG at full screen width
                        // and loading a texture bitmap. Both results go through the same scaling
                        // below.
                        if (!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false)) {
                            SvgCache.actionBarBackground = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", getResources().getDisplayMetrics().widthPixels, 0, false);
                        } else {
                            SvgCache.actionBarBackground = BitmapHelper.loadTexture(options, context.getApplicationContext(), 2);
                        }

                        //Find measurements of the actionbar/device  to prep scale value.
                        float actionBarHeight = context.getResources().getDimension(R.dimen.actionbar_height);
                        // Example: an action bar height of 112 px and a 1080×200 px background
                        // give actionBarScale 112/200 = 0.56 and heightScale 1080/1080 = 1.0. The
                        // smaller value, 0.56, is used for both axes, so the bitmap keeps its
                        // aspect ratio, fits the bar height and does not exceed the screen width.
                        float actionBarScale = actionBarHeight / SvgCache.actionBarBackground.getHeight();
                        float heightScale = (float) AppHelper.displayMetrics.widthPixels / (float) SvgCache.actionBarBackground.getWidth();
                        float scale = Math.min(heightScale, actionBarScale);
                        // The scaled bitmap replaces the cached one, so while
                        // SvgCache.actionBarBackground stays non-null, later creates skip both
                        // rendering and scaling.
                        SvgCache.actionBarBackground = BitmapHelper.scaleBitmap(SvgCache.actionBarBackground, scale, scale);
                    }

                    if (SvgCache.numberScreenBitmap == null) {
                        SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", getResources().getDisplayMetrics().widthPixels, 0, false);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                ((Settings_General) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Everything below touches views, so it runs on the UI thread. It builds
                        // the custom action bar, creates preferencesList, fills it through
                        // buildPreferences and finally sets the content view.
                        ImageButton logoButton;
                        TextView titleView;
                        RelativeLayout ledLayout;
                        TextView underlayNumbersView;
                        ActionBar actionBar;
                        View v_action = null;
                        Drawable d_action = null;
                        ImageView imgBackIndicator;
                        ImageView imgDigitalScreenReflection;

                        try {
                            LayoutInflater transparentViewLi = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                            View transparentLayout = transparentViewLi.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", context.getPackageName())), null);
                            transparentLayout.setBackgroundColor(Color.WHITE);

                            //Configure the action bar to show a custom view.
                            actionBar = getSupportActionBar();
                            actionBar.setDisplayOptions(16);
                            actionBar.setDisplayShowCustomEnabled(true);

                            LayoutInflater li = (LayoutInflater) getSystemService(Settings_General.this.LAYOUT_INFLATER_SERVICE);
                            v_action = li.inflate(getResources().getLayout(R.layout.action_bar), null);
                            ledLayout = (RelativeLayout) v_action.findViewById(R.id.relDigitalLed);
                            titleView = (TextView) v_action.findViewById(R.id.txtInfo);
                            logoButton = (ImageButton) v_action.findViewById(R.id.logo);
                            imgBackIndicator = (ImageView) v_action.findViewById(R.id.imgBackIndicator);
                            imgDigitalScreenReflection = (ImageView) v_action.findViewById(R.id.imgDigitalScreenReflection);
                            // The custom bar view spans the full width and wraps its content in
                            // height.
                            ActionBar.LayoutParams actionBarLayout = new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            //attach custom actionbar layout
                            getSupportActionBar().setCustomView(v_action, actionBarLayout);

                            // Both the title and the underlay view show the activity title with
                            // the same font; only the title also gets the theme colour.
                            titleView.setText(getTitle());
                            titleView.setSelected(true);

                            //Set font and text color
                            titleView.setTypeface(DebugUtils.getFont(context, 0));
                            int textColor = SvgCache.getThemeTextColor(getApplicationContext());
                            titleView.setTextColor(BitmapHelper.stripAlpha(textColor));

                            underlayNumbersView = (TextView) v_action.findViewById(R.id.txtUnderlayNumbers);
                            underlayNumbersView.setText(getTitle());
                            underlayNumbersView.setTypeface(DebugUtils.getFont(context, 0));

                            try {

                                // The back indicator is decoded at the platform's minimum action
                                // button size, so it is sized like a standard action bar button.
                                int button_height = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
                                float button_width = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
                                imgBackIndicator.setImageBitmap(SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_left_open_big), "ftel_icon_left_open_big", options, false, true, button_width, button_height, false, false));

                                // These images use bitmaps rendered on the background thread. Any
                                // failure in this block is caught, so the bar keeps its default
                                // look but the list is still built.
                                imgDigitalScreenReflection.setImageBitmap(BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap));

                                d_action = new BitmapDrawable(SvgCache.actionBarBackground);
                                ledLayout.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
                                actionBar.setBackgroundDrawable(d_action);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            /**
                             * Loads preferences layout.
                             */
                            View preferencesParentView = null;
                            if (preferencesParentView == null) {
                                LayoutInflater preferenceViewLi = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                                preferencesParentView = preferenceViewLi.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", getPackageName())), null);
                            }


                            // IDs and layouts here are resolved by name through getIdentifier, so
                            // renaming these resources breaks the lookups at runtime rather than
                            // at compile time.
                            LinearLayout linPreferencesHeader = (LinearLayout) preferencesParentView.findViewById(context.getResources().getIdentifier("linPreferencesHeader", "id", getPackageName()));
                            LinearLayout adViewParent = (LinearLayout) preferencesParentView.findViewById(context.getResources().getIdentifier("adViewParent", "id", getPackageName()));

                            try {
                                // Clearing the container first means it holds only the new list,
                                // even if it already had children.
                                linPreferencesHeader.removeAllViews();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // preferencesList is created here, before buildPreferences is called,
                            // because buildPreferences attaches the adapter to it.
                            preferencesList = new AppListView(context);
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    preferencesList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The container stays invisible while the adapter is attached, and
                            // becomes visible once the list has been added to it.
                            linPreferencesHeader.setVisibility(View.INVISIBLE);

                            // Passing null removes the default expand indicator from group
                            // headers.
                            preferencesList.setGroupIndicator(null);
                            preferencesList.setClickable(true);
                            buildPreferences();

                            linPreferencesHeader.addView(preferencesList, 0);
                            linPreferencesHeader.setVisibility(View.VISIBLE);
                            linPreferencesHeader.setBackgroundColor(Color.WHITE);

                            preferencesParentView.setVisibility(View.VISIBLE);

                            // Rows are looked up in groups by the clicked positions. This works
                            // because the adapter draws rows from the same list in the same order.
                            preferencesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                @Override
                                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                    try {
                                        PreferenceItem item = groups.get(groupPosition).items.get(childPosition);
                                        PreferenceGroup group = groups.get(groupPosition);

                                        // Only checkable rows act on a tap. A row with a prefKey
                                        // toggles its checkbox and stores the new value; a row
                                        // without one is matched by title against the two action
                                        // strings. Non-checkable rows show the upgrade message
                                        // instead.
                                        if (item.checkable) {
                                            if (item.prefKey != null) {
                                                // createChildView makes the row's checkbox
                                                // non-clickable, so the flip happens here, from a
                                                // tap on the row. The checkbox is found inside the
                                                // tapped row view.
                                                if (v != null) {
                                                    CheckBox checkBoxView = (CheckBox) v.findViewById(context.getResources().getIdentifier("checkBox", "id", getPackageName()));

                                                    checkBoxView.setChecked(!checkBoxView.isChecked());
                                                    // The value is read back from the checkbox after the
                                                    // flip, so a box that becomes checked stores true;
                                                    // apply writes the change in the background.
                                                    AppHelper.prefs.edit().putBoolean(item.prefKey, checkBoxView.isChecked()).apply();
                                                }
                                            } else {
                                                // contains compares against the same string
                                                // resources used to build the rows, so both places
                                                // must keep using matching resources.
                                                if (item.title.contains(getString(R.string.settings_general__text_label__set_as_default_home))) {
                                                    setAsDefaultHome(context);
                                                } else if (item.title.contains(getString(R.string.settings_general__text_label__set_default_launcher))) {
                                                    startLoadTask(1);
                                                }
                                            }
                                        } else {
                                            if (v.isEnabled()) { //only alert user once
                                                Toaster.showToast(AppHelper.handler, "This feature is not available. Please visit The Upgrade Store to unlock.", false);
                                                v.setEnabled(false);
                                            }
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    return true;
                                }
                            });

                            preferencesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                    try {
                                        PreferenceGroup group = groups.get(groupPosition);

                                        // Taps on groups whose title contains Shut are ignored.
                                        // Otherwise a tap toggles expansion with animation and
                                        // commits the new state under the group's key. Returning
                                        // true stops the list from also applying its own expand or
                                        // collapse.
                                        if (!groupTitles[groupPosition].contains("Shut")) {
                                            if (!preferencesList.isGroupExpanded(groupPosition)) {
                                                preferencesList.expandGroupAnimated(groupPosition);
                                                AppHelper.prefs.edit().putBoolean(group.groupKey, true).commit();
                                            } else {
                                                preferencesList.collapseGroupAnimated(groupPosition);
                                                AppHelper.prefs.edit().putBoolean(group.groupKey, false).commit();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            });

                            // A view that already has a parent cannot be set as content, so the
                            // old parent's children are removed before setContentView.
                            if (preferencesParentView != null) {
                                try {
                                    if (preferencesParentView.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) preferencesParentView.getParent()).removeAllViews();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setContentView(preferencesParentView);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                // This finally block runs even when setup above failed partway. It
                                // makes the list visible and expands the first group if it is
                                // collapsed; if preferencesList was never created, the call throws
                                // and is caught.
                                preferencesList.setVisibility(View.VISIBLE);
                                if (!preferencesList.isGroupExpanded(0)) {
                                    preferencesList.expandGroupAnimated(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        }.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Interrupts AppHelper.workerThread on every resume. Any exception, including the one
            // thrown when the field is null, is swallowed.
            AppHelper.workerThread.interrupt();
        } catch (Exception ignored) {
        }

        try {
            // ask the user to rate this app.
            AppHelper.showRatingNag(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The interstitial is requested on every start, before AppHelper.appContext is refreshed
        // to this application's context.
        AppHelper.showMoPubInterstitial(this, true, false, false);

        AppHelper.appContext = this.getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        try {
            // Because purchaseHelper is static, releasing it here affects every reference to the
            // shared field, not just this activity's use.
            if (purchaseHelper != null) {
                purchaseHelper.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper gets the first chance at each result; super sees only results it
        // does not handle. If purchaseHelper is null the call throws and super is skipped. The
        // Facebook forwarding below still runs, because it has its own try.
        try {
            //pass activity result data to the purchase helper.
            if (!purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        /**
         * Use with FACEBOOK INTEGRATION
         */
        try {
            // Results are also forwarded to the callback manager created in onCreate, whether or
            // not the purchase helper handled them.
            AppHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
            getIntent().setAction(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Enables the LockScreen_Spoof component, launches the home intent, then disables the
     * component again. startActivity returns without waiting for the user, so the component is
     * disabled right after the request is sent. DONT_KILL_APP keeps this process alive through
     * both state changes.
     */
    public static void setAsDefaultHome(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, LockScreen_Spoof.class);
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(selector);

        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * A value of 0 starts LoadAppsTask; any other value starts LoadLaunchersTask.
     * AsyncTask.execute runs onPreExecute on the calling thread, so this must be called from the
     * UI thread, as onChildClick does.
     */
    private void startLoadTask(int i) {
        try {
            if (i == 0) {
                new LoadAppsTask().execute(0);
            } else {
                new LoadLaunchersTask().execute(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every entry from queryLauncherApps after calling reset on each. LoadAppsTask calls
     * it on its background thread.
     */
    private ArrayList<AppInfo> loadLauncherApps() {
        ArrayList<AppInfo> apps = queryLauncherApps(true);

        for (int i = 0, count = apps.size(); i < count; ++i) {
            apps.get(i).reset();
        }
        return apps;
    }

    /**
     * Builds one AppInfo per activity handling ACTION_MAIN with CATEGORY_LAUNCHER, so an app with
     * two launcher activities appears twice. Labels and icons are loaded here and activityName is
     * left empty. The caller runs this on a background thread.
     */
    private ArrayList<AppInfo> queryLauncherApps(boolean home) {
        ArrayList<AppInfo> applist = new ArrayList<AppInfo>();

        PackageManager packageManager = getPackageManager();
        packageManager.getInstalledPackages(0);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> homeActivities = getPackageManager().queryIntentActivities(mainIntent, 0);

        for (ResolveInfo ri: homeActivities) {
            AppInfo app = new AppInfo();
            app.label = ri.loadLabel(getPackageManager()).toString();
            app.packageName = ri.activityInfo.packageName;
            app.icon = ri.loadIcon(getPackageManager());
            applist.add(app);
        }

        return applist;
    }

    /**
     * Lists activities that handle the HOME category and match by default, skipping this app's own
     * package by case-insensitive comparison. Unlike queryLauncherApps, it records activityName,
     * which the launcher picker stores as home_intent.
     */
    private ArrayList<AppInfo> queryHomeLaunchers(boolean home) {
        ArrayList<AppInfo> applist = new ArrayList<AppInfo>();

        //get installed packages list
        PackageManager packageManager = getPackageManager();
        packageManager.getInstalledPackages(0);

        //get only home launcher activities.
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homeActivities =
                getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

        //iterate through launcher packages resolve their info and add to ArrayList
        for (ResolveInfo ri : homeActivities) {
            AppInfo app = new AppInfo();
            app.activityName = ri.activityInfo.name;
            app.label = ri.loadLabel(getPackageManager()).toString();
            app.packageName = ri.activityInfo.packageName;
            app.icon = ri.loadIcon(getPackageManager());

            if (!app.packageName.equalsIgnoreCase("com.dorrolor.combination.lock"))
            {
                applist.add(app);
            }
        }

        return applist;
    }

    /**
     * Preference Item class which specifies Preference settings.
     */
    public static class PreferenceItem {
        /**
         * Shown as the row title and also compared in onChildClick and createChildView. It
         * therefore also identifies the two action rows and the ad row, so changing it changes
         * behaviour, not just text.
         */
        String title;
        String summary;
        String iconText;
        /**
         * Null means the row has no checkbox and no stored value; non-null makes the row a boolean
         * toggle stored under this key.
         */
        String prefKey;
        /**
         * Passed with iconText to SvgCache.decodeIcon the first time the row's icon is drawn.
         */
        String iconKey;
        /**
         * Passed to decodeIcon as one of its arguments; createChildView does not hide rows based
         * on it.
         */
        boolean visible;
        boolean defaultValue;
        /**
         * Non-checkable rows show no icon, and tapping them raises the upgrade toast instead of
         * acting.
         */
        boolean checkable;

        /**
         * A new item is a visible, checkable row with no key, an unchecked default and an empty
         * icon key; buildPreferences overrides these per row.
         */
        public PreferenceItem() {
            this.prefKey = null;
            this.iconKey = "";
            this.visible = true;
            this.defaultValue = false;
            this.checkable = true;
        }
    }

    /**
     * Preference Group or Header class which houses items specifies Preference settings.
     */
    public static class PreferenceGroup {
        String title;
        /**
         * Preference key under which onGroupClick commits the group's expanded state.
         */
        String groupKey;
        String subtitle;
        boolean expandedByDefault;
        boolean collapsible;
        /**
         * Rows in display order. The adapter and the child click listener both index into this
         * list by child position.
         */
        List<PreferenceItem> items;

        /**
         * Starts with an empty item list, so a group with no items gives zero children instead of
         * a null list.
         */
        public PreferenceGroup() {
            collapsible = false;
            subtitle = "";
            expandedByDefault = true;
            this.items = new ArrayList<PreferenceItem>();
        }
    }

    /*
     * Adapter that builds the preference rows, including the native ad row.
     */
    public class PreferencesAdapter extends AppListView.GroupListener {
        /**
         * One icon per child position, filled the first time each row is drawn and reused
         * afterwards. It is sized from the first group's item count, so positions must fall within
         * that group.
         */
        Bitmap[] cachedBitmaps;
        /**
         * Zero until the first title view is measured. It then holds that view's text size in
         * pixels minus DebugUtils.letterSpacing, and every later row title, ad title and group
         * header reuses it, whichever was inflated first.
         */
        float titleTextSize = 0;
        float summaryTextSize = 0;
        Bitmap[] placeholderBitmaps = new Bitmap[2];
        /**
         * Built on the first draw of the ad row and returned for every later draw of it. Its tag
         * of 1 keeps it from being reused as an ordinary row.
         */
        View nativeAdView;
        private View emptyView = null;
        private Activity activity;
        private RelativeLayout.LayoutParams layoutParams = null;
        private String[] groupNames;
        /**
         * Points at the items of the group being drawn; it is reassigned on every createChildView
         * call.
         */
        private ArrayList<PreferenceItem> items;
        private ArrayList<PreferenceGroup> groupList;


        /**
         * Keeps both arguments by reference and sizes cachedBitmaps from the first group's current
         * item count. A group list with no groups makes get(0) throw here.
         */
        public PreferencesAdapter(String[] groupNames, ArrayList<PreferenceGroup> groupList) {
            this.groupNames = groupNames;
            this.groupList = groupList;
            this.cachedBitmaps = new Bitmap[this.groupList.get(0).items.size()];
            DebugUtils.DebugLog.logInfo(logTag, "MyExpandableAdapter: cachedBitmaps.length = " + cachedBitmaps.length, false, true);
        }

        public void attach(LayoutInflater li, Activity act) {
            this.activity = act;
        }

        @Override
        public View createChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Creates or reuses one row view. A recycled view is reused through its
            // PreferenceViewHolder tag. The shared ad view, tagged with an Integer, is never
            // reused as a normal row, and the ad placeholder row is swapped for that view before
            // returning.
            items = (ArrayList<PreferenceItem>) this.groupList.get(groupPosition).items;

            PreferenceItem m = items.get(childPosition);

            PreferenceViewHolder holder;

            View v = convertView;
            int padding_dp = 30; //dp
            int verticalPadding_dp = 5; //dp
            // At density 2.0, padding is (int)(30 × 2.0 + 0.5) = 60 px and verticalPadding is
            // (int)(5 × 2.0 + 0.5) = 10 px. The added 0.5 rounds to the nearest pixel instead of
            // truncating.
            int padding = (int) (padding_dp * AppHelper.displayMetrics.density + 0.5f);
            int verticalPadding = (int) (verticalPadding_dp * AppHelper.displayMetrics.density + 0.5f);

            // reuse the recycled row unless there is none or it is the native ad row
            if (v == null || v.getTag() instanceof Integer) {
                holder = new PreferenceViewHolder();
                LayoutInflater li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                v = li.inflate(context.getResources().getIdentifier("preference_view", "layout", getPackageName()), null);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
                v.setPadding(padding, verticalPadding, padding, verticalPadding);

                holder.iconView = (ImageView) v.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                holder.titleView = (TextView) v.findViewById(context.getResources().getIdentifier("title", "id", getPackageName()));
                holder.summaryView = (TextView) v.findViewById(context.getResources().getIdentifier("summary", "id", getPackageName()));
                holder.checkBoxView = (CheckBox) v.findViewById(context.getResources().getIdentifier("checkBox", "id", getPackageName()));
                holder.checkBoxView.setFocusable(false);
                holder.checkBoxView.setFocusableInTouchMode(false);
                holder.checkBoxView.setClickable(false);

                if (holder.titleView != null) {
                    holder.titleView.setGravity(Gravity.CENTER_VERTICAL);

                    // The size is captured once and reused, so each fresh row starts from the same
                    // base size rather than from its own view's size.
                    if (titleTextSize == 0) {
                        titleTextSize = holder.titleView.getTextSize() - DebugUtils.letterSpacing;
                    }
                    // Converts pixels back to density-independent units and shrinks by 1.03. With
                    // titleTextSize 30 px at density 2.0: 30 / 2.0 = 15, then 15 / 1.03 ≈ 14.56
                    // sp. Because the unit is SP, the final size also follows the user's font
                    // scale.
                    float textSize = (titleTextSize / AppHelper.displayMetrics.density) / 1.030f;
                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                    //apply typeface
                    Typeface typeface = DebugUtils.getFont(context, 1);
                    holder.titleView.setTypeface(typeface);

                }//end titleView
                if (holder.summaryView != null) {
                    holder.summaryView.setGravity(Gravity.CENTER_VERTICAL);
                    if (summaryTextSize == 0) {
                        summaryTextSize = holder.summaryView.getTextSize() - DebugUtils.letterSpacing;
                    }
                    float textSize = (summaryTextSize / AppHelper.displayMetrics.density) / 1.030f;
                    holder.summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                    //apply typeface
                    Typeface typeface = DebugUtils.getFont(context, 1);
                    holder.summaryView.setTypeface(typeface);

                }//endsummaryView

                v.setTag(holder);
            } else {
                holder = (PreferenceViewHolder) v.getTag();
            }
            try {
                v.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                if (holder != null) {

                    try {
                        if ((holder.iconView != null && !m.checkable)) {
                            holder.iconView.setVisibility(View.GONE);
                        } else {
                            holder.iconView.setVisibility(View.VISIBLE);
                        }
                        holder.badgeView.setVisibility(View.GONE);
                        holder.spacerView.setVisibility(View.GONE);
                        holder.dividerView.setVisibility(View.GONE);

                        if (holder.adChoicesView != null) {
                            holder.adChoicesView.setVisibility(View.GONE);
                        }
                        v.setVisibility(View.VISIBLE);
                    } catch (Exception e34) {

                    }

                    if (holder.titleView != null) {
                        holder.titleView.setText(m.title);
                    }
                    if (holder.summaryView != null) {
                        holder.summaryView.setText(m.summary);
                    }
                    //display checkbox state
                    if (holder.checkBoxView != null && m.prefKey != null) {
                        // A row with a key shows its checkbox, set from the stored preference or
                        // the item's default. A row without a key hides it, which also clears a
                        // checkbox left visible on a recycled view.
                        holder.checkBoxView.setChecked(AppHelper.prefs.getBoolean(m.prefKey, m.defaultValue));
                        holder.checkBoxView.setVisibility(View.VISIBLE);
                    } else if (m.prefKey == null) {
                        holder.checkBoxView.setVisibility(View.GONE);
                    }

                    if (holder.iconView != null) {
                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        // Each position's icon is decoded once. The size target is the title size
                        // in dp divided by 1.2: 30 px at density 2.0 gives 15 dp, then 12.5 dp.
                        // The height target is half of the row's measured height.
                        if (cachedBitmaps[childPosition] == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            float base_text_size = titleTextSize;
                            float base_text_size_dp = (base_text_size / AppHelper.displayMetrics.density);
                            float new_text_size_dp = base_text_size_dp / 1.20f;

                            // measure(0, 0) passes UNSPECIFIED measure specs for both axes, so the
                            // row reports its natural height for the icon sizing above.
                            v.measure(0, 0);
                            int desiredHeight = v.getMeasuredHeight() / 2;

                            //Applies new icon bitmap sized to new text size and cell height
                            cachedBitmaps[childPosition] = SvgCache.decodeIcon(context, m.iconText, m.iconKey,
                                    options, false, m.visible, new_text_size_dp, desiredHeight, true, false);

                        }

                        if (cachedBitmaps[childPosition] != null) {
                            holder.iconView.setImageBitmap(cachedBitmaps[childPosition]);
                        }
                    }

                }

                // The ad placeholder is recognised by title, ignoring case. The tier, test-mode
                // and load checks from buildPreferences are repeated at draw time; if any now
                // fails, the placeholder row is hidden instead of showing its text.
                if (m.title.toLowerCase().contains("native_ad")) {
                    if (ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite") ||
                            (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) {
                        if (AppHelper.nativeAd != null) {
                            if (AppHelper.nativeAd.isAdLoaded()) {
                                String adTitle = AppHelper.nativeAd.getAdTitle();
                                NativeAd.Image adIcon = AppHelper.nativeAd.getAdIcon();
                                String adSocialContext = AppHelper.nativeAd.getAdSocialContext();
                                String adCallToAction = AppHelper.nativeAd.getAdCallToAction();
                                String adBody = AppHelper.nativeAd.getAdBody();

                                // The ad view is built and registered once. Later draws return the
                                // same instance, so its texts are those of the ad loaded when it
                                // was first drawn.
                                if (nativeAdView == null) {
                                    LayoutInflater adViewLi = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                    nativeAdView = adViewLi.inflate(context.getResources().getIdentifier("native_ad_view", "layout", getPackageName()), null);
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            nativeAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                        }
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                    }
                                    nativeAdView.setFocusable(false);
                                    nativeAdView.setFocusableInTouchMode(false);
                                    nativeAdView.setPadding(padding, verticalPadding, padding, verticalPadding);

                                    TextView ad_title = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("title", "id", getPackageName()));
                                    TextView ad_summary = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("summary", "id", getPackageName()));
                                    ImageView pref_icon = (ImageView) nativeAdView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                                    ImageView ad_choices_icon = (ImageView) nativeAdView.findViewById(context.getResources().getIdentifier("imgAdIcon", "id", getPackageName()));
                                    TextView ad_call_to_action = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("txtAdAction", "id", getPackageName()));
                                    TextView ad_choice_text = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("txtAdChoice", "id", getPackageName()));

                                    if (ad_title != null) {
                                        ad_title.setText(adTitle);
                                        ad_title.setGravity(Gravity.CENTER_VERTICAL);

                                        // A single line with marquee ellipsizing;
                                        // setSelected(true) starts the scrolling, which repeats at
                                        // most three times.
                                        ad_title.setLines(1);
                                        ad_title.setMarqueeRepeatLimit(3);
                                        ad_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                        ad_title.setSelected(true);

                                        ad_title.setGravity(Gravity.CENTER_VERTICAL);

                                        if (titleTextSize == 0) {
                                            titleTextSize = ad_title.getTextSize() - DebugUtils.letterSpacing;
                                        }
                                        float textSize = (titleTextSize / AppHelper.displayMetrics.density) / 1.030f;
                                        ad_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                        //apply typeface
                                        Typeface typeface = DebugUtils.getFont(context, 1);
                                        ad_title.setTypeface(typeface);
                                    }

                                    if (ad_summary != null) {
                                        ad_summary.setText(adBody);
                                        ad_summary.setGravity(Gravity.CENTER_VERTICAL);
                                        if (summaryTextSize == 0) {
                                            summaryTextSize = ad_summary.getTextSize() - DebugUtils.letterSpacing;
                                        }
                                        float textSize = (summaryTextSize / AppHelper.displayMetrics.density) / 1.030f;
                                        ad_summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                        //apply typeface
                                        Typeface typeface = DebugUtils.getFont(context, 1);
                                        ad_summary.setTypeface(typeface);
                                    }

                                    if (ad_call_to_action != null) {
                                        ad_call_to_action.setText(adCallToAction);
                                        ad_call_to_action.setTextColor(Color.parseColor("#00BCC5"));
                                        ad_call_to_action.setVisibility(View.VISIBLE);
                                    }


                                    if (pref_icon != null) {
                                        NativeAd.downloadAndDisplayImage(adIcon, pref_icon);
                                        pref_icon.setVisibility(View.VISIBLE);
                                    }

                                    if (ad_choices_icon != null) {
                                        NativeAd.downloadAndDisplayImage(AppHelper.nativeAd.getAdChoicesIcon(), ad_choices_icon);
                                        ad_choices_icon.setVisibility(View.GONE);
                                    }

                                    if (ad_choice_text != null) {
                                        // The AdChoicesView copies the layout params of the
                                        // placeholder text and is inserted first into that text's
                                        // parent. That parent must be a RelativeLayout; a failed
                                        // cast or add is caught, and the rest of the ad view is
                                        // still set up.
                                        AdChoicesView adChoicesView1 = new AdChoicesView(context, AppHelper.nativeAd, true);
                                        adChoicesView1.setLayoutParams(ad_choice_text.getLayoutParams());
                                        try {
                                            adChoicesView1.setVisibility(View.VISIBLE);
                                            ((RelativeLayout) ad_choice_text.getParent()).addView(adChoicesView1, 0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The icon and the call-to-action view are the views
                                    // registered with the ad as clickable, together with the whole
                                    // ad view passed as the container.
                                    List<View> clickableViews = new ArrayList<>();
                                    clickableViews.add(pref_icon);
                                    clickableViews.add(ad_call_to_action);
                                    AppHelper.nativeAd.registerViewForInteraction(nativeAdView, clickableViews);

                                    DebugUtils.DebugLog.logInfo(logTag, "Advert added to ListView", false, true);

                                    nativeAdView.setVisibility(View.VISIBLE);
                                    nativeAdView.setTag(1);
                                }
                                // The row view built above is discarded for the ad position, and
                                // the shared ad view is returned in its place.
                                v = nativeAdView;
                            } else {
                                v.setVisibility(View.GONE);
                            }
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }

        @Override
        public int getChildItemCount(int groupPosition) {
            int count = 0;
            try {
                // Returns the group's item count, or 0 when the lookup throws, so an invalid
                // position shows an empty group instead of crashing.
                count = this.groupList.get(groupPosition).items.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }


        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A header view is reused only when it carries a holder tag. Otherwise a header is
            // inflated with a themed background rendered at screen width; that bitmap is rendered
            // once into SvgCache.groupHeaderBitmap and shared by every header.
            View v = convertView;

            PreferenceGroup m = this.groupList.get(groupPosition);
            PreferenceViewHolder holder;

            int padding_dp = 10; //dp
            int verticalPadding_dp = 5; //dp
            int padding = (int) (padding_dp * AppHelper.displayMetrics.density + 0.5f);
            int verticalPadding = (int) (verticalPadding_dp * AppHelper.displayMetrics.density + 0.5f);

            if (v != null && v.getTag() != null) {
                holder = (PreferenceViewHolder) v.getTag();
            } else {
                holder = new PreferenceViewHolder();

                LayoutInflater li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                v = li.inflate(context.getResources().getIdentifier("preference_view_header", "layout", getPackageName()), null);
                v.setFocusable(false);
                v.setClickable(false);
                v.setFocusableInTouchMode(false);
                v.setPadding(padding, verticalPadding, padding, verticalPadding);
                float width = getResources().getDisplayMetrics().widthPixels; //width of device
                // The header background is cached in SvgCache, so later headers and later screens
                // skip rendering as long as the cache is non-null.
                if (SvgCache.groupHeaderBitmap == null) {
                    SvgCache.groupHeaderBitmap = SvgCache.renderThemedSvgBitmap(context, "drawables/preference_header_bg.svg", "SVGID_1_", (int) width, (int) 5, false);
                }
                v.setBackgroundDrawable(new BitmapDrawable(SvgCache.groupHeaderBitmap));

                holder.titleView = (TextView) v.findViewById(context.getResources().getIdentifier("txtPreferenceTitle", "id", getPackageName()));
                holder.iconView = (ImageView) v.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                holder.indicatorView = (ImageView) v.findViewById(context.getResources().getIdentifier("indicator", "id", getPackageName()));

                if (holder.titleView != null) {
                    if (titleTextSize == 0) {
                        titleTextSize = holder.titleView.getTextSize() - DebugUtils.letterSpacing;
                    }
                    // Headers shrink by 1.2 instead of the rows' 1.03. With titleTextSize 30 px at
                    // density 2.0, this gives 15 / 1.2 = 12.5 sp.
                    float textSize = (titleTextSize / AppHelper.displayMetrics.density) / 1.2f;
                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }

                v.setTag(holder);
            }

            try {
                v.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();

            }


            return v;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // getChild and getGroup return null, so the listeners read rows from groups directly
            // rather than through the adapter.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id
            // across rebuilds.
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return groupNames.length;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds child views for one row.
         */
        class PreferenceViewHolder {
            /**
             * Caches a row's or header's looked-up child views so rebinding skips findViewById.
             * Header holders fill title, icon and indicator; row holders fill title, summary, icon
             * and checkbox.
             */
            TextView spacerView;
            TextView dividerView;
            TextView titleView;
            TextView summaryView;
            ImageView iconView;
            ImageView indicatorView;
            ImageView badgeView;
            CheckBox checkBoxView;
            AdChoicesView adChoicesView;
        }
    }


    /**
     * Stores the Application name and package as well as a drawable of it's icon
     * for list display.
     */
    class AppInfo {
        /**
         * Text fields start as empty strings, so an entry never has a null label or package.
         * activityName stays empty for entries from queryLauncherApps.
         */
        private String label = "";
        private String packageName = "";
        private String activityName = "";
        private String extra = "";
        private Drawable icon;
        private int flags = 0;

        private void reset() {
        }
    }


    /**
     * Adapter which is used to display a list of application names, icons and
     * package names extracted from AppInfo objects.
     */
    private class AppListAdapter extends ArrayAdapter<AppInfo> {
        private ArrayList<AppInfo> items;

        /**
         * Resource id 0 is passed to ArrayAdapter because getView inflates its own layout. The
         * list is kept so getView can read entries by position.
         */
        public AppListAdapter(Context context, ArrayList<AppInfo> items) {
            super(context, 0, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView; if anything
            // throws, null is returned for that position.
            View v = null;
            try {
                LayoutInflater applist_li = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                v = applist_li.inflate(context.getResources().getLayout(R.layout.app_list), null);

                AppInfo o = items.get(position);
                TextView txtTitle = (TextView) v.findViewById(R.id.txtNowPlayingTitle);
                ImageView numview = (ImageView) v.findViewById(R.id.nowplaying_row_icon);

                if (txtTitle != null) {
                    txtTitle.setText(o.label);
                }

                numview.setImageDrawable(o.icon);
            } catch (Exception ex) {
                ex.printStackTrace();
                v = null;
            }
            return v;
        }
    }

    /**
     * Asynchronous task used to parse applist from a separate thread than UI.
     */
    public class LoadAppsTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute on the UI thread. AsyncTask
         * orders these two steps, so the list is complete when it is read.
         */
        ArrayList<AppInfo> apps = null;

        @Override
        protected Boolean doInBackground(Integer... params) {
            return loadAppsInBackground(params);
        }

        protected Boolean loadAppsInBackground(Integer... params) {
            Boolean success = false;

            try {
                apps = loadLauncherApps();
                success = true;
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts, and stored on AppHelper so
            // the result step can dismiss it.
            AppHelper.progressDialog = ProgressDialog.show(context, "Loading Apps",
                    "Preparing application list.\nPlease wait... ", true);
        }

        protected void showAppPicker(Boolean success) {
            try {
                // The dialog is dismissed before the success check, so it closes whether or not
                // the list loaded.
                AppHelper.progressDialog.dismiss();
                if (success && apps != null) {
                    LinearLayout lin_Main = new LinearLayout(context);
                    LinearLayout.LayoutParams listparams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                    lin_Main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    lin_Main.setOrientation(LinearLayout.VERTICAL);

                    AppListAdapter adapter = new AppListAdapter(context.getApplicationContext(),
                            apps);
                    ListView listView = new ListView(context);
                    if (listView != null) {
                        listView.setAdapter(adapter);
                    }
                    listView.setLayoutParams(listparams);
                    lin_Main.addView(listView);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView a, View v, int i, long l) {
                            // The tapped app's package is passed to LockScreen_Configurator with
                            // action AppPattern. SINGLE_TOP reuses that activity if it is already
                            // at the top of the task.
                            AppInfo item = (AppInfo) listView.getAdapter().getItem(i);

                            Intent intent;
                            intent = new Intent(context,
                                    LockScreen_Configurator.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setAction("AppPattern");
                            intent.putExtra("app_package",
                                    item.packageName);
                            context.startActivity(intent);
                        }
                    });

                    Dialog d = new Dialog(context);
                    d.setContentView(lin_Main);
                    d.setTitle("Create a pattern for...");
                    d.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showAppPicker(result);
        }
    }


    /**
     * Asynchronous task used to parse the home launcher list from a separate thread than UI.
     */
    public class LoadLaunchersTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Filled by queryHomeLaunchers on the background thread; it stays null when the query
         * throws, and then no picker is shown.
         */
        ArrayList<AppInfo> launcherApps = null;

        @Override
        protected Boolean doInBackground(Integer... params) {
            return loadLaunchersInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showLauncherPicker(result);
        }

        protected Boolean loadLaunchersInBackground(Integer... params) {
            Boolean success = false;

            try {
                launcherApps = queryHomeLaunchers(true);
                success = true;
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            AppHelper.progressDialog = ProgressDialog.show(context, "Loading Home Launchers",
                    "Preparing Home Launchers list.\nPlease wait... ", true);
        }

        /**
         * Runs on the UI thread after the query. It dismisses the progress dialog, then, only when
         * the query succeeded, shows a dialog listing the home launchers other than this app. A
         * failure leaves no dialog and no message.
         */
        protected void showLauncherPicker(final Boolean success) {
            try {
                AppHelper.progressDialog.dismiss();
                if (success && launcherApps != null) {
                    final Dialog d = new Dialog(context);
                    LinearLayout lin_Main = new LinearLayout(context);
                    LinearLayout.LayoutParams listparams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);

                    lin_Main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    lin_Main.setOrientation(LinearLayout.VERTICAL);

                    AppListAdapter adapter = new AppListAdapter(context.getApplicationContext(),
                            launcherApps);
                    ListView listView = new ListView(context);
                    if (listView != null) {
                        listView.setAdapter(adapter);
                    }
                    listView.setLayoutParams(listparams);
                    lin_Main.addView(listView);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView a, View v, int i, long l) {
                            AppInfo item = (AppInfo) listView.getAdapter().getItem(i);

                            // The choice is stored as two preferences: the package under
                            // home_package_name and the activity class name from
                            // queryHomeLaunchers under home_intent. Each put is committed
                            // separately, and both finish before the toast appears and the dialog
                            // closes.
                            AppHelper.prefs.edit().putString("home_package_name", item.packageName).commit();
                            AppHelper.prefs.edit().putString("home_intent", item.activityName).commit();

                            Toast.makeText(context, item.label + " is now set as your default Home Launcher", Toast.LENGTH_LONG).show();
                            d.dismiss();
                        }
                    });
                    d.setContentView(lin_Main);
                    d.setTitle("Set default Launcher...");
                    d.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
