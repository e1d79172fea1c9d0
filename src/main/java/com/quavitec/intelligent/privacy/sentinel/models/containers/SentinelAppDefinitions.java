/*
 * Serializable-style bean holding two lists of app identifiers and a VersionInfo, each with a
 * getter and setter. It has no equals or hashCode, so two instances compare by identity.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import java.util.List;

public class SentinelAppDefinitions {
    public List<String> maliciousApps;
    public List<String> blacklistApps;

    public List<String> getBlacklistApps() {
        return blacklistApps;
    }

    public List<String> getMaliciousApps() {
        return maliciousApps;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Stays null until setVersionInfo or a direct field write assigns it.
     */
    public VersionInfo versionInfo;

    public void setBlacklistApps(List<String> blacklistApps) {
        this.blacklistApps = blacklistApps;
    }

    public void setMaliciousApps(List<String> maliciousApps) {
        this.maliciousApps = maliciousApps;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Relies on the toString of List and VersionInfo, and any unset field prints as "null".
     */
    @Override
    public String toString() {
        return "SentinelAppsDefinitions{" +
                "maliciousApps=" + maliciousApps +
                ", blacklistApps=" + blacklistApps +
                ", versionInfo=" + versionInfo +
                '}';
    }
}
