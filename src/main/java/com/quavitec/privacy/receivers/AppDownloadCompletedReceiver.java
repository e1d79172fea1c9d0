/*
 * Handles a finished app download by dismissing the update notification and launching the system
 * package installer on the downloaded file. The file path arrives in the FileURL extra, and
 * onReceive wraps it in a content or file Uri depending on the Android version before starting a
 * view activity for the APK.
 */
package com.quavitec.privacy.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.quavitec.privacy.R;

import java.io.File;

public class AppDownloadCompletedReceiver extends BroadcastReceiver {
    private void cancelAppUpdateNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        notificationManager.cancel(Integer.valueOf(context.getString(R.string.app_update_notification_id)).intValue());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle fileUrlBundle = intent.getExtras();
        // Without an extras bundle, filePath stays the empty string, which still passes the null
        // check below.
        String filePath = "";
        if(null != fileUrlBundle) {
            filePath = intent.getExtras().getString("FileURL", "");
        }

        if(null != filePath && null != context) {
            cancelAppUpdateNotification(context);
            Intent activityIntent = new Intent(Intent.ACTION_VIEW);

            Uri data = null;
            // From Android N on, file Uris cannot be handed to other apps, so the file is shared
            // through the FileProvider authority with URI permissions granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(context, "com.quavitec.intelligent.privacy.quantum.flare.provider", new File(filePath));
                activityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activityIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                data = Uri.fromFile(new File(filePath));
            }

            activityIntent.setDataAndType(data, "application/vnd.android.package-archive");
            // This flag is required because a receiver's context is not an Activity.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}
