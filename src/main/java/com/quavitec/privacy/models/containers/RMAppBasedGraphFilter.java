/*
 * Value object identifying an app by packageName and applicationName. equals and hashCode both
 * cover those two fields, so equal filters collapse to a single key in hash-based maps and sets.
 */
package com.quavitec.privacy.models.containers;

public class RMAppBasedGraphFilter {
    public String applicationName;
    public String packageName;

    /**
     * Comparison is null-aware field by field: two nulls match, a null against a non-null does
     * not, and both fields must match for equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RMAppBasedGraphFilter)) {
            return false;
        }
        RMAppBasedGraphFilter that = (RMAppBasedGraphFilter) o;
        String str = this.packageName;
        if (str != null) {
            if (!str.equals(that.packageName)) {
                return false;
            }
        } else if (that.packageName != null) {
            return false;
        }
        String str2 = this.applicationName;
        if (str2 != null) {
            return str2.equals(that.applicationName);
        }
        if (that.applicationName != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.packageName;
        int i = 0;
        // The hash is 31 times the packageName hash plus the applicationName hash, with null
        // counting as 0, so two null fields give 0.
        int result = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.applicationName;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return result + i;
    }

    public RMAppBasedGraphFilter() {
    }

    /**
     * The argument order is packageName first, then applicationName, even though the body assigns
     * applicationName first.
     */
    public RMAppBasedGraphFilter(String packageName, String applicationName) {
        this.applicationName = applicationName;
        this.packageName = packageName;
    }
}
