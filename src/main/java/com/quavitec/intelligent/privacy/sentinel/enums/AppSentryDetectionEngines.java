/*
 * Names the detection kinds, each with a display label and an associated class; the overlay engine
 * stores SYSTEM_ALERT_WINDOW as the overlay type and queries rows by it.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

import android.text.TextUtils;

import com.quavitec.intelligent.privacy.sentinel.engines.DrawOnTopOverlayDetectionEngine;

import java.util.Arrays;
import java.util.List;

public enum AppSentryDetectionEngines {
    /**
     * Links this kind to the engine that detects draw-over overlays; getDetectionClass returns it.
     */
    SYSTEM_ALERT_WINDOW("Draw over other apps", DrawOnTopOverlayDetectionEngine.class),
    MARKED_MALICIOUS("Offender was found in malicious list", String.class);

    public String label;
    public Class clazz;

    AppSentryDetectionEngines(String label, Class clazz) {
        this.label = label;
        this.clazz = clazz;
    }

    public Class getDetectionClass() {
        return clazz;
    }

    public String getLabel() {
        return label;
    }


    /**
     * Exact match on the display label; null, empty or unknown labels return null.
     */
    public static AppSentryDetectionEngines findByLabel(String label) {
        if (TextUtils.isEmpty(label)) return null;
        for (AppSentryDetectionEngines detectionEngine : AppSentryDetectionEngines.values()) {
            if (detectionEngine.getLabel().equals(label)) {
                return detectionEngine;
            }
        }

        return null;
    }

    public static AppSentryDetectionEngines get(String label) {
        return findByLabel(label);
    }

    /**
     * Arrays.asList over a fresh values() array: the list is fixed-size, so add and remove throw
     * UnsupportedOperationException.
     */
    public static List<AppSentryDetectionEngines> getAllEngines() {
        return Arrays.asList(AppSentryDetectionEngines.values());
    }
}
