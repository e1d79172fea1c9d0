/*
 * Gson-serializable app-sentry configuration. When Gson requires @Expose, only the three annotated
 * instance fields are written and read. The four detection flags are constants, not stored state.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.google.gson.annotations.Expose;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;

public class AppSentrySettings {
    /**
     * Static, so Gson never serializes it; it is only a shared string constant.
     */
    public static final String SENTINEL_SETTINGS = "settings";
    @Expose
    public long suspectedAppUpdateTimestamp = 0;
    @Expose
    public int killProcessesTimeoutSeconds = 45;
    @Expose
    public AppSentryDetectionEngines systemAlertWindowEngine = AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW;

    public int getKillProcessesTimeoutSeconds() {
        return killProcessesTimeoutSeconds;
    }

    public long getSuspectedAppUpdateTimestamp() {
        return suspectedAppUpdateTimestamp;
    }

    public AppSentryDetectionEngines getSystemAlertWindowEngine() {
        return systemAlertWindowEngine;
    }

    public void setKillProcessesTimeoutSeconds(int killProcessesTimeoutSeconds) {
        this.killProcessesTimeoutSeconds = killProcessesTimeoutSeconds;
    }

    public void setSuspectedAppUpdateTimestamp(long suspectedAppUpdateTimestamp) {
        this.suspectedAppUpdateTimestamp = suspectedAppUpdateTimestamp;
    }

    public void setSystemAlertWindowEngine(AppSentryDetectionEngines systemAlertWindowEngine) {
        this.systemAlertWindowEngine = systemAlertWindowEngine;
    }

    /**
     * These four flags return true whatever the settings hold. No field backs them, so they are
     * never serialized.
     */
    public boolean isDetectOnTypeWindowContentChanged() {
        return true;
    }

    public boolean isDetectOnTypeWindowStateChanged() {
        return true;
    }

    public boolean isDetectOnTypeWindowsChanged() {
        return true;
    }

    public boolean isDetectOnWindowTypeAllMask() {
        return true;
    }
}
