/*
 * Robolectric tests that drive the update download and several broadcast receivers through their
 * real entry points, then read back what they leave behind: notifications, started activities and
 * services, and secure preferences. The two download tests serve bytes from a JDK HttpServer on a
 * free local port and start ApkDownloadService with that URL. They then sleep and idle the main
 * looper in turns until a progress broadcast or an error notification shows up. The other tests
 * send a broadcast, idle the main looper so the receiver runs, and inspect the shadow application
 * or notification manager.
 */
package com.quavitec.privacy.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.ApkDownloadProgress;
import com.quavitec.privacy.services.ApkDownloadService;
import com.quavitec.privacy.services.BlockerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateAndReceiversTest {

    /**
     * JUnit builds a new instance for each test, so these are fetched again per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void downloadedUpdateIsOfferedForInstall() throws Exception {
        // the "apk" is a small file the project ships
        byte[] served = Files.readAllBytes(Paths.get("src/main/res/raw/predefined_rules.json"));
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update/app-release.apk", exchange -> {
            // The declared length matches the body, so the client gets a complete fixed-length
            // response.
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        // the device's shared storage, mounted, with free space
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Filled by the receiver on the main thread; the loop below stops as soon as it holds one
        // entry.
        final List<ApkDownloadProgress> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getParcelableExtra("download"));
            }
        }, new IntentFilter("message_progress"));
        try {
            Intent intent = new Intent(app, ApkDownloadService.class)
                    .putExtra("apkUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/update/app-release.apk");
            // startCommand(0, 1) passes the intent to onStartCommand with no flags and start id 1.
            Robolectric.buildService(ApkDownloadService.class, intent).create().startCommand(0, 1);
            // Up to 200 rounds of 25 ms, about 5 seconds. If nothing arrives, progress.get(0)
            // below throws and the test fails.
            for (int i = 0; i < 200 && progress.isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Runs in finally so the port is released even when the service throws.
            server.stop(0);
        }

        // Only the first broadcast is checked, and it must already report 100.
        assertEquals(100, progress.get(0).getProgress());
        // kept in the app's own folder, out of other apps' reach, not in the shared Download folder
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-release.apk");
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // Both download tests read id 111001, both for the completed notification and for the
        // error notification.
        Notification done = shadowOf(nm).getNotification(111001);
        assertEquals("Download completed", shadowOf(done).getContentTitle().toString());

        // a tap on the notification opens the installer on the file, through the app's FileProvider
        done.contentIntent.send();
        // Idling lets the work started by the PendingIntent run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.quavitec.intelligent.privacy.quantum.flare.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The tap also cancels the completed notification.
        assertNull(shadowOf(nm).getNotification(111001));
    }

    @Test
    public void updateMissingOnTheServerEndsInADownloadError() throws Exception {
        // No context is registered, so the requested path gets the server's default not-found
        // reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        Notification shown = null;
        try {
            Intent intent = new Intent(app, ApkDownloadService.class)
                    .putExtra("apkUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/update/app-release.apk");
            Robolectric.buildService(ApkDownloadService.class, intent).create().startCommand(0, 1);
            // Waits for a notification under 111001 that carries a content intent, not merely for
            // any notification under that id; if none appears in about 5 seconds the assertion
            // below fails.
            for (int i = 0; i < 200 && (shown == null || shown.contentIntent == null); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf(nm).getNotification(111001);
            }
        } finally {
            server.stop(0);
        }

        assertEquals("Download Error", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void installReferrerKeepsTheReferralId() {
        // Of the referrer's query parameters, only uid is expected to be kept: "7f3a9c" must land
        // under UniqueReferralID.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=partner&utm_medium=link&uid=7f3a9c"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7f3a9c", UltimatePrivacyApplication.getInstance().getSecurePreferences().getString("UniqueReferralID", null));
    }

    @Test
    public void lowBatteryNotificationIsDismissed() throws Exception {
        RMHelper.showLowBatteryNotification(app);
        Notification lowBattery = shadowOf(nm).getNotification(1301);
        assertNotNull(lowBattery);
        assertEquals(1, lowBattery.actions.length);
        assertEquals("Dismiss", lowBattery.actions[0].title.toString());

        // Sending the action's PendingIntent and idling lets its receiver cancel notification
        // 1301.
        lowBattery.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1301));
    }

    @Test
    public void enableActionRestartsProtection() {
        // With blockerEnabled already true, the button receiver is expected to ask for a reload,
        // not a start.
        UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putBoolean("blockerEnabled", true).apply();
        app.sendBroadcast(new Intent(app, NotificationButtonClickReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(BlockerService.class.getName(), reload.getComponent().getClassName());
        assertEquals(BlockerService.Command.reload, reload.getSerializableExtra(BlockerService.EXTRA_COMMAND));

        // Cleared first so that the check below shows EnableBlockerServiceReceiver turned it back
        // on before starting the service.
        UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putBoolean("blockerEnabled", false).apply();
        app.sendBroadcast(new Intent(app, EnableBlockerServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("blockerEnabled", false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BlockerService.Command.start, start.getSerializableExtra(BlockerService.EXTRA_COMMAND));
    }
}
