package com.quavitec.privacy.utils.blanket;

import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;

public class Utils {

    /**
     * Tells whether the premium features are open, from the state that the licence server
     * (RMHelper.setDeviceActivationParameters, the device validation) or a Play purchase stored in
     * the secured preferences: a premium device, a cancelled subscription up to its end date, or a
     * trial that has not ended. A device found invalid, a freemium device and a fresh install
     * (nothing stored) are not subscribed.
     */
    public static boolean isDeviceSubscribed() {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (prefs.getBoolean("Device_is_not_valid", false)) return false;
        String devicePhase = prefs.getString("devicePhase", "");
        if (DevicePhase.PREMIUM.getKey().equals(devicePhase)) return true;
        if (DevicePhase.CANCELED.getKey().equals(devicePhase)) {
            // a cancelled subscription stays usable until its last day
            return !prefs.contains("SubscriptionEndDate")
                    || !RMHelper.isSubscriptionExpired(prefs.getLong("SubscriptionEndDate", 0L));
        }
        if (TrialStatus.EXPIRED.name().equals(prefs.getString("trialStatus", ""))) return false;
        if (DevicePhase.TRIAL.getKey().equals(devicePhase)) return true;
        // before the first attributes fetch, the device validation stores only the trial flag
        return devicePhase.isEmpty() && prefs.getBoolean("isTrialPeriodActivated", false);
    }
}
