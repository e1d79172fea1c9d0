/*
 * Orders dotted numeric version strings part by part, after removing any "-beta" marker in the
 * constructor, so "1.2-beta" compares equal to "1.2".
 */
package com.quavitec.privacy.models.blocker;

public class Version implements Comparable<Version> {
    public String version;

    public Version(String version) {
        this.version = version.replace("-beta", "");
    }

    @Override
    public String toString() {
        return this.version;
    }

    @Override
    public int compareTo(Version that) {
        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");
        // Missing parts count as zero, so "1.2" equals "1.2.0", and parts compare as numbers, so
        // "1.10" is greater than "1.9". A non-numeric part throws NumberFormatException.
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.valueOf(thisParts[i]).intValue() : 0;
            int thatPart = i < thatParts.length ? Integer.valueOf(thatParts[i]).intValue() : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }
}
