package com.dorrolor.combination.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.PreferenceObfuscator;

import java.util.List;

public class Verifier {
	
	static {
		System.loadLibrary("vizengine");
	}
	
	/**
	 * Static, so it is shared by every instance; loadNativeLibrary sets it to true only after a
	 * successful load.
	 */
	public static boolean libraryLoaded = false;
	public Context appContext = null;
	public PreferenceObfuscator preferenceObfuscator = null;
	/**
	 * Held by reference as passed to the constructor; resolveLicenseTier compares each entry
	 * case-insensitively against getAppVersionString(1) and (2).
	 */
	List<String> ownedProducts = null;
	/**
	 * Read after ownedProducts, so a match here overrides whatever the owned-products loop set.
	 */
	List<String> subscribedProducts = null;
	public final String publicKey = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Obfuscator obfuscator;
    public String androidId = "";
	
	public Verifier(Context context, SharedPreferences sp, List<String> owned) {
		// Keeps the application context rather than the caller's context, so the stored reference
		// outlives any single Activity.
		appContext = context.getApplicationContext();
		preferenceObfuscator = createPreferenceObfuscator(sp, context);
		ownedProducts = owned;
	}
	
	/**
	 * Loads only when not yet marked loaded and a context is present; a failed load is printed and
	 * swallowed, leaving libraryLoaded false so a later call tries again.
	 */
	public void loadNativeLibrary() {
		try {
			if (!libraryLoaded) {
				if (appContext != null) {
					System.loadLibrary("vizengine");
					libraryLoaded = true;
				} else {
					libraryLoaded = false;
				}
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***************************************************************************
	 * Native methods
	 **************************************************************************/
	public native boolean AppManager(int version, String strings, Object javaObj);
	public native boolean VersionApp(int version, String strings, Object javaObj);
	public native boolean getAppVersionBool(Object javaObj, int kei);
	public native String getAppVersionString(int kei);
	public native boolean checkDebugAccount(String deviceId);
	public native int putPoint(Object javaObj, int setPoint);
	public native int getPoint(Object javaObj);
	public native String getStrings();
	public native String getVersionString(int kei);
	
	public PreferenceObfuscator createPreferenceObfuscator(SharedPreferences sp, Context context) {
		TelephonyManager tm = null;
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
        String SIM = tm.getSimSerialNumber();
        String PhoneNumber = tm.getLine1Number();
        obfuscator = new AESObfuscator(SALT, context.getPackageName(), androidId + SIM + PhoneNumber);
        return new PreferenceObfuscator(sp, obfuscator);
	}
	
	/**
	 * Returns the installer package name for the given package; any exception is printed and
	 * turned into null.
	 */
	public static String getInstallerPackage(Context context, String str) {
		String str1;
		try {
			str1 = context.getPackageManager().getInstallerPackageName(str);
		} catch (Exception ex) {
			ex.printStackTrace();
			str1 = null;
		}
		return str1;
	}
	
	/** Sets the feature flags from the native checks and the purchases, and returns the tier name. */
	public String resolveLicenseTier(Context context) {
		// Every path starts from "Lite"; only a matching owned or subscribed product changes it.
		String version = "Lite";
		boolean debugActive = false;
		String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		try {
			debugActive = checkDebugAccount(deviceId);
			// The real ID reaches VersionApp only when checkDebugAccount accepts it; otherwise an
			// empty string is passed.
			if (!debugActive) deviceId = "";
			// ANDROID_ID can be null, so this keeps a non-null string for the native call.
			if (deviceId == null) deviceId = "";
			// Mode 1: indices 1, 2 and 3 are tried in order and the first true result decides the
			// flags. In the last fallback allow_extra_security is not written and keeps its stored
			// value.
			if (VersionApp(1, deviceId, context.getPackageManager())) {
				boolean debugAis = getAppVersionBool(preferenceObfuscator, 1);
				if (debugAis) {
					preferenceObfuscator.putBoolean("allow_ad_free", false);
					preferenceObfuscator.putBoolean("allow_extra_security", true);
					preferenceObfuscator.putBoolean("allow_apps_access", true);
					preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
					version = "Lite";
				} else {
					debugAis = getAppVersionBool(preferenceObfuscator, 2);
					if (debugAis) {
						preferenceObfuscator.putBoolean("allow_apps_access", true);
						preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
						preferenceObfuscator.putBoolean("allow_extra_security", false);
						preferenceObfuscator.putBoolean("allow_ad_free", false);
						version = "Lite";
					} else {
						debugAis = getAppVersionBool(preferenceObfuscator, 3);
						if (debugAis) {
							preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
							preferenceObfuscator.putBoolean("allow_extra_security", false);
							preferenceObfuscator.putBoolean("allow_ad_free", false);
							preferenceObfuscator.putBoolean("allow_apps_access", false);
							version = "Lite";
						} else {
							if(DebugUtils.isDebugAccountActive()){
								preferenceObfuscator.putBoolean("allow_ad_free", false);
								preferenceObfuscator.putBoolean("allow_apps_access", true);
								preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
								preferenceObfuscator.putBoolean("allow_extra_security", true);
								version = "Lite";
							} else {
								preferenceObfuscator.putBoolean("allow_ad_free", false);
								preferenceObfuscator.putBoolean("allow_apps_access", false);
								preferenceObfuscator.putBoolean("allow_customize_and_themes", false);
								version = "Lite";
							}
						}
					}
				}
				// Purchases are applied after the base flags, so they overwrite them. Example: an
				// owned SKU matching getAppVersionString(2) gives "Premium" with allow_reduced_ads
				// true and allow_ad_free false. If that SKU is also subscribed, the loop below
				// sets allow_ad_free true and returns "Professional".
				try {
					if (ownedProducts != null) {
						// With several matching SKUs, the last one in list order sets the tier. A
						// failure on one entry is printed and the loop continues.
						for (String sku : ownedProducts) {
							try {
								if (sku.equalsIgnoreCase(getAppVersionString(1))) {
									preferenceObfuscator.putBoolean("allow_ad_free", true);
									preferenceObfuscator.putBoolean("allow_apps_access", true);
									preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
									preferenceObfuscator.putBoolean("allow_extra_security", true);
									version = "Professional";
								} else if (sku.equalsIgnoreCase(getAppVersionString(2))) {
									preferenceObfuscator.putBoolean("allow_ad_free", false);
									preferenceObfuscator.putBoolean("allow_reduced_ads", true);
									preferenceObfuscator.putBoolean("allow_apps_access", true);
									preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
									preferenceObfuscator.putBoolean("allow_extra_security", true);
									version = "Premium";
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (subscribedProducts != null) {
						for (String sub : subscribedProducts) {
							try {
								if (sub.equalsIgnoreCase(getAppVersionString(2))) {
									preferenceObfuscator.putBoolean("allow_ad_free", true);
									preferenceObfuscator.putBoolean("allow_apps_access", true);
									preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
									preferenceObfuscator.putBoolean("allow_extra_security", true);
									version = "Professional";
									Log.i("App Verifer", "Screen Status: Version - Professional >> " + sub.toString());
									// Stops at the first matching subscription; later entries are
									// not checked.
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (VersionApp(2, deviceId, context.getPackageManager())) {
				String pkgKei1 = getAppVersionString(1);
				boolean debugAis = getAppVersionBool(preferenceObfuscator, 1);
				if (debugAis) {
					preferenceObfuscator.putBoolean("allow_ad_free", false);
					preferenceObfuscator.putBoolean("allow_extra_security", true);
					version = "Lite";
				} else {
					debugAis = getAppVersionBool(preferenceObfuscator, 2);
					if (debugAis) {
						preferenceObfuscator.putBoolean("allow_apps_access", true);
						version = "Lite";
					} else {
						debugAis = getAppVersionBool(preferenceObfuscator, 3);
						if (debugAis) {
							preferenceObfuscator.putBoolean("allow_customize_and_themes", true);
							version = "Lite";
						} else {
							if(DebugUtils.isDebugAccountActive()){
								preferenceObfuscator.putBoolean("allow_ad_free", false);
								version = "Lite";
							} else {
								preferenceObfuscator.putBoolean("allow_ad_free", false);
								preferenceObfuscator.putBoolean("allow_apps_access", false);
								preferenceObfuscator.putBoolean("allow_customize_and_themes", false);
								version = "Lite";
							}
						}
					}
				}
			} else {
				preferenceObfuscator.putBoolean("allow_ad_free", false);
				preferenceObfuscator.putBoolean("allow_apps_access", false);
				preferenceObfuscator.putBoolean("allow_customize_and_themes", false);
				preferenceObfuscator.putBoolean("allow_extra_security", false);
				String pkgKei1 = getAppVersionString(1); 
				version = "Lite";
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			version = "Lite";
		} catch (Exception e) {
			e.printStackTrace();
			version = "Lite";
		}
		// Called outside the try, so an error here propagates and commit is skipped.
		String pkgKei = getAppVersionString(1);
		// One commit persists every putBoolean made above; nothing is saved before this point.
		preferenceObfuscator.commit();
		return version;
	}
}
