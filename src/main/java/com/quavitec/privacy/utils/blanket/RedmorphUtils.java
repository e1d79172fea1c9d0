package com.quavitec.privacy.utils.blanket;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class RedmorphUtils {

    /**
     * Loads the native tunnel engine that BlockerService's jni_* methods live in.
     */
    public static void loadRedMorphNativeLibraries() {
        System.loadLibrary("redmorph");
    }

    /**
     * Returns the name of a host's domain without its public suffix, e.g. "google" for
     * "mail.google.com" or "bbc" for "news.bbc.co.uk", so that it can be looked for in a package
     * name. A numeric address is returned as it is.
     */
    public static String getDomain(String host) {
        if (TextUtils.isEmpty(host) || host.indexOf(':') >= 0 || host.matches("[0-9.]+")) return host;
        String[] labels = host.split("\\.");
        if (labels.length < 2) return host;
        int index = labels.length - 2;
        // two-letter country domains often have a second level such as co.uk or com.au
        if (index > 0 && labels[labels.length - 1].length() == 2 && labels[index].length() <= 3) {
            index--;
        }
        return labels[index];
    }

    /**
     * Returns the label of an installed application, or "(System)" when the package is not
     * installed.
     */
    public static String getAppName(String packageName, Context context) {
        if (packageName == null) return "(System)";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "(System)";
        }
    }

    /**
     * Removes repeated entries from the list in place, keeping the first of each.
     */
    public static void settifyAccessModelList(List<AccessModel> accessModels) {
        List<AccessModel> unique = new ArrayList<>(new LinkedHashSet<>(accessModels));
        accessModels.clear();
        accessModels.addAll(unique);
    }

    /**
     * Tells whether an installed application has been disabled.
     */
    public static boolean isDisabledApplication(String packageName, Context context) {
        try {
            return !context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
