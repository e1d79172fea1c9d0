/*
 * Trial and purchase states, each with a description for display.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

public enum TrialStatus {
    AVAILABLE("Trial is available"),
    EXPIRED("Trial has ended"),
    RAZORPAY("Purchased by Razor Pay"),
    PURCHASED("Purchased"),
    SPECIAL_CODE("Special code");

    public String description;

    TrialStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
