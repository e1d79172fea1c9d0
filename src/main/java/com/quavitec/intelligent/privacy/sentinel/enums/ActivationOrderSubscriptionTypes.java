/*
 * Fixed set of subscription kinds, each with a type string used for lookup and a display title.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

public enum ActivationOrderSubscriptionTypes {
    MONTHLY("Monthly", "Monthly Subscription"),
    YEARLY("Yearly", "Yearly Subscription"),
    DEVICE_LIFETIME("Device lifetime", "Device lifetime");
    public String subscriptionType;
    public String subscriptionTitle;
    ActivationOrderSubscriptionTypes(String subscriptionType, String subscriptionTitle) {
        this.subscriptionType = subscriptionType;
        this.subscriptionTitle = subscriptionTitle;
    }

    public String getSubscriptionTitle() {
        return subscriptionTitle;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * Exact, case-sensitive match on the type string: "Yearly" returns YEARLY, while "yearly", an
     * unknown string or null returns null.
     */
    public static ActivationOrderSubscriptionTypes findBySubscriptionType(String subscriptionType) {
        for (ActivationOrderSubscriptionTypes activationOrderSubscriptionType : ActivationOrderSubscriptionTypes.values()) {
            if (activationOrderSubscriptionType.getSubscriptionType().equals(subscriptionType)) {
                return activationOrderSubscriptionType;
            }
        }
        return null;
    }
}
