/*
 * Describes one domain shared by a set of node strings, together with a blocked flag. Because
 * nodes is a Set, equality ignores order: {"a","b"} equals {"b","a"}, unlike the ordered list in
 * AccessModel.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import java.util.Set;

public class SharedConnection {
    public Set<String> nodes;
    public String domain;
    public boolean blocked;

    public SharedConnection(Set<String> nodes, String domain, boolean blocked) {
        this.nodes = nodes;
        this.domain = domain;
        this.blocked = blocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SharedConnection)) return false;
        SharedConnection that = (SharedConnection) o;
        if (blocked != that.blocked) return false;
        if (nodes != null ? !nodes.equals(that.nodes) : that.nodes != null)
            return false;
        return domain != null ? domain.equals(that.domain) : that.domain == null;
    }

    @Override
    public int hashCode() {
        // Combines nodes, domain and blocked, which are the same fields equals checks, so equal
        // objects hash alike.
        int result = nodes != null ? nodes.hashCode() : 0;
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (blocked ? 1 : 0);
        return result;
    }
}
