package com.quavitec.intelligent.privacy.sentinel.helpers.appsentry;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;

import java.util.List;

public class AppSentrySystemHelper {

    public final ActivityManager activityManager;

    public AppSentrySystemHelper(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    /**
     * Fallback when usage stats give no answer: the first running process of foreground importance.
     *
     * @return package name of the foreground app, or null when none is known
     */
    public String determineForegroundApp() {
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
                }
            }
        }
        return null;
    }

    /**
     * Checks whether the user has turned on the SentinelService in the accessibility settings.
     *
     * @param context any context of this app
     * @return true when SentinelService is among the enabled accessibility services
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabledServices)) {
            return false;
        }
        ComponentName sentinel = new ComponentName(context, SentinelService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        for (String service : splitter) {
            if (sentinel.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }
}
