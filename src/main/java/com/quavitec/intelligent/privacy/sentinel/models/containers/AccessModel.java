/*
 * Mutable holder pairing an app name with its list of AccessRequest entries and two counters. The
 * constructor leaves blocked and allowed at 0, so callers must set them afterwards.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import java.util.List;

public class AccessModel{
    public String appName;
    public List<AccessRequest> accessRequests;
    public int blocked;
    public int allowed;

    public AccessModel(String appName, List<AccessRequest> accessRequests) {
        this.appName = appName;
        this.accessRequests = accessRequests;
    }

    /**
     * Equality uses all four fields and treats null names or lists as equal only to null. hashCode
     * combines the same fields, so changing any public field after insertion into a hash-based
     * collection makes the entry unfindable.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessModel)) return false;
        AccessModel that = (AccessModel) o;
        if (blocked != that.blocked) return false;
        if (allowed != that.allowed) return false;
        if (appName != null ? !appName.equals(that.appName) : that.appName != null)
            return false;
        // List equality depends on AccessRequest.equals and on element order, so the same requests
        // in a different order are not equal.
        return accessRequests != null ? accessRequests.equals(that.accessRequests) : that.accessRequests == null;
    }

    @Override
    public int hashCode() {
        int result = appName != null ? appName.hashCode() : 0;
        result = 31 * result + (accessRequests != null ? accessRequests.hashCode() : 0);
        result = 31 * result + blocked;
        result = 31 * result + allowed;
        return result;
    }
}
