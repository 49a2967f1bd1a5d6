/*
 * Builds a settings screen for the lock's look and feel: a themed custom action bar, an optional
 * advert area and one expandable group of checkbox rows whose states live in AppHelper.prefs.
 * onCreate does the quick first-run work on the UI thread (seeding the theme list, starting the
 * walkthrough, setting up the Facebook SDK) and hands the slow steps to a background thread:
 * starting ComboLockService, waiting for the native library, extracting help content and rendering
 * shared bitmaps into SvgCache. That thread then posts the view setup to the UI thread, which
 * creates the list, calls buildPreferences to fill groups and attach a PreferenceAdapter, and
 * wires the click listeners. The adapter draws rows from the same groups list the listeners read
 * by position, so both depend on one item order. Nearly every step catches and prints its own
 * exceptions so the steps after it still run.
 */
package com.dorrolor.combination.lock;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

/**
 * The expandableList, groups and bannerView fields are filled asynchronously: they stay null or
 * empty until the background work begun in onCreate posts its UI setup, which can take several
 * seconds while the native library is awaited.
 */
public class Settings_LookAndFeel extends android.support.v7.app.AppCompatActivity {

    /**
     * Created fresh during the UI setup; buildPreferences calls setAdapter on it, so it must be
     * assigned before buildPreferences runs or that call fails inside its catch.
     */
    public AppListView expandableList;
    public static boolean initialized = false;
    public String logTag = "Settings_LookAndFeel Screen";
    /**
     * Threshold counter for the advert path: above 3 the banner is delayed and shown only if the
     * native ad still has not loaded, at 3 or below a banner is requested at once.
     */
    public int adRetryCount = 0;
    /**
     * Set to this activity in onCreate and used by the background thread and the adapter for
     * resources, inflaters and casts back to Settings_LookAndFeel; it is null before onCreate.
     */
    public Context context = null;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it, such as the delayed banner
     * fallback, also run on the UI thread where views can be changed.
     */
    private Handler handler;
    /**
     * Kept so onDestroy can destroy whichever banner was created; stays null when no banner was
     * added.
     */
    public MoPubView bannerView = null;
    /**
     * Static, so it is shared by every instance of this screen; onActivityResult offers results to
     * it first and onDestroy releases it.
     */
    public static com.anjlab.android.iab.v3.BillingProcessor iabHelper;

    /**
     * Drives getGroupCount and the 'Shut' check in onGroupClick; groups must hold at least as many
     * entries as this array, because each title index is also used to read groups.
     */
    public String[] groupTitles = new String[] {
            "Preferences"
    };
    /**
     * Rebuilt by buildPreferences and read by position by both the adapter and the click
     * listeners.
     */
    public ArrayList<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();

    /**
     * Wrapping the base context before it is attached lets the Calligraphy library apply its fonts
     * to views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Rebuilds groups from scratch and attaches a new PreferenceAdapter to expandableList; it must
     * run on the UI thread after expandableList exists, and any exception ends the rebuild with
     * only a printed stack trace.
     */
    public void buildPreferences() {

        try {

            // Clearing first keeps a repeated call from appending a second copy of the group.
            groups.clear();

            PreferenceGroup prefs = new PreferenceGroup();
            prefs.title = getString(R.string.settings_look_and_feel__text_label__preferences);
            // The group key names the boolean preference where onGroupClick records whether this
            // group is open.
            prefs.key = "settings_look_and_feel_preferences_expanded";
            prefs.expandable = true;
            prefs.expanded = true; //Only one group included here.

            PreferenceItem item0 = new PreferenceItem(); //Preview Screen
            item0.title = getString(R.string.settings_look_and_feel__text_label__preview_screen);
            item0.summary = getString(R.string.settings_look_and_feel__text_label__configure_theme_and_see_changes_in_real_time_from_the_preview_screen_);
            // A null key means no stored setting: the adapter hides the checkbox, and onChildClick
            // compares the title with the preview label to open the preview instead.
            item0.key = null;
            item0.enabled = true;
            // iconText holds the glyph string and iconResourceName its resource name; both are
            // passed to SvgCache.decodeIcon when the row's icon is first drawn.
            item0.iconText = getString(R.string.ftel_icon_picture_1);
            item0.iconResourceName = "R.string.ftel_icon_picture_1";
            prefs.items.add(item0);

            PreferenceItem item3 = new PreferenceItem(); //Enable Custom LEDs
            item3.title = getString(R.string.settings_look_and_feel__text_label__enable_custom_lights);
            item3.summary = getString(R.string.settings_look_and_feel__text_label__check_to_enable_custom_lights_);
            // The key is both the SharedPreferences name written when the row is tapped and the
            // one read to set the checkbox; with no defaultValue set, an unwritten key reads as
            // unchecked.
            item3.key = "toggle_custom_leds";
            item3.hasCheckBox = true;
            item3.enabled = true;
            item3.iconText = getString(R.string.fa_lightbulb_o);
            item3.iconResourceName = "R.string.fa_lightbulb_o";
            prefs.items.add(item3);

            PreferenceItem item2 = new PreferenceItem(); //Enable Animations
            item2.title = getString(R.string.settings_look_and_feel__text_label__enable_animations);
            item2.summary = getString(R.string.settings_look_and_feel__text_label__check_to_enable_animations_disable_if_performance_is_affected_);
            item2.key = "toggle_glint_animation";
            // Reads as checked while the preference has never been written.
            item2.defaultValue = true;
            item2.hasCheckBox = true;
            item2.enabled = true;
            item2.iconText = getString(R.string.ftel_icon_flash);
            item2.iconResourceName = "R.string.ftel_icon_flash";

            prefs.items.add(item2);

            final PreferenceItem item5 = new PreferenceItem(); //Native Ad View
            item5.title = "native_ad";
            item5.summary = "";
            item5.key = null;
            item5.enabled = true;
            item5.iconText = getString(R.string.ftel_icon_picture_1);
            item5.iconResourceName = "R.string.ftel_icon_picture_1";

            //Ads are only shown on the 'Lite' license tier or in advert test mode.
            if (ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite")
                    || (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) {
                if (AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()) {
                    DebugUtils.DebugLog.logInfo("Settings_LookAndFeel Screen", "Adverts: Adview added to ListView.", false, true);
                }
            }

            PreferenceItem item1 = new PreferenceItem(); //Date and Time
            item1.title = getString(R.string.settings_look_and_feel__text_label__enable_time_date);
            item1.summary = getString(R.string.settings_look_and_feel__text_label__check_to_enable_time_and_date_display_on_your_lock_screen_);
            item1.key = "toggle_time_view";
            item1.defaultValue = true;
            item1.hasCheckBox = true;
            item1.enabled = true;
            item1.iconText = getString(R.string.fa_clock_o);
            item1.iconResourceName = "R.string.fa_clock_o";
            prefs.items.add(item1);

            PreferenceItem item1_0 = new PreferenceItem(); //Time only
            item1_0.title = getString(R.string.settings_look_and_feel__text_label__enable_time_only);
            item1_0.summary = getString(R.string.settings_look_and_feel__text_label__check_to_only_show_time_info_display_on_your_lock_screen_);
            item1_0.key = "toggle_time_only";
            item1_0.hasCheckBox = true;
            item1_0.enabled = true;
            item1_0.iconText = getString(R.string.ftel_icon_clock);
            item1_0.iconResourceName = "R.string.ftel_icon_clock";
            prefs.items.add(item1_0);

            try {
                //The following optional item will only be displayed for users in English (en) locale.

                String currentLocale = getResources().getConfiguration().locale.getLanguage().toLowerCase();
                DebugUtils.DebugLog.logInfo("Locale", "currentLocale Language Code: " + currentLocale, false, true);

                // getLanguage gives a bare code such as 'en', and the test uses contains, so an
                // English device in any region passes.
                if (currentLocale.contains("en")) {
                    PreferenceItem item4 = new PreferenceItem(); //Enable Random Themes
                    item4.title = "Enable Random Themes";
                    item4.summary = "Check to allow Combination Lock to refresh its theme randomly so that you never get bored of one theme!";
                    item4.key = "enable_theme_refresh";
                    item4.hasCheckBox = true;
                    item4.defaultValue = true;
                    item4.enabled = true;
                    item4.iconText = getString(R.string.fa_refresh);
                    item4.iconResourceName = "R.string.fa_refresh";
                    prefs.items.add(item4);
                } else {
                    // Where the row is not offered the setting is forced off, so random theme
                    // refresh stays disabled for users who have no row to control it.
                    AppHelper.prefs.edit().putBoolean("enable_theme_refresh", false).apply();
                    AppHelper.prefs.edit().commit();
                }
            } catch (RuntimeException ex) {
                // A failure here only loses the optional row; the spacer and adapter below are
                // still built.
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The spacer has hasCheckBox false and a null key, so it renders without icon or
            // checkbox, and a tap on it takes the unavailable-feature path in onChildClick.
            PreferenceItem lastItem = new PreferenceItem(); //Spacer item
            lastItem.title = "";
            lastItem.summary = "";
            lastItem.key = null;
            lastItem.hasCheckBox = false;
            lastItem.enabled = true;
            prefs.items.add(lastItem);

            groups.add(prefs);

            // Both branches build and attach the adapter the same way; only the logged message
            // records whether a native ad was ready.
            if (AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()) {
                PreferenceAdapter adapter = new PreferenceAdapter(groupTitles, groups);
                // attach only stores the activity; the inflater argument is not kept.
                adapter.attach((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
                expandableList.setAdapter(adapter);
                DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (native ads included)", false, true);

            } else {
                PreferenceAdapter adapter = new PreferenceAdapter(groupTitles, groups);
                adapter.attach((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
                expandableList.setAdapter(adapter);
                DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (no native ads loaded)", false, true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs the quick first-run checks on the UI thread, then starts a background thread for slow
     * startup work; the content view is only set once that thread posts back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context must be set before the thread below starts, since the thread casts it back to
        // this activity and uses it for every resource lookup.
        context = this;
        handler = new Handler();

        // AppHelper.prefs must already be initialised here; if it is null the exception is caught
        // and both the theme seeding and the walkthrough check are skipped for this launch. The
        // seeded list holds 14 JSON theme objects, each naming a theme with its textures, colours
        // and glare settings, and is stored with commit so it is written before later reads.
        try {

            //Set up instance variables for BitmapHelper we need.
            BitmapHelper.displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);

            // The built-in themes are seeded only if no theme list exists yet, so user-edited themes
            // are never overwritten.
                if (!AppHelper.prefs.contains("combo_lock_themes")) {

                    //Pre-load the built-in themes
                    AppHelper.prefs.edit().putString("combo_lock_themes",
                            "[{\"glare_radius_screen\":200,\"lock_display_color\":-16777216,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"current_surface_texture\":\"wall_silver\",\"lock_text_display_color\":-1996488705,\"themeName\":\"Default\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":20},{\"glare_radius_screen\":258,\"lock_display_color\":-2031616,\"toggle_custom_leds\":false,\"glare_radius\":151,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-1179648,\"current_surface_texture\":\"wall_black_stone\",\"lock_text_display_color\":-1509971543,\"themeName\":\"Black Stone (Red)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":16},{\"lock_display_color\":-65536,\"glare_radius_screen\":200,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-1610612737,\"current_surface_texture\":\"wall_black_stone\",\"themeName\":\"Black Stone\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":200},{\"glare_radius_screen\":200,\"lock_display_color\":-16777216,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_diamond_pattern\",\"lock_info_display_color\":-16777216,\"current_surface_texture\":\"wall_metallic\",\"lock_text_display_color\":-1979711489,\"themeName\":\"Metallic\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":200},{\"lock_display_color\":-16777216,\"glare_radius_screen\":200,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_grainy_texture\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-1174405121,\"current_surface_texture\":\"wall_grainy_texture\",\"themeName\":\"Grainy Black\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":200},{\"glare_radius_screen\":200,\"lock_display_color\":-1795162113,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1,\"current_surface_texture\":\"wall_plastic_white\",\"lock_text_display_color\":-218103809,\"themeName\":\"White Silver\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":11},{\"lock_display_color\":-16777216,\"glare_radius_screen\":200,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-721420289,\"current_surface_texture\":\"wall_metallic\",\"themeName\":\"Metallic Stone\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_black_stone\",\"glare_position_screen\":200},{\"glare_radius_screen\":215,\"lock_display_color\":-52585,\"toggle_custom_leds\":true,\"glare_radius\":142,\"current_knob_texture\":\"knob_metallic_dark_wood\",\"lock_info_display_color\":-58994,\"current_surface_texture\":\"wall_metallic_dark_wood\",\"lock_text_display_color\":-1056983077,\"themeName\":\"Metallic Wood (Pink)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":12},{\"lock_display_color\":-13437953,\"glare_radius_screen\":267,\"toggle_custom_leds\":true,\"glare_radius\":181,\"current_knob_texture\":\"knob_metallic_dark_wood\",\"lock_info_display_color\":-16585473,\"lock_text_display_color\":-945227521,\"current_surface_texture\":\"wall_metallic_dark_wood\",\"themeName\":\"Metallic Wood (Turquoise)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow_extra\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":13},{\"glare_radius_screen\":250,\"lock_display_color\":-65536,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1507328,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1224751161,\"themeName\":\"White Red\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":14},{\"lock_display_color\":1996488703,\"glare_radius_screen\":250,\"toggle_custom_leds\":true,\"glare_radius\":273,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1778384897,\"lock_text_display_color\":-1778384897,\"current_surface_texture\":\"wall_white\",\"themeName\":\"Pure White (Shadow)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow_extra\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":12},{\"glare_radius_screen\":250,\"lock_display_color\":-1250492535,\"toggle_custom_leds\":true,\"glare_radius\":191,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-12714155,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1363738689,\"themeName\":\"Pure White (Green Text)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":8,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":12},{\"lock_display_color\":-1,\"glare_radius_screen\":305,\"toggle_custom_leds\":true,\"glare_radius\":304,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-754974721,\"lock_text_display_color\":-754974721,\"current_surface_texture\":\"wall_white\",\"themeName\":\"Pure White\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":11},{\"glare_radius_screen\":305,\"lock_display_color\":-1,\"toggle_custom_leds\":true,\"glare_radius\":304,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-754974721,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1275068416,\"themeName\":\"Pure White (Black Text)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":11}]").commit();

                }
            // Only the key's presence is checked, not its value; the walkthrough opens on top
            // while this screen keeps loading underneath.
            if (!AppHelper.prefs.contains("app_first_start")) {

                //Show First-Run Tour / Onboarding activity
                Intent i = new Intent(context, Walkthrough.class);
                context.startActivity(i);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            FacebookSdk.sdkInitialize(this);
            // The callback manager is kept in AppHelper so onActivityResult can forward results to
            // it; if initialisation fails here that later call throws and is caught.
            AppHelper.callbackManager = CallbackManager.Factory.create();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Slow startup work runs off the UI thread in a fixed order: service start, verifier
        // setup, native library wait, help extraction, bitmap rendering, then one post back to the
        // UI thread for all view setup.
        new Thread() {

            @Override
            public void run() {

                try {
                    //Start the service if it isn't running yet.
                    if (ComboLockService.appContext == null) {
                        // A null ComboLockService.appContext is taken as the service not running,
                        // so the service is started only when that field is unset.
                        Intent serviceIntent = new Intent((Settings_LookAndFeel) context, ComboLockService.class);
                        context.startService(serviceIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    //Initialise the verifier's preference obfuscator.
                    try {
                        if (AppHelper.prefs == null) {
                            AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        }
                        ComboLockService.verifier.preferenceObfuscator = ComboLockService.verifier.createPreferenceObfuscator(AppHelper.prefs, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // count caps the wait below: the loop sleeps one second per pass and breaks
                    // once count has passed 10, so if the library never loads it gives up after 12
                    // sleeps, about 12 seconds.
                    int count = 0;
                    try {
                        //Load the native library.
                        if (!Verifier.libraryLoaded) {
                            ComboLockService.verifier.loadNativeLibrary();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Verifier.libraryLoaded is re-read once per second; the loop makes no further
                    // load attempt of its own.
                    while (!Verifier.libraryLoaded) {
                        try {
                            //Sleep to wait for the library to be loaded.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        if (count <= 10) {
                            count++;
                            DebugUtils.DebugLog.logDebug("FFMPEG", "Waiting for natives to load.", false, true);
                        } else { //Give up waiting and carry on.
                            break;
                        }
                    }

                    try {
                        // Help content is extracted after the wait whether or not the library
                        // loaded.
                        DebugUtils.HelpContentExtractor.extractHelpContent(getApplicationContext(), "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // One decode options object is shared by the texture load below and the back-arrow
                // icon decoded later on the UI thread.
                final BitmapFactory.Options options = BitmapHelper.createDecodeOptions();

                //Create the view caches.
                try {
                    // Must be set before the UI work is posted: the width ratio below and the
                    // adapter's padding and text-size maths all read AppHelper.displayMetrics.
                    if (AppHelper.displayMetrics == null) {
                        AppHelper.displayMetrics = getResources().getDisplayMetrics();
                    }
                    // SvgCache bitmaps are static and only rendered while still null, so later
                    // openings of this screen reuse them.
                    if (SvgCache.actionBarBackground == null) {
                        // The preference picks the source: an SVG gradient drawn at screen width
                        // by default, or texture number 2 from BitmapHelper when
                        // use_center_background_surface_texture is true.
                        if (!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false)) {
                            SvgCache.actionBarBackground = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", (int) getResources().getDisplayMetrics().widthPixels, 0, false);
                        } else {
                            SvgCache.actionBarBackground = BitmapHelper.loadTexture(options, context.getApplicationContext(), 2);
                        }

                        // getDimension already returns pixels, so the target height is the
                        // action bar height scaled by density once.
                        float actionBarHeight = context.getResources().getDimension(R.dimen.actionbar_height);
                        float heightRatio = actionBarHeight / (float) SvgCache.actionBarBackground.getHeight();
                        float widthRatio = (float) AppHelper.displayMetrics.widthPixels / (float) SvgCache.actionBarBackground.getWidth();
                        // Taking the smaller ratio keeps both sides within bounds: a 1080x400
                        // bitmap on a 1080 px screen with a 168 px bar gives widthRatio 1.0 and
                        // heightRatio 0.42, so it is scaled by 0.42 to about 454x168 and is never
                        // wider than the screen.
                        float smallestRatio = Math.min(widthRatio, heightRatio);
                        SvgCache.actionBarBackground = BitmapHelper.scaleBitmap(SvgCache.actionBarBackground, smallestRatio, smallestRatio);

                    }

                    // Drawn at screen width; the UI step later uses it as the digital LED
                    // background and, slanted, as its reflection.
                    if (SvgCache.numberScreenBitmap == null) {
                        SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", (int) getResources().getDisplayMetrics().widthPixels, 0, false);
                    }

                } catch (Resources.NotFoundException ex) {
                    // Only missing resources are caught here; any other exception leaves run()
                    // before the UI runnable below is posted, so the screen's content is never
                    // built.
                    ex.printStackTrace();
                }

                ((Settings_LookAndFeel) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Everything inside runs on the UI thread, since views may only be touched
                        // there.
                        try {
                            //Set up the action bar.
                            final android.support.v7.app.ActionBar actionBar;

                            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
                            inflater.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", context.getPackageName())), null).setBackgroundColor(Color.WHITE);

                            // getSupportActionBar returns null when the activity theme has no
                            // action bar; the calls after it would then throw into the outer catch
                            // and skip the rest of the setup.
                            actionBar = getSupportActionBar();
                            // setDisplayOptions replaces the whole option mask instead of adding
                            // to it; the next line then makes sure custom-view display is on.
                            actionBar.setDisplayOptions(16);
                            actionBar.setDisplayShowCustomEnabled(true);

                            View customActionBar = inflater.inflate(getResources().getLayout(R.layout.action_bar), null);
                            RelativeLayout digitalLed = (RelativeLayout) customActionBar.findViewById(R.id.relDigitalLed);
                            TextView txtInfo = (TextView) customActionBar.findViewById(R.id.txtInfo);
                            ImageButton logo = (ImageButton) customActionBar.findViewById(R.id.logo);
                            ImageView imageView = (ImageView) customActionBar.findViewById(R.id.imgBackIndicator);
                            ImageView imageReflection = (ImageView) customActionBar.findViewById(R.id.imgDigitalScreenReflection);

                            // -1 and -2 are the platform's match-parent and wrap-content values,
                            // so the custom bar spans the full width and wraps its height.
                            android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(-1, -2);
                            getSupportActionBar().setCustomView(customActionBar, lp);

                            txtInfo.setText(getTitle());
                            // Being selected is what lets a single-line marquee TextView scroll
                            // its text.
                            txtInfo.setSelected(true);
                            // Both bar texts use font 0 from DebugUtils.getFont, while rows and
                            // advert texts use font 1.
                            txtInfo.setTypeface(DebugUtils.getFont(context, 0));
                            txtInfo.setTextColor(BitmapHelper.stripAlpha(SvgCache.getThemeTextColor(getApplicationContext())));

                            TextView txtUnderlayNumbers = (TextView) customActionBar.findViewById(R.id.txtUnderlayNumbers);
                            // The underlay shows the same title in the same font as txtInfo, so
                            // the two layers carry identical text.
                            txtUnderlayNumbers.setText(getTitle());
                            txtUnderlayNumbers.setTypeface(DebugUtils.getFont(context, 0));

                            try {
                                // Both sizes are the support library's minimum action-button
                                // dimensions in pixels; they become the text size and pixel size
                                // handed to decodeIcon for the back arrow.
                                int iconSize = (int) getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
                                float textSize = (int) getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);

                                //Add ActionBar icons
                                imageView.setImageBitmap(SvgCache.decodeIcon(getApplicationContext(), getString(R.string.ftel_icon_left_open_big), "ftel_icon_left_open_big", options, false, true, textSize, iconSize, false, false));

                                imageReflection.setImageBitmap(BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap));
                                digitalLed.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
                                // These drawables use the bitmaps the background thread prepared
                                // before this runnable was posted.
                                actionBar.setBackgroundDrawable(new BitmapDrawable(SvgCache.actionBarBackground));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            View itemView = null;
                            boolean fatalError = false;

                            if (!fatalError) {
                                // The content layout is looked up by name at runtime;
                                // getIdentifier returns 0 when no resource matches, and the
                                // lookups then fail into the outer catch.
                                itemView = inflater.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", getPackageName())), null);
                            }

                            //Initialise (dynamically at runtime) these views with data
                            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(context.getResources().getIdentifier("linPreferencesHeader", "id", getPackageName()));
                            // Declared final so the delayed banner runnable can still add into it
                            // six seconds later.
                            final LinearLayout linAdContainer = (LinearLayout) itemView.findViewById(context.getResources().getIdentifier("adViewParent", "id", getPackageName()));

                            try {
                                // Clearing the header container drops whatever the layout placed
                                // there, so the list added below becomes its only child.
                                linearLayout.removeAllViews();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            LinearLayout.LayoutParams params = null;

                            try {
                                //Ads are only shown on the 'Lite' license tier or in advert test mode.
                                if (ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite")
                                        || (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) {
                                    if (adRetryCount > 3) {
                                        //Fall back to a banner if the native ad hasn't loaded after a delay.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // If AppHelper.nativeAd is null this throws and the
                                                    // catch below leaves the advert container empty.
                                                    if (!AppHelper.nativeAd.isAdLoaded()) {
                                                        DebugUtils.DebugLog.logInfo(logTag, "Adverts: Native Ad not filled, lets enable banner.", false, true);

                                                        bannerView = new MoPubView(((Activity) context));
                                                        bannerView.setAdUnitId(getResources().getString(R.string.mopub_banner_id));
                                                        bannerView.loadAd();

                                                        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                        // applyDimension converts dp to pixels: at density 2
                                                        // the 15 dp top margin is 30 px and the 2 dp bottom
                                                        // margin 4 px, and the int casts below drop any
                                                        // fraction.
                                                        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                                                        float bottomMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                                                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());

                                                        bannerParams.topMargin = (int) px;
                                                        bannerParams.bottomMargin = (int) bottomMarginPixels;

                                                        linAdContainer.addView(bannerView, bannerParams);
                                                        // setMinimumHeight takes pixels, so the 50 here is
                                                        // not scaled by density.
                                                        linAdContainer.setMinimumHeight(50);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }, 6000);

                                    } else {
                                        DebugUtils.DebugLog.logInfo(logTag, "Adverts: Create and show the adView Banner.", false, true);

                                        bannerView = new MoPubView(((Activity) context));

                                        bannerView.setAdUnitId(getResources().getString(R.string.mopub_banner_id));

                                        //Request the ad.
                                        bannerView.loadAd();

                                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        // Same margins as the delayed path, 15 dp on top and 2 dp
                                        // below, converted with the current display density.
                                        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                                        float bottomMarginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

                                        params.topMargin = (int) px;
                                        params.bottomMargin = (int) bottomMarginPixels;

                                        linAdContainer.addView(bannerView, params);
                                        linAdContainer.setMinimumHeight(50);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // A new list is created on each run of this setup and replaces the
                            // field, so buildPreferences below attaches its adapter to this
                            // instance.
                            expandableList = new AppListView(context);
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    // A hardware layer keeps the list's rendering cached on the
                                    // GPU, which can make redrawing during the animated expand and
                                    // collapse cheaper.
                                    expandableList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            //Hide the container while the list is set up
                            linearLayout.setVisibility(View.INVISIBLE);

                            //Set up the ExpandableListView
                            expandableList.setGroupIndicator(null);
                            // Passing null to setGroupIndicator removed the platform's default
                            // expand arrow from the headers.
                            expandableList.setClickable(true);

                            // Must follow the list's creation above, because buildPreferences sets
                            // its adapter on expandableList.
                            buildPreferences();
                            // Index 0 places the list first in the container.
                            linearLayout.addView(expandableList, 0); //Add the list to the container

                            //Unhide the container
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayout.setBackgroundColor(Color.WHITE);

                            itemView.setVisibility(View.VISIBLE);

                            // Child taps are routed by row kind: checkbox rows with a key toggle
                            // and store their value, checkbox rows without a key may open the
                            // preview, and rows without a checkbox show the unavailable-feature
                            // toast.
                            expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                                @Override
                                public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int position, final long id) {
                                    try {
                                        // Positions index straight into groups, so the adapter and
                                        // this listener must read the same list in the same order.
                                        PreferenceItem item = groups.get(groupPosition).items.get((position));
                                        PreferenceGroup group = groups.get(groupPosition);
                                        if (item.hasCheckBox) {
                                            if (item.key != null) {
                                                CheckBox checkBox = null;
                                                if (v != null) {
                                                    checkBox = (CheckBox) v.findViewById(context.getResources().getIdentifier("checkBox", "id", getPackageName()));
                                                    // The adapter makes the checkbox non-clickable, so
                                                    // this row tap is the only way it changes; the new
                                                    // state is saved with apply, which writes to disk
                                                    // asynchronously.
                                                    checkBox.setChecked(!checkBox.isChecked());
                                                    AppHelper.prefs.edit().putBoolean(item.key, checkBox.isChecked()).apply();
                                                }
                                            } else {
                                                // Matches against the localised preview title, so
                                                // only the preview row opens the preview here.
                                                if (item.title.contains(getString(R.string.settings_look_and_feel__text_label__preview_screen))) {
                                                    openPreview();
                                                }
                                            }
                                        } else {
                                            // Disabling the row after the first toast means later
                                            // taps on this view skip the message.
                                            if (v.isEnabled()) {
                                                Toaster.showToast(AppHelper.handler, "This feature is not available. Please visit The Upgrade Store to unlock.", false);
                                                v.setEnabled(false);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // Returning true marks the tap handled, so the list does no
                                    // default handling of its own.
                                    return true;
                                }

                            });

                            // Group taps use the list's animated expand and collapse and persist
                            // the new state under the group's key with commit, which writes
                            // synchronously; returning true keeps the platform's own expand from
                            // also running.
                            expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                                @Override
                                public boolean onGroupClick(ExpandableListView listView, View v, int groupPosition, long id) {

                                    try {
                                        PreferenceGroup group = groups.get(groupPosition);
                                        // The title is read from groupTitles, not from the group
                                        // object; a title containing 'Shut' makes its header
                                        // ignore taps.
                                        if (!groupTitles[groupPosition].contains("Shut")) {
                                            if (!expandableList.isGroupExpanded(groupPosition)) {
                                                expandableList.expandGroupAnimated(groupPosition);
                                                AppHelper.prefs.edit().putBoolean(group.key, true).commit();
                                            } else {
                                                expandableList.collapseGroupAnimated(groupPosition);
                                                AppHelper.prefs.edit().putBoolean(group.key, false).commit();
                                            }
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    return true;
                                }

                            });

                            if (itemView != null) {

                                try {
                                    // A view can have only one parent, so any previous parent is
                                    // emptied before setContentView attaches it, which would
                                    // otherwise throw.
                                    if (itemView.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) itemView.getParent()).removeAllViews();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                setContentView(itemView);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Runs even if the setup above failed partway, so the first group is
                            // opened whenever the list exists; if it does not, the exception is
                            // caught.
                            try {
                                expandableList.setVisibility(View.VISIBLE);
                                if (!expandableList.isGroupExpanded(0)) {
                                    //Expand the first group by default!
                                    expandableList.expandGroupAnimated(0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
            // Interrupting AppHelper.workerThread is best effort; any exception, such as when no
            // worker thread exists, is ignored.
            AppHelper.workerThread.interrupt();
        } catch (Exception ex) {
            //Do nothing.
        }

        try {
            AppHelper.showRatingNag(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppHelper.showMoPubInterstitial(this, true, false, false);
        // AppHelper.appContext gets the application context, not the activity, so holding it does
        // not keep this screen alive.
        AppHelper.appContext = getApplicationContext();
    }

    /**
     * The billing processor and the banner are each released in their own try before
     * super.onDestroy, so one failure does not skip the other.
     */
    @Override
    protected void onDestroy() {

        try {
            if (iabHelper != null) {
                iabHelper.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (bannerView != null) {
                bannerView.destroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Pass on the activity result to iabHelper
        try {
            // The billing processor gets the first chance and only results it does not handle
            // reach super; if iabHelper is null the call throws, super is skipped and only the
            // Facebook step below runs.
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            //Pass the result on to the Facebook callback manager
            AppHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
            // After forwarding, the intent's action is cleared so any later read of getIntent's
            // action sees null.
            getIntent().setAction(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Feeds AppListView from the groups list: one header per title in groupNames and one child row
     * per PreferenceItem, with icons cached per row position and a single reusable view for the
     * native ad row.
     */
    public class PreferenceAdapter extends AppListView.GroupListener {

        private RelativeLayout.LayoutParams layoutParams = null;
        float titleTextSize = 0f, summaryTextSize = 0f;

        /**
         * groups must hold at least one group: the icon cache is sized from the first group's
         * items, and an empty list throws here, which buildPreferences catches, leaving the list
         * without a new adapter.
         */
        public PreferenceAdapter(String[] groupNames, ArrayList<PreferenceGroup> groups) {

            this.groupNames = groupNames;
            this.groups = groups;

            // One cache slot per row of the first group, indexed by childPosition; the full
            // English list has 7 rows, so 7 slots, and other locales have 6.
            this.cachedBitmaps = new Bitmap[this.groups.get(0).items.size()];

            DebugUtils.DebugLog.logInfo(logTag, "MyExpandableAdapter: cachedBitmaps.length = " + cachedBitmaps.length, false, true);

        }

        private Activity activity;
        private ArrayList<PreferenceItem> currentItems;
        Bitmap[] bitmaps = new Bitmap[2];
        private String[] groupNames;
        private ArrayList<PreferenceGroup> groups;
        /**
         * Built once for the first ad row and returned unchanged by later calls.
         */
        View nativeAdView;
        private View placeholderView = null;
        Bitmap[] cachedBitmaps;

        public void attach(LayoutInflater inflater, Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns a preference row recycled through a ViewHolder tag, or, for the item titled
         * native_ad, either the shared nativeAdView or a hidden row.
         */
        @Override
        public View createChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            this.currentItems = (ArrayList<PreferenceItem>) this.groups.get(groupPosition).items;

            final PreferenceItem item = this.currentItems.get(childPosition);

            // dp values are rounded to pixels by adding 0.5 before truncating: at density 2.625,
            // 30 dp is 78.75 + 0.5 = 79.25, so 79 px, and 5 dp gives 13 px.
            int horizontal = (int) (30 * AppHelper.displayMetrics.density + 0.5f), vertical = (int) (5 * AppHelper.displayMetrics.density + 0.5f);

            //Views tagged with an Integer are native ad rows and are not reused for preferences
            if (convertView == null || convertView.getTag() instanceof Integer) {
                holder = new ViewHolder();

                convertView = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(context.getResources().getIdentifier("preference_view", "layout", getPackageName()), null);

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        convertView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Rows give up focus so a tap reaches the list as a child click and is handled by
                // onChildClick.
                convertView.setFocusable(false);
                convertView.setFocusableInTouchMode(false);
                convertView.setPadding((int) horizontal, (int) vertical, (int) horizontal, (int) vertical);

                holder.icon = (ImageView) convertView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                holder.title = (TextView) convertView.findViewById(context.getResources().getIdentifier("title", "id", getPackageName()));

                holder.summary = (TextView) convertView.findViewById(context.getResources().getIdentifier("summary", "id", getPackageName()));

                holder.checkBox = (CheckBox) convertView.findViewById(context.getResources().getIdentifier("checkBox", "id", getPackageName()));

                //The row handles clicks, not the checkbox
                holder.checkBox.setFocusable(false);
                holder.checkBox.setFocusableInTouchMode(false);
                // The checkbox only displays state; onChildClick flips it when the row is tapped.
                holder.checkBox.setClickable(false);

                if (holder.title != null) {

                    holder.title.setGravity(Gravity.CENTER_VERTICAL);

                    // The size is captured from the first inflated title and reused for every
                    // later row, so setTextSize on one row never feeds into the next row's size.
                    if (titleTextSize == 0) {
                        titleTextSize = holder.title.getTextSize() - DebugUtils.letterSpacing;
                    }
                    // Pixels are turned into a unit size by dividing by density and then shrunk by
                    // 1.03: a 48 px title at density 3 with a zero letterSpacing offset becomes 48
                    // / 3 / 1.03, about 15.5.
                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize / AppHelper.displayMetrics.density / 1.03f);

                    holder.title.setTypeface(DebugUtils.getFont(context, 1));
                }

                if (holder.summary != null) {

                    holder.summary.setGravity(Gravity.CENTER_VERTICAL);

                    if (summaryTextSize == 0) {
                        summaryTextSize = holder.summary.getTextSize() - DebugUtils.letterSpacing;
                    }

                    holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, summaryTextSize / AppHelper.displayMetrics.density / 1.03f);

                    holder.summary.setTypeface(DebugUtils.getFont(context, 1));
                }

                //Set holder to convertView
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) (convertView.getTag());
            }

            try {
                convertView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (holder != null) {
                    try {
                        // Rows without a checkbox, such as the spacer, hide their icon.
                        if (holder.icon != null && item.hasCheckBox == false) {
                            holder.icon.setVisibility(View.GONE);
                        } else {
                            holder.icon.setVisibility(View.VISIBLE);
                        }

                        holder.actionIcon.setVisibility(View.GONE);

                        holder.extraText.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.GONE);

                        if (holder.adChoicesView != null) {
                            holder.adChoicesView.setVisibility(View.GONE);
                        }

                        convertView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        //Views not on preference item
                    }

                    if (holder.title != null) {
                        holder.title.setText(item.title);
                    }

                    if (holder.summary != null) {
                        holder.summary.setText(item.summary);
                    }

                    // The stored value wins; item.defaultValue is used only while the key has
                    // never been written.
                    if (holder.checkBox != null && item.key != null) {
                        holder.checkBox.setChecked(AppHelper.prefs.getBoolean(item.key, item.defaultValue));
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        if (item.key == null) {
                            // Rows without a key hide the checkbox even when hasCheckBox is true,
                            // as with the preview row.
                            holder.checkBox.setVisibility(View.GONE);
                        }
                    }

                    if (holder.icon != null) {
                        holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        // Icons are decoded once per position and kept for this adapter's life;
                        // buildPreferences makes a new adapter, so a rebuild decodes them again.
                        if (this.cachedBitmaps[childPosition] == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            float textSize = titleTextSize / AppHelper.displayMetrics.density / 1.2f;

                            // Measuring with an unspecified spec gives the row's natural height,
                            // and half of it becomes the icon's pixel size; the text size is the
                            // title size over density divided by 1.2.
                            convertView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                            this.cachedBitmaps[childPosition] = SvgCache.decodeIcon(context, item.iconText, item.iconResourceName, options, false, item.enabled, textSize, (int) (convertView.getMeasuredHeight()) / 2, true, false);

                        }

                        holder.icon.setImageBitmap(this.cachedBitmaps[childPosition]);
                    }
                }

                // The ad row is recognised by its title, so this branch runs for any item titled
                // native_ad regardless of case.
                if (item.title.toLowerCase().contains("native_ad")) {
                    // Outside the Lite tier and advert test mode the row is hidden; a view is
                    // still returned so the list keeps its row count.
                    if (!ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite")
                            && !(AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) {
                        //Ads are only shown on the 'Lite' license tier or in advert test mode.
                        convertView.setVisibility(View.GONE);
                    } else {

                        //Build and show ad preference
                        if (AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded()) {
                            String title = AppHelper.nativeAd.getAdTitle();
                            NativeAd.Image adIcon = AppHelper.nativeAd.getAdIcon();
                            String adSocialContext = AppHelper.nativeAd.getAdSocialContext();
                            String adCallToAction = AppHelper.nativeAd.getAdCallToAction();
                            String adBody = AppHelper.nativeAd.getAdBody();

                            // The ad view is built and registered only once; later calls return
                            // the same view regardless of convertView.
                            if (nativeAdView == null) {
                                nativeAdView = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(context.getResources().getIdentifier("native_ad_view", "layout", getPackageName()), null);

                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        nativeAdView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                nativeAdView.setFocusable(false);
                                nativeAdView.setFocusableInTouchMode(false);
                                nativeAdView.setPadding((int) horizontal, (int) vertical, (int) horizontal, (int) vertical);

                                final TextView txtTitle = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("title", "id", getPackageName()));
                                TextView txtSummary = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("summary", "id", getPackageName()));
                                ImageView icon = (ImageView) nativeAdView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                                ImageView imgAdIcon = (ImageView) nativeAdView.findViewById(context.getResources().getIdentifier("imgAdIcon", "id", getPackageName()));
                                TextView txtAdAction = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("txtAdAction", "id", getPackageName()));
                                TextView txtAdChoice = (TextView) nativeAdView.findViewById(context.getResources().getIdentifier("txtAdChoice", "id", getPackageName()));

                                if (txtTitle != null) {
                                    txtTitle.setText(title);
                                    txtTitle.setGravity(Gravity.CENTER_VERTICAL);
                                    txtTitle.setLines(1);
                                    // The title runs as a single-line marquee that repeats three
                                    // times while selected.
                                    txtTitle.setMarqueeRepeatLimit(3);
                                    txtTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    txtTitle.setSelected(true);
                                    txtTitle.setGravity(Gravity.CENTER_VERTICAL);

                                    if (titleTextSize == 0) {
                                        titleTextSize = txtTitle.getTextSize() - DebugUtils.letterSpacing;
                                    }
                                    txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize / AppHelper.displayMetrics.density / 1.03f);

                                    txtTitle.setTypeface(DebugUtils.getFont(context, 1));
                                }

                                if (txtSummary != null) {
                                    txtSummary.setText(adBody);
                                    txtSummary.setGravity(Gravity.CENTER_VERTICAL);

                                    if (summaryTextSize == 0) {
                                        summaryTextSize = txtSummary.getTextSize() - DebugUtils.letterSpacing;
                                    }

                                    txtSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, summaryTextSize / AppHelper.displayMetrics.density / 1.03f);

                                    txtSummary.setTypeface(DebugUtils.getFont(context, 1));
                                }

                                if (txtAdAction != null) {
                                    txtAdAction.setText(adCallToAction);
                                    txtAdAction.setTextColor(Color.parseColor("#00BCC5"));
                                    txtAdAction.setVisibility(View.VISIBLE);
                                }

                                if (icon != null) {
                                    // Download and display the ad icon.
                                    NativeAd.downloadAndDisplayImage(adIcon, icon);
                                    icon.setVisibility(View.VISIBLE);
                                }

                                if (imgAdIcon != null) {
                                    // Download the AdChoices icon into a hidden view.
                                    NativeAd.downloadAndDisplayImage(AppHelper.nativeAd.getAdChoicesIcon(), imgAdIcon);
                                    imgAdIcon.setVisibility(View.GONE);
                                }

                                if (txtAdChoice != null) {
                                    AdChoicesView adChoicesView = new AdChoicesView(context, AppHelper.nativeAd);
                                    // The AdChoices view takes the placeholder text view's layout
                                    // params and is inserted first in the same RelativeLayout, so
                                    // it is laid out where the placeholder is.
                                    adChoicesView.setLayoutParams(txtAdChoice.getLayoutParams());
                                    try {
                                        adChoicesView.setVisibility(View.VISIBLE);
                                        ((RelativeLayout) txtAdChoice.getParent()).addView(adChoicesView, 0);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Register the icon and call-to-action views to have their clicks handled.
                                List<View> clickableViews = new ArrayList<View>();
                                // Only the icon and the call-to-action react to taps;
                                // registerViewForInteraction attaches the ad's click handling to
                                // these views inside nativeAdView.
                                clickableViews.add(icon);
                                clickableViews.add(txtAdAction);

                                AppHelper.nativeAd.registerViewForInteraction(nativeAdView, clickableViews);

                                DebugUtils.DebugLog.logInfo(logTag, "Advert added to ListView", false, true);

                                nativeAdView.setVisibility(View.VISIBLE);

                                // An Integer tag marks this view as the ad row, so createChildView
                                // re-inflates instead of reusing it for a preference item.
                                nativeAdView.setTag(1);
                            }

                            // Returning the ad view bypasses the convertView prepared above for
                            // this position.
                            return nativeAdView;
                        } else {
                            //Hide Native Ad - whilst its not been ready for showing (yet)
                            convertView.setVisibility(View.GONE);
                        }

                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getChildItemCount(int groupPosition) {
            // A bad group position yields 0 rows instead of an exception.
            int count;
            try {
                count = this.groups.get(groupPosition).items.size();
            }
            catch (Exception e) {
                e.printStackTrace();
                count = 0;
            }
            return count;
        }

        /**
         * The list works from positions only: child and group objects are null and every id is 0,
         * consistent with hasStableIds returning false.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * Counts titles, not groups; each title position is then read from groups in getGroupView.
         */
        @Override
        public int getGroupCount() {
            return groupNames.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            //HEADER
            ViewHolder holder = null;

            final PreferenceGroup group = this.groups.get(groupPosition);

            int horizontal = (int) (10 * AppHelper.displayMetrics.density + 0.5f), vertical = (int) (5 * AppHelper.displayMetrics.density + 0.5f);

            if (convertView == null || (convertView != null && convertView.getTag() == null)) {
                holder = new ViewHolder();

                convertView = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(context.getResources().getIdentifier("preference_view_header", "layout", getPackageName()), null);

                convertView.setFocusable(false);
                convertView.setClickable(false);
                convertView.setFocusableInTouchMode(false);
                convertView.setPadding((int) horizontal, (int) vertical, (int) horizontal, (int) vertical);

                float dpiBasedWidthPixels = context.getResources().getDisplayMetrics().widthPixels;

                // Rendered once and stored statically, so every header, in this and later
                // adapters, shares the same bitmap.
                if (SvgCache.groupHeaderBitmap == null) {
                    SvgCache.groupHeaderBitmap = SvgCache.renderThemedSvgBitmap(context, "drawables/preference_header_bg.svg", "SVGID_1_", (int) dpiBasedWidthPixels, 5, false);
                }

                convertView.setBackgroundDrawable(new BitmapDrawable(SvgCache.groupHeaderBitmap));

                holder.title = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtPreferenceTitle", "id", getPackageName()));
                holder.icon = (ImageView) convertView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                holder.indicator = (ImageView) convertView.findViewById(context.getResources().getIdentifier("indicator", "id", getPackageName()));

                if (holder.title != null) {
                    if (titleTextSize == 0) {
                        titleTextSize = holder.title.getTextSize() - DebugUtils.letterSpacing;
                    }
                    // Header titles divide the shared titleTextSize by 1.2 rather than 1.03, so
                    // they come out smaller than row titles: 48 px at density 3 gives 48 / 3 /
                    // 1.2, about 13.3.
                    float textSize = titleTextSize / AppHelper.displayMetrics.density / 1.2f;
                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // A clickable header would consume the tap itself; leaving it non-clickable lets
                // the list deliver it to onGroupClick.
                convertView.setClickable(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so taps on any row, the spacer included, reach
            // onChildClick.
            return true;
        }

        /**
         * Holds the looked-up views of one row so recycled rows skip findViewById; header rows
         * fill title, icon and indicator, preference rows fill title, summary, icon and checkbox.
         */
        class ViewHolder {
            TextView title = null, valueText = null;
            TextView summary = null;
            TextView extraText = null;
            ImageView actionIcon = null;
            ImageView icon = null;
            AdChoicesView adChoicesView = null;
            ImageView indicator = null;
            CheckBox checkBox = null;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

    }

    /**
     * Reached from onChildClick when the preview row is tapped; a failed start is only printed and
     * the user stays on this screen.
     */
    public void openPreview() {
        //Open the lock screen preview.
        try {
            startActivity(new Intent(context, LockScreen_Preview.class));
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One header's data; buildPreferences fills it, the adapter and listeners read its items by
     * position, and key names the boolean saved on expand and collapse.
     */
    public static class PreferenceGroup {
        String title;
        List<PreferenceItem> items = new ArrayList<PreferenceItem>();
        boolean expandable = true;
        boolean expanded = false;
        String key;
        String value = "";
    }

    /**
     * One row's data: a null key means no stored value and no checkbox, hasCheckBox false sends a
     * tap to the unavailable toast and hides the icon, and enabled is passed to decodeIcon when
     * the icon is drawn.
     */
    public static class PreferenceItem {
        String title;
        String summary;

        String iconText;
        String key = null;
        String iconResourceName = "";
        boolean enabled = true;
        boolean defaultValue = false;
        boolean hasCheckBox = true;
    }

}
