/*
 * Defers one call of hideProtectionLevelSB on the stored activity, passing the stored context,
 * until whatever executes this Runnable runs it.
 */
package com.quavitec.privacy.activities;

import android.content.Context;

public class HideProtectionLevelTask implements Runnable {

    public final CategorizedSummaryActivity activity;
    public final Context context;

    public HideProtectionLevelTask(CategorizedSummaryActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        activity.hideProtectionLevelSB(context);
    }
}
