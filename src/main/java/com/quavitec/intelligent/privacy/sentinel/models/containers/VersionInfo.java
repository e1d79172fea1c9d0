/*
 * Wraps a single attributeVersion string with accessors. toString prints it unquoted, and shows
 * "null" when it is unset.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

public class VersionInfo {
    public String attributeVersion;

    public String getAttributeVersion() {
        return attributeVersion;
    }

    public void setAttributeVersion(String attributeVersion) {
        this.attributeVersion = attributeVersion;
    }

    @Override
    public String toString() {
        return "VersionInfo{" +
                "attributeVersion=" + attributeVersion +
                '}';
    }
}
