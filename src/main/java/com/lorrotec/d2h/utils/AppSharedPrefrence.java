/*
 * Wraps one private SharedPreferences file for the whole app. Every read and write goes through
 * prefs, and writes use apply, so a value is readable at once and written to disk later.
 */
package com.lorrotec.d2h.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A PREF_KEY reads null when unset, a literal key reads "" when unset. A null value removes the key.
 */
public class AppSharedPrefrence {

    private static final String PREF_NAME = "d2h_prefs";

    public enum PREF_KEY {
        /**
         * Stored under the constant's name, so PREF_KEY.MOBILE_NUMBER and the literal
         * "MOBILE_NUMBER" share a slot while reading different defaults.
         */
        OTP_SESSION_ID, USER_PROFILE_INFO, MOBILE_NUMBER, CRN_NUMBER, DEVICE_TOKEN, IS_REGISTERED, IS_PACK_ACTIVE
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, PREF_KEY key) {
        return prefs(context).getString(key.name(), null);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, PREF_KEY key, String value) {
        // Delegates, so a null value removes enum keys too.
        putString(context, key.name(), value);
    }

    public static void putString(Context context, String key, String value) {
        if (value == null)
            prefs(context).edit().remove(key).apply();
        else
            prefs(context).edit().putString(key, value).apply();
    }

    // Kept as text, so getString reads it back.
    public static void putCount(Context context, String key, int value) {
        // putCount(ctx, "n", 3) stores "3". Reading that key with getImageSize, which uses getInt,
        // throws ClassCastException.
        putString(context, key, String.valueOf(value));
    }

    public static int getImageSize(Context context, String key) {
        // Returns 0 when the key was never stored.
        return prefs(context).getInt(key, 0);
    }

    public static void putImageSize(Context context, String key, int px) {
        prefs(context).edit().putInt(key, px).apply();
    }

    public static void clearAllPrefs(Context context) {
        // Removes every key in this file, session and profile included; other preference files are
        // untouched.
        prefs(context).edit().clear().apply();
    }
}
