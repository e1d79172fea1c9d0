/*
 * Commands for a worker, looked up by their exact constant name.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

public enum SentinelWorkerCommand {
    bootStrapSuspiciousApps;

    /**
     * valueOf is case-sensitive; an unknown name is turned into null.
     */
    public static SentinelWorkerCommand findByLabel(String label) {
        try {
            return SentinelWorkerCommand.valueOf(label);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
