// Stand-in for the licensing library's preference wrapper: keeps every value obfuscated in the
// SharedPreferences it wraps; a value that cannot be read back counts as absent.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        preferences = sp;
        obfuscator = o;
    }

    public void putString(String key, String value) {
        if (editor == null) editor = preferences.edit();
        editor.putString(key, obfuscator.obfuscate(value, key));
    }

    public String getString(String key, String defValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) return defValue;
        try {
            return obfuscator.unobfuscate(stored, key);
        } catch (ValidationException e) {
            // An unreadable value silently falls back to the default here. The licensing library
            // also falls back, but it logs a warning too.
            return defValue;
        }
    }

    public void putBoolean(String key, boolean value) {
        putString(key, Boolean.toString(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return Boolean.parseBoolean(getString(key, Boolean.toString(defValue)));
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
