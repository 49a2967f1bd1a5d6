package com.dorrolor.combination.lock;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose instance fields are shared by the inner adapter, the click listeners and several
 * background threads: groups, groupTitles, preferencesList, context and handler. context and
 * handler are assigned at the very start of onCreate, and every other step here relies on them.
 */
public class Settings_Security extends android.support.v7.app.AppCompatActivity
{
    public static boolean isRunning = false;

    /**
     * Rebuilds groups from scratch and installs a fresh PreferenceAdapter on preferencesList, so
     * preferencesList must already exist; the UI runnable in onCreate creates it just before
     * calling this. Clearing groups first keeps repeated calls from stacking duplicate groups. Row
     * order is what onChildClick sees by position: lock toggle, attempt limit, the optional ad
     * row, visible pins, the two hint rows for the matching language, then four action rows whose
     * key is null. Any exception is printed and leaves the list without a new adapter.
     */
    public void buildPreferences()
    {
        try
        {
            groups.clear();

            // key is the preference name that onGroupClick writes true or false to whenever this
            // group is expanded or collapsed.
            PreferenceGroup preferences = new PreferenceGroup();
            preferences.title = getString(R.string.settings_security__text_label__preferences);
            preferences.key = "settings_security_preferences_expanded";
            preferences.expanded = true;
            preferences.enabled = true;

            // A checkbox row keeps its state as a boolean under key; checked stays false here, so
            // the box shows unticked until a value is stored. iconName is the glyph text that
            // SvgCache.decodeIcon draws, and iconKey is passed along with it.
            PreferenceItem lockCtrlItem = new PreferenceItem();
            lockCtrlItem.title = getString(R.string.settings_security__text_label__enable_combination_lock);
            lockCtrlItem.summary = getString(R.string.settings_security__text_label__check_to_enable_lock_screen_);
            lockCtrlItem.key = "pass_lock_enabled";
            lockCtrlItem.hasCheckbox = true;
            lockCtrlItem.visible = true;
            lockCtrlItem.iconName = getString(R.string.ftel_icon_key);
            lockCtrlItem.iconKey = "R.string.ftel_icon_key";
            preferences.items.add(lockCtrlItem);

            // Same shape as the lock toggle: a boolean under limited_unlock_enabled that defaults
            // to unticked because checked is left false.
            PreferenceItem limitFailedAttemptsItem = new PreferenceItem();
            limitFailedAttemptsItem.title = getString(R.string.settings_security__text_label__enable_unlock_attempt_limit);
            limitFailedAttemptsItem.summary = getString(R.string.settings_security__text_label__check_this_option_for_extra_security_you_will_only_be_allowed_3_unlock_attempts_after_which_you_will_need_to_confirm_your_default_google_account_password_to_gain_access_to_your_device_);
            limitFailedAttemptsItem.key = "limited_unlock_enabled";
            limitFailedAttemptsItem.hasCheckbox = true;
            limitFailedAttemptsItem.visible = true;
            limitFailedAttemptsItem.iconName = getString(R.string.ftel_icon_clock);
            limitFailedAttemptsItem.iconKey = "R.string.ftel_icon_clock";
            preferences.items.add(limitFailedAttemptsItem);

            // The ad placeholder is recognised later only by the text native_ad in its lowercased
            // title. Its null key means createChildView hides the checkbox, and because
            // hasCheckbox keeps its default of true, a click on it goes to the title comparison in
            // onChildClick.
            PreferenceItem nativeAdItem = new PreferenceItem();
            nativeAdItem.title = "native_ad";
            nativeAdItem.summary = "";
            nativeAdItem.key = null;
            nativeAdItem.visible = true;
            nativeAdItem.iconName = getString(R.string.ftel_icon_picture_1);
            nativeAdItem.iconKey = "R.string.ftel_icon_picture_1";

            // The ad row is added only when the licence tier resolves to Lite (ignoring case), or
            // test mode is on with a debug account, and an ad has already loaded. createChildView
            // repeats the tier check when it draws the row. Because the ad row is third, every
            // later row moves down one position when it is present, and so do the adapter's
            // per-position icon slots.
            if( (ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite") || (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive())) && AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded())
            {
                preferences.items.add(nativeAdItem);

                DebugUtils.DebugLog.logInfo("Settings_Security Screen", "Adverts: Adview added to ListView.", false, true);
            }

            // checked = true makes visible pins show as ticked until the user first stores a value
            // for visible_pin.
            PreferenceItem visiblePinsItem = new PreferenceItem();
            visiblePinsItem.title = getString(R.string.settings_security__text_label__visible_pins);
            visiblePinsItem.summary = getString(R.string.settings_security__text_label__check_to_enable_visible_pins_when_entered_from_the_number_pad_);
            visiblePinsItem.key = "visible_pin";
            visiblePinsItem.hasCheckbox = true;
            visiblePinsItem.checked = true;
            visiblePinsItem.visible = true;
            visiblePinsItem.iconName = getString(R.string.ftel_icon_eye);
            visiblePinsItem.iconKey = "R.string.ftel_icon_eye";
            preferences.items.add(visiblePinsItem);

            // HINTS ARE ONLY AVAILABLE FOR ENGLISH LANGUAGE CURRENTLY
            try
            {
                // get current locale
                Locale currentLocale = getResources().getConfiguration().locale;
                // getLanguage gives the locale's language code; lowercasing it keeps the contains
                // check below independent of case.
                String currentLang = currentLocale.getLanguage().toLowerCase();
                DebugUtils.DebugLog.logInfo("Locale", "currentLocale Language Code: " + currentLang, false, true);
                // For an English code the two hint rows are shown; any other code skips them and
                // writes the hint defaults in the else branch.
                if(currentLang.contains("en"))
                {
                    // Parent hint option; it defaults to ticked, so with nothing stored both it
                    // and the sub option read as on. The child click handler keeps the two values
                    // in step.
                    PreferenceItem enableVibrationHintsItem = new PreferenceItem();
                    enableVibrationHintsItem.title = "Enable Knob Pattern Hints";
                    enableVibrationHintsItem.summary = "Enables the use of vibrations as hints for your recorded security pattern. This is useful for novice " +
                            "users or for advanced users who want to be able to unlock more discreetly.";
                    enableVibrationHintsItem.key = "enable_vibration_hints";
                    enableVibrationHintsItem.hasCheckbox = true;
                    enableVibrationHintsItem.checked = true;
                    enableVibrationHintsItem.visible = true;
                    enableVibrationHintsItem.iconName = getString(R.string.ftel_icon_shareable);
                    enableVibrationHintsItem.iconKey = "R.string.ftel_icon_shareable";
                    preferences.items.add(enableVibrationHintsItem);

                    // Sub option that depends on the row above. createChildView tags this row's
                    // checkbox with this key, so the parent's click handler can find it with
                    // findViewWithTag.
                    PreferenceItem enableVibrationHintsFirstItem = new PreferenceItem();
                    enableVibrationHintsFirstItem.title = "Enable Start Pattern Hints";
                    enableVibrationHintsFirstItem.summary = "Trigger device vibrations as hints for the first value of your recorded security pattern only.";
                    enableVibrationHintsFirstItem.key = "enable_vibration_hints_first";
                    enableVibrationHintsFirstItem.hasCheckbox = true;
                    enableVibrationHintsFirstItem.visible = true;
                    enableVibrationHintsFirstItem.checked = true;
                    enableVibrationHintsFirstItem.iconName = getString(R.string.ftel_icon_shareable);
                    enableVibrationHintsFirstItem.iconKey = "R.string.ftel_icon_shareable";
                    preferences.items.add(enableVibrationHintsFirstItem);
                }
                else
                {
                    // set the hint defaults for other languages
                    AppHelper.prefs.edit().putBoolean("enable_vibration_hints", false).apply();
                    // Without the rows these two keys cannot be changed from this screen, so here
                    // they are set to parent off and sub option on; each apply queues its write
                    // without blocking.
                    AppHelper.prefs.edit().putBoolean("enable_vibration_hints_first", true).apply();
                    AppHelper.prefs.edit().commit();
                }
            }
            catch(RuntimeException rtEx)
            {
                rtEx.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // The four action rows have key null and keep hasCheckbox true, so a click takes the
            // title branch in onChildClick, and createChildView hides their checkbox because key
            // is null. Their titles are matched there with contains, in the order status bar, lock
            // screen, app bar, app.
            PreferenceItem securityItem = new PreferenceItem();
            securityItem.title = getString(R.string.settings_security__text_label__status_bar_security);
            securityItem.summary = getString(R.string.settings_security__text_label__configure_the_security_level_of_your_status_bar_please_note_that_these_options_will_impact_the_security_of_the_lock_screen_);
            securityItem.key = null;
            securityItem.visible = true;
            securityItem.iconName = getString(R.string.fa_lock);
            securityItem.iconKey = "R.string.fa_lock";
            preferences.items.add(securityItem);

            PreferenceItem setPatternItem = new PreferenceItem();
            setPatternItem.title = getString(R.string.settings_security__text_label__configure_lock_screen);
            setPatternItem.summary = getString(R.string.settings_security__text_label__record_a_combination_pattern_to_be_used_to_unlock_your_device_);
            setPatternItem.key = null;
            setPatternItem.visible = true;
            setPatternItem.iconName = getString(R.string.ftel_icon_key);
            setPatternItem.iconKey = "R.string.ftel_icon_key";
            preferences.items.add(setPatternItem);

            // Leads to configureAppBarPattern, which needs a confirmed lock pattern and then the
            // allow_apps_access flag or a trial.
            PreferenceItem setPatternItem2 = new PreferenceItem();
            setPatternItem2.title = getString(R.string.settings_security__text_label__configure_apps_bar_pattern);
            setPatternItem2.summary = getString(R.string.settings_security__text_label__record_a_combination_pattern_to_be_used_for_activating_your_app_bars_this_can_be_useful_in_giving_you_access_to_a_number_of_common_apps_without_having_to_fully_unlock_your_device_limited_trial_);
            setPatternItem2.key = null;
            setPatternItem2.visible = true;
            setPatternItem2.iconName = getString(R.string.ftel_icon_key);
            setPatternItem2.iconKey = "R.string.ftel_icon_key";
            preferences.items.add(setPatternItem2);

            // Leads to configureAppPattern, where a true userIsFan flag skips the
            // allow_apps_access check.
            PreferenceItem setPatternItem3 = new PreferenceItem();
            setPatternItem3.title = getString(R.string.settings_security__text_label__configure_app_pattern);
            setPatternItem3.summary = getString(R.string.settings_security__text_label__record_a_combination_pattern_to_be_used_for_quick_access_to_a_particular_app_limited_trial_);
            setPatternItem3.key = null;
            setPatternItem3.visible = true;
            setPatternItem3.iconName = getString(R.string.ftel_icon_key);
            setPatternItem3.iconKey = "R.string.ftel_icon_key";
            preferences.items.add(setPatternItem3);

            PreferenceItem spacerItem = new PreferenceItem();
            spacerItem.title = "";
            spacerItem.summary = "";
            spacerItem.key = null;
            spacerItem.hasCheckbox = false;
            spacerItem.visible = true;

            // groups ends with exactly one group, matching the single entry in groupTitles; the
            // adapter sizes its icon slots from this group's item count when it is constructed.
            groups.add(preferences);

            // Both branches create and install the same kind of adapter and differ only in the log
            // line; whether the ad row is present was already decided when the items were added.
            if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded())
            {
                PreferenceAdapter preferenceAdapter = new PreferenceAdapter(groupTitles, groups);
                // attach keeps only the activity; the adapter fetches an inflater from context
                // again each time it builds a view.
                preferenceAdapter.attach((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), Settings_Security.this);
                preferencesList.setAdapter(preferenceAdapter);
                DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (native ads included)", false, true);
            }
            else
            {
                PreferenceAdapter preferenceAdapter = new PreferenceAdapter(groupTitles, groups);
                preferenceAdapter.attach((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), Settings_Security.this);
                preferencesList.setAdapter(preferenceAdapter);
                DebugUtils.DebugLog.logInfo(logTag, "buildPreferencesAdapter: completed (no native ads loaded)", false, true);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the base context with the Calligraphy wrapper before anything else uses it, so views
     * inflated through this activity go through that library's font handling. attachBaseContext
     * runs before onCreate, which is why the wrap is done here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public String logTag = "Settings_Security Screen";
    public int count = 0;
    /**
     * Set to this at the start of onCreate; adapters, tasks, dialogs and the worker thread all use
     * it, and it is null before onCreate.
     */
    public Context context = null;
    /**
     * Created on the UI thread by the runnable that onCreate's worker posts. It is null until
     * then, and buildPreferences, both click listeners and the finally block of that runnable
     * depend on it.
     */
    public AppListView preferencesList;
    public MoPubView adView = null;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from background threads,
     * such as the upgrade prompts and the favourites dialog, run on the UI thread.
     */
    private Handler handler;
    /**
     * Static, so it is shared by every instance of this screen. onActivityResult gives each result
     * to it first, and onDestroy releases it.
     */
    public static com.anjlab.android.iab.v3.BillingProcessor activityResultHandler;

    /**
     * Order matters: context and handler first, since everything else uses them; then screen
     * metrics, default themes, the walkthrough check, SDK set-up and the ad preload on the main
     * thread; the heavier work then goes to serviceLoader. setContentView is not called here but
     * at the end of the runnable that thread posts. Each stage has its own try block, so a failure
     * in one does not stop the next.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        handler = new Handler();

        try
        {
            // set screen metrics
            BitmapHelper.displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(BitmapHelper.displayMetrics);

            // The walkthrough runs only while "app_first_start" is absent. This screen never
            // writes that key, so the walkthrough launches on every create until another screen
            // sets it.
                // store the default themes
                if(!AppHelper.prefs.contains("combo_lock_themes"))
                {
                    // The default theme list is a JSON array of theme objects, each with a
                    // themeName, texture names, colours stored as signed ints and glare sizes. It
                    // is written only when combo_lock_themes is absent, so themes already stored
                    // are not overwritten here, and commit finishes the write before the
                    // walkthrough check.
                    AppHelper.prefs.edit().putString("combo_lock_themes", "[{\"glare_radius_screen\":200,\"lock_display_color\":-16777216,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"current_surface_texture\":\"wall_silver\",\"lock_text_display_color\":-1996488705,\"themeName\":\"Default\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":20},{\"glare_radius_screen\":258,\"lock_display_color\":-2031616,\"toggle_custom_leds\":false,\"glare_radius\":151,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-1179648,\"current_surface_texture\":\"wall_black_stone\",\"lock_text_display_color\":-1509971543,\"themeName\":\"Black Stone (Red)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":16},{\"lock_display_color\":-65536,\"glare_radius_screen\":200,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-1610612737,\"current_surface_texture\":\"wall_black_stone\",\"themeName\":\"Black Stone\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":200},{\"glare_radius_screen\":200,\"lock_display_color\":-16777216,\"toggle_custom_leds\":false,\"glare_radius\":200,\"current_knob_texture\":\"knob_diamond_pattern\",\"lock_info_display_color\":-16777216,\"current_surface_texture\":\"wall_metallic\",\"lock_text_display_color\":-1979711489,\"themeName\":\"Metallic\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":200},{\"lock_display_color\":-16777216,\"glare_radius_screen\":200,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_grainy_texture\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-1174405121,\"current_surface_texture\":\"wall_grainy_texture\",\"themeName\":\"Grainy Black\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_silver\",\"glare_position_screen\":200},{\"glare_radius_screen\":200,\"lock_display_color\":-1795162113,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1,\"current_surface_texture\":\"wall_plastic_white\",\"lock_text_display_color\":-218103809,\"themeName\":\"White Silver\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":11},{\"lock_display_color\":-16777216,\"glare_radius_screen\":200,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_black_stone_v2\",\"lock_info_display_color\":-16777216,\"lock_text_display_color\":-721420289,\"current_surface_texture\":\"wall_metallic\",\"themeName\":\"Metallic Stone\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_black_stone\",\"glare_position_screen\":200},{\"glare_radius_screen\":215,\"lock_display_color\":-52585,\"toggle_custom_leds\":true,\"glare_radius\":142,\"current_knob_texture\":\"knob_metallic_dark_wood\",\"lock_info_display_color\":-58994,\"current_surface_texture\":\"wall_metallic_dark_wood\",\"lock_text_display_color\":-1056983077,\"themeName\":\"Metallic Wood (Pink)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":12},{\"lock_display_color\":-13437953,\"glare_radius_screen\":267,\"toggle_custom_leds\":true,\"glare_radius\":181,\"current_knob_texture\":\"knob_metallic_dark_wood\",\"lock_info_display_color\":-16585473,\"lock_text_display_color\":-945227521,\"current_surface_texture\":\"wall_metallic_dark_wood\",\"themeName\":\"Metallic Wood (Turquoise)\",\"current_button_texture\":\"button_default_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow_extra\",\"current_background_texture\":\"wall_metallic\",\"glare_position_screen\":13},{\"glare_radius_screen\":250,\"lock_display_color\":-65536,\"toggle_custom_leds\":true,\"glare_radius\":200,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1507328,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1224751161,\"themeName\":\"White Red\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":20,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":14},{\"lock_display_color\":1996488703,\"glare_radius_screen\":250,\"toggle_custom_leds\":true,\"glare_radius\":273,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-1778384897,\"lock_text_display_color\":-1778384897,\"current_surface_texture\":\"wall_white\",\"themeName\":\"Pure White (Shadow)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":12,\"current_shadow\":\"shadow_extra\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":12},{\"glare_radius_screen\":250,\"lock_display_color\":-1250492535,\"toggle_custom_leds\":true,\"glare_radius\":191,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-12714155,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1363738689,\"themeName\":\"Pure White (Green Text)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":8,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":12},{\"lock_display_color\":-1,\"glare_radius_screen\":305,\"toggle_custom_leds\":true,\"glare_radius\":304,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-754974721,\"lock_text_display_color\":-754974721,\"current_surface_texture\":\"wall_white\",\"themeName\":\"Pure White\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":11},{\"glare_radius_screen\":305,\"lock_display_color\":-1,\"toggle_custom_leds\":true,\"glare_radius\":304,\"current_knob_texture\":\"knob_white\",\"lock_info_display_color\":-754974721,\"current_surface_texture\":\"wall_white\",\"lock_text_display_color\":-1275068416,\"themeName\":\"Pure White (Black Text)\",\"current_button_texture\":\"button_white_stateful\",\"glare_position\":11,\"current_shadow\":\"shadow\",\"current_background_texture\":\"wall_white\",\"glare_position_screen\":11}]")
                            .commit();
                }
            // The walkthrough is started on top of this screen; this activity carries on
            // underneath and still builds its own UI.
            if(!AppHelper.prefs.contains("app_first_start"))
            {
                // Load Walkthrough
                Intent runOnlyOnce = new Intent(context, Walkthrough.class);
                context.startActivity(runOnlyOnce);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // Initialises the SDK and creates AppHelper.callbackManager, which onActivityResult
            // forwards every result to. If this block throws, callbackManager keeps whatever value
            // it had.
            FacebookSdk.sdkInitialize(this);
            AppHelper.callbackManager = CallbackManager.Factory.create();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // Starts loading the list ad now so it may be ready when buildPreferences checks
            // isAdLoaded; if it is not loaded by then, the ad row is left out of that build.
            AppHelper.loadListNativeAd(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // load service if needed
        Thread serviceLoader = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The service is started only when its static appContext is null, which this
                    // code treats as the service not running.
                    if(ComboLockService.appContext == null)
                    {
                        // start the service if it is not running
                        Intent serviceIntent = new Intent(context, ComboLockService.class);
                        context.startService(serviceIntent);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if(AppHelper.prefs == null)
                            AppHelper.prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        ComboLockService.verifier.preferenceObfuscator = ComboLockService.verifier.createPreferenceObfuscator(AppHelper.prefs, context);
                    }
                    catch(Exception ex1)
                    {
                        ex1.printStackTrace();
                    }
                }

                try
                {
                    try
                    {
                        // Loading is requested only when libraryLoaded is false; the loop below
                        // then polls the same flag in case loading finishes later.
                        if(!ComboLockService.verifier.libraryLoaded)
                            ComboLockService.verifier.loadNativeLibrary();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // Polls libraryLoaded in one-second sleeps. The counter is checked after each
                    // sleep and the loop breaks once it passes 10, so on a library that never
                    // loads the thread sleeps 12 times, about 12 seconds, and then carries on
                    // anyway.
                    int threadCount = 0;
                    while(!ComboLockService.verifier.libraryLoaded)
                    {
                        // not yet loaded
                        try
                        {
                            sleep(1000);
                        }
                        catch(InterruptedException ie)
                        {
                            ie.printStackTrace();
                        }
                        if(threadCount > 10)
                            break;
                        DebugUtils.DebugLog.logDebug("FFMPEG", "Waiting for natives to load.", false, true);
                        threadCount++;
                    }

                    try
                    {
                        // Help content is extracted after the wait; a failure is printed and does
                        // not stop the bitmap step.
                        DebugUtils.HelpContentExtractor.extractHelpContent(getApplicationContext(), "");
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                // A single decode options object is used both for the texture load below and for
                // the back icon in the UI runnable; it is final so the runnable can capture it.
                final BitmapFactory.Options loadOptions = BitmapHelper.createDecodeOptions();
                // load the action bar background bitmaps
                try
                {
                    if(AppHelper.displayMetrics == null)
                        AppHelper.displayMetrics = getResources().getDisplayMetrics();

                    // The action bar background is kept in the static SvgCache.actionBarBackground
                    // and built here only while it is null, so later creates reuse it. When
                    // use_center_background_surface_texture is false, an SVG gradient is rendered
                    // at full screen width; otherwise texture 2 is loaded with the shared options.
                    if(SvgCache.actionBarBackground == null)
                    {
                        if(!AppHelper.prefs.getBoolean("use_center_background_surface_texture", false))
                            SvgCache.actionBarBackground = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/background_gradients_lite.svg", "current_gradient", getResources().getDisplayMetrics().widthPixels, 0, false);
                        else
                            SvgCache.actionBarBackground = BitmapHelper.loadTexture(loadOptions, context.getApplicationContext(), 2);

                        // The action bar height, already in pixels, is divided by the bitmap height
                        // to get a vertical scale.
                        float yScale = (context.getResources().getDimension(R.dimen.actionbar_height) / SvgCache.actionBarBackground.getHeight());
                        float xScale = AppHelper.displayMetrics.widthPixels / (float) SvgCache.actionBarBackground.getWidth();

                        // The smaller of the two scales is applied to both axes, so the aspect
                        // ratio is kept and the bitmap fits both the screen width and the bar
                        // height. For a 1080x224 bitmap, a 112 px bar and a 1080 px screen, yScale
                        // is 0.5 and xScale is 1.0, so the result is 540x112.
                        float scaleFactor = Math.min(xScale, yScale);
                        SvgCache.actionBarBackground = BitmapHelper.scaleBitmap(SvgCache.actionBarBackground, scaleFactor, scaleFactor);
                    }

                    // Cached the same way; the UI runnable uses it for the digital display
                    // background and for its slanted reflection.
                    if(SvgCache.numberScreenBitmap == null)
                    {
                        SvgCache.numberScreenBitmap = SvgCache.renderThemedSvgBitmap(getApplicationContext(), "drawables/lock_number_screen_bg.svg", "theme_target_gradient", getResources().getDisplayMetrics().widthPixels, 0, false);
                    }
                }
                catch(Resources.NotFoundException nfe)
                {
                    // Only a resource that cannot be found is caught here; any other exception
                    // from this block ends run before the UI runnable is posted.
                    nfe.printStackTrace();
                }

                // All view work happens in this runnable, posted to the UI thread. Inside, the
                // action bar is set up first, then the list is created before buildPreferences,
                // listeners are attached, and setContentView comes last. The finally block shows
                // the list and expands group 0 even if an earlier step threw.
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        // set up UI
                        try
                        {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            View preferencesTable = inflater.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", context.getPackageName())), null);

                            preferencesTable.setBackgroundColor(Color.WHITE);

                            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
                            actionBar.setDisplayOptions(16);
                            actionBar.setDisplayShowCustomEnabled(true);

                            View customActionBarView = inflater.inflate(getResources().getLayout(R.layout.action_bar), null);

                            //set up Action Bar
                            final RelativeLayout actionBarView = (RelativeLayout) customActionBarView.findViewById(R.id.relDigitalLed);
                            final TextView txtInfo = (TextView) customActionBarView.findViewById(R.id.txtInfo);
                            final ImageButton logo = (ImageButton) customActionBarView.findViewById(R.id.logo);
                            final ImageView btnActionBarBack = (ImageView) customActionBarView.findViewById(R.id.imgBackIndicator);
                            final ImageView imgDigitalScreenReflection = (ImageView) customActionBarView.findViewById(R.id.imgDigitalScreenReflection);

                            android.support.v7.app.ActionBar.LayoutParams params1 = new android.support.v7.app.ActionBar.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The custom view spans the bar's full width and wraps its own height.
                            Settings_Security.this.getSupportActionBar().setCustomView(customActionBarView, params1);

                            // The title appears twice: on txtInfo in the theme text colour, and on
                            // the underlay view below it, which gets the same font but keeps its
                            // layout colour. setSelected(true) is what lets a TextView scroll when
                            // its layout gives it marquee ellipsizing.
                            txtInfo.setText(getTitle());
                            txtInfo.setSelected(true);
                            txtInfo.setTypeface(DebugUtils.getFont(context, 0));
                            txtInfo.setTextColor(BitmapHelper.stripAlpha(SvgCache.getThemeTextColor(getApplicationContext())));

                            // the shadow text
                            TextView txtInfo2 = (TextView) customActionBarView.findViewById(R.id.txtUnderlayNumbers);
                            txtInfo2.setText(getTitle());
                            txtInfo2.setTypeface(DebugUtils.getFont(context, 0));

                            try
                            {
                                // The back icon is sized to the platform's minimum action button
                                // width and height, both in pixels.
                                int buttonHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
                                float buttonWidth = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);

                                btnActionBarBack.setImageBitmap(SvgCache.decodeIcon(getApplicationContext(),
                                        getString(R.string.ftel_icon_left_open_big), "ftel_icon_left_open_big", loadOptions, false, true, buttonWidth, buttonHeight, false, false));

                                // All three backgrounds come from bitmaps that the worker thread
                                // rendered before it posted this runnable; if any call here
                                // throws, the catch keeps the default look and setup continues.
                                imgDigitalScreenReflection.setImageBitmap(BitmapHelper.createSlantedShadow(SvgCache.numberScreenBitmap));
                                actionBarView.setBackgroundDrawable(new BitmapDrawable(SvgCache.numberScreenBitmap));
                                actionBar.setBackgroundDrawable(new BitmapDrawable(SvgCache.actionBarBackground));
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            View layout = null;
                            View screenLayout = null;
                            // layout is null at this point, so screenLayout is inflated from
                            // media_preferences_view on every run.
                            if(layout == null)
                            {
                                screenLayout = inflater.inflate(context.getResources().getLayout(context.getResources().getIdentifier("media_preferences_view", "layout", getPackageName())), null);
                            }

                            // Both containers are found by name through getIdentifier at run time
                            // rather than through R.id constants.
                            LinearLayout preferencesTableLayout = (LinearLayout) screenLayout.findViewById(context.getResources().getIdentifier("linPreferencesHeader", "id", getPackageName()));
                            LinearLayout adviewLayout = (LinearLayout) screenLayout.findViewById(context.getResources().getIdentifier("adViewParent", "id", getPackageName()));
                            try
                            {
                                // Empties the header container so that the list added below is the
                                // only thing in it.
                                preferencesTableLayout.removeAllViews();
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            // A new list is created on each run of this runnable, and it has to
                            // exist before buildPreferences, which sets its adapter.
                            preferencesList = new AppListView(context);
                            try
                            {
                                // setLayerType exists only from Honeycomb on, so the version check
                                // keeps older devices from calling it.
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                    preferencesList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            // The container stays hidden while the list is populated and added,
                            // and is made visible right after.
                            preferencesTableLayout.setVisibility(View.INVISIBLE);

                            //remove standard expander
                            preferencesList.setGroupIndicator(null);
                            preferencesList.setClickable(true);

                            // populate the list adapter
                            buildPreferences();

                            preferencesTableLayout.addView(preferencesList, 0);

                            preferencesTableLayout.setVisibility(View.VISIBLE);

                            preferencesTableLayout.setBackgroundColor(Color.WHITE);

                            screenLayout.setVisibility(View.VISIBLE);

                            preferencesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                            {
                                // Rows are found by position in groups, so positions must follow
                                // the order buildPreferences added items, including the optional
                                // ad row. There are three paths: a checkbox row with a key flips
                                // its checkbox and stores the new state under the key; a row with
                                // a null key is routed by title to one of four actions; a row with
                                // hasCheckbox false shows an unavailable notice once and disables
                                // itself. Returning true marks the click as handled.
                                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                                {
                                    try
                                    {
                                        PreferenceItem item = groups.get(groupPosition).items.get(childPosition);
                                        PreferenceGroup group = groups.get(groupPosition);

                                        if(item.hasCheckbox)
                                        {
                                            if(item.key != null)
                                            {
                                                if(v != null)
                                                {
                                                    // The row's checkbox cannot take clicks itself
                                                    // (createChildView turns that off), so the row click
                                                    // does the toggle. The new value is read back from
                                                    // the checkbox and saved with apply, which writes
                                                    // without blocking.
                                                    CheckBox checkBox = (CheckBox) v.findViewById(context.getResources().getIdentifier("checkBox", "id", getPackageName()));

                                                    checkBox.setChecked(!checkBox.isChecked());

                                                    AppHelper.prefs.edit().putBoolean(item.key, checkBox.isChecked()).apply();

                                                    try
                                                    {
                                                        // update the first hint checkbox
                                                        if(item.key.equalsIgnoreCase("enable_vibration_hints"))
                                                        {
                                                            // When the parent hint option changes, its sub
                                                            // option is found anywhere in the list by its tag.
                                                            // Turning the parent on leaves the sub option as
                                                            // stored: a stored true is written again and the box
                                                            // re-ticked. Turning the parent off forces the sub
                                                            // option off. For example, with the sub option
                                                            // stored false, switching the parent on changes
                                                            // nothing, so the sub option stays off.
                                                            CheckBox checkBox1 = (CheckBox) parent.findViewWithTag("enable_vibration_hints_first");

                                                            if(AppHelper.prefs.getBoolean("enable_vibration_hints", true) == true)
                                                            {
                                                                if(AppHelper.prefs.getBoolean("enable_vibration_hints_first", true) == true)
                                                                {
                                                                    AppHelper.prefs.edit().putBoolean("enable_vibration_hints_first", true).apply();
                                                                    checkBox1.setChecked(true);
                                                                }
                                                            }
                                                            else if(AppHelper.prefs.getBoolean("enable_vibration_hints", true) == false)
                                                            {
                                                                AppHelper.prefs.edit().putBoolean("enable_vibration_hints_first", false).apply();
                                                                checkBox1.setChecked(false);
                                                            }


                                                        }
                                                        else if(item.key.equalsIgnoreCase("enable_vibration_hints_first"))
                                                        {
                                                            // For the sub option the tag lookup runs on the
                                                            // clicked row, whose own checkbox carries the tag.
                                                            // If the parent is off, the toggle just made is
                                                            // undone and a toast explains why, so this handler
                                                            // never leaves the sub option on while the parent is
                                                            // off.
                                                            CheckBox checkBox1 = (CheckBox) v.findViewWithTag("enable_vibration_hints_first");

                                                            if(AppHelper.prefs.getBoolean("enable_vibration_hints", true) == false)
                                                            {
                                                                AppHelper.prefs.edit().putBoolean("enable_vibration_hints_first", false).apply();
                                                                checkBox1.setChecked(false);
                                                                Toaster.showToast(AppHelper.handler, "Please enable 'Knob Pattern Hints' to use this sub feature.", false);
                                                            }
                                                        }
                                                    }
                                                    catch(Exception ex)
                                                    {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Titles are compared with contains against the
                                                // localized strings in this order, so if one title
                                                // contained another, the earlier check would win.
                                                if(item.title.contains(getString(R.string.settings_security__text_label__status_bar_security)))
                                                    showStatusBarActionDialog();
                                                else if(item.title.contains(getString(R.string.settings_security__text_label__configure_lock_screen)))
                                                    openLockScreenConfigurator();
                                                else if(item.title.contains(getString(R.string.settings_security__text_label__configure_apps_bar_pattern)))
                                                    configureAppBarPattern();
                                                else if(item.title.contains(getString(R.string.settings_security__text_label__configure_app_pattern)))
                                                    configureAppPattern();
                                            }
                                        }
                                        else
                                        {
                                            // Reached only for rows whose hasCheckbox is false.
                                            // Disabling the view means later clicks fail the
                                            // isEnabled test, so the toast appears once per view.
                                            if(v.isEnabled())
                                            {
                                                Toaster.showToast(AppHelper.handler, "This feature is not available. Please visit The Upgrade Store to unlock.", false);
                                                v.setEnabled(false);
                                            }
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    return true;
                                }
                            });

                            preferencesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
                            {
                                // Expands or collapses the group with the list's animated calls
                                // and commits the new state under group.key. Groups whose title
                                // contains Shut are left as they are; the single title Preferences
                                // passes this check.
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                                {
                                    try
                                    {
                                        PreferenceGroup group = groups.get(groupPosition);

                                        if(!groupTitles[groupPosition].contains("Shut"))
                                        {
                                            if(!preferencesList.isGroupExpanded(groupPosition))
                                            {
                                                preferencesList.expandGroupAnimated(groupPosition);
                                                // The expanded state is saved under the group's key.
                                                AppHelper.prefs.edit().putBoolean(group.key, true).commit();
                                            }
                                            else
                                            {
                                                preferencesList.collapseGroupAnimated(groupPosition);
                                                AppHelper.prefs.edit().putBoolean(group.key, false).commit();
                                            }
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    // consume the click so the default expand/collapse does not run
                                    return true;
                                }
                            });

                            if(screenLayout != null)
                            {
                                try
                                {
                                    // A view that still has a parent cannot be set as the content
                                    // view (the framework throws IllegalStateException), so any
                                    // parent is emptied first.
                                    if(screenLayout.getParent() instanceof ViewGroup)
                                    {
                                        ((ViewGroup) screenLayout.getParent()).removeAllViews();
                                    }
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                // setContentView runs only here, after the adapter and both
                                // listeners are in place.
                                setContentView(screenLayout);
                            }
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                // The finally block runs even if a step above threw; if
                                // preferencesList was never created, this throws into the catch
                                // below. Group 0 is expanded on each build, whatever value is
                                // stored under its key.
                                preferencesList.setVisibility(View.VISIBLE);

                                if(!preferencesList.isGroupExpanded(0))
                                    preferencesList.expandGroupAnimated(0);
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                };

                ((Activity) context).runOnUiThread(runnable);
            }
        };
        serviceLoader.start();
    }

    @Override
    protected void onResume()
    {
        // Interrupts AppHelper.workerThread each time the screen comes back to the foreground; a
        // null thread or any other error is swallowed by the empty catch. The rating prompt helper
        // is then called in its own try block.
        super.onResume();

        try
        {
            AppHelper.workerThread.interrupt();
        }
        catch(Exception ex)
        {
        }

        try
        {
            AppHelper.showRatingNag(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        // On every start, shows an interstitial through AppHelper.showMoPubInterstitial and stores
        // the application context in AppHelper.appContext for code outside this activity.
        super.onStart();

        AppHelper.showMoPubInterstitial(this, true, false, false);
        AppHelper.appContext = getApplicationContext();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the billing processor and destroys the banner before the superclass call, each
        // in its own try so one failure skips neither the other nor super.onDestroy. The billing
        // processor is static, so releasing it here affects every instance that shares it.
        try
        {
            if (activityResultHandler != null)
            {
                activityResultHandler.release();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            if (adView != null)
            {
                adView.destroy();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Results go first to the billing processor; the superclass sees a result only when that
        // processor reports it as not handled. If activityResultHandler is null, the call throws,
        // super is skipped, and the second block still runs.
        try
        {
            if(!activityResultHandler.handleActivityResult(requestCode, responseCode, intent))
                super.onActivityResult(requestCode, responseCode, intent);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // The SDK callback manager gets every result, including ones the billing processor
            // handled. Clearing the launch intent's action means later calls to
            // getIntent().getAction() return null.
            AppHelper.callbackManager.onActivityResult(requestCode, responseCode, intent);
            getIntent().setAction(null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void showStatusBarActionDialog()
    {
        try
        {
            final String itemDelete = "Allow Access";
            final String itemDeleteRecord = "Prevent Access";
            final String itemDisable = "Disable (Extra Secure)";

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setTitle("Status Bar Actions");

            String[] options = new String[]{itemDelete, itemDeleteRecord, itemDisable};

            // mark the current option with a check mark
            if(AppHelper.prefs.getInt("status_bar_action", 1) == 0)
                options = new String[]{"\u2713  " + itemDelete, itemDeleteRecord, itemDisable};
            else if(AppHelper.prefs.getInt("status_bar_action", 1) == 1)
                options = new String[]{itemDelete, "\u2713  " + itemDeleteRecord, itemDisable};
            else
                options = new String[]{itemDelete, itemDeleteRecord, "\u2713  " + itemDisable};

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which)  {
                    // The list dialog is dismissed before any work starts. which is the tapped
                    // index and is captured by every nested thread and dialog below, so the Try
                    // path saves the same index that was tapped.
                    dialog.dismiss();
                    Thread setrecordmode = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                currentThread().setName("Combo Lock: status_bar_action");
                                // Indices 0 and 1 need no licence check and are committed here, on
                                // this background thread, so commit's blocking write stays off the
                                // UI thread.
                                if(which < 2)
                                {
                                    AppHelper.prefs.edit()
                                            .putInt("status_bar_action", which)
                                            .commit();
                                }
                                else
                                {
                                    if(ComboLockService.verifier.preferenceObfuscator.contains("allow_extra_security"))
                                    {
                                        if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_extra_security", false) == true)
                                        {
                                            Thread extraSecurity = new Thread()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        AppHelper.prefs.edit()
                                                                .putInt("status_bar_action", which)
                                                                .commit();
                                                    }
                                                    catch(Exception ex)
                                                    {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            };
                                            extraSecurity.start();
                                        }
                                        else // disable access to extra security
                                        {
                                            // The dialog must be built on the UI thread; handler
                                            // was created there in onCreate, so posting to it
                                            // moves the builder off this worker thread.
                                            handler.post(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
                                                            context);
                                                    builder.setPositiveButton(R.string.upgrade,
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick
                                                                        (DialogInterface dialog, int which)
                                                                {
                                                                    try
                                                                    {
                                                                        // Upgrade opens Settings_Upgrade; the dialog is
                                                                        // dismissed whether or not starting it succeeded.
                                                                        Intent upgradeScreen = new Intent(context, Settings_Upgrade.class);
                                                                        startActivity(upgradeScreen);
                                                                    }
                                                                    catch (Exception ex)
                                                                    {
                                                                        ex.printStackTrace();
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                    );
                                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                            dialog.cancel();
                                                        }
                                                    });

                                                    builder.show();
                                                }
                                            });

                                        }
                                    }
                                    else
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
                                                        context);
                                                builder.setPositiveButton(R.string.upgrade,
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick
                                                                    (DialogInterface dialog, int which)
                                                            {
                                                                try
                                                                {
                                                                    Intent upgradeScreen = new Intent(context, Settings_Upgrade.class);
                                                                    startActivity(upgradeScreen);
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                );
                                                // Try schedules the service's trial alarm and then
                                                // saves index 2, both on a new thread; the button's
                                                // own whichOption is not used, only the outer which.
                                                // A failure while scheduling is printed and the save
                                                // still runs.
                                                builder.setNeutralButton("Try", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, final int whichOption)
                                                    {
                                                        Thread thread = new Thread()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    ComboLockService.scheduleTrialAlarm();
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                }

                                                                try
                                                                {
                                                                    AppHelper.prefs.edit()
                                                                            .putInt("status_bar_action", which)
                                                                            .commit();
                                                                }
                                                                catch(Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                }
                                                            }
                                                        };
                                                        thread.start();

                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int id)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                });

                                                builder.show();
                                            }
                                        });
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    };
                    setrecordmode.start();
                }
            });
            builder.show();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the configurator with no action set, unlike the app and app bar flows, which set the
     * action to AppPattern or AppBarPattern. FLAG_ACTIVITY_SINGLE_TOP reuses the configurator if
     * it is already at the top of the task.
     */
    public void openLockScreenConfigurator()
    {
        try
        {
            Intent goTo = new Intent(context, LockScreen_Configurator.class);
            goTo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(goTo);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Checks is_pattern_confirmed first; without it, only a warning toast asks for a lock pattern.
     * With it, allow_apps_access decides: true opens the favourites chooser through
     * loadAppList(2), false offers Upgrade or Cancel, and an absent flag also offers Try. It runs
     * on the UI thread from the click listener, and handler.post shows the prompt on a later pass
     * of the message loop.
     */
    public void configureAppBarPattern()
    {
        try
        {
            if(AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
            {

                if(ComboLockService.verifier.preferenceObfuscator.contains("allow_apps_access"))
                {
                    if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_apps_access", false) == true)
                    {
                        loadAppList(2);
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
                                        context);
                                builder.setPositiveButton(R.string.upgrade,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick
                                                    (DialogInterface dialog, int which)
                                            {
                                                try
                                                {
                                                    Intent upgradeScreen = new Intent(context, Settings_Upgrade.class);
                                                    startActivity(upgradeScreen);
                                                }
                                                catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            }
                        });
                    }
                }
                else
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
                                    context);
                            builder.setPositiveButton(R.string.upgrade,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick
                                                (DialogInterface dialog, int which)
                                        {
                                            try
                                            {
                                                Intent upgradeScreen = new Intent(context, Settings_Upgrade.class);
                                                startActivity(upgradeScreen);
                                            }
                                            catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            // Try schedules the trial alarm and then opens the chooser from the
                            // button callback on the UI thread, where the AsyncTask must be
                            // started. A failure while scheduling is printed and the chooser still
                            // opens; the AlertDialog closes itself when the button is pressed.
                            builder.setNeutralButton("Try", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, final int whichOption)
                                {
                                    try
                                    {
                                        ComboLockService.scheduleTrialAlarm();
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    // load the app list screen
                                    loadAppList(2);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                        }
                    });
                }
            }
            else
            {
                Toast.makeText(context, "Warning! You must configure a lock screen pattern first!", 1).show();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void configureAppPattern()
    {
        try
        {
            // userIsFan is read with a default of false, so an absent flag takes the normal
            // licence path below.
            if(ComboLockService.verifier.preferenceObfuscator.getBoolean("userIsFan", false) == true)
            {
                if(AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
                {
                    loadAppList(0);
                }
                else
                {
                    Toast.makeText(context, "Warning! You must configure a lock screen pattern first!", 1).show();
                }
            }
            else if(AppHelper.prefs.getBoolean("is_pattern_confirmed", false))
            {
                if(ComboLockService.verifier.preferenceObfuscator.contains("allow_apps_access"))
                {
                    if(ComboLockService.verifier.preferenceObfuscator.getBoolean("allow_apps_access", false) == true)
                    {
                        loadAppList(0);
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_),
                                        context);
                                builder.setPositiveButton(R.string.upgrade,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick
                                                    (DialogInterface dialog, int which)
                                            {
                                                try
                                                {
                                                    Intent upgradeScreen = new Intent(context, Settings_Upgrade.class);
                                                    startActivity(upgradeScreen);
                                                }
                                                catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            }
                        });
                    }
                }
                else
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            android.support.v7.app.AlertDialog.Builder builder = AppHelper.createAlertBuilder(getString(R.string.upgrade), getString(R.string.this_option_is_only_fully_unlocked_in_the_pro_version_or_through_earned_points_however_you_can_try_it_for_a_few_minutes_),
                                    context);
                            builder.setPositiveButton(R.string.upgrade,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick
                                                (DialogInterface dialog, int which)
                                        {
                                            try
                                            {
                                                Intent upgradeScreen = new Intent(context, Settings_Upgrade.class);
                                                startActivity(upgradeScreen);
                                            }
                                            catch (Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            // Same Try behaviour as the app bar entry: trial alarm first, then the
                            // picker, which still opens if scheduling fails.
                            builder.setNeutralButton("Try", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, final int whichOption)
                                {
                                    try
                                    {
                                        ComboLockService.scheduleTrialAlarm();
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                    // show the App selection screen
                                    loadAppList(0);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                        }
                    });
                }
            }
            else
            {
                Toast.makeText(context, "Warning! You must configure a lock screen pattern first!", 1).show();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // 0 opens the single app picker, anything else the favourite apps chooser
    private void loadAppList(int mode)
    {
        // A new task object is created on each call, since an AsyncTask instance can be executed
        // only once. Both tasks show a progress dialog before loading and dismiss it when they
        // finish.
        try
        {
            if(mode == 0)
                new AppPickerTask().execute(new Integer[]{0});
            else
                new FavouriteAppsTask().execute(new Integer[]{0});
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * One title per group: getGroupCount returns this length, and onGroupClick reads it by group
     * position, so it must stay in step with groups.
     */
    public String[] groupTitles = new String[]{"Preferences"};
    /**
     * Filled by buildPreferences and read by position by the adapter and both click listeners. The
     * adapter holds this same list object, so clearing it changes what the installed adapter sees
     * until a new adapter is set.
     */
    public ArrayList<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();

    /**
     * Adapter over groups for AppListView: one header per group and one row per item. It caches
     * each row's icon by child position and builds the ad row view only once. It holds references
     * to the activity's groupTitles and groups, not copies. getChild and getGroup return null and
     * every id is 0, so callers read groups by position, as the listeners do.
     */
    public class PreferenceAdapter extends AppListView.GroupListener
    {
        private Activity activity;
        private String[] groupTitles;
        private ArrayList<PreferenceGroup> groups;
        private ArrayList<PreferenceItem> items;
        private RelativeLayout.LayoutParams childLayoutParams = null;
        /**
         * textSize and textSize2 hold the first measured title and summary sizes in pixels, minus
         * DebugUtils.letterSpacing; 0 means not yet measured. Whichever view is inflated first
         * sets textSize, and child rows, the ad row and group headers then share it.
         */
        float textSize = 0;
        float textSize2 = 0;

        Bitmap[] cachedBitmaps = new Bitmap[2];
        /**
         * One icon slot per child position of group 0, filled lazily in createChildView.
         */
        Bitmap[] cachedBitmapsAlt;
        /**
         * The ad row's view, inflated once and reused each time the ad position is bound; it is
         * tagged with the Integer 1 so the recycling check never reads it as a ViewHolder.
         */
        View adView;
        /**
         * Holds a row's subviews in the row's tag so a recycled row skips findViewById. Child rows
         * fill icon, checkbox, title and summary; group headers fill title, icon and indicator.
         */
        class ViewHolder
        {
            ImageView iconView;
            CheckBox checkBox;
            TextView titleView;
            TextView summaryView;
            TextView valueView;

            TextView extraView;

            ImageView indicatorView;
            ImageView unusedView;

            AdChoicesView adChoicesView;
        }

        private View headerView = null;
        /**
         * The icon slots are sized from the first group's item count, so groups must hold at least
         * one group or get(0) throws. With the ad row and an English locale there are 10 items, so
         * 10 slots; with neither there are 7.
         */
        public PreferenceAdapter(String[] groupTitles, ArrayList<PreferenceGroup> groups)
        {
            this.groupTitles = groupTitles;
            this.groups = groups;
            cachedBitmapsAlt = new Bitmap[this.groups.get(0).items.size()];

            DebugUtils.DebugLog.logInfo(logTag, "MyExpandableAdapter: cachedBitmaps.length = " + cachedBitmapsAlt.length, false, true);
        }

        public void attach(LayoutInflater inflater, Activity activity)
        {
            this.activity = activity;
        }

        public Object getChild(int groupPosition, int childPosition)
        {
            return null;
        }

        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        /**
         * Reuses convertView when its tag is a ViewHolder; otherwise it inflates preference_view
         * and sets it up once (no focus, padding, text sizes, fonts). On every call it then sets
         * icon visibility, title, summary, the checkbox state from prefs and the cached icon. For
         * the ad row it returns the shared adView in place of the recycled view, or hides the row
         * when no ad may be shown.
         */
        @Override
        public View createChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            items = (ArrayList<PreferenceItem>) groups.get(groupPosition).items; //Get child list for group
            final PreferenceItem item = items.get(childPosition); //Get the particular item at a specific index

            // Paddings in pixels: 30 dp for the sides and 5 dp for top and bottom, rounded by
            // adding 0.5 before the int cast truncates. At density 2.0: 30 × 2 + 0.5 = 60.5,
            // giving 60 px, and 5 × 2 + 0.5 = 10.5, giving 10 px.
            int padding5dp = (int) (30 * AppHelper.displayMetrics.density + 0.5f);
            int padding10dp = (int) (5 * AppHelper.displayMetrics.density + 0.5f);
            // ViewHolder pattern; the ad view is tagged with an Integer and is not reused
            ViewHolder holder = null;
            if(convertView != null && !(convertView.getTag() instanceof Integer))
            {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row may have shown the sub hint option before, so the tag is reset on
                // each bind: set for that key, cleared for any other. Otherwise a stale tag could
                // make findViewWithTag return the wrong checkbox.
                holder.checkBox.setTag("enable_vibration_hints_first".equalsIgnoreCase(item.key) ? "enable_vibration_hints_first" : null);
            }
            else
            {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(context.getResources().getIdentifier("preference_view", "layout", getPackageName()), null);

                try
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        convertView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                convertView.setFocusable(false);
                convertView.setFocusableInTouchMode(false);

                convertView.setPadding(padding5dp, padding10dp, padding5dp, padding10dp);

                holder.iconView = (ImageView) convertView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                holder.titleView = (TextView) convertView.findViewById(context.getResources().getIdentifier("title", "id", getPackageName()));
                holder.summaryView = (TextView) convertView.findViewById(context.getResources().getIdentifier("summary", "id", getPackageName()));

                holder.checkBox = (CheckBox) convertView.findViewById(context.getResources().getIdentifier("checkBox", "id", getPackageName()));
                holder.checkBox.setFocusable(false);
                holder.checkBox.setFocusableInTouchMode(false);
                // The checkbox is made non-clickable and non-focusable so taps reach the list row
                // and onChildClick does the toggling; a focusable child would keep the row itself
                // from getting the click.
                holder.checkBox.setClickable(false);

                // Only the "first hint" checkbox gets a string tag. The click handler finds it
                // with findViewWithTag when the parent hint option is toggled. A recycled row has
                // its tag set again above.
                if(item.key != null)
                    if(item.key.equalsIgnoreCase("enable_vibration_hints_first"))
                        holder.checkBox.setTag("enable_vibration_hints_first");

                if(holder.titleView != null)
                {
                    holder.titleView.setGravity(Gravity.CENTER_VERTICAL);

                    // Measured once from the first title. The pixel size is divided by density,
                    // divided again by 1.03 and applied as sp. Example: textSize 30.9 px at
                    // density 2 gives 30.9 / 2 / 1.03 = 15 sp.
                    if(textSize == 0)
                    {
                        textSize = holder.titleView.getTextSize() - DebugUtils.letterSpacing; // scale back
                    }

                    float sizeMultiplier = 1.03f;
                    float viewTextSize = (textSize / AppHelper.displayMetrics.density) / sizeMultiplier;

                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewTextSize);
                    holder.titleView.setTypeface(DebugUtils.getFont(context, 1));
                }
                if(holder.summaryView != null)
                {
                    holder.summaryView.setGravity(Gravity.CENTER_VERTICAL);
                    // The summary uses the same steps with its own stored size, textSize2.
                    if(textSize2 == 0)
                    {
                        textSize2 = holder.summaryView.getTextSize() - DebugUtils.letterSpacing;
                    }

                    float sizeMultiplier2 = 1.03f;
                    float viewTextSize2 = (textSize2 / AppHelper.displayMetrics.density) / sizeMultiplier2;

                    holder.summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewTextSize2);
                    holder.summaryView.setTypeface(DebugUtils.getFont(context, 1));
                }

                // The holder is stored in the tag only on this path, and the check at the top of
                // the method relies on it to tell these rows apart from the ad view with its
                // Integer tag.
                convertView.setTag(holder);
            }

            try
            {
                convertView.setVisibility(View.VISIBLE);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                if(holder != null)
                {
                    try
                    {
                        // The icon shows only for rows whose hasCheckbox is true.
                        if(holder.iconView != null && !item.hasCheckbox)
                            holder.iconView.setVisibility(View.GONE);
                        else
                            holder.iconView.setVisibility(View.VISIBLE);

                        holder.unusedView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.GONE);

                        holder.extraView.setVisibility(View.GONE);

                        if(holder.adChoicesView != null)
                            holder.adChoicesView.setVisibility(View.GONE);

                        convertView.setVisibility(View.VISIBLE);
                    }
                    catch(Exception ex)
                    {
                        // missing holder views are ignored
                    }

                    if(holder.titleView != null)
                        holder.titleView.setText(item.title);
                    if(holder.summaryView != null)
                        holder.summaryView.setText(item.summary);

                    // The checkbox shows the boolean stored under item.key, falling back to
                    // item.checked when nothing is stored yet; rows with a null key hide the
                    // checkbox, which keeps the action rows plain.
                    if(holder.checkBox != null && item.key != null)
                    {
                        holder.checkBox.setChecked(AppHelper.prefs.getBoolean(item.key, item.checked));
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(item.key == null)
                            holder.checkBox.setVisibility(View.GONE);
                    }

                    if(holder.iconView != null)
                    {
                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        {
                            // Each icon is decoded once per child position and kept for the
                            // adapter's lifetime; because positions move when the ad or hint rows
                            // appear, buildPreferences makes a new adapter on each rebuild. The
                            // width is textSize / density / 1.2, so 30 px at density 2 gives 12.5,
                            // and the height is half the row's measured height.
                            if(cachedBitmapsAlt[childPosition] == null)
                            {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                float buttonWidth = textSize / AppHelper.displayMetrics.density / 1.2f;
                                convertView.measure(0, 0); // measure first so the height is not 0
                                cachedBitmapsAlt[childPosition] = SvgCache.decodeIcon(context, item.iconName, item.iconKey, options, false, item.visible, buttonWidth, convertView.getMeasuredHeight() / 2, true, false);

                            }

                            holder.iconView.setImageBitmap(cachedBitmapsAlt[childPosition]);
                        }
                    }
                }

                // The ad row is found by its title. It is drawn only under the same tier or test
                // mode condition that buildPreferences used and only with a loaded ad; in any
                // other case the row view is hidden.
                if(item.title.toLowerCase().contains("native_ad"))
                {
                    if(ComboLockService.verifier.resolveLicenseTier(context).equalsIgnoreCase("Lite") || (AppHelper.prefs.getBoolean("enable_advert_test_mode", false) && DebugUtils.isDebugAccountActive()))
                    {
                        if(AppHelper.nativeAd != null && AppHelper.nativeAd.isAdLoaded())
                        {
                            String title = AppHelper.nativeAd.getAdTitle();
                            NativeAd.Image adIcon = AppHelper.nativeAd.getAdIcon();
                            String adSubtitle = AppHelper.nativeAd.getAdSocialContext();
                            String adCallToAction = AppHelper.nativeAd.getAdCallToAction();
                            String body = AppHelper.nativeAd.getAdBody();

                            // adView is built on the first bind only, so later binds show the
                            // title, body and icons of the ad that was loaded at that first draw.
                            if(adView == null)
                            {
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                adView = inflater.inflate(context.getResources().getIdentifier("native_ad_view", "layout", getPackageName()), null);

                                try
                                {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                                adView.setFocusable(false);
                                adView.setFocusableInTouchMode(false);

                                adView.setPadding(padding5dp, padding10dp, padding5dp, padding10dp);

                                TextView txtTitle = (TextView) adView.findViewById(context.getResources().getIdentifier("title", "id", getPackageName()));
                                TextView txtSummary = (TextView) adView.findViewById(context.getResources().getIdentifier("summary", "id", getPackageName()));
                                ImageView imgAdIcon = (ImageView) adView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                                ImageView imgAdIcon2 = (ImageView) adView.findViewById(context.getResources().getIdentifier("imgAdIcon", "id", getPackageName()));
                                TextView txtAdBody = (TextView) adView.findViewById(context.getResources().getIdentifier("txtAdAction", "id", getPackageName()));
                                TextView txtAdBody2 = (TextView) adView.findViewById(context.getResources().getIdentifier("txtAdChoice", "id", getPackageName()));

                                if(txtTitle != null)
                                {
                                    txtTitle.setText(title);
                                    txtTitle.setGravity(Gravity.CENTER_VERTICAL);
                                    // A single line marquee title that repeats at most 3 times;
                                    // setSelected(true) starts the scrolling.
                                    txtTitle.setLines(1);
                                    txtTitle.setMarqueeRepeatLimit(3);
                                    txtTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    txtTitle.setSelected(true);
                                    txtTitle.setGravity(Gravity.CENTER_VERTICAL);

                                    if(textSize == 0)
                                    {
                                        textSize = txtTitle.getTextSize() - DebugUtils.letterSpacing; // scale back
                                    }

                                    float sizeMultiplier = 1.03f;
                                    float viewTextSize = (textSize / AppHelper.displayMetrics.density) / sizeMultiplier;

                                    txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewTextSize);
                                    txtTitle.setTypeface(DebugUtils.getFont(context, 1));
                                }
                                if(txtSummary != null)
                                {
                                    txtSummary.setText(body);
                                    txtSummary.setGravity(Gravity.CENTER_VERTICAL);

                                    if(textSize2 == 0)
                                    {
                                        textSize2 = txtSummary.getTextSize() - DebugUtils.letterSpacing; // scale back
                                    }

                                    float sizeMultiplier2 = 1.03f;
                                    float viewTextSize2 = (textSize2 / AppHelper.displayMetrics.density) / sizeMultiplier2;

                                    txtSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewTextSize2);
                                    txtSummary.setTypeface(DebugUtils.getFont(context, 1));
                                }

                                if(txtAdBody != null)
                                {
                                    // The call to action text gets a fixed colour and is one of
                                    // the two views registered as clickable below.
                                    txtAdBody.setText(adCallToAction);
                                    txtAdBody.setTextColor(Color.parseColor("#00BCC5"));
                                    txtAdBody.setVisibility(View.VISIBLE);
                                }

                                if(imgAdIcon != null)
                                {
                                    // The ad icon is downloaded into pref_icon. The AdChoices icon
                                    // is downloaded into imgAdIcon but kept hidden, and an
                                    // AdChoicesView is placed in txtAdChoice's parent instead.
                                    NativeAd.downloadAndDisplayImage(adIcon, imgAdIcon);
                                    imgAdIcon.setVisibility(View.VISIBLE);
                                }
                                if(imgAdIcon2 != null)
                                {
                                    NativeAd.Image icon = AppHelper.nativeAd.getAdChoicesIcon();

                                    NativeAd.downloadAndDisplayImage(icon, imgAdIcon2);
                                    imgAdIcon2.setVisibility(View.GONE);
                                }
                                if(txtAdBody2 != null)
                                {
                                    AdChoicesView adChoicesView = new AdChoicesView(context, AppHelper.nativeAd, true);

                                    // The AdChoicesView takes txtAdChoice's layout params and goes
                                    // in at index 0 of that view's parent; if the parent is not a
                                    // RelativeLayout, the cast throws and the catch skips adding
                                    // it.
                                    adChoicesView.setLayoutParams(txtAdBody2.getLayoutParams());

                                    try
                                    {
                                        adChoicesView.setVisibility(View.VISIBLE);

                                        ((RelativeLayout) txtAdBody2.getParent()).addView(adChoicesView, 0);
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }

                                // The whole adView is registered with the ad, with only the icon
                                // and the call to action text as its clickable views.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(imgAdIcon);
                                clickableViews.add(txtAdBody);

                                AppHelper.nativeAd.registerViewForInteraction(adView, clickableViews);

                                DebugUtils.DebugLog.logInfo(logTag, "Advert added to ListView", false, true);
                                adView.setVisibility(View.VISIBLE);

                                // Because of the Integer tag, a recycled ad view fails the
                                // ViewHolder check at the top of the method, and a fresh row is
                                // inflated in its place.
                                adView.setTag(1); //positive identification
                            }

                            // For the ad position, the row prepared above is dropped and the
                            // shared adView is returned instead.
                            convertView = adView;

                        }
                        else
                            convertView.setVisibility(View.GONE);
                    }
                    else
                        convertView.setVisibility(View.GONE); // hide it
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getChildItemCount(int groupPosition)
        {
            // Returns the group's item count, or 0 when the position is out of range or anything
            // else fails, so a bad position shows an empty group instead of a crash.
            int count = 0;

            try
            {
                count = groups.get(groupPosition).items.size();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return count;
        }

        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        /**
         * Builds a group header from preference_view_header with a shared background bitmap; a
         * recycled view is reused whenever its tag is not null. The title view gets a text size
         * with a larger divisor, 1.2, than the rows use.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // the actual group
            PreferenceGroup group = groups.get(groupPosition);

            // 10 dp for the sides and 5 dp for top and bottom; at density 2.0 these give 20 px and
            // 10 px.
            int padding5dp = (int) (10 * AppHelper.displayMetrics.density + 0.5f);
            int padding10dp = (int) (5 * AppHelper.displayMetrics.density + 0.5f);

            //use a ViewHolder
            ViewHolder holder = null;
            if(convertView == null || (convertView != null && convertView.getTag() == null))
            {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(context.getResources().getIdentifier("preference_view_header", "layout", getPackageName()), null);

                convertView.setFocusable(false);
                convertView.setClickable(false);
                convertView.setFocusableInTouchMode(false);

                convertView.setPadding(padding5dp, padding10dp, padding5dp, padding10dp);

                int imageWidth = getResources().getDisplayMetrics().widthPixels;

                // check to see if the bitmap has been loaded already
                if(SvgCache.groupHeaderBitmap == null)
                {
                    SvgCache.groupHeaderBitmap = SvgCache.renderThemedSvgBitmap(context, "drawables/preference_header_bg.svg", "SVGID_1_", imageWidth, (int) 5f, false);
                }

                convertView.setBackgroundDrawable(new BitmapDrawable(SvgCache.groupHeaderBitmap));

                holder.titleView = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtPreferenceTitle", "id", getPackageName()));
                holder.iconView = (ImageView) convertView.findViewById(context.getResources().getIdentifier("pref_icon", "id", getPackageName()));
                holder.indicatorView = (ImageView) convertView.findViewById(context.getResources().getIdentifier("indicator", "id", getPackageName()));

                if(holder.titleView != null)
                {
                    if(textSize == 0)
                    {
                        textSize = holder.titleView.getTextSize() - DebugUtils.letterSpacing; // scale back
                    }

                    float sizeMultiplier = 1.2f;
                    float viewTextSize = (textSize / AppHelper.displayMetrics.density) / sizeMultiplier;

                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewTextSize);
                }

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            try
            {
                // The header is set non-clickable on every bind so clicks go to the list, whose
                // onGroupClick listener does the toggling.
                convertView.setClickable(false);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return convertView;
        }

        public Object getGroup(int groupPosition)
        {
            return null;
        }

        /**
         * One group per title, so groups must have at least as many entries as groupTitles.
         */
        public int getGroupCount()
        {
            return groupTitles.length;
        }

        /**
         * Not stable, which fits the 0 returned for every group and child id.
         */
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition)
        {
            super.onGroupExpanded(groupPosition);
        }

        /**
         * Every child is selectable, so onChildClick fires for all rows, including the action rows
         * and the ad row.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
    /**
     * A group of rows. key names the boolean preference that holds the expanded state, and items
     * is created in the constructor so it is never null after construction.
     */
    public static class PreferenceGroup
    {
        String key;
        String title;
        String summary = "";
        boolean expanded = true;
        boolean enabled = false;
        List<PreferenceItem> items;

        PreferenceGroup()
        {
            items = new ArrayList<PreferenceItem>();
        }
    }

    /**
     * The defaults matter: hasCheckbox true sends a row down the checkbox path in onChildClick
     * unless it is set false; a null key hides the checkbox and routes clicks by title; checked is
     * the state shown while nothing is stored under key; visible is passed to decodeIcon.
     */
    public static class PreferenceItem
    {
        String title;
        String summary;
        String key = null;

        String iconName;
        String iconKey = "";

        boolean visible = true;
        boolean checked = false;
        boolean hasCheckbox = true;

    }

    /**
     * Adapter for app rows in both pickers. It inflates a new app_list row for every position
     * without reusing convertView, and shows the label, the icon and a checkbox that mirrors
     * AppInfo.selected.
     */
    private class AppListAdapter extends ArrayAdapter<AppInfo>
    {
        private ArrayList<AppInfo> apps;
        private boolean checkable = false;

        public AppListAdapter(Context context, ArrayList<AppInfo> apps)
        {
            super(context, 0, apps);
            this.apps = apps;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = null;

            try
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(context.getResources().getLayout(R.layout.app_list), null);

                AppInfo item = apps.get(position);
                TextView txtTitle = (TextView) view.findViewById(R.id.txtNowPlayingTitle);
                ImageView imgIcon = (ImageView) view.findViewById(R.id.nowplaying_row_icon);

                if(txtTitle != null)
                    txtTitle.setText(item.label);

                imgIcon.setImageDrawable(item.icon);

                rowView = view;

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkItem);
                // Mirroring selected means a row drawn again after scrolling keeps the tick set by
                // the chooser's click listener.
                if(item.selected)
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return rowView;
        }
    }

    /**
     * One launcher activity: its label, package name and icon, plus the selected flag used by the
     * favourites chooser.
     */
    public class AppInfo
    {
        private String label = "";
        private String packageName = "";
        private String unusedText = "";
        private String unusedKey = "";
        private Drawable icon;
        private int unusedOrder = 0;
        private boolean selected = false;

        private void reset()
        {
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread and keeps it in
     * AppHelper.progressDialog; doInBackground loads the launcher apps; onPostExecute closes the
     * dialog and shows the list. Picking an app starts LockScreen_Configurator with the action
     * AppPattern and the chosen package under app_package.
     */
    public class AppPickerTask extends AsyncTask
    {
        ArrayList<AppInfo> apps = null;

        /**
         * Returns false only if loading threw; apps then stays null and showAppPicker shows
         * nothing.
         */
        protected Boolean loadApps(Integer... ints)
        {
            try
            {
                apps = loadLaunchableApps();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                AppHelper.progressDialog = ProgressDialog.show(context, "Loading Apps", "Preparing application list.\nPlease wait... ", true);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // The Object array from execute is cast to Integer[], which works because loadAppList
            // passes an Integer[].
            return loadApps((Integer[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects)
        {
            // onPostExecute runs on the UI thread, where showAppPicker builds its dialog and
            // views.
            showAppPicker((Boolean) objects);
        }

        protected void showAppPicker(Boolean result)
        {
            try
            {
                // The progress dialog is closed first, so it goes away even when building the
                // picker fails.
                AppHelper.progressDialog.dismiss();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                if(result)
                {
                    if(apps != null)
                    {
                        LinearLayout content = new LinearLayout(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        content.setOrientation(LinearLayout.VERTICAL);
                        // The adapter is given the application context, but getView inflates rows
                        // through the activity's context field.
                        AppListAdapter listAdapter = new AppListAdapter(context.getApplicationContext(), apps);

                        ListView listView = new ListView(context);
                        if(listView != null)
                        {
                            listView.setAdapter(listAdapter);
                        }

                        listView.setLayoutParams(params);

                        content.addView(listView);

                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(content);
                        dialog.setTitle("Create a pattern for...");
                        dialog.show();

                        //listener for selected item in the dialog
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView parent, View view, int position, long id)
                            {
                                try
                                {
                                    // The picked app is read from the adapter by position; finally
                                    // closes the dialog whether or not starting the configurator
                                    // worked.
                                    AppInfo activityInfo = (AppInfo) listView.getAdapter().getItem(position);

                                    Intent goTo = new Intent(context, LockScreen_Configurator.class);
                                    goTo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    goTo.setAction("AppPattern");
                                    goTo.putExtra("app_package", activityInfo.packageName);
                                    context.startActivity(goTo);
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                finally
                                {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Queries launcher activities and calls reset on each item before returning the list; both
     * tasks call it from their background thread.
     */
    private ArrayList<AppInfo> loadLaunchableApps()
    {
        ArrayList<AppInfo> apps = queryLaunchableApps(true);

        int itemCount = apps.size();
        for(int i = 0; i < itemCount; i++)
        {
            AppInfo item = apps.get(i);
            item.reset();
        }

        return apps;
    }

    /**
     * Creates one AppInfo for each activity that answers ACTION_MAIN with CATEGORY_LAUNCHER, so a
     * package with two launcher activities appears twice with the same package name. Labels and
     * icons are loaded here, which is why it runs in the background.
     */
    private ArrayList<AppInfo> queryLaunchableApps(boolean addLaunchable)
    {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

        getPackageManager().getInstalledPackages(0);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(mainIntent, 0);
        for(ResolveInfo resInfo : list)
        {
            AppInfo item = new AppInfo();
            item.label = resInfo.loadLabel(getPackageManager()).toString();
            item.packageName = resInfo.activityInfo.packageName;
            item.icon = resInfo.loadIcon(getPackageManager());

            apps.add(item);
        }

        return apps;
    }

    /**
     * Loads apps the same way as AppPickerTask, then builds a multi-choice list where taps toggle
     * AppInfo.selected. A worker thread marks the favourites saved in app_bar_list and moves them
     * to the top, then posts an AlertDialog whose OK stores the selected packages and opens
     * LockScreen_Configurator with the action AppBarPattern.
     */
    public class FavouriteAppsTask extends AsyncTask
    {
        ArrayList<AppInfo> apps = null;
        String[] names = null;

        protected Boolean loadApps(Integer... ints)
        {
            try
            {
                apps = loadLaunchableApps();
                names = new String[apps.size()];
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                AppHelper.progressDialog = ProgressDialog.show(context, "Loading Apps", "Preparing application list.\nPlease wait... ", true);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return loadApps((Integer[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects)
        {
            showAppChooser((Boolean) objects);
        }

        protected void showAppChooser(Boolean result)
        {
            try
            {
                AppHelper.progressDialog.dismiss();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                // A failed load leaves result false, so no chooser is shown and only the progress
                // dialog is closed.
                if(result)
                {
                    if(apps != null)
                    {
                        final AppListAdapter listAdapter = new AppListAdapter(context.getApplicationContext(), apps);

                        final ListView listView = new ListView(context);
                        if(listView != null)
                        {
                            listAdapter.checkable = true;
                        }
                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        listView.setAdapter(listAdapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView parent, View view, int position, long id)
                            {
                                try
                                {
                                    // The tap flips the row's checkbox and copies its state into
                                    // AppInfo.selected, which both the OK handler and getView
                                    // read.
                                    AppInfo activityInfo = apps.get(position);

                                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.chkItem);

                                    checkBox.setTag(position);

                                    boolean checked = !checkBox.isChecked();
                                    checkBox.setChecked(checked);

                                    activityInfo.selected = checkBox.isChecked();
                                    view.setSelected(activityInfo.selected);
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        Thread loadData = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Saved favourites are a JSON array of objects, each holding
                                    // the package name under fav_app_name. An empty or malformed
                                    // string makes the JSONArray constructor throw, which leaves
                                    // appBarList null and nothing marked.
                                    String appBarData = AppHelper.prefs.getString("app_bar_list", "");

                                    // mark the saved favourites and move them to the top
                                    JSONArray appBarList = null;
                                    try
                                    {
                                        appBarList = new JSONArray(appBarData);
                                    }
                                    catch(JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // Each app is compared, ignoring case, with every saved name;
                                    // a match is flagged selected and moved to index 0. Example:
                                    // with [A, B, C] and C saved, at i = 2 C is removed and put
                                    // back at the front, giving [C, A, B]. Several matches end up
                                    // in the reverse of the order they were found.
                                    for(int i = 0; i < apps.size(); i++)
                                    {
                                        if(appBarList != null && appBarList.length() > 0)
                                        {
                                            for(int j = 0; j < appBarList.length(); j++)
                                            {
                                                try
                                                {
                                                    JSONObject jsonObject = appBarList.getJSONObject(j);
                                                    String appBarKey = jsonObject.getString("fav_app_name");
                                                    // check if item exists
                                                    if(appBarKey.equalsIgnoreCase(apps.get(i).packageName))
                                                    {
                                                        AppInfo currentApp = apps.get(i);
                                                        apps.remove(currentApp);
                                                        currentApp.selected = true;

                                                        // move to top
                                                        apps.add(0, currentApp);
                                                    }
                                                }
                                                catch(JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }

                                            listAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    // After marking, the dialog is built on the UI thread through
                                    // handler, and listView, with its click listener already
                                    // attached, becomes the dialog's content through setView.
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                //create a dialog using the ListView
                                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                                                builder.setTitle("Select your favourite Apps");
                                                builder.setView(listView);
                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface dialog, int id)
                                                            {
                                                                try
                                                                {
                                                                    // Builds a new array from every app whose selected
                                                                    // flag is true, in current list order, and replaces
                                                                    // the stored app_bar_list with it, so deselected
                                                                    // favourites are dropped. With one selected app the
                                                                    // stored text is an array holding a single object
                                                                    // with fav_app_name set to its package.
                                                                    JSONArray appBarList = new JSONArray();

                                                                    listView.getCheckedItemPositions();
                                                                    // save data
                                                                    for(int i = 0; i < apps.size(); i++)
                                                                    {
                                                                        if(apps.get(i).selected)
                                                                        {
                                                                            AppInfo activityInfo = apps.get(i);

                                                                            try
                                                                            {
                                                                                JSONObject jsonObject = new JSONObject();
                                                                                jsonObject.put("fav_app_name", activityInfo.packageName);

                                                                                appBarList.put(jsonObject);
                                                                            }
                                                                            catch(Exception ex)
                                                                            {
                                                                                ex.printStackTrace();
                                                                            }
                                                                        }
                                                                    }

                                                                    // commit finishes the write before the configurator
                                                                    // is started just below.
                                                                    AppHelper.prefs.edit()
                                                                            .putString("app_bar_list", appBarList.toString())
                                                                            .commit();

                                                                    // The configurator starts with the action
                                                                    // AppBarPattern; finally closes the dialog either
                                                                    // way.
                                                                    Intent goTo = new Intent(context, LockScreen_Configurator.class);
                                                                    goTo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                    goTo.setAction("AppBarPattern");

                                                                    context.startActivity(goTo);
                                                                }
                                                                catch(Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                }
                                                                finally
                                                                {
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                        }
                                                );
                                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int id)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                });

                                                builder.show();
                                            }
                                            catch(Exception ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        loadData.start();
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
