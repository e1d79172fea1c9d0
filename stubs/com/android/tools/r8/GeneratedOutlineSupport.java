/*
 * Stand-in for com.android.tools.r8.GeneratedOutlineSupport: code that the shrinker (R8)
 * moved out of the app's methods. Each body follows from its call sites
 * (ScanningAppsFragment, TrialEndedActivity).
 */
package com.android.tools.r8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public class GeneratedOutlineSupport {

    // tints the image with the given colour resource
    public static void outline21(Context context, int colorRes, Resources.Theme theme, ImageView imageView) {
        imageView.setColorFilter(context.getResources().getColor(colorRes, theme), PorterDuff.Mode.SRC_IN);
    }

    // removes the key from the preferences
    public static void outline22(SharedPreferences preferences, String key) {
        preferences.edit().remove(key).apply();
    }

    // stores the string under the key
    public static void outline23(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
