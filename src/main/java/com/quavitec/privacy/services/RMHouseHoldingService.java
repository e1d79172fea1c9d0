/*
 * Runs a daily housekeeping pass as a foreground service. Each start command may show a
 * notification with yesterday's blocked-tracker count, then copies access data, prunes old log and
 * DNS rows, clears the access table, queues update jobs and reschedules itself. It stops by
 * posting an AdapterToServiceEvent that its own onMessageEvent receives before calling stopSelf,
 * and onDestroy unregisters it from EventBus. summaryForDate and fromOnBootReceiver are set from
 * each start intent and read later by clearAccessAndDnsTables.
 */
package com.quavitec.privacy.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RMHouseHoldingService extends Service {

    public final static String TAG = "RMHouseHoldingService";

    /**
     * ID of the ongoing foreground notification; onCreate and onStartCommand both post with it, so
     * a later call replaces the notification instead of adding a second one.
     */
    public static final int HOUSE_HOLDING_SERVICE = 123987;

    /**
     * Set in onStartCommand to the "summaryForDate" extra, to the current time when the extras
     * lack that key, or to 0 when the intent has no extras.
     */
    public long summaryForDate;
    public boolean fromOnBootReceiver = false;

    /**
     * Posts notification 1100 only when the dashboard counters hold an "attacks" value above zero;
     * otherwise nothing is shown. With attacks = 5 and a protection level other than "ADVANCED",
     * the expanded text is "Hurray! 5 tracker attacks were blocked yesterday", a blank line, then
     * the tip.
     */
    private void callStatsNotification() {

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.setAction("goToYesterdaySummary");
        // HomeScreenActivity is opened with the "goToYesterdaySummary" action when the
        // notification body or its View button is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notificationId = 1100;

        // create Notification style
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        // Content to be set
        String big_content_title;
        String big_content_text;

        // Application Context
        Context applicationContext = getApplicationContext();

        // get color from defined themes
        TypedValue tv = new TypedValue();
        tv.data = ContextCompat.getColor(this, R.color.colorRedMorphWhite);

        // Intent to call on cancel button
        Intent cancelIntent = new Intent(this, NotificationCancelReceiver.class);
        cancelIntent.putExtra("notificationId", notificationId);
        // The receiver is handed the notification id. FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent for this receiver and request code before building a new one.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Stats Data Map
        Map<String, String> statsDataMap = new HashMap<>();
        RMHelper.fetchStats(statsDataMap, getApplicationContext());

        // Get sharedPreferences
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // Get dashboard counters
        Map<String, Integer> mResultMap = DatabaseHelper.getInstance(getApplicationContext()).getDashboardCounter();

        // Append the notification content
        StringBuilder notificationSb = new StringBuilder();

        int card1 = 0;

        // Notification
        if (mResultMap.containsKey("attacks")) {
            // 1st Card
            Integer card1Temp = mResultMap.get("attacks");
            if (card1Temp != null) {
                card1 = card1Temp;
            }

            if (card1 > 0) {
                notificationSb.append("Hurray! ").append(card1).append(" tracker attacks were blocked yesterday\n");
                big_content_title = getString(R.string.daily_stats_notification_title);
                bigTextStyle.setBigContentTitle(big_content_title);

                // The empty default means a missing protection level also gets the tip.
                String protectionLevel = prefs.getString("PROTECTION_LEVEL", "");
                if (!"ADVANCED".equals(protectionLevel)) {
                    notificationSb.append("\nTip: Increase protection level to save more data, battery life and block trackers and malware");
                }
                bigTextStyle.bigText(notificationSb);
                big_content_text = "Hurray! " + card1 + " tracker attempts were blocked yesterday";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later the notification must name an existing channel. "DefaultID"
                    // is created here, and further down it replaces the "notify" id given to the
                    // builder's constructor.
                    NotificationChannel notificationChannel = new NotificationChannel("DefaultID", "RMHouseHolding", NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(applicationContext, "notify")
                        .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.redmorph_logo))
                        .setSmallIcon(R.drawable.redmorph_logo)
                        .setContentTitle(big_content_title)
                        .setContentText(big_content_text)
                        .setContentIntent(pendingIntent)
                        .setStyle(bigTextStyle)
                        .setColor(tv.data)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .addAction(R.drawable.ng_ic_launch_white_24dp, "View", pendingIntent)
                        .addAction(R.drawable.ic_close_black, "Dismiss", cancelPendingIntent)
                        .setAutoCancel(true)
                        .setOngoing(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId("DefaultID");
                }
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Prunes rows by age relative to now. The log cutoff is now minus 3 * 24 * 60 * 60 * 1000 =
     * 259,200,000 ms, applied only when the "log" preference is true. The DNS cutoff is now minus
     * 172,800,000 ms. The history call then gets the boot flag and summary date, and the access
     * table is cleared last.
     */
    private void clearAccessAndDnsTables(Context applicationContext) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(applicationContext);

        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        if(prefs.getBoolean("log", false)) {        //only if log is enabled;
            // Clear Log Data Older than 3 days
            long logCleanUpTime = (new Date()).getTime() - (3 * 24 * 60 * 60 * 1000);
            databaseHelper.cleanupLog(logCleanUpTime);
        }

        // Clear DNS Log Data Older than 2 days
        long dnsCleanUpTime = (new Date()).getTime() - (2 * 24 * 60 * 60 * 1000);
        databaseHelper.cleanupDns(dnsCleanUpTime);

        // InitiateUpdateAccessDb History Record
        RMHelper.InitiateUpdateAccessTableHistoryRecords(applicationContext, fromOnBootReceiver, summaryForDate);

        // Clear access table
        databaseHelper.clearAccess(false);
    }

    /**
     * Creates the low-importance channel for the foreground notification and returns its id. If
     * the notification manager is unavailable it stops the service but still returns the id, so
     * the caller never gets null.
     */
    @TargetApi(26)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "redmorph channel";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("redmorph channel", name, importance);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopForeground(true);
            stopSelf();
        }
        return "redmorph channel";
    }

    private Notification getHouseHoldingNotification() {
        Context applicationContext = getApplicationContext();

        // Below O channels do not exist, and NotificationCompat ignores this empty id.
        String CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createChannel();
        }

        Intent notificationIntent = new Intent(this, HomeScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        tv.data = ContextCompat.getColor(this, R.color.colorRedMorphWhite);


        return new NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.drawable.redmorph_logo))
                .setSmallIcon(R.drawable.redmorph_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.householding_service_notification))
                .setContentIntent(pendingIntent)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posting the foreground notification at creation keeps the service in the foreground
        // before any start command runs.
        startForeground(HOUSE_HOLDING_SERVICE, getHouseHoldingNotification());
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start with the same id, so each start request does its work below
        // while in the foreground.
        startForeground(HOUSE_HOLDING_SERVICE, getHouseHoldingNotification());

        // Registration is guarded because this runs on every start and EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // validate passed data
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            fromOnBootReceiver = bundle.getBoolean("fromOnBootReceiver", false);
            // The current time is only the fallback when extras exist but lack the key; with no
            // extras at all the date is 0.
            summaryForDate = bundle.getLong("summaryForDate", Calendar.getInstance().getTimeInMillis());
        } else {
            fromOnBootReceiver = false;
            summaryForDate = 0;
        }

        SecuredSharedPreferences sharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // Only the notification depends on this opt-out; the housekeeping below runs either way.
        if (!sharedPreferences.getBoolean("USER_DISABLED_DAILY_STATS_NOTIFICATION", false)) {
            callStatsNotification();
        }


        // Runs before clearAccessAndDnsTables, whose last step clears the access table.
        DatabaseHelper.getInstance(getApplicationContext()).replicateAccessForPDSummary();


        clearAccessAndDnsTables(getApplicationContext());                              // clean up access and dns table


        // Both keys are removed before the update jobs below are queued.
        sharedPreferences.edit().remove("DISABLE_TRACKER_DEFINITION").apply();
        sharedPreferences.edit().remove("DISABLE_APP_UPDATE").apply();

        // Initiate Automatic Update
        RMHelper.runJobOnWorker(FirewallWorkerCommand.triggerAutomaticUpdates, getApplicationContext());
        RMHelper.runJobOnWorker(FirewallWorkerCommand.downloadSentinelAppDefinitions, getApplicationContext());


        // Reschedule the House Holding Alarm
        RMHelper.scheduleHouseHoldingService(getApplicationContext());


        // Signal completion; handled in onMessageEvent to stop this service
        EventBus.getDefault().post(new AdapterToServiceEvent("HouseHoldingNotification", ""));


        // The system does not recreate the service if it is killed while running.
        return START_NOT_STICKY;                                                                        //Service doesn't continue when killed
    }

    /**
     * BACKGROUND mode moves delivery off the main thread, where onStartCommand posts the event.
     * Events carrying any other message are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AdapterToServiceEvent receivedMessage) {
        if ("HouseHoldingNotification".equals(receivedMessage.message)) {
            stopForeground(true);
            stopSelf();
        }
    }
}
