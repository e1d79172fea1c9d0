package com.quavitec.privacy.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.quavitec.privacy.AppHost;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Small helpers shared by the home screen tests (not a test itself). */
final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** Starts the screen as the system would; {@link #closeAll()} ends it after the test. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = AppHost.open(type, intent);
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The user leaves the screen for another app and comes back to it. */
    static void leaveAndReturn(Activity activity) {
        AppHost.leaveAndReturn(activity);
        idle();
    }

    /** Ends the screens a test opened, so that none of them hears the next test's events. */
    static void closeAll() {
        AppHost.closeAll();
    }

    /**
     * What the manifest's WorkManagerInitializer provider does on a device (Robolectric starts no
     * providers). Also touches the native graphics' NIO buffer classes once on the main thread: the
     * first touch from a background thread (Glide decoding an app icon) aborts the JVM here.
     */
    static void initWorkManager() {
        AppHost.start();
    }

    /** Installs an app with the uid and granted permissions (INTERNET when none are named). */
    static void installApp(String packageName, String label, int uid, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions.length > 0 ? permissions : new String[]{"android.permission.INTERNET"};
        info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /** One connection of the app to the host, recorded as BlockerService records it. */
    static void connection(int uid, String packageName, String host, boolean allowed, long time) {
        Packet packet = new Packet();
        packet.time = time;
        packet.version = 4;
        packet.protocol = 6;
        packet.saddr = "10.1.10.1";
        packet.sport = 40000;
        packet.daddr = "192.0.2.10";
        packet.dport = 443;
        packet.uid = uid;
        packet.allowed = allowed;
        packet.dname = host;
        packet.packageName = packageName;
        packet.isBlockable = allowed ? 0 : 1;
        packet.protectionFlagValue = allowed ? 0 : 10;
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertLog(packet, host, 0, true);
        db.updateAccess(packet, host, packageName);
    }

    /**
     * Runs the main looper, its clock moving on, and lets background tasks work until the
     * condition holds; fails when it does not within ten seconds.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the screen did not get there");
    }

    /** Lets the background tasks a click started, and what they post back, run out. */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities the screen started, oldest first, by class name (or action). */
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            names.add(0, intent.getComponent() == null ? String.valueOf(intent.getAction()) : intent.getComponent().getClassName());
        }
        return names;
    }

    static boolean startsTrialEnded(Activity activity) {
        return started(activity).contains(TrialEndedActivity.class.getName());
    }

    /** The texts the view shows, visible ones only. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
