/*
 * Stand-in for com.android.tools.r8.GeneratedOutlineSupport: code that the shrinker (R8)
 * moved out of the app's methods. Each body follows from its call sites in TrialEndedActivity.
 */
package com.android.tools.r8;

import android.content.SharedPreferences;

public class GeneratedOutlineSupport {

    // removes the key from the preferences
    public static void outline22(SharedPreferences preferences, String key) {
        preferences.edit().remove(key).apply();
    }

    // stores the string under the key
    public static void outline23(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
