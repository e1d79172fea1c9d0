/*
 * Drives the daily housekeeping end to end, the way the system would. RMHelper schedules the
 * alarm, the alarm's broadcast fires, and the service start that the receiver asked for is run as
 * RMHouseHoldingService. Tests then check the stats notification and its actions, the trimmed and
 * gap-filled history rows, the split between today's and yesterday's access records, and the next
 * alarm. State is shared through the DatabaseHelper singleton; houseHolding holds the built
 * service so that tearDown can destroy it.
 */
package com.quavitec.privacy.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.quavitec.privacy.AppHost;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HouseHoldingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    /**
     * Set by runHouseHolding; it stays null in a test that never reaches it.
     */
    private ServiceController<RMHouseHoldingService> houseHolding;

    @Before
    public void setUp() {
        AppHost.start();
    }

    // the service stays registered on the EventBus until it is destroyed
    @After
    public void tearDown() {
        // A test that fails before the service was built leaves nothing to destroy.
        if (houseHolding != null) {
            houseHolding.destroy();
        }
    }

    private void access(String host, boolean allowed) {
        Packet packet = new Packet();
        packet.time = System.currentTimeMillis();
        packet.version = 4;
        packet.protocol = 6;
        packet.dport = 443;
        packet.uid = 10123;
        // False marks the access as blocked; repeated calls for the same host update one row
        // rather than adding another, which the yesterday count of 2 for three calls depends on.
        packet.allowed = allowed;
        db.updateAccess(packet, host, "com.example.tracked");
    }

    // 23:59:59 of the day that is the given number of days before today
    private static Calendar endOfDay(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Calendar.add carries into month and year, so a day count can cross a month end.
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        // Zero milliseconds make the seeded history times equal exactly the expected values built
        // the same way later.
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    // The alarm that scheduleHouseHoldingService set fires; the receiver starts the service, which runs
    private RMHouseHoldingService runHouseHolding() throws Exception {
        RMHelper.scheduleHouseHoldingService(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the broadcast, and the receiver asks for the service;
        // Robolectric only records that start, so it is read back and built by hand.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RMHouseHoldingService.class.getName(), started.getComponent().getClassName());
        houseHolding = Robolectric.buildService(RMHouseHoldingService.class, started).create().startCommand(0, 1);
        // Lets work the service posted to the main thread finish before the caller inspects
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        return houseHolding.get();
    }

    private List<long[]> history() {
        List<long[]> rows = new ArrayList<>();
        try (Cursor cursor = db.getCompleteAccessTableHistory()) {
            while (cursor.moveToNext()) {
                // Each entry is {summary_for_date, trackers_count, attacks_count}, in cursor
                // order, which the tests rely on being oldest first.
                rows.add(new long[]{cursor.getLong(cursor.getColumnIndex("summary_for_date")),
                        cursor.getLong(cursor.getColumnIndex("trackers_count")),
                        cursor.getLong(cursor.getColumnIndex("attacks_count"))});
            }
        }
        return rows;
    }

    @Test
    public void dailyRunNotifiesRecordsTheDayTrimsHistoryAndSetsNextAlarm() throws Exception {
        // Two blocked accesses to one host and one allowed access give 2 blocked attempts from one
        // blocked host.
        access("192.0.2.10", false);
        access("192.0.2.10", false);
        access("198.51.100.7", true);
        // Seeds seven days, from 8 down to 2 days ago; only six rows in total are kept, so days 8
        // and 7 are dropped.
        for (int daysAgo = 8; daysAgo >= 2; daysAgo--) {
            db.updateAccessTableHistory(1, 1, endOfDay(daysAgo).getTimeInMillis());
        }

        runHouseHolding();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the service posts it under.
        Notification stats = shadowOf(nm).getNotification(1100);
        assertNotNull(stats);
        assertEquals("DefaultID", stats.getChannelId());
        assertEquals("Hurray! 2 tracker attempts were blocked yesterday", shadowOf(stats).getContentText().toString());
        assertEquals("View", stats.actions[0].title.toString());
        Intent view = shadowOf(stats.actions[0].actionIntent).getSavedIntent();
        assertEquals(HomeScreenActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("goToYesterdaySummary", view.getAction());
        assertEquals("Dismiss", stats.actions[1].title.toString());
        assertEquals(NotificationCancelReceiver.class.getName(),
                shadowOf(stats.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

        // the day just ended is recorded under yesterday; the five newest older days are kept
        List<long[]> rows = history();
        assertEquals(6, rows.size());
        assertEquals(endOfDay(6).getTimeInMillis(), rows.get(0)[0]);
        // Compared in whole seconds, because the service stamps yesterday itself and its
        // milliseconds need not be zero.
        assertEquals(endOfDay(1).getTimeInMillis() / 1000, rows.get(5)[0] / 1000);
        assertEquals(1, rows.get(5)[1]);
        // One blocked host and two blocked accesses, matching the seeded accesses.
        assertEquals(2, rows.get(5)[2]);
        // today's counters start again; yesterday's rows stay for the summary
        try (Cursor today = db.getAccessCompleteRecords(); Cursor yesterday = db.getAccessPDCompleteRecords()) {
            assertEquals(0, today.getCount());
            // Yesterday holds both host rows, the allowed one included.
            assertEquals(2, yesterday.getCount());
        }

        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        // Milliseconds are left as they are, so the trigger time below is compared in seconds.
        tomorrow.set(Calendar.SECOND, 10);
        assertEquals(AlarmManager.RTC, next.type);
        assertEquals(tomorrow.getTimeInMillis() / 1000, next.triggerAtTime / 1000);
        Intent alarm = shadowOf(next.operation).getSavedIntent();
        assertEquals(RMHouseHoldingReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals("com.quavitec.privacy.HOUSE_HOLDING", alarm.getAction());

        // Dismiss on the notification removes it
        stats.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1100));
    }

    @Test
    public void gapOverAMonthEndIsFilledWithEmptyDays() throws Exception {
        access("192.0.2.10", false);
        Calendar monthAgo = endOfDay(1);
        monthAgo.add(Calendar.MONTH, -1);
        // Two days a month back: the day before the one-month mark and the mark itself, leaving a
        // gap of about a month up to yesterday.
        db.updateAccessTableHistory(3, 3, monthAgo.getTimeInMillis() - 24 * 60 * 60 * 1000);
        db.updateAccessTableHistory(3, 3, monthAgo.getTimeInMillis());

        runHouseHolding();

        // six newest days: the five empty days before yesterday, then yesterday
        List<long[]> rows = history();
        assertEquals(6, rows.size());
        for (int i = 0; i < 5; i++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(rows.get(i)[0]);
            // Only the calendar day is compared; the filled days carry no attacks, so trimming to
            // six leaves the days 6 to 2 days ago, then yesterday.
            assertEquals(endOfDay(6 - i).get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
            assertEquals(0, rows.get(i)[2]);
        }
        assertEquals(1, rows.get(5)[2]);
        assertTrue(!db.isPreviousDayTableExists());
    }
}
