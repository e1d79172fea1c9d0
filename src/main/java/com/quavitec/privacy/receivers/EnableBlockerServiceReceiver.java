/*
 * Turns the blocker on at the user's request by persisting blockerEnabled as true and then
 * starting BlockerService.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.services.BlockerService;

public class EnableBlockerServiceReceiver extends BroadcastReceiver {
    public static final String TAG = EnableBlockerServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // The flag is persisted first because the watchdog and boot receivers restart the service
        // only while it is true, so a later crash or reboot brings the service back.
        securedSharedPreferences.edit().putBoolean("blockerEnabled", true).apply();
        BlockerService.start("User opted to start blocker service", context, EnableBlockerServiceReceiver.class.getSimpleName() + " 26");
    }
}
