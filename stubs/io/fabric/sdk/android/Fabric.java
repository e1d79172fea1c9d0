/*
 * Stand-in for Fabric (io.fabric.sdk.android): the app only starts it with Crashlytics
 * in UltimatePrivacyApplication.onCreate(). No crash reporting here, so it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics crashlytics) {
    }
}
