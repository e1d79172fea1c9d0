package com.quavitec.privacy.constants;

public class FirewallConstants {

    /**
     * Packages whose traffic BlockerService always lets through: the Play Store and Google Play
     * services, which installs, updates and purchases go through, the system download manager and
     * the captive portal sign-in.
     */
    public static final String[] PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES = {
            "com.android.vending",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.providers.downloads",
            "com.android.captiveportallogin"
    };

    /**
     * Play subscription product IDs, as the buy intents name them.
     */
    public static final String[] ANDROID_PS_SUBSCRIPTION_MONTHLY_IDS = {
            "com.quavitec.intelligent.privacy.firewall.subs.monthly.may19"
    };

    public static final String[] ANDROID_PS_SUBSCRIPTION_YEARLY_IDS = {
            "com.quavitec.intelligent.privacy.firewall.subs.yearly.may19"
    };

    /**
     * Packages left out of the dashboard's app summary: this app itself and the name that
     * BlockerService gives traffic of an unknown uid.
     */
    public static final String[] EXCLUDED_PACKAGES_HIDDEN_FROM_DASHBOARD = {
            "com.quavitec.intelligent.privacy.quantum.flare",
            "system.system"
    };

    /**
     * Slice colours of the geolocation pie chart, used in turn.
     */
    public static final int[] GEO_LOCATION_GRAPH_COLORS = {
            0xFF4FC3F7,
            0xFFFFB74D,
            0xFF81C784,
            0xFFE57373,
            0xFFBA68C8,
            0xFFFFF176,
            0xFF4DB6AC,
            0xFFF06292,
            0xFF90A4AE,
            0xFFA1887F
    };

    /**
     * Apps offered in the share dialog: messaging, mail and social apps that take a text share.
     */
    public static final String[] PACKAGES_ALLOWED_TO_SHARE_YETI = {
            "com.whatsapp",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.linkedin.android",
            "com.skype.raider"
    };
}
