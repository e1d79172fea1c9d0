/*
 * Restores background work after boot. It may start the house-holding service for the day of the
 * last access record, restarts the blocker if its flag is set, and either starts or force-stops
 * the sentinel service to match its flag. Each step reads persisted state, so behaviour after a
 * reboot follows what was stored before shutdown.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.RMHouseHoldingService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OnBootReceiver extends BroadcastReceiver {
    public static final String TAG = OnBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // Only the boot-completed action proceeds, and the preferences above are fetched even when
        // this returns early.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        //Start the house holding service if the last recorded access is from an earlier day than today
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).getAccessCompleteRecords();
            if (null != cursor) {
                // Only the cursor's last row is examined, and an empty cursor skips the
                // house-holding step.
                if (cursor.moveToLast()) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    Date lastRunDate = new Date(cursor.getLong(cursor.getColumnIndex("time")));

                    Calendar cal = Calendar.getInstance();
                    long today = cal.getTimeInMillis();

                    // Formatting as yyyyMMdd gives an eight-digit number whose numeric order
                    // matches calendar order, so this comparison works by day and ignores time of
                    // day. A record from late yesterday counts as earlier, while one from this
                    // morning does not.
                    int lastDateInterval = Integer.valueOf(dateFormat.format(lastRunDate));
                    int todayInterval = Integer.valueOf(dateFormat.format(new Date(today)));

                    if (lastDateInterval < todayInterval) {
                        Intent houseHoldingServiceIntent = new Intent(context, RMHouseHoldingService.class);
                        houseHoldingServiceIntent.putExtra("fromOnBootReceiver", true);
                        // The last record's millisecond timestamp is passed under summaryForDate.
                        houseHoldingServiceIntent.putExtra("summaryForDate", cursor.getLong(cursor.getColumnIndex("time")));
                        ContextCompat.startForegroundService(context, houseHoldingServiceIntent);
                    }
                }
            }
        } finally {
            // The finally block closes the cursor even if starting the service throws.
            if (null != cursor) {
                cursor.close();
            }
        }

        if (securedSharedPreferences.getBoolean("blockerEnabled", false)) {
            BlockerService.start("UI", context, OnBootReceiver.class.getSimpleName() + " 76");
        }

        if (securedSharedPreferences.getBoolean("sentinelEnabled", false)) {
            SentinelService.initSentinelService(context);
        }
        else {
            SentinelService.forceStopSentinelService(context, "OnBootReceiver 87");
        }
    }
}
