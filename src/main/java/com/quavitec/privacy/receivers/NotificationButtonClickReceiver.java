/*
 * Handles the button on the blocker's error notification by removing that notification through the
 * BlockerService.NOTIFY_ERROR id and asking BlockerService to reload.
 */
package com.quavitec.privacy.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavitec.privacy.services.BlockerService;

public class NotificationButtonClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case only the reload runs.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(BlockerService.NOTIFY_ERROR);
        }
        BlockerService.reload("Restarting service from NotificationService", context, NotificationButtonClickReceiver.class.getSimpleName() + " 17");
    }
}
