package com.quavitec.intelligent.privacy.sentinel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;

import com.quavitec.privacy.AppHost;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/** What the device gives the sentinel tests: WorkManager, installed apps and the user's grants. */
final class SentinelHost {

    /** WorkManager's threads: their tasks run when {@link #runWork()} is called. */
    static final ArrayDeque<Runnable> work = new ArrayDeque<>();

    private SentinelHost() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh start: what the manifest's WorkManager initializer does as the app starts, and the
     * app's singletons drop what they held from an earlier test's application.
     */
    static void start() {
        AppSentryDatabaseHelper.instance = null;
        SentinelDefinitions.mSecurePreferences = null;
        SentinelDefinitions.mSentinelAppDefinitions = null;
        work.clear();
        Configuration configuration = new Configuration.Builder().setExecutor(work::add).setTaskExecutor(work::add).build();
        AppHost.start(configuration);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (AsyncTasks, filters and Volley answer from other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Lets AsyncTasks and refused server calls answer. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Runs what was handed to WorkManager (e.g. SentinelWorker) until nothing is left. */
    static void runWork() {
        idle();
        while (!work.isEmpty()) {
            work.poll().run();
            idle();
        }
    }

    /** An installed app asking for the given permissions. */
    static void install(String packageName, String label, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The user turns on SentinelService in the accessibility settings. */
    static void grantAccessibility(boolean on) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? new ComponentName(app(), SentinelService.class).flattenToString() : "");
    }

    /** The user grants usage access: the system then answers usage-stats queries. */
    static void grantUsageAccess(String usedPackage) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app().getApplicationInfo().uid,
                app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(usedPackage).setFirstTimeStamp(now - 10_000).setLastTimeStamp(now)
                .setLastTimeUsed(now).build());
    }

    /** The system settings screen that answers the given action (with the app's package as data, if given). */
    static void settingsScreen(String action, boolean withPackage) {
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "com.android.settings.SubSettings";
        Intent intent = withPackage ? new Intent(action, Uri.parse("package:" + app().getPackageName())) : new Intent(action);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, screen);
    }

    /** Accessibility service, draw over other apps and usage access all granted. */
    static void grantAll() {
        grantAccessibility(true);
        ShadowSettings.setCanDrawOverlays(true);
        grantUsageAccess(app().getPackageName());
    }
}
