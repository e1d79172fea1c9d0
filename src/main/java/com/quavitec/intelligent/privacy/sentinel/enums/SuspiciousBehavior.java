/*
 * Suspicious behaviour kinds, each with a descriptive label used for lookup.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

import android.text.TextUtils;

public enum SuspiciousBehavior {
    DRAW_OVER_OTHER_APPS_WITH_GET_TASKS("Draw over other apps and determine foreground app using GET_TASKS"),
    DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS("Draw over other apps and determine foreground app using PACKAGE_USAGE_STATS"),
    DRAW_OVER_OTHER_APPS_ONLY("Only draw over other apps no determine foreground app"),
    FOUND_IN_MALICIOUS_LIST("It is found as part of malicious list");

    public String label;

    SuspiciousBehavior(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


    /**
     * Exact match on the full label text; null, empty or unknown labels return null.
     */
    public static SuspiciousBehavior findByLabel(String label) {
        if (TextUtils.isEmpty(label)) return null;
        for (SuspiciousBehavior suspiciousBehavior : SuspiciousBehavior.values()) {
            if (suspiciousBehavior.getLabel().equals(label)) {
                return suspiciousBehavior;
            }
        }

        return null;
    }

    public static SuspiciousBehavior get(String label) {
        return findByLabel(label);
    }

}
