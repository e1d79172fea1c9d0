/*
 * Checks three permissions off the UI thread and hands them to an IServiceStatusProcessor on the
 * UI thread. The order is accessibility service, overlay drawing, then usage access.
 */
package com.quavitec.intelligent.privacy.sentinel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;

import java.util.concurrent.atomic.AtomicReference;

public class AppSentryServiceStatusTask extends AsyncTask<Void, Void, Boolean[]> {

    public final AtomicReference<Context> context = new AtomicReference<>();
    public IServiceStatusProcessor listener;

    public AppSentryServiceStatusTask(Context context, IServiceStatusProcessor listener) {

        this.context.set(context);
        this.listener = listener;
    }

    @Override
    public Boolean[] doInBackground(Void... voids) {
        Boolean serviceEnabled = AppSentrySystemHelper.isAccessibilitySettingsOn(context.get());
        // Before API 23, overlays need no runtime grant and Settings.canDrawOverlays does not
        // exist. The short-circuit answers true on those versions and avoids the call.
        Boolean systemAlert = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context.get());
        Boolean usageAccessAllowed = SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(context.get());

        return new Boolean[] {
                serviceEnabled,
                systemAlert,
                usageAccessAllowed
        };
    }

    @Override
    public void onPostExecute(Boolean[] rights) {
        super.onPostExecute(rights);
        // Indices 0 to 2 follow the array order built in doInBackground, and listener must be
        // non-null.
        listener.processResult(rights[0], rights[1], rights[2]);
    }
}
