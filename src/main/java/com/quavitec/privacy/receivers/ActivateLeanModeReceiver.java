/*
 * Reacts to the lean-mode notification action by dismissing that notification and, if the blocker
 * flag is set, clearing the flag and saving the protection level that was active. It only changes
 * stored preferences; other code that reads blockerEnabled and PROTECTION_LEVEL_BEFORE_LM decides
 * what happens next.
 */
package com.quavitec.privacy.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;

public class ActivateLeanModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        // The resource string must hold a decimal integer, or Integer.valueOf throws before any
        // preference is touched.
        notificationManager.cancel(Integer.valueOf(context.getString(R.string.lean_mode_notification_id)));

        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        String protectionLevel = securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
        boolean isBlockerRunning = securedSharedPreferences.getBoolean("blockerEnabled", false);
        if(isBlockerRunning) {
            securedSharedPreferences.edit().putBoolean("blockerEnabled", false).apply();
            securedSharedPreferences.edit().putString("PROTECTION_LEVEL_BEFORE_LM", protectionLevel).apply();
        }
    }
}
