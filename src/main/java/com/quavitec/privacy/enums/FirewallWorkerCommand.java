/*
 * Four command constants; findByLabel turns their exact names back into constants.
 */
package com.quavitec.privacy.enums;

public enum FirewallWorkerCommand {

    getLatestAttributesFromBackend,
    downloadSentinelAppDefinitions,
    updatePayloadInfoToDatabase,
    triggerAutomaticUpdates;

    FirewallWorkerCommand() {
    }

    /**
     * Matching is exact and case-sensitive, and an unknown name gives null rather than throwing.
     */
    public static FirewallWorkerCommand findByLabel(String label) {
        try {
            return FirewallWorkerCommand.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
