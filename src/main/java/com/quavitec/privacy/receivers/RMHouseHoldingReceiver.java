/*
 * Handles the periodic house-holding broadcast by starting RMHouseHoldingService and, when online,
 * queuing the updatePayloadInfoToDatabase and getLatestAttributesFromBackend worker jobs. When
 * offline it leaves a marker preference instead. The next broadcast that sees the marker only runs
 * the attribute fetch and then clears the marker.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.services.RMHouseHoldingService;
import com.quavitec.privacy.utils.blocker.Util;

public class RMHouseHoldingReceiver extends BroadcastReceiver {
    public static String TAG = RMHouseHoldingReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(null != context) {
            if("com.quavitec.privacy.HOUSE_HOLDING".equalsIgnoreCase(action)) {
                SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                // contains checks only that the key exists, not its value, and this branch neither
                // starts the service nor queues the payload update.
                if(securedSharedPreferences.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE")) {
                    RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, context);
                    securedSharedPreferences.edit().remove("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE").apply();
                } else {
                    Intent housHoldingServiceIntent = new Intent(context, RMHouseHoldingService.class);
                    ContextCompat.startForegroundService(context, housHoldingServiceIntent);

                    if (!Util.isConnected(context)) {
                        // Remember to fetch the attributes once a connection is available
                        securedSharedPreferences.edit().putBoolean("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE", true).apply();
                    } else {
                        // onReceive normally runs on the main thread, so both Handlers post to the
                        // main looper, and the second job is queued 1200 ms after the first is
                        // posted.
                        new Handler().post(() -> {
                            RMHelper.runJobOnWorker(FirewallWorkerCommand.updatePayloadInfoToDatabase, context);
                        });

                        new Handler().postDelayed(() -> {
                            RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, context);
                        },1200);
                    }
                }
            }
        }
    }
}
