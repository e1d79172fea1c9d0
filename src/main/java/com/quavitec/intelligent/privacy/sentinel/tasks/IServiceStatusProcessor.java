/*
 * Callback that receives the three permission states reported by AppSentryServiceStatusTask.
 */
package com.quavitec.intelligent.privacy.sentinel.tasks;

public interface IServiceStatusProcessor {
    void processResult(boolean accessibilityStatus, boolean systemAlertStatus, boolean usageAccessStatus);
}
