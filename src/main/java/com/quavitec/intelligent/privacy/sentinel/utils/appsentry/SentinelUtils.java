/*
 * Small Android helpers for converting density-independent pixels, testing whether a package is a
 * system app, and dismissing the soft keyboard.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;

public class SentinelUtils {

    /**
     * Scales by display density and rounds to the nearest pixel: 10 dips at density 2.625 give
     * 26.25, returned as 26.
     */
    public static int dips2pixels(int dips, Context context) {
        Resources r = context.getResources();
        return Math.round(dips * r.getDisplayMetrics().density);
    }

    /**
     * Updated system apps count too, through FLAG_UPDATED_SYSTEM_APP; an unknown package returns
     * false instead of throwing.
     */
    public static boolean isSystem(String packageName, Context context) {
        boolean isSystemApp = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            isSystemApp = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isSystemApp;
    }

    public static void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token, so nothing is hidden.
        if (activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
