/*
 * Tests the three ways the sentinel's app lists reach the device. First, the JSON shipped as a raw
 * resource is applied once the database is touched and WorkManager's queued tasks are run. Second,
 * an encrypted copy is fetched by DownloadSentinelAppsDefinitionService from a local HTTP server.
 * Third, SentinelService schedules householding alarms, and their nightly run clears the live
 * events. WorkManager's tasks wait in SentinelHost.work until runWork is called, so each test
 * decides exactly when classification happens.
 */
package com.quavitec.intelligent.privacy.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.UIEventType;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.DownloadSentinelAppsDefinitionService;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Cipher;

/** Where the sentinel's app lists come from: the shipped file, a download, the daily householding. */
@RunWith(RobolectricTestRunner.class)
public class SentinelDefinitionsTest {

    // in the shipped res/raw/sentinel_apps_definition.json
    private static final String MALICIOUS = "com.example.sentinel.overlaybanker";
    /**
     * Installed as a system app in the first test, yet expected to be BLOCKED, so the list
     * outranks the system flag.
     */
    private static final String BLACKLISTED = "com.example.sentinel.screenspy";

    @Before
    public void setUp() {
        SentinelHost.start();
    }

    /**
     * The first control-center row for the package; get(0) throws if the package has no rule,
     * which fails the test.
     */
    private static OverlayControlCenter rule(String packageName) throws Exception {
        return AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOverlayControlCenterDao().queryForEq("packageName", packageName).get(0);
    }

    private static long suspectedAppUpdateTimestamp() {
        String settings = SentinelDefinitions.getInstance().getSecurePreferences(SentinelHost.app()).getString("settings", "");
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(settings, AppSentrySettings.class).getSuspectedAppUpdateTimestamp();
    }

    /** The shipped definitions as the definitions server sends them: Base64 of AES/CBC/NoPadding. */
    private static byte[] shippedDefinitionsEncrypted() throws Exception {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream in = SentinelHost.app().getResources().openRawResource(R.raw.sentinel_apps_definition)) {
            byte[] buffer = new byte[4096];
            // Copies the resource in 4 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                json.write(buffer, 0, n);
            }
        }
        byte[] plain = json.toByteArray();
        // AES with NoPadding accepts only whole 16-byte blocks, so the length is rounded up; a
        // 100-byte file becomes (100 + 15) / 16 * 16 = 112 bytes.
        byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        // The added bytes are spaces, which a JSON parser skips as trailing whitespace.
        Arrays.fill(padded, plain.length, padded.length, (byte) ' ');
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Encrypts with the service's own key and IV so the service can decrypt the body it
        // downloads.
        cipher.init(Cipher.ENCRYPT_MODE, DownloadSentinelAppsDefinitionService.keyspec, DownloadSentinelAppsDefinitionService.ivspec);
        return Base64.getEncoder().encode(cipher.doFinal(padded));
    }

    @Test
    public void shippedDefinitionsClassifyInstalledAppsWhenTheDatabaseIsCreated() throws Exception {
        SentinelHost.install(MALICIOUS, "Overlay Banker", false, Manifest.permission.INTERNET);
        SentinelHost.install(BLACKLISTED, "Screen Spy", true, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        // A non-system app asking for overlay and GET_TASKS, expected to be QUARANTINED.
        SentinelHost.install("com.example.notes", "Notes", false, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_TASKS);
        SentinelHost.install("com.example.launcher", "Launcher", true, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        // Asks only for the overlay permission and is expected to get no rule at all.
        SentinelHost.install("com.example.camera", "Camera", false, Manifest.permission.SYSTEM_ALERT_WINDOW);

        // Touching the DAO creates the database, but no rules exist until the queued work runs.
        assertEquals(0, AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOverlayControlCenterDao().countOf());
        SentinelHost.runWork();

        // Four of the five apps get a rule; the camera is the one left out.
        assertEquals(4, AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOverlayControlCenterDao().countOf());
        assertEquals(Outcome.BLOCKED, rule(MALICIOUS).getOutcome());
        assertEquals(AppSentryDetectionEngines.MARKED_MALICIOUS, rule(MALICIOUS).getOverlayType());
        assertEquals(Outcome.BLOCKED, rule(BLACKLISTED).getOutcome());
        assertEquals(Outcome.QUARANTINED, rule("com.example.notes").getOutcome());
        assertEquals(Outcome.ALLOWED, rule("com.example.launcher").getOutcome());
        // The run also records when the suspected apps were last updated.
        assertTrue(suspectedAppUpdateTimestamp() > 0);
    }

    @Test
    public void definitionsDownloadedFromTheHandedUrlReachTheInstalledApps() throws Exception {
        // Creates the database and runs its first classification before MALICIOUS is installed, so
        // any rule it gets later can only come from the download.
        AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOverlayControlCenterDao().countOf();
        SentinelHost.runWork();
        // installed while App Sentry was off, so no package broadcast reached it
        SentinelHost.install(MALICIOUS, "Overlay Banker", false, Manifest.permission.INTERNET);

        byte[] body = shippedDefinitionsEncrypted();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sentinel_apps_definition", exchange -> {
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Intent intent = new Intent(SentinelHost.app(), DownloadSentinelAppsDefinitionService.class)
                    .putExtra("sentinelDefinitionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/sentinel_apps_definition");
            // handleIntent runs the service's work on the test thread, but the network answer is
            // handled asynchronously, so the test waits until the last-update date preference is
            // written.
            Robolectric.buildIntentService(DownloadSentinelAppsDefinitionService.class, intent).create().handleIntent();
            SentinelHost.waitFor(() -> !SentinelDefinitions.getInstance().getSecurePreferences(SentinelHost.app())
                    .getString("SentinelTrackerLastUpdateDate", "").isEmpty());
        } finally {
            // Stops the server immediately, even when the wait timed out or threw.
            server.stop(0);
        }
        // the installed apps are classified on the worker, not on the main thread in the answer's callback
        assertTrue(AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOverlayControlCenterDao().queryForEq("packageName", MALICIOUS).isEmpty());
        // Running the queued work now classifies MALICIOUS from the downloaded lists.
        SentinelHost.runWork();

        // The downloaded definitions are kept in the app's files directory.
        File stored = new File(SentinelHost.app().getFilesDir(), "sentinel_apps_definition.json");
        assertTrue(stored.exists());
        // Version and lists are read back through SentinelDefinitions and match the shipped file
        // the server sent.
        assertEquals("1.0.0", SentinelDefinitions.getInstance().getSentinelAppDefinitions(SentinelHost.app()).getVersionInfo().getAttributeVersion());
        assertTrue(SentinelDefinitions.getInstance().getSentinelAppDefinitions(SentinelHost.app()).getMaliciousApps().contains(MALICIOUS));
        assertEquals(Outcome.BLOCKED, rule(MALICIOUS).getOutcome());
        assertEquals(AppSentryDetectionEngines.MARKED_MALICIOUS, rule(MALICIOUS).getOverlayType());
    }

    @Test
    public void householdingIsScheduledNightlyAndClearsTheLiveEvents() throws Exception {
        OffenderUILoopEvents event = new OffenderUILoopEvents();
        event.setOffenderPackage(BLACKLISTED);
        event.setTargetPackage("com.example.bank");
        event.setEventType(UIEventType.TYPE_WINDOW_STATE_CHANGED);
        event.setEventStatus(Outcome.QUARANTINED);
        event.setTime(Calendar.getInstance().getTime());
        AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOffenderUILoopEventsDao().create(event);
        // The sentinel is marked enabled before the service is created, as in the screens test.
        SentinelDefinitions.getInstance().getSecurePreferences(SentinelHost.app()).edit().putBoolean("sentinelEnabled", true).apply();

        // Creating the service is expected to schedule the first alarm.
        ServiceController<SentinelService> controller = Robolectric.buildService(SentinelService.class).create();
        try {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) SentinelHost.app().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME, first.getType());
            // One minute after the current elapsed time; exact equality is expected because the
            // clock has not advanced between create and this check.
            assertEquals(SystemClock.elapsedRealtime() + 60_000, first.getTriggerAtMs());
            Intent scheduled = shadowOf(first.operation).getSavedIntent();
            assertEquals("com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING", scheduled.getAction());

            // Delivers the scheduled intent as a start command with flags 0 and start id 1; what
            // it posts runs on the service's own looper, which is idled next.
            controller.withIntent(scheduled).startCommand(0, 1);
            shadowOf(controller.get().looper).idle();
            // Handling that intent schedules a wall-clock wakeup at 23:59:59 local time aimed at
            // the householding receiver.
            ShadowAlarmManager.ScheduledAlarm nightly = alarms.getNextScheduledAlarm();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(nightly.getTriggerAtMs());
            assertEquals(AlarmManager.RTC_WAKEUP, nightly.getType());
            assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(59, at.get(Calendar.MINUTE));
            assertEquals(59, at.get(Calendar.SECOND));
            Intent houseHolding = shadowOf(nightly.operation).getSavedIntent();
            assertEquals(SentinelHouseHoldingReceiver.class.getName(), houseHolding.getComponent().getClassName());

            // Fires the nightly PendingIntent as the alarm would; settle gives the receiver's work
            // time to delete the seeded event.
            nightly.operation.send();
            SentinelHost.settle();
            assertEquals(0, AppSentryDatabaseHelper.getHelper(SentinelHost.app()).getOffenderUILoopEventsDao().countOf());
        } finally {
            // Destroyed in finally so the service is torn down even when an assertion fails.
            controller.destroy();
        }
    }
}
