/*
 * Turns the tracker-definition download broadcast into a start of RemoteTrackerDefinitionService,
 * forwarding the trackerUrl extra.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavitec.privacy.services.RemoteTrackerDefinitionService;

public class RemoteTrackerDefinitionReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION";
    public static final String TAG = "RemoteTracker.Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION.equals(action)) {
            Intent service = new Intent(context, RemoteTrackerDefinitionService.class);
            // The data Uri is a fixed marker string, not a location. The actual address travels in
            // trackerUrl, which is forwarded as null if the broadcast lacks it.
            service.setData(Uri.parse("DownloadRemoteTrackerDefinition"));
            service.putExtra("trackerUrl", intent.getStringExtra("trackerUrl"));
            context.startService(service);
        }
    }
}
