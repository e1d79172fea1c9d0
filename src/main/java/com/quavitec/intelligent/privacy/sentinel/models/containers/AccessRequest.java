/*
 * Records one domain that was contacted and whether it was blocked. Value equality on both fields
 * lets AccessModel compare its request lists element by element.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

public class AccessRequest{
    public String domainUrl;
    public boolean blocked;

    public AccessRequest(String domainUrl, boolean blocked) {
        this.domainUrl = domainUrl;
        this.blocked = blocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessRequest)) return false;
        AccessRequest that = (AccessRequest) o;
        if (blocked != that.blocked) return false;
        return domainUrl != null ? domainUrl.equals(that.domainUrl) : that.domainUrl == null;
    }

    @Override
    public int hashCode() {
        int result = domainUrl != null ? domainUrl.hashCode() : 0;
        // The flag adds 1 or 0, so the same domain hashes one higher when blocked than when
        // allowed.
        result = 31 * result + (blocked ? 1 : 0);
        return result;
    }
}
