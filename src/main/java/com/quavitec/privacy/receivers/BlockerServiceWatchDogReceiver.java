/*
 * Restarts the blocker when a periodic check broadcast finds it should be running but is not. The
 * stored blockerEnabled flag, set by EnableBlockerServiceReceiver, must be true and
 * Util.isVpnRunning must report that no VPN is active.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blocker.Util;

public class BlockerServiceWatchDogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and the match ignores case.
        if("BLOCKER_SERVICE_CHECK_BROADCAST".equalsIgnoreCase(intent.getAction())) {
            SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            if (securedSharedPreferences.getBoolean("blockerEnabled", false) && !Util.isVpnRunning(context)) {
                BlockerService.start("watchdog started service", context, BlockerServiceWatchDogReceiver.class.getSimpleName() + " 28");
            }
        }
    }
}
