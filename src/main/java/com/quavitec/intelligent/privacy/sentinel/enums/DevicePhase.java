/*
 * Plan states a device can be in, each holding display text and a longer description.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

public enum DevicePhase {

    PREMIUM("Premium Active", "Currently the device is in premium plan"),
    FREEMIUM("Free Forever!", "Currently the device is in freemium plan that is free forever!"),
    CANCELED("Subscription Canceled", "Subscription is cancelled. User continues to use until the last day of subscription"),
    TRIAL("Premium Trial", "Currently the device is in trial plan");

    /**
     * key holds display text such as "Premium Active", not a short code.
     */
    public String key;
    public String description;

    DevicePhase(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }
}
