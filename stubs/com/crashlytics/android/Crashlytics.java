/*
 * Stand-in for Crashlytics (com.crashlytics.android): only created and handed to
 * Fabric.with(...) by UltimatePrivacyApplication. No crash reporting here.
 */
package com.crashlytics.android;

public class Crashlytics {
}
