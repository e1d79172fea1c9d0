/*
 * Decisions recorded for an app, each stored as a short event code, plus helpers that build lists
 * of them for database queries.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public enum Outcome {
    QUARANTINED("QL"),
    BLOCKED("BL"),
    ALLOWED("AL"),
    UNINSTALLED("UNINSTALLED");
    /**
     * Stored code; UNINSTALLED uses its full word while the others use two letters.
     */
    public String event;

    Outcome(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Exact, case-sensitive match on the code: "BL" returns BLOCKED, "bl" returns null, and null
     * or empty returns null.
     */
    public static Outcome findByEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            return null;
        }
        for (Outcome outcome : Outcome.values()) {
            if (outcome.getEvent().equals(event)) {
                return outcome;
            }
        }
        return null;
    }

    public static Outcome get(String event) {
        return findByEvent(event);
    }

    /**
     * Each of these helpers builds a new ArrayList on every call, so a caller can change the list
     * it gets without affecting other callers.
     */
    public static List<Outcome> quarantinedOutcomes() {
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        return outcomes;
    }

    /**
     * Only ALLOWED; belongsToTrustedApps passes this list to an in clause on the outcome column.
     */
    public static List<Outcome> allowedOutcomes() {
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(ALLOWED);
        return outcomes;
    }

    /**
     * QUARANTINED counts as blocked here as well.
     */
    public static List<Outcome> blockedOutcomes() {
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        outcomes.add(BLOCKED);
        return outcomes;
    }

    /**
     * All four constants, in a fixed order that differs from declaration order.
     */
    public static List<Outcome> allOutcomes() {
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        outcomes.add(BLOCKED);
        outcomes.add(UNINSTALLED);
        outcomes.add(ALLOWED);
        return outcomes;
    }
}
