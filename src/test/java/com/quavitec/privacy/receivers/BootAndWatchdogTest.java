/*
 * Robolectric tests for how the app resumes after a device boot and how its watchdog broadcast
 * behaves, checked by the services that each broadcast starts. One access row is seeded through
 * DatabaseHelper before booting, and the householding service start is expected to carry that
 * row's time. Started services are read off the shadow application's queue in order, so the
 * expected sequence is householding, then blocker, then sentinel, then nothing.
 */
package com.quavitec.privacy.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.RMHouseHoldingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BootAndWatchdogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes one refused IPv4 TCP access row on port 443, for uid 10123 and the given host,
     * stamped with the given time.
     */
    private static void accessRow(Application app, String host, long time) {
        Packet packet = new Packet();
        packet.time = time;
        packet.version = 4;
        packet.protocol = 6;
        packet.dport = 443;
        packet.uid = 10123;
        packet.allowed = false;
        DatabaseHelper.getInstance(app).updateAccess(packet, host, "com.example.tracked");
    }

    @Test
    public void bootRestartsBlockerAndSentinelAndCatchesUpHouseholding() {
        // last seen on the last day of the previous month: an earlier day, though a higher day of month
        Calendar lastDay = Calendar.getInstance();
        // Setting day 1 and then subtracting a day gives noon on the last day of the previous
        // month. For example, a run on 15 March yields 28 or 29 February at 12, keeping the
        // current minutes and seconds.
        lastDay.set(Calendar.DAY_OF_MONTH, 1);
        lastDay.set(Calendar.HOUR_OF_DAY, 12);
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        long lastSeen = lastDay.getTimeInMillis();
        accessRow(app, "192.0.2.10", lastSeen);
        UltimatePrivacyApplication.getInstance().getSecurePreferences().edit()
                .putBoolean("blockerEnabled", true).putBoolean("sentinelEnabled", true).apply();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowApplication shadowApp = shadowOf(app);
        // Each getNextStartedService call removes the oldest queued start, so the three reads
        // below check the order in which the receiver started them.
        Intent houseHolding = shadowApp.getNextStartedService();
        assertNotNull(houseHolding);
        assertEquals(RMHouseHoldingService.class.getName(), houseHolding.getComponent().getClassName());
        assertTrue(houseHolding.getBooleanExtra("fromOnBootReceiver", false));
        // The requested summary date must equal the seeded row's time exactly.
        assertEquals(lastSeen, houseHolding.getLongExtra("summaryForDate", 0));

        Intent blocker = shadowApp.getNextStartedService();
        assertEquals(BlockerService.class.getName(), blocker.getComponent().getClassName());
        assertEquals(BlockerService.Command.start, blocker.getSerializableExtra(BlockerService.EXTRA_COMMAND));

        Intent sentinel = shadowApp.getNextStartedService();
        assertEquals(SentinelService.class.getName(), sentinel.getComponent().getClassName());
        assertEquals("OP_UPDATE_SETTINGS", sentinel.getAction());
        // The queue must be empty after the three starts, so no extra service was started.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void watchdogRestartsEnabledBlockerWhenVpnIsDown() {
        UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putBoolean("blockerEnabled", true).apply();

        // An explicit component together with the check action, as the watchdog broadcast would be
        // delivered.
        app.sendBroadcast(new Intent(app, BlockerServiceWatchDogReceiver.class).setAction("BLOCKER_SERVICE_CHECK_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent blocker = shadowOf(app).getNextStartedService();
        assertEquals(BlockerService.class.getName(), blocker.getComponent().getClassName());
        assertEquals(BlockerService.Command.start, blocker.getSerializableExtra(BlockerService.EXTRA_COMMAND));
    }
}
