/*
 * Public-field holder of protocol, dport, raddr, rport and ruid, rendered on one line; for
 * example, values 17, 53, "host", 5353 and 0 print as "protocol=17 port 53 to host/5353 uid 0".
 */
package com.quavitec.privacy.models.blocker;

public class Forward {
    public int dport;
    public int protocol;
    public String raddr;
    public int rport;
    public int ruid;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("protocol=");
        result.append(this.protocol);
        result.append(" port ");
        result.append(this.dport);
        result.append(" to ");
        result.append(this.raddr);
        result.append("/");
        result.append(this.rport);
        result.append(" uid ");
        result.append(this.ruid);
        return result.toString();
    }
}
